/*
 * Drives the podcast list, episode and preferences screens through taps, long-presses and menu
 * choices against a local HTTP server that serves a generated RSS feed and its episode files. Each
 * test runs on the real audio and cache services. setUp resets process state, binds the services,
 * records every media source the shadow player is asked about, and serves three episodes. Tests
 * first open the list, then the episode screen launched from one of its rows. Between actions,
 * pump, advance and waitFor let service work, the main looper and background threads catch up
 * before assertions read view text and service state.
 */
package net.brirolin.quranmp3;

import static net.brirolin.quranmp3.RealServices.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The podcast list, episode and preferences screens driven as a user drives them: the shipped feed
 * URL served on 127.0.0.1:8080 with three episodes, the real AudioService and AudioCacheService.
 */
@RunWith(RobolectricTestRunner.class)
public class PodcastScreensTest {

    /**
     * Sources in the order the service opened them, so played.get(0) is the first file actually
     * played.
     */
    private final List<DataSource> played = new ArrayList<>();
    private LocalHttp http;

    @Before
    public void setUp() throws Exception {
        // Clears process-wide state and the playlist manager's loaded playlist, so a feed loaded
        // in an earlier test cannot satisfy this one.
        RealServices.freshProcess();
        Podcast37168_PlaylistManager.setLoadedPlaylist(null);
        RealServices.bind();
        // Reports external storage as mounted, so code that checks its state sees it available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every source is a 90 s track prepared after 100 ms; the sources the service opens are recorded.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                played.add(source);
                return new ShadowMediaPlayer.MediaInfo(90_000, 100);
            }
        });
        // A fixed port is used because the app's shipped feed URL points at it.
        http = new LocalHttp(LocalHttp.FEED_PORT);
        // Three episodes are served; most tests open rows 0 to 2 and expect "of 3".
        serveFeed(3);
    }

    @After
    public void tearDown() {
        http.close();
    }

    /**
     * Builds an RSS feed with items numbered from 1, each with a 1:30 duration, a January pubDate
     * and an enclosure pointing at /epN.mp3, and serves a short body for each file. The pubDate
     * pads the day with a single "0", so it is well formed only up to 9 episodes. Calling it again
     * with a larger count serves the longer feed that Refresh then loads.
     */
    private void serveFeed(int episodes) {
        StringBuilder feed = new StringBuilder("<?xml version=\"1.0\"?><rss version=\"2.0\" "
                + "xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel><title>Feed</title>");
        for (int i = 1; i <= episodes; i++) {
            feed.append("<item><title>Episode ").append(i).append("</title><description>About ").append(i)
                    .append("</description><pubDate>Mon, 0").append(i).append(" Jan 2024 12:00:00 GMT</pubDate>")
                    .append("<itunes:duration>1:30</itunes:duration><enclosure url=\"").append(url(i))
                    .append("\" type=\"audio/mpeg\"/></item>");
            http.serve("/ep" + i + ".mp3", "audio/mpeg", ("audio " + i).getBytes(StandardCharsets.UTF_8));
        }
        http.serve("/podcast.xml", "application/rss+xml",
                feed.append("</channel></rss>").toString().getBytes(StandardCharsets.UTF_8));
    }

    private String url(int episode) {
        return http.url("/ep" + episode + ".mp3");
    }

    private static AudioService service() {
        return RealServices.get(AudioService.class);
    }

    private static AudioCacheService cache() {
        return RealServices.get(AudioCacheService.class);
    }

    /**
     * Pumps the services both before and after idling the main looper for the given virtual time,
     * so work queued beforehand and work posted during the idle period both get processed.
     */
    private static void advance(int ms) {
        RealServices.pump();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        RealServices.pump();
    }

    /**
     * Polls in real time, every 20 ms for up to 10 s, pumping each round, because feed loading,
     * downloads and deletes finish on other threads that the virtual looper clock does not drive.
     */
    private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            RealServices.pump();
        }
        assertTrue("timed out waiting for " + what, condition.getAsBoolean());
    }

    /**
     * Waits until the adapter holds exactly the expected number of rows, so a test never taps a
     * row before the feed has loaded.
     */
    private Podcast37168 openList(final int episodes) throws InterruptedException {
        final Podcast37168 list = Robolectric.buildActivity(Podcast37168.class,
                new Intent(RuntimeEnvironment.getApplication(), Podcast37168.class)).setup().get();
        waitFor("the feed rows", () -> rows(list).getAdapter() != null && rows(list).getAdapter().getItemCount() == episodes);
        return list;
    }

    /** Taps a row of the list and starts the screen it launched, as Android would. */
    private static Podcast37168_Episode openEpisode(Podcast37168 list, int row) {
        // getChildAt counts laid-out children, so a row number here is a position only while every
        // row is on screen, as it is with three or four episodes.
        rows(list).getChildAt(row).performClick();
        return startNext(list, Podcast37168_Episode.class);
    }

    /**
     * Checks that the tap recorded a start of the expected class. It then builds that activity
     * from the same intent, as Android would, and pumps so the service work the new screen
     * triggers is processed before assertions.
     */
    private static <T extends Activity> T startNext(Activity from, Class<T> cls) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing was started", next);
        assertEquals(cls.getName(), next.getComponent().getClassName());
        T activity = Robolectric.buildActivity(cls, next).setup().get();
        RealServices.pump();
        return activity;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Long-presses the view and returns the context menu the window built. */
    private static Menu longPress(Activity activity, View view) throws Exception {
        // Closes any earlier context menu first, so the menu read back is built fresh for this
        // press.
        activity.closeContextMenu();
        shadowOf(Looper.getMainLooper()).idle();
        view.performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The window keeps the built context menu in a private field, which is read by reflection.
        Field field = activity.getWindow().getClass().getDeclaredField("mContextMenu");
        field.setAccessible(true);
        return (Menu) field.get(activity.getWindow());
    }

    /** The toolbar's options menu as it is shown after the activity prepared it. */
    private static Menu options(Activity activity) {
        // Invalidating and then idling makes the activity prepare the menu again, so the item
        // visibility reflects the current playback state.
        activity.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    /**
     * Joins only visible titles with "|", for example "Play|Delete download", so assertions
     * compare what a user would see.
     */
    private static String titles(Menu menu) {
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).isVisible()) {
                titles.append(titles.length() > 0 ? "|" : "").append(menu.getItem(i).getTitle());
            }
        }
        return titles.toString();
    }

    /** The visible item with this title, looked up in submenus too. */
    private static MenuItem item(Menu menu, String title) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.isVisible() && title.equals(item.getTitle().toString())) {
                return item;
            }
            if (item.isVisible() && item.hasSubMenu()) {
                // A submenu miss throws AssertionError, which is caught so the search goes on with
                // later items. Only the outer miss is reported.
                try {
                    return item(item.getSubMenu(), title);
                } catch (AssertionError notThere) {
                    // look on
                }
            }
        }
        throw new AssertionError(title + " not in " + titles(menu));
    }

    private static void choose(Activity activity, Menu contextMenu, String title) {
        // Calls the selection handler directly with the found item, then pumps so the service acts
        // on the choice before the caller asserts.
        activity.onContextItemSelected(item(contextMenu, title));
        RealServices.pump();
    }

    private static void chooseOption(Activity activity, String title) {
        activity.onOptionsItemSelected(item(options(activity), title));
        RealServices.pump();
    }

    @Test
    public void tappingARowOpensThatEpisode() throws Exception {
        // Row 1 is the second episode, so "2 of 3" is shown.
        Podcast37168_Episode episode = openEpisode(openList(3), 1);

        assertEquals("Episode 2", text(episode, R.id.title_text));
        assertEquals("2 of 3", text(episode, R.id.track_text));
        assertEquals("About 2", text(episode, R.id.description_text));
        assertEquals("1:30", text(episode, R.id.time_total));
        String date = text(episode, R.id.date_text);
        // Only the start and end of the date are checked, leaving the text between them free.
        assertTrue(date, date.startsWith("Jan 2,") && date.endsWith("2024"));
    }

    @Test
    public void playStreamsTheRemoteFileFromTheSavedPositionAndFollowsTheService() throws Exception {
        Podcast37168_Episode episode = openEpisode(openList(3), 1);
        SeekBar seekBar = episode.findViewById(R.id.seekbar);
        // Setting the progress and firing the listener with fromUser true stores 42 s as the saved
        // position for episode 2's URL.
        seekBar.setProgress(42_000);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 42_000, true);
        assertEquals(42_000, cache().getPlaybackPosition(url(2)));

        episode.findViewById(R.id.play).performClick();
        RealServices.pump();
        // The shadow player prepares after 100 ms, so the screen shows Buffering right after the
        // tap, and advance(200) lets it reach Playing.
        assertEquals("Buffering…", text(episode, R.id.status_text));
        advance(200);
        assertEquals(DataSource.toDataSource(url(2)), played.get(0));
        assertTrue(service().isStreaming());
        // Playback starts from the saved 42 s. Two more seconds put it at or past 44 s, shown as
        // 0:44.
        assertTrue(service().getPosition() >= 42_000);
        assertEquals("Playing", text(episode, R.id.status_text));
        assertTrue(shown(episode, R.id.pause));
        advance(2000);
        assertTrue(seekBar.getProgress() >= 44_000);
        assertEquals("0:44", text(episode, R.id.time_current));

        episode.findViewById(R.id.pause).performClick();
        RealServices.pump();
        assertTrue(service().isPaused());
        assertEquals("Paused", text(episode, R.id.status_text));
        assertTrue(shown(episode, R.id.play));
    }

    /** With DOWNLOAD as the default play mode, opens the episode of a row and taps Play. */
    private Podcast37168_Episode playInDownloadMode(int row) throws Exception {
        // commit writes synchronously, so the screen opened next already reads DOWNLOAD as its
        // default mode.
        android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        Podcast37168_Episode episode = openEpisode(openList(3), row);
        episode.findViewById(R.id.play).performClick();
        RealServices.pump();
        return episode;
    }

    /** Plays the first episode in DOWNLOAD mode and waits for its download. */
    private Podcast37168_Episode downloadFirstEpisode() throws Exception {
        final Podcast37168_Episode episode = playInDownloadMode(0);
        // Waits for both the cache and the screen, so the autoplay that follows the download has
        // been triggered.
        waitFor("the download", () -> cache().isFileReady(url(1)) && "Downloaded".equals(text(episode, R.id.status_text)));
        return episode;
    }

    @Test
    public void downloadModeDownloadsFirstThenPlaysTheCachedCopy() throws Exception {
        Podcast37168_Episode episode = downloadFirstEpisode();
        waitFor("the autoplay", () -> !service().isStopped());
        advance(200);
        assertTrue(service().isPlaying());
        assertTrue(service().isPlayingCachedFile());
        // The first source opened is the cache's local file path, not the remote URL.
        assertEquals(DataSource.toDataSource(cache().getFilePath(url(1))), played.get(0));
        assertTrue(shown(episode, R.id.pause));
    }

    @Test
    public void aFailedDownloadShowsItsReasonOnTheEpisodeScreen() throws Exception {
        // Without the page the server answers 404, and the expected status is built from the same
        // string resource with 404 and "Not Found".
        http.pages.remove("/ep3.mp3");
        final Podcast37168_Episode episode = playInDownloadMode(2);
        String reason = episode.getString(R.string.download_error_http, 404, "Not Found");
        waitFor("the download error", () -> ("Error: " + reason).equals(text(episode, R.id.status_text)));
    }

    @Test
    public void deletingTheDownloadReportsFailureAndSuccess() throws Exception {
        final Podcast37168_Episode episode = downloadFirstEpisode();
        waitFor("the autoplay", () -> !service().isStopped());
        chooseOption(episode, "Stop");
        View buttons = episode.findViewById(R.id.buttons);
        File file = new File(cache().getFilePath(url(1)));
        // Replaces the downloaded file with a non-empty directory at the same path. The cache
        // still reports it ready, and deleting it must fail.
        assertTrue(file.delete() && new File(file, "in-use").mkdirs());
        assertEquals("Play|Delete download", titles(longPress(episode, buttons)));

        choose(episode, longPress(episode, buttons), "Delete download");
        waitFor("the delete error", () -> text(episode, R.id.status_text).startsWith("Error: Unable to delete"));
        assertTrue(cache().isFileReady(url(1)));

        // Emptying the directory lets the second delete succeed. Afterwards only Stream is
        // offered, since no download is left.
        assertTrue(new File(file, "in-use").delete());
        choose(episode, longPress(episode, buttons), "Delete download");
        waitFor("the delete", () -> "Deleted".equals(text(episode, R.id.status_text)));
        assertEquals("The downloaded file was deleted.", ShadowToast.getTextOfLatestToast());
        assertFalse(cache().isFileReady(url(1)));
        assertEquals("Stream", titles(longPress(episode, buttons)));
    }

    @Test
    public void episodeMenusOfferWhatFitsTheStateAndDoIt() throws Exception {
        Podcast37168 list = openList(3);
        Podcast37168_Episode episode = openEpisode(list, 0);
        View buttons = episode.findViewById(R.id.buttons);
        assertEquals("Stream", titles(longPress(episode, buttons)));
        assertEquals("Rewind|Stop|Preferences", titles(options(episode)));

        choose(episode, longPress(episode, buttons), "Stream");
        // 2200 ms covers the 100 ms prepare plus two seconds of play, so Rewind has a position to
        // move back from.
        advance(2200);
        assertTrue(service().isPlaying());
        // The cache holds no state for a file the episode screen streams, so Stream stays offered.
        assertEquals("Stream|Pause|Stop|Rewind", titles(longPress(episode, buttons)));
        choose(episode, longPress(episode, buttons), "Rewind");
        assertTrue(service().getPosition() < 1000);
        assertEquals("0:00", text(episode, R.id.time_current));
        choose(episode, longPress(episode, buttons), "Pause");
        assertTrue(service().isPaused());
        // Once paused, the context menu offers only Stop.
        assertEquals("Stop", titles(longPress(episode, buttons)));
        choose(episode, longPress(episode, buttons), "Stop");
        assertTrue(service().isStopped());
        assertTrue(shown(episode, R.id.play));

        // Another episode's screen offers the way back to the current track.
        episode.findViewById(R.id.play).performClick();
        advance(200);
        Podcast37168_Episode third = openEpisode(list, 2);
        assertTrue(titles(options(third)).contains("Go to current track"));
        chooseOption(third, "Go to current track");
        // Choosing the option shows episode 1 on the same screen rather than starting another one.
        assertEquals("Episode 1", text(third, R.id.title_text));
        assertTrue(shown(third, R.id.pause));
        chooseOption(third, "Stop");
        assertTrue(service().isStopped());
    }

    @Test
    public void anotherPlaylistsPlaybackLeavesTheEpisodeScreenAlone() throws Exception {
        Podcast37168_Episode episode = openEpisode(openList(3), 1);
        // The package's launch intent opens Audio526503, whose first row plays a bundled track.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("net.brirolin.quranmp3");
        Audio526503 audio = Robolectric.buildActivity(Audio526503.class, launch).setup().get();
        RealServices.pump();

        rows(audio).getChildAt(0).performClick();
        advance(200);
        assertTrue(service().isPlaying());
        // The episode screen keeps its own episode, its Play button and 0:00 while another
        // playlist plays.
        assertEquals("Episode 2", text(episode, R.id.title_text));
        assertTrue(shown(episode, R.id.play));
        assertEquals("0:00", text(episode, R.id.time_current));
    }

    @Test
    public void listMenusPlayStopRepeatRefreshAndGoToTheCurrentEpisode() throws Exception {
        final Podcast37168 list = openList(3);
        View row = rows(list).getChildAt(1);
        // Nothing has played yet, so Stream is the only row action and "Go to current track" is
        // hidden.
        assertEquals("Stream", titles(longPress(list, row)));
        assertFalse(titles(options(list)).contains("Go to current track"));

        choose(list, longPress(list, row), "Stream");
        advance(200);
        assertTrue(service().isPlaying());
        assertEquals(DataSource.toDataSource(url(2)), played.get(0));
        chooseOption(list, "Go to current track");
        assertEquals("Episode 2", text(startNext(list, Podcast37168_Episode.class), R.id.title_text));

        chooseOption(list, "All tracks");
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
        // The repeat indicator steps on from the current mode.
        View repeat = new View(list);
        repeat.setId(R.id.indicator_repeat);
        // Starting from ALL_TRACKS, each tap steps OFF, then ONE_TRACK, then back to ALL_TRACKS.
        for (Playlist.RepeatMode next : new Playlist.RepeatMode[] {Playlist.RepeatMode.OFF,
                Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS}) {
            list.onClick(repeat);
            assertEquals(next, service().getRepeatMode());
        }
        chooseOption(list, "Stop");
        assertTrue(service().isStopped());

        // Serving four episodes before Refresh makes the row count the sign that the feed was
        // reloaded.
        serveFeed(4);
        chooseOption(list, "Refresh");
        waitFor("the refreshed feed", () -> rows(list).getAdapter().getItemCount() == 4);
    }

    @Test
    public void leavingTheListWhileItsCacheStateTaskRunsLetsTheTaskFinish() throws Exception {
        ActivityController<Podcast37168> controller = Robolectric.buildActivity(Podcast37168.class).setup();
        final Podcast37168 list = controller.get();
        waitFor("the feed rows", () -> rows(list).getAdapter() != null && rows(list).getAdapter().getItemCount() == 3);
        // The task's background step runs on its own thread, and any throwable is captured so the
        // test thread can assert on it.
        final Podcast37168.LoadCacheStateTask task = list.new LoadCacheStateTask();
        final Throwable[] failure = {null};
        Thread background = new Thread(() -> {
            try {
                task.doInBackground();
            } catch (Throwable e) {
                failure[0] = e;
            }
        });
        AudioCacheMap map = AudioCacheService.getCacheMap("audio_cache.dat");
        assertNotNull(map);
        // Holding the cache map's monitor keeps the task blocked at its first cache lookup.
        // BLOCKED confirms it got there before the screen is paused and stopped. Leaving the block
        // releases the task.
        synchronized (map) { // the task waits at its first cache lookup while the screen stops
            background.start();
            waitFor("the task to reach the cache", () -> background.getState() == Thread.State.BLOCKED);
            controller.pause().stop();
        }
        // The join is bounded, so a hung task fails the assertion instead of stalling the run.
        background.join(10_000);
        assertNull(String.valueOf(failure[0]), failure[0]);
    }

    @Test
    public void preferencesOpenFromBothMenusAndStoreThePlayMode() throws Exception {
        Podcast37168 list = openList(3);
        // Preferences are opened from the list first and closed, then opened again from an episode
        // screen, so both menus are covered.
        chooseOption(list, "Preferences");
        startNext(list, PodcastPreferences.class).finish();
        Podcast37168_Episode episode = openEpisode(list, 0);
        chooseOption(episode, "Preferences");
        PodcastPreferences preferences = startNext(episode, PodcastPreferences.class);

        assertEquals("Preferences", ((Toolbar) preferences.findViewById(R.id.toolbar)).getTitle().toString());
        PodcastPreferencesFragment fragment = (PodcastPreferencesFragment)
                preferences.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
        android.support.v7.preference.ListPreference mode =
                (android.support.v7.preference.ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        // The summary shows Stream by default. Clicking dialog entry 1 selects "Download first",
        // which stores DOWNLOAD.
        assertEquals("Stream", mode.getSummary().toString());
        fragment.onDisplayPreferenceDialog(mode);
        shadowOf(Looper.getMainLooper()).idle();
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog)
                org.robolectric.shadows.ShadowDialog.getLatestDialog();
        shadowOf(dialog.getListView()).performItemClick(1);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Download first", mode.getSummary().toString());
        assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(episode));
        // The toolbar's home item finishes the preferences screen.
        preferences.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(android.R.id.home));
        assertTrue(preferences.isFinishing());
    }
}
