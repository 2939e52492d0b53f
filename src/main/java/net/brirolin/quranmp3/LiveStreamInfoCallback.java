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
    public final void onResult(String html, int result)
    {
        // Only results -3 and -1 keep the returned stream URL in lastBadHtml.
        if (result == -3 || result == -1)
            podcast.lastBadHtml = html;

    }	// end onResult(String, int)

    @Override
    public final void onStreamInfo(StreamInfo streamInfo)
    {
        Podcast37168.deliverTrackInfo(podcast, audioItem, streamInfo);
    }	// end onStreamInfo(StreamInfo)

}	// end class LiveStreamInfoCallback
