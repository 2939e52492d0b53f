/*
 * Holds the podcast screen and one item, so that the no-tags branch of FileInfoCallback can run
 * later on whatever thread runs this Runnable.
 */
package net.brirolin.quranmp3;

/**
 * Shows the podcast screen's track info with only the item's title and description, for an asset
 * that could not be opened.
 */
final class AssetFailureRunnable implements Runnable
{
    final Podcast37168 podcast;
    final AudioItem audioItem;

    AssetFailureRunnable(final Podcast37168 podcast, final AudioItem audioItem)
    {
        this.podcast = podcast;
        this.audioItem = audioItem;
    }

    @Override
    public final void run()
    {
        // Same as a tag lookup that found nothing.
        new FileInfoCallback(podcast, audioItem).onTrackInfo(null);
    }	// end run()

}	// end class AssetFailureRunnable
