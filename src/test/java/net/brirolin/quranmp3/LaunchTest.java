/*
 * Drives three screens under Robolectric and checks what each one shows after it starts. Each
 * launch test builds an activity from the intent the launcher would use. It then reads the toolbar
 * title and the row views through toolbarAndRows, prints that text and asserts on it. The podcast
 * test also serves its own feed on the fixed feed port when that port is free. It polls until the
 * list has rows, taps the last row and builds the episode screen from the intent that tap started.
 * RealServices.bind() is called before any activity is built in both launch tests.
 */
package net.brirolin.quranmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import java.net.BindException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the app as the launcher does and prints what its first screen shows. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launcherShowsAudioPlaylist() {
        RealServices.bind();
        // The intent comes from the package manager, so it is whatever the manifest's launcher
        // entry yields; it is handed to the activity as its starting intent.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("net.brirolin.quranmp3");
        Activity activity = Robolectric.buildActivity(Audio526503.class, launch).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler);
        StringBuilder screen = toolbarAndRows(activity);
        screen.append("Now playing: ").append(((TextView) activity.findViewById(R.id.track_title)).getText()).append('\n');
        screen.append("Time: ").append(((TextView) activity.findViewById(R.id.time_current)).getText())
                .append(" / ").append(((TextView) activity.findViewById(R.id.time_total)).getText()).append('\n');
        // Each button is reduced to shown or hidden, so the printout says which of play and pause
        // is offered.
        screen.append("Play button: ").append(visibility(activity.findViewById(R.id.play)))
                .append(", pause button: ").append(visibility(activity.findViewById(R.id.pause))).append('\n');
        System.out.print(screen);

        assertEquals(activity.getString(R.string.Audio526503_activity_title),
                ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        // This counts adapter items, which can be more than the row views printed above.
        assertEquals(3, list.getAdapter().getItemCount());
        // Only the printed text is searched, so "Track 1" must appear in a printed row or in the
        // now-playing line.
        assertTrue(screen.toString().contains("Track 1"));
    }

    /** Starts the podcast list from its launcher entry; with a feed already served on 8080 (README start) it reads that one. */
    @Test
    public void podcastLauncherEntryShowsFeedEpisodesAndEpisodeScreenShowsTheTappedOne() throws Exception {
        RealServices.bind();
        LocalHttp http = null;
        try {
            // serve returns the same server, so this one chain starts it and registers the feed.
            // If the port is taken, the constructor throws BindException and http stays null, and
            // the test reads whatever is already served there.
            http = new LocalHttp(LocalHttp.FEED_PORT).serve("/podcast.xml", "application/rss+xml", FEED.getBytes("UTF-8"));
        } catch (BindException alreadyServed) {
            System.out.println("Reading the feed served on 127.0.0.1:" + LocalHttp.FEED_PORT);
        }
        try {
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage("net.brirolin.quranmp3");
            Intent start = null;
            // Scans every launcher entry in the package and keeps the one whose activity is the
            // podcast list; start stays null when no entry matches, which the assertion below
            // reports.
            for (ResolveInfo entry : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0))
                if (entry.activityInfo.name.equals(Podcast37168.class.getName()))
                    start = new Intent(launcher).setClassName(entry.activityInfo.packageName, entry.activityInfo.name);
            assertNotNull("no launcher entry for the podcast list", start);
            Activity podcast = Robolectric.buildActivity(Podcast37168.class, start).setup().get();
            RecyclerView list = podcast.findViewById(R.id.recycler);
            // Polls up to 100 times with 100 ms sleeps, about ten seconds, and pumps RealServices
            // each round. It stops once the adapter exists and has at least one item, since the
            // rows only appear after the feed has been fetched and pumped through.
            for (int i = 0; i < 100 && (list.getAdapter() == null || list.getAdapter().getItemCount() == 0); i++) {
                Thread.sleep(100);
                RealServices.pump();
            }
            String screen = toolbarAndRows(podcast).toString();
            System.out.print(screen);
            assertEquals("Podcast", ((Toolbar) podcast.findViewById(R.id.toolbar)).getTitle().toString());
            int rows = list.getAdapter().getItemCount();
            // The exact two rows are checked only when this test served FEED itself; a feed
            // already served on the port may hold anything.
            if (http != null)
                assertTrue(rows == 2 && screen.contains("Second episode"));

            ((PlaylistAdapter.PlaylistItemListener) podcast).onItemClick(rows - 1);
            // Tapping the last row, at index rows - 1, starts the episode screen. Robolectric
            // records that intent rather than launching it, so the test builds the episode
            // activity from it by hand.
            Intent open = shadowOf(podcast).getNextStartedActivity();
            Activity episode = Robolectric.buildActivity(Podcast37168_Episode.class, open).setup().get();
            assertTrue(screen.contains(((TextView) episode.findViewById(R.id.title_text)).getText()));
            // Because the last row was tapped, the episode reports its position as rows of rows,
            // for example "2 of 2" with FEED's two items.
            assertEquals(rows + " of " + rows, ((TextView) episode.findViewById(R.id.track_text)).getText().toString());
        } finally {
            // Only a server this test started is closed; one found already bound is left running.
            if (http != null)
                http.close();
        }
    }

    @Test
    public void preferencesScreenShowsTitleAndPlayMode() {
        // The preference fragment is looked up by its container id, so it must be attached once
        // setup returns.
        PodcastPreferences prefs = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        assertEquals("Preferences", prefs.getSupportActionBar().getTitle().toString());
        android.support.v7.preference.PreferenceFragmentCompat fragment = (android.support.v7.preference.PreferenceFragmentCompat)
                prefs.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
        assertEquals("Stream", fragment.findPreference("DEFAULT_PLAY_MODE").getSummary().toString());
    }

    /**
     * A two-item feed served at /podcast.xml when the feed port is free. Its durations use m:ss
     * and plain seconds, and both enclosures point back at the same loopback port.
     */
    static final String FEED = "<?xml version=\"1.0\"?><rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\">"
            + "<channel><title>Local feed</title>"
            + "<item><title>First episode</title><description>One</description><pubDate>Mon, 07 Dec 2026 10:00:00 +0000</pubDate>"
            + "<enclosure url=\"http://127.0.0.1:8080/one.mp3\" type=\"audio/mpeg\" length=\"10\"/><itunes:duration>2:00</itunes:duration></item>"
            + "<item><title>Second episode</title><description>Two</description><pubDate>Tue, 08 Dec 2026 10:00:00 +0000</pubDate>"
            + "<enclosure url=\"http://127.0.0.1:8080/two.mp3\" type=\"audio/mpeg\" length=\"10\"/><itunes:duration>65</itunes:duration></item>"
            + "</channel></rss>";

    /** The toolbar title and the rows a 1080x1920 screen shows. */
    private static StringBuilder toolbarAndRows(Activity activity) {
        RecyclerView list = RealServices.rows(activity);
        StringBuilder screen = new StringBuilder();
        screen.append("Toolbar: ").append(((Toolbar) activity.findViewById(R.id.toolbar)).getTitle()).append('\n');
        // getChildCount counts the row views that exist in the list, not adapter items, so rows
        // that were never laid out are left out of the text.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Rows are numbered from 1, and each line joins the row's title and subtitle with a
            // bar.
            screen.append("Row ").append(i + 1).append(": ")
                    .append(((TextView) row.findViewById(R.id.row_title)).getText()).append(" | ")
                    .append(((TextView) row.findViewById(R.id.row_subtitle)).getText()).append('\n');
        }
        return screen;
    }

    private static String visibility(View view) {
        // Any state other than VISIBLE, including INVISIBLE and GONE, reads as hidden.
        return view.getVisibility() == View.VISIBLE ? "shown" : "hidden";
    }
}
