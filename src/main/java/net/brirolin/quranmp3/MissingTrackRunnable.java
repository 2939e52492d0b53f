/*
 * Ends a failed track info lookup on the podcast screen: run() dismisses dialog 3, then shows a
 * long toast with the screen as its context.
 */
package net.brirolin.quranmp3;

import android.widget.Toast;

/**
 * Closes dialog 3 of the podcast screen and reports the failure with a long toast.
 */
final class MissingTrackRunnable implements Runnable
{
    final Podcast37168 podcast;

    MissingTrackRunnable(final Podcast37168 podcast)
    {
        this.podcast = podcast;
    }

    @Override
    public final void run()
    {
        podcast.removeDialog(3);
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }	// end run()

}	// end class MissingTrackRunnable
