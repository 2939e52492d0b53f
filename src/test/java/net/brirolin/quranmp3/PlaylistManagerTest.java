/*
 * Drives the three playlist manager services with the same intents their screens send. It checks
 * both the broadcasts they send back and their stored status. Each request's action is a manager's
 * prefix plus action.EXPAND, LOAD, SAVE or CANCEL, with extras named under the shared X prefix.
 * setUp registers one local receiver for every manager's broadcasts, and it collects them in got.
 * await pumps RealServices until a matching broadcast turns up and removes it, so a test reads its
 * results one by one. Feeds come from LocalHttp or from a silent socket on the feed port, and
 * saved files land in the app's files dir.
 */
package net.brirolin.quranmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The playlist managers driven by the intents the screens send, and the podcast list's playlist paths. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Extras use this one prefix for all three managers, while actions and broadcasts use each
     * manager's own prefix below.
     */
    private static final String X = "net.brirolin.quranmp3.PlaylistManager.extra.";
    private static final String P_PREFIX = "net.brirolin.quranmp3.Podcast37168.PlaylistManager.";
    private static final String A_PREFIX = "net.brirolin.quranmp3.Audio526503.PlaylistManager.";
    private static final String X_PREFIX = "net.brirolin.quranmp3.Audioplayer_1600375346_a1fdd02748.PlaylistManager.";

    private Application app;
    /**
     * Copy-on-write, so await can remove a match while iterating and the receiver can add to it
     * without a ConcurrentModificationException.
     */
    private final List<Intent> got = new CopyOnWriteArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            got.add(intent);
        }
    };

    @Before
    public void setUp() throws Exception {
        RealServices.freshProcess();
        app = RuntimeEnvironment.getApplication();
        RealServices.bind();
        IntentFilter filter = new IntentFilter();
        // Registers all five broadcast names under every manager prefix, 15 actions in all, so one
        // receiver hears every manager.
        for (String prefix : new String[] {P_PREFIX, A_PREFIX, X_PREFIX})
            for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
                filter.addAction(prefix + "broadcast." + b);
        // IntentFilter matching needs every category an intent carries to be in the filter. With
        // this, broadcasts carrying the default category match, as well as those with none.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // Unregistering stops this test's receiver from collecting the next test's broadcasts.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    // EXPAND turns the feed into episodes, broadcasts PLAYLIST_EXPANDED and saves (SAVE_AFTER_EXPANDING).
    @Test
    public void expandFetchesFeedIntoEpisodesAndSavesThem() throws Exception {
        try (LocalHttp http = new LocalHttp(LocalHttp.FEED_PORT)) {
            http.serve("/podcast.xml", "application/rss+xml", FEED.getBytes("UTF-8"));
            // The manager expands the playlist it already holds, so the id and folder set here are
            // what the expanded list keeps.
            Podcast37168_PlaylistManager.setLoadedPlaylist(base("Podcast37168/podcast_playlist_2", "podcast.id"));
            // save is true, so this one EXPAND also writes the named file and sends PLAYLIST_SAVED
            // as well as PLAYLIST_EXPANDED.
            app.startService(expandIntent(P_PREFIX, Podcast37168_PlaylistManager.class, R.array.Podcast37168_track_files,
                    R.array.Podcast37168_track_titles, R.array.Podcast37168_track_descriptions, R.array.Podcast37168_track_types,
                    "Podcast37168_playlist.json", true));
            assertEquals("podcast.id", await(P_PREFIX, "PLAYLIST_EXPANDED").getStringExtra(X + "PLAYLIST_ID"));
            assertEquals("Podcast37168_playlist.json", await(P_PREFIX, "PLAYLIST_SAVED").getStringExtra(X + "FILENAME"));
        }
        // These checks run after the server has closed: the status and the in-memory playlist
        // outlive the feed.
        assertEquals(PlaylistStatus.SAVED, Podcast37168_PlaylistManager.getStatus(app));
        Playlist expanded = Podcast37168_PlaylistManager.getLoadedPlaylist();
        assertEquals("podcast.id", expanded.id);
        assertEquals("Podcast37168/podcast_playlist_2", expanded.folder);
        assertEquals("Local feed", expanded.title);
        assertEquals(3, expanded.size()); // the item without an enclosure is left out
        AudioItem first = expanded.getItem(0);
        // The enclosure url becomes the item's url, and the namespaced author element becomes its
        // artist.
        assertEquals("http://127.0.0.1:8080/a.mp3", first.url);
        assertEquals("Episode A", first.title);
        assertEquals("About A", first.description);
        assertEquals("Author A", first.artist);
        assertEquals(AudioItem.TrackType.FILE, first.type);
        assertTrue(new File(app.getFilesDir(), "Podcast37168_playlist.json").exists());
    }

    // Feed rules: durations in h:mm:ss, mm:ss and seconds; dates kept as RFC 822 text the screens can parse.
    @Test
    public void feedDurationsAndDatesAreRead() throws Exception {
        // Expands directly, without a service. The parallel arrays give one source per index: a
        // "podcast" entry is fetched as a feed and an "asset" entry becomes one track.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "folder");
        try (LocalHttp http = new LocalHttp(0)) {
            http.serve("/f.xml", "text/xml", FEED.getBytes("UTF-8"));
            // The feed's three enclosure items take indexes 0 to 2, and the asset track takes
            // index 3.
            Playlist p = expander.expand(new String[] {http.url("/f.xml"), "t.mp3"}, new String[] {"x", "Single"},
                    new String[] {"x", "One track"}, new String[] {"podcast", "asset"}).build();
            // Durations are parsed field by field: 1:02:03 is 3600 + 120 + 3 = 3723, 04:05 is 240
            // + 5 = 245, and a bare 65 stays 65 seconds.
            assertEquals(3723, p.getItem(0).durationSeconds);
            assertEquals(245, p.getItem(1).durationSeconds);
            assertEquals(65, p.getItem(2).durationSeconds);
            // pubDate is kept as text, and parsing must accept both the +0000 and the GMT zone
            // forms. The two expected times differ by exactly 86400000 ms, one day, as the two
            // items' dates do.
            assertEquals(1796637600000L, DateParser.parseDate(p.getItem(0).pubDate).getTime());
            assertEquals(1796724000000L, DateParser.parseDate(p.getItem(1).pubDate).getTime());
            // A plain author element is read as artist just like the namespaced one on item 0.
            assertEquals("Author C", p.getItem(2).artist);
            AudioItem single = p.getItem(3);
            assertEquals("t.mp3", single.url);
            assertEquals("Single", single.title);
            assertEquals(AudioItem.TrackType.ASSET, single.type);
        }
    }

    // Errors: an unreachable feed and a feed that is not XML end in ERROR_EXPANDING, and the screen's spinner stops.
    @Test
    public void badOrUnreachableFeedEndsInErrorAndStopsTheSpinner() throws Exception {
        // No server is bound on the feed port yet, so the expansion that follows the screen's
        // start cannot reach its feed and fails.
        ActivityController<Podcast37168> screen = Robolectric.buildActivity(Podcast37168.class).setup();
        Intent error = await(P_PREFIX, "ERROR");
        assertEquals("ERROR_EXPANDING", error.getStringExtra(X + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Podcast37168_PlaylistManager.getStatus(app));
        // The refresh item's expanded action view is the spinner, and it must collapse once the
        // error arrives.
        assertFalse(refreshItem(screen.get()).isActionViewExpanded());
        try (LocalHttp http = new LocalHttp(LocalHttp.FEED_PORT)) {
            // An HTML body at the feed path is fetched but is not a feed, which also ends in
            // ERROR_EXPANDING.
            http.serve("/podcast.xml", "text/html", "<html><body>Not a feed".getBytes("UTF-8"));
            Podcast37168_PlaylistManager.setLoadedPlaylist(base("Podcast37168/podcast_playlist_2", "podcast.id"));
            app.startService(expandIntent(P_PREFIX, Podcast37168_PlaylistManager.class, R.array.Podcast37168_track_files,
                    R.array.Podcast37168_track_titles, R.array.Podcast37168_track_descriptions, R.array.Podcast37168_track_types,
                    "Podcast37168_playlist.json", true));
            assertEquals("ERROR_EXPANDING", await(P_PREFIX, "ERROR").getStringExtra(X + "STATUS"));
        }
        // SAVE_AFTER_EXPANDING was true, yet a failed expansion leaves no file behind.
        assertFalse(new File(app.getFilesDir(), "Podcast37168_playlist.json").exists());
        screen.pause().stop().destroy();
    }

    // The Audio526503 manager, driven by the intents its screen sends: expand + save, load back, stale, no limit, missing.
    @Test
    public void savedPlaylistLoadsBackUnlessStaleOrMissing() throws Exception {
        // No server is started here; the expanded list is later loaded back with a bundled item.
        Audio526503_PlaylistManager.setCurrentPlaylist(base("Audio526503/playlist_0", "net.brirolin.quranmp3.Audio526503"));
        app.startService(expandIntent(A_PREFIX, Audio526503_PlaylistManager.class, R.array.Audio526503_track_files,
                R.array.Audio526503_track_titles, R.array.Audio526503_track_descriptions, R.array.Audio526503_track_types,
                "Audio526503_playlist.json", true));
        await(A_PREFIX, "PLAYLIST_SAVED");
        // Clearing the current playlist means the following LOAD can only fill it from the saved
        // file.
        Audio526503_PlaylistManager.setCurrentPlaylist(null);

        // 86400000 ms caps the saved file's age at one day.
        app.startService(loadIntent(A_PREFIX, Audio526503_PlaylistManager.class, "Audio526503_playlist.json", 86400000L));
        assertEquals("net.brirolin.quranmp3.Audio526503", await(A_PREFIX, "PLAYLIST_LOADED").getStringExtra(X + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.FRESH, Audio526503_PlaylistManager.getStoredStatus(app));
        Playlist loaded = Audio526503_PlaylistManager.getCurrentPlaylist();
        assertEquals("Audio526503/playlist_0", loaded.folder);
        assertEquals("Audio526503", loaded.classNameFragment);
        assertEquals(3, loaded.size());
        assertEquals("track2.wav", loaded.getItem(1).url);
        assertEquals("Track 2", loaded.getItem(1).title);
        assertEquals("Placeholder track 2", loaded.getItem(1).description);
        assertTrue(loaded.getItem(1).isBundled());

        File file = new File(app.getFilesDir(), "Audio526503_playlist.json");
        // Against that one-day cap, an age of 25 h puts the timestamp 90000000 ms back, one hour
        // past the limit. An age of -1 h puts it one hour ahead. Both report STALE, so a future
        // timestamp does not count as fresh.
        for (long age : new long[] {25 * 3600000L, -3600000L}) { // older than a day, or in the future
            setTimestamp(file, System.currentTimeMillis() - age);
            app.startService(loadIntent(A_PREFIX, Audio526503_PlaylistManager.class, "Audio526503_playlist.json", 86400000L));
            assertEquals("STALE", await(A_PREFIX, "PLAYLIST_NOT_LOADED").getStringExtra(X + "STATUS"));
        }
        // createLoadIntent sets no maximum age, and this load succeeds on the same file the capped
        // load just called stale.
        app.startService(Audio526503_PlaylistManager.createLoadIntent(app, "Audio526503_playlist.json"));
        await(A_PREFIX, "PLAYLIST_LOADED");
        assertEquals(PlaylistStatus.FRESH, Audio526503_PlaylistManager.getStoredStatus(app));

        // Asserting the delete makes sure the file existed, so the NOT_FOUND that follows comes
        // from the missing file.
        assertTrue(file.delete());
        app.startService(loadIntent(A_PREFIX, Audio526503_PlaylistManager.class, "Audio526503_playlist.json", 86400000L));
        assertEquals("NOT_FOUND", await(A_PREFIX, "PLAYLIST_NOT_LOADED").getStringExtra(X + "STATUS"));
    }

    // CANCEL stops an expansion waiting on its feed, and a load queued behind it on the same
    // instance reports CANCELLED_LOADING; the status queries answer from the stored status meanwhile.
    @Test
    public void cancelStopsExpansionAndQueuedLoad() throws Exception {
        // A socket that accepts but never answers holds the expansion inside its fetch, so the
        // later intents queue behind it.
        try (ServerSocket silent = new ServerSocket()) {
            // Address reuse lets the bind succeed while an earlier connection on the feed port may
            // still be closing.
            silent.setReuseAddress(true);
            // accept gives up after ten seconds rather than hanging the test.
            silent.setSoTimeout(10000);
            silent.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), LocalHttp.FEED_PORT));
            Podcast37168_PlaylistManager.setLoadedPlaylist(base("Podcast37168/podcast_playlist_2", "podcast.id"));
            app.startService(expandIntent(P_PREFIX, Podcast37168_PlaylistManager.class, R.array.Podcast37168_track_files,
                    R.array.Podcast37168_track_titles, R.array.Podcast37168_track_descriptions, R.array.Podcast37168_track_types,
                    "Podcast37168_playlist.json", true));
            // Pumping hands the EXPAND to the manager so its fetch connects to the socket.
            RealServices.pump();
            try (Socket request = silent.accept()) {
                request.setSoTimeout(10000);
                BufferedReader headers = new BufferedReader(new InputStreamReader(request.getInputStream(), StandardCharsets.US_ASCII));
                // HTTP request headers end at an empty line. Once it is read, the request has been
                // fully sent and the manager is waiting for a response that never comes.
                while (!headers.readLine().isEmpty()) {
                    // read the whole request: the expansion now waits for the feed
                }
                assertTrue(Podcast37168_PlaylistManager.isExpanding(app));
                assertTrue(Podcast37168_PlaylistManager.isLoading(app));
                assertTrue(Podcast37168_PlaylistManager.isSaving(app));
                // The LOAD is queued before CANCEL, and both wait behind the blocked EXPAND on the
                // same instance.
                app.startService(Podcast37168_PlaylistManager.createLoadIntent(app, "Podcast37168_playlist.json"));
                app.startService(new Intent(P_PREFIX + "action.CANCEL", null, app, Podcast37168_PlaylistManager.class));
                RealServices.pump();
                // The first ERROR belongs to the expansion and carries its playlist id. The
                // second, which the next await finds once the first is removed, belongs to the
                // queued load.
                Intent cancelled = await(P_PREFIX, "ERROR");
                assertEquals("CANCELLED_EXPANDING", cancelled.getStringExtra(X + "STATUS"));
                assertEquals("podcast.id", cancelled.getStringExtra(X + "PLAYLIST_ID"));
                assertEquals("CANCELLED_LOADING", await(P_PREFIX, "ERROR").getStringExtra(X + "STATUS"));
            }
        }
        // The final status is the later cancellation, CANCELLED_LOADING, and no file was written
        // although saving was requested.
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Podcast37168_PlaylistManager.getStatus(app));
        assertFalse(Podcast37168_PlaylistManager.isLoading(app));
        assertFalse(new File(app.getFilesDir(), "Podcast37168_playlist.json").exists());
    }

    // Rule: an EXPAND queued behind a CANCEL ends as CANCELLED_EXPANDING, reported once; a SAVE queued after it
    // shows when the EXPAND is done.
    @Test
    public void expandAfterCancelIsReportedCancelledOnce() throws Exception {
        // Each manager is given a base playlist first, so its EXPAND has a list to expand.
        Podcast37168_PlaylistManager.setLoadedPlaylist(base("Podcast37168/podcast_playlist_2", "podcast.id"));
        Audioplayer_1600375346_a1fdd02748_PlaylistManager.setCurrentPlaylist(base("Audioplayer/list", "player.id"));
        Class<?>[] managers = {Podcast37168_PlaylistManager.class, Audioplayer_1600375346_a1fdd02748_PlaylistManager.class};
        String[] prefixes = {P_PREFIX, X_PREFIX};
        // Both managers get the same order, CANCEL then EXPAND then SAVE, and both use the
        // Podcast37168 arrays.
        for (int i = 0; i < managers.length; i++) {
            app.startService(new Intent(prefixes[i] + "action.CANCEL", null, app, managers[i]));
            app.startService(expandIntent(prefixes[i], managers[i], R.array.Podcast37168_track_files,
                    R.array.Podcast37168_track_titles, R.array.Podcast37168_track_descriptions,
                    R.array.Podcast37168_track_types, "expanded.json", true));
            app.startService(new Intent(prefixes[i] + "action.SAVE", null, app, managers[i]).putExtra(X + "FILENAME", "saved.json"));
            // PLAYLIST_SAVED only shows once the EXPAND is done, so every ERROR the EXPAND sends
            // is already in got.
            await(prefixes[i], "PLAYLIST_SAVED");
            StringBuilder errors = new StringBuilder();
            // Collects every ERROR status for this prefix in arrival order. The expected string,
            // with its trailing space, allows exactly one CANCELLED_EXPANDING and nothing else.
            // The prefix is the assertion message, so a failure names its manager.
            for (Intent intent : got)
                if (intent.getAction().equals(prefixes[i] + "broadcast.ERROR"))
                    errors.append(intent.getStringExtra(X + "STATUS")).append(' ');
            assertEquals(prefixes[i], "CANCELLED_EXPANDING ", errors.toString());
            // Emptying got lets the next manager's count start from nothing.
            got.clear();
        }
    }

    // First start expands the feed, the next start reloads the saved list, Refresh rebuilds it with the spinner.
    @Test
    public void podcastListExpandsThenReloadsThenRefreshes() throws Exception {
        try (LocalHttp http = new LocalHttp(LocalHttp.FEED_PORT)) {
            http.serve("/podcast.xml", "application/rss+xml", FEED.getBytes("UTF-8"));
            // The first start finds no saved file, so the screen expands the feed and saves it,
            // giving the feed's three enclosure items.
            ActivityController<Podcast37168> first = Robolectric.buildActivity(Podcast37168.class).setup();
            await(P_PREFIX, "PLAYLIST_SAVED");
            assertEquals(3, rows(first.get()));
            first.pause().stop().destroy();
            // Pumping after destroy lets pending service work finish, and clearing got leaves only
            // the second start's broadcasts for the awaits below.
            RealServices.pump();
            got.clear();

            // The replacement inserts an Episode D item with an enclosure before Episode C, so a
            // new expansion gives four rows.
            http.serve("/podcast.xml", "application/rss+xml", FEED.replace("<item><title>Episode C", "<item><title>Episode D"
                    + "</title><enclosure url=\"http://127.0.0.1:8080/d.mp3\"/></item><item><title>Episode C").getBytes("UTF-8"));
            ActivityController<Podcast37168> next = Robolectric.buildActivity(Podcast37168.class).setup();
            // The second start loads the saved file instead of fetching, so it still shows three
            // rows although the served feed has changed.
            await(P_PREFIX, "PLAYLIST_LOADED");
            assertEquals(3, rows(next.get()));

            got.clear();
            Toolbar toolbar = next.get().findViewById(R.id.toolbar);
            // Refresh fetches the changed feed. The spinner expands at once and has collapsed by
            // the time PLAYLIST_EXPANDED has arrived, with the fourth row in place.
            toolbar.getMenu().performIdentifierAction(R.id.refresh, 0);
            assertTrue(refreshItem(next.get()).isActionViewExpanded());
            await(P_PREFIX, "PLAYLIST_EXPANDED");
            assertEquals(4, rows(next.get()));
            assertFalse(refreshItem(next.get()).isActionViewExpanded());
            // The refresh's expansion is followed by a save of the four-row list.
            await(P_PREFIX, "PLAYLIST_SAVED");
            next.pause().stop().destroy();
        }
    }

    // The Audioplayer manager expands, saves and loads when started by its intents.
    @Test
    public void audioplayerManagerExpandsSavesAndLoads() throws Exception {
        try (LocalHttp http = new LocalHttp(LocalHttp.FEED_PORT)) {
            http.serve("/podcast.xml", "application/rss+xml", FEED.getBytes("UTF-8"));
            Audioplayer_1600375346_a1fdd02748_PlaylistManager.setCurrentPlaylist(base("Audioplayer/list", "player.id"));
            // save is false here, so the status stays at EXPANDED until a separate SAVE is sent.
            app.startService(expandIntent(X_PREFIX, Audioplayer_1600375346_a1fdd02748_PlaylistManager.class,
                    R.array.Podcast37168_track_files, R.array.Podcast37168_track_titles,
                    R.array.Podcast37168_track_descriptions, R.array.Podcast37168_track_types, "player.json", false));
            assertEquals("player.id", await(X_PREFIX, "PLAYLIST_EXPANDED").getStringExtra(X + "PLAYLIST_ID"));
        }
        assertEquals(PlaylistStatus.EXPANDED, Audioplayer_1600375346_a1fdd02748_PlaylistManager.readStatus(app));
        app.startService(new Intent(X_PREFIX + "action.SAVE", null, app, Audioplayer_1600375346_a1fdd02748_PlaylistManager.class)
                .putExtra(X + "FILENAME", "player.json"));
        await(X_PREFIX, "PLAYLIST_SAVED");
        assertEquals(PlaylistStatus.SAVED, Audioplayer_1600375346_a1fdd02748_PlaylistManager.readStatus(app));
        // Clearing the current playlist before LOAD makes the result come from the file alone.
        Audioplayer_1600375346_a1fdd02748_PlaylistManager.setCurrentPlaylist(null);
        app.startService(Audioplayer_1600375346_a1fdd02748_PlaylistManager.createLoadIntent(app, "player.json"));
        await(X_PREFIX, "PLAYLIST_LOADED");
        Playlist loaded = Audioplayer_1600375346_a1fdd02748_PlaylistManager.getCurrentPlaylist();
        assertEquals("player.id", loaded.id);
        assertEquals("Local feed", loaded.title);
        assertEquals(3, loaded.size());
        // Duration, raw pubDate text, artist and the downloadable flag all survive the save and
        // load round trip unchanged.
        assertEquals(3723, loaded.getItem(0).durationSeconds);
        assertEquals("Mon, 07 Dec 2026 10:00:00 +0000", loaded.getItem(0).pubDate);
        assertEquals("Author A", loaded.getItem(0).artist);
        assertTrue(loaded.getItem(0).isDownloadable());
    }

    /**
     * Builds an empty playlist with only its folder and id set, for a manager to start from.
     */
    private static Playlist base(String folder, String id) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication());
        builder.folder = folder;
        builder.id = id;
        return builder.build();
    }

    /**
     * Carries four resource array ids, the file name and whether to save once expanding is done.
     */
    private Intent expandIntent(String prefix, Class<?> manager, int files, int titles, int descriptions, int types,
            String fileName, boolean save) {
        return new Intent(prefix + "action.EXPAND", null, app, manager).putExtra(X + "FILES_RES_ID", files)
                .putExtra(X + "TITLES_RES_ID", titles).putExtra(X + "DESCRIPTIONS_RES_ID", descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", types).putExtra(X + "FILENAME", fileName)
                .putExtra(X + "SAVE_AFTER_EXPANDING", save);
    }

    /**
     * Carries the file name and the maximum file age in milliseconds that the load allows.
     */
    private Intent loadIntent(String prefix, Class<?> manager, String fileName, long maxAge) {
        return new Intent(prefix + "action.LOAD", null, app, manager).putExtra(X + "FILENAME", fileName)
                .putExtra(X + "MAX_AGE_MILLISECS", maxAge);
    }

    /**
     * Rewrites only the first "timestamp" number in the saved JSON, negative or not, and leaves
     * the rest of the file as it is. The load's age check then sees the chosen time.
     */
    private static void setTimestamp(File file, long timestamp) throws Exception {
        String json = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)
                .replaceFirst("\"timestamp\":-?\\d+", "\"timestamp\":" + timestamp);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Pumps the started intents and the main looper until a broadcast ending in name arrives; takes it. */
    private Intent await(String prefix, String name) throws InterruptedException {
        // Runs up to 200 rounds of pump, scan and a 50 ms sleep, so it waits at least ten seconds
        // before failing. The earliest matching broadcast is taken and removed, so two awaits for
        // the same name return two separate broadcasts.
        for (int i = 0; i < 200; i++) {
            RealServices.pump();
            for (Intent intent : got) {
                if (intent.getAction().equals(prefix + "broadcast." + name)) {
                    got.remove(intent);
                    return intent;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no " + name + " broadcast; got " + got);
    }

    private static int rows(Podcast37168 screen) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // A screen whose adapter is not set yet counts as 0 rows.
        return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    private static MenuItem refreshItem(Podcast37168 screen) {
        MenuItem item = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        assertNotNull(item);
        return item;
    }

    /**
     * Four items: A with full metadata and an h:mm:ss duration, B with a GMT date and an mm:ss
     * duration, one with no enclosure, and C with a plain author and a seconds-only duration. All
     * enclosures point at the fixed feed port.
     */
    static final String FEED = "<?xml version=\"1.0\"?><rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\">"
            + "<channel><title>Local feed</title><image><title>Logo</title></image>"
            + "<item><title>Episode A</title><description>About A</description><pubDate>Mon, 07 Dec 2026 10:00:00 +0000</pubDate>"
            + "<itunes:author>Author A</itunes:author><enclosure url=\"http://127.0.0.1:8080/a.mp3\" type=\"audio/mpeg\"/>"
            + "<itunes:duration>1:02:03</itunes:duration></item>"
            + "<item><title>Episode B</title><pubDate>Tue, 08 Dec 2026 10:00:00 GMT</pubDate>"
            + "<enclosure url=\"http://127.0.0.1:8080/b.mp3\"/><itunes:duration>04:05</itunes:duration></item>"
            + "<item><title>No enclosure</title></item>"
            + "<item><title>Episode C</title><author>Author C</author><enclosure url=\"http://127.0.0.1:8080/c.mp3\"/>"
            + "<itunes:duration>65</itunes:duration></item>"
            + "</channel></rss>";
}
