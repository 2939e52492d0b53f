/*
 * Copies the tags read for one audio item, with that item's own title and description, into the
 * Podcast37168 screen's track info fields. It also clears the screen's pending lookup state and
 * then requests dialog 2, so every field the dialog may show is written before the dialog is asked
 * for.
 */
package net.brirolin.quranmp3;

/**
 * Fills the podcast screen's track info fields from loaded tags, then shows dialog 2.
 */
final class FileInfoCallback implements TrackInfoListener
{
    final Podcast37168 podcast;
    final AudioItem audioItem;

    FileInfoCallback(final Podcast37168 podcast, final AudioItem audioItem)
    {
        this.podcast = podcast;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        podcast.removeDialog(3);
        // The lookup is over, so it is no longer saved as pending.
        podcast.pendingTask = null;
        podcast.pendingTrackItem = null;

        podcast.trackInfoTitle = audioItem.title;
        // With no tag info the fields become blank strings rather than null.
        podcast.trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
        podcast.trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
        podcast.trackInfoYear = trackInfo != null ? trackInfo.year : "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = audioItem.description;
        // Reset so each newly opened info dialog starts scrolled to the top.
        podcast.trackInfoScrollY = 0;

        // showingTrackInfo must be true before showDialog(2).
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);

    }	// end onTrackInfo(TrackInfo)

}	// end class FileInfoCallback
