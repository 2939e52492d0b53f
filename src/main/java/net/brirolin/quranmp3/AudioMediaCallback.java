package net.brirolin.quranmp3;

/**
 * Passes remote info results for one item back to the activity.
 */
final class AudioMediaCallback implements RemoteInfoTask.MediaCallback
{
	final Audio526503 audio;
	final AudioItem audioItem;

	AudioMediaCallback(final Audio526503 audio, final AudioItem audioItem)
	{
		this.audio = audio;
		this.audioItem = audioItem;
	}

	@Override
	public final void onResult(String streamUrl, int result)
	{
		switch(result)
		{
			// Only these two results keep the stream URL in lastBadHtml. Other results are
			// ignored.
			case RemoteInfoTask.RESULT_NO_STATUS:
			case RemoteInfoTask.RESULT_NO_CONNECTION:
				audio.lastBadHtml = streamUrl;
				break;
			default:
				break;
		}	// end switch(result)

	}	// end onResult(String, int)

	@Override
	public final void onStreamInfo(StreamInfo streamInfo)
	{
		audio.showTrackInfo(audioItem, streamInfo);
	}	// end onStreamInfo(StreamInfo)

}	// end class AudioMediaCallback
