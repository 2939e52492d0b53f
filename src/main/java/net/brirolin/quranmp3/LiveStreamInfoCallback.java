/*
 * Passes a RemoteInfoTask's results for one AudioItem back to the podcast screen. onResult may
 * record the stream URL on the screen, and onStreamInfo hands the decoded info, together with the
 * item, to Podcast37168.deliverTrackInfo.
 */
package net.brirolin.quranmp3;

/**
 * Passes remote info results for one item back to the podcast screen.
 */
final class LiveStreamInfoCallback implements RemoteInfoTask.MediaCallback
{
    final Podcast37168 podcast;
    final AudioItem audioItem;

    LiveStreamInfoCallback(final Podcast37168 podcast, final AudioItem audioItem)
    {
        this.podcast = podcast;
        this.audioItem = audioItem;
    }

    @Override
    public final void onResult(String streamUrl, int result)
    {
        // Only RESULT_NO_STATUS and RESULT_NO_CONNECTION keep the stream URL in lastBadHtml.
        if (result == RemoteInfoTask.RESULT_NO_STATUS || result == RemoteInfoTask.RESULT_NO_CONNECTION)
            podcast.lastBadHtml = streamUrl;

    }	// end onResult(String, int)

    @Override
    public final void onStreamInfo(StreamInfo streamInfo)
    {
        // The static call gets the same screen and item this callback was created with.
        Podcast37168.deliverTrackInfo(podcast, audioItem, streamInfo);
    }	// end onStreamInfo(StreamInfo)

}	// end class LiveStreamInfoCallback
