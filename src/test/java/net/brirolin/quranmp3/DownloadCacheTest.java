/*
 * Runs the download cache end to end against local HTTP servers: AudioCacheService fetching
 * episodes, keeping entries in cache files and reporting through local broadcasts, with the
 * Podcast37168 list and episode screens acting on it. Every test starts from
 * RealServices.freshProcess and records the cache broadcasts. Where a feed is needed, a LocalHttp
 * serves an RSS feed plus two 100,000-byte episodes and is closed afterwards. Downloads run off
 * the main thread, so await polls a condition for up to ten seconds, pumping the services and
 * idling the main looper between polls. Context menu choices are made by group number through
 * contextMenu and select.
 */
package net.brirolin.quranmp3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Download cache: AudioCacheService with FileDownloader, AudioCacheLoader/Saver/Updater and the podcast screens. */
@RunWith(RobolectricTestRunner.class)
public class DownloadCacheTest {

    /**
     * These URLs name the paths that feed() serves, /ep1.mp3 and /ep2.mp3, and are the enclosures
     * of its two episodes.
     */
    private static final String EP1 = "http://127.0.0.1:8080/ep1.mp3";
    private static final String EP2 = "http://127.0.0.1:8080/ep2.mp3";
    /**
     * The episode body; setUp fills each byte with the low byte of its index, so a truncated or
     * shifted copy fails the byte comparison.
     */
    private static final byte[] AUDIO = new byte[100000];

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every cache broadcast in arrival order; broadcast() searches it by action and URL.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Set by openList and used by restart() and by the test that cycles the screen's lifecycle.
     */
    private ActivityController<Podcast37168> listController;

    @Before
    public void setUp() throws Exception {
        RealServices.freshProcess();
        for (int i = 0; i < AUDIO.length; i++)
            AUDIO[i] = (byte) i;
        IntentFilter filter = new IntentFilter();
        // The five cache outcome actions share one prefix, and CATEGORY_DEFAULT is listed so that
        // intents carrying it still match.
        for (String a : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "DOWNLOADING"})
            filter.addAction("net.brirolin.quranmp3.AudioCache.broadcast." + a);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    // The Episode screen in "Download first" play mode fetches the episode into the cache.
    @Test
    public void episodeDownloadsIntoCacheWithProgress() throws Exception {
        try (LocalHttp http = feed(EP1, EP2)) {
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            // DOWNLOAD as the default play mode makes the episode screen's play button fetch the
            // file.
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
            Activity episode = openEpisode(openList(), 0);
            AudioCacheService cache = RealServices.get(AudioCacheService.class);

            episode.findViewById(R.id.play).performClick();
            // The play click starts the download; the wait ends once the cache marks EP1
            // DOWNLOADED.
            await(() -> cache.getItemState(EP1) == CacheItem.ItemState.DOWNLOADED);

            assertEquals("audio/*", http.acceptHeaders.get("/ep1.mp3"));
            File file = new File(cache.getFilePath(EP1));
            assertEquals(new File(cache.getCachePath()), file.getParentFile());
            assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
            assertTrue(cache.getItem(EP1).pinned);
            assertTrue(cache.isFileReady(EP1));
            ProgressBar bar = episode.findViewById(R.id.download_progress);
            // The bar's maximum is the file length passed through TimeFormat.toProgressValue, and
            // a finished download fills it.
            assertEquals(TimeFormat.toProgressValue(AUDIO.length), bar.getMax());
            assertEquals(bar.getMax(), bar.getProgress());
            assertNotNull(broadcast("DOWNLOADED", EP1));
        }
    }

    // The autoplay PendingIntent of "Download and play" plays the cached file, loading the playlist first.
    @Test
    public void downloadAndPlayLoadsPlaylistAndPlaysCachedFile() throws Exception {
        try (LocalHttp http = feed(EP1, EP2)) {
            openList();
            Playlist playlist = Podcast37168_PlaylistManager.getLoadedPlaylist();
            // Opening the list has written the playlist file, which restart() leaves in place.
            assertTrue(app.getFileStreamPath("Podcast37168_playlist.json").exists());
            restart(); // the services now hold neither the playlist nor a cache file
            AudioService player = RealServices.get(AudioService.class);
            AudioCacheService cache = RealServices.get(AudioCacheService.class);
            assertNull(player.getPlaylist());

            Intent download = new Intent("net.brirolin.quranmp3.AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class);
            download.putExtra("net.brirolin.quranmp3.extra.FROM_URI", EP2);
            download.putExtra("net.brirolin.quranmp3.extra.AUTOPLAY", true);
            download.putExtra("net.brirolin.quranmp3.extra.AUTOPLAY_INTENT",
                    Podcast37168.buildPlayPendingIntent(app, playlist, 1, "Episode 2", RequestCodeGenerator.next()));
            // onStartCommand is called directly on the bound instance with start id 1, rather than
            // through startService.
            cache.onStartCommand(download, 0, 1);
            // The shadow player needs media info for the cached file's path: 60 s long and
            // prepared at once.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cache.getFilePath(EP2)), new ShadowMediaPlayer.MediaInfo(60000, 0));
            await(() -> player.isPlaying());

            // The player holds the playlist again, though it held none after restart().
            assertEquals(playlist.id, player.getPlaylist().id);
            assertEquals(EP2, player.getCurrentItem().url);
            assertTrue(player.isPlayingCachedFile());
            assertEquals(CacheItem.ItemState.DOWNLOADED, cache.getItemState(EP2));
        }
    }

    // Cancel in the list's context menu stops a running download and drops the partial file.
    @Test
    public void cancelStopsRunningDownloadAndDropsPartialFile() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        // A second server on any free loopback port, able to hold a download half done.
        HttpServer slow = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        slow.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // It announces twice AUDIO's length but sends one copy, then blocks on the latch for
            // up to ten seconds before sending the rest.
            exchange.sendResponseHeaders(200, 2 * AUDIO.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(AUDIO);
                out.flush();
                release.await(10, TimeUnit.SECONDS);
                out.write(AUDIO);
            } catch (Exception e) {
                // the client went away
            }
        });
        slow.start();
        String url = "http://127.0.0.1:" + slow.getAddress().getPort() + "/slow.mp3";
        try (LocalHttp http = feed(url, EP2)) {
            Podcast37168 list = openList();
            AudioCacheService cache = RealServices.get(AudioCacheService.class);
            startDownload(url);
            // The partial download sits next to the final path with a .part suffix.
            File part = new File(cache.getFilePath(url) + ".part");
            // Waiting for bytes in the part file makes the cancel hit a download still in
            // progress.
            await(() -> part.length() > 0 && cache.getItemState(url) == CacheItem.ItemState.DOWNLOADING);

            // Group 13 of row 0 is Cancel.
            select(list, contextMenu(list, 0), 13);
            RealServices.pump();
            // Releasing the latch lets the server's handler finish whether or not the client still
            // reads.
            release.countDown();
            await(() -> cache.getItemState(url) == CacheItem.ItemState.CANCELLED);

            assertFalse(part.exists());
            assertFalse(new File(cache.getFilePath(url)).exists());
            assertFalse(cache.isFileReady(url));
        } finally {
            // Released again in case an assert failed first, so no handler is left waiting when
            // the server stops.
            release.countDown();
            slow.stop(0);
        }
    }

    // Delete in the list's context menu (service bound) deletes the cached file.
    @Test
    public void deleteRemovesCachedFileAndShowsToast() throws Exception {
        try (LocalHttp http = feed(EP1, EP2)) {
            Podcast37168 list = openList();
            AudioCacheService cache = RealServices.get(AudioCacheService.class);
            startDownload(EP1);
            await(() -> cache.getItemState(EP1) == CacheItem.ItemState.DOWNLOADED);
            File file = new File(cache.getFilePath(EP1));

            // Group 19 is Delete; the DELETED broadcast marks the end of its work.
            select(list, contextMenu(list, 0), 19);
            await(() -> broadcast("DELETED", EP1) != null);

            assertFalse(file.exists());
            assertFalse(cache.isFileReady(EP1));
            assertFalse(cache.getItem(EP1).pinned);
            // Deleting keeps the entry in the map, unpinned and READY.
            assertEquals(CacheItem.ItemState.READY, cache.getItemState(EP1));
            assertEquals(app.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
        }
    }

    // The stored position goes out as SEEK_TO when the episode is played; Rewind resets it.
    @Test
    public void savedPositionIsSentAsSeekToAndResetByRewind() throws Exception {
        try (LocalHttp http = feed(EP1, EP2)) {
            Podcast37168 list = openList();
            AudioCacheService cache = RealServices.get(AudioCacheService.class);
            cache.setPlaybackPosition(EP1, 5000); // what the Episode screen stores as the position moves

            // Group 14 plays row 0, and the stored 5000 ms goes with it as SEEK_TO.
            assertEquals(5000, seekToOfPlay(list));
            // Group 18 is Rewind: it zeroes the stored position, so the next play sends 0.
            select(list, contextMenu(list, 0), 18);
            assertEquals(0, cache.getPlaybackPosition(EP1));
            assertEquals(0, seekToOfPlay(list));
        }
    }

    // Entries survive a restart; an old per-screen file is merged into audio_cache.dat and deleted.
    @Test
    public void cacheFilesSurviveRestartAndOldScreenFileIsMerged() throws Exception {
        // Writes an old per-screen file holding EP2 as downloaded and pinned at /x/ep2.mp3, with
        // progress 700.
        AudioCacheMap old = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        old.setFilePath(EP2, "/x/ep2.mp3");
        old.setItemPinned(EP2, true);
        old.setItemPositionState(EP2, 700, CacheItem.ItemState.DOWNLOADED);
        old.save(app, "Podcast37168_cache.dat");
        RealServices.bind();
        AudioCacheService cache = RealServices.get(AudioCacheService.class);
        cache.selectFile("audio_cache.dat");
        // The old file's entries are merged into the map selected for audio_cache.dat and the file
        // is deleted; EP1 is set meanwhile to check that it is kept.
        cache.mergeAndDelete("Podcast37168_cache.dat");
        cache.setItemPositionState(EP1, 1234, CacheItem.ItemState.CANCELLED);
        await(() -> !app.getFileStreamPath("Podcast37168_cache.dat").exists() && cache.hasItem(EP2));
        assertEquals(CacheItem.ItemState.CANCELLED, cache.getItemState(EP1));

        // SAVE_CACHE writes the selected map to disk, and the file is awaited before the services
        // are torn down.
        Intent save = new Intent("net.brirolin.quranmp3.AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class);
        app.startService(save);
        await(() -> app.getFileStreamPath("audio_cache.dat").exists());
        restart();
        AudioCacheService restarted = RealServices.get(AudioCacheService.class);
        restarted.selectFile("audio_cache.dat");
        // The restarted service loads the file once it is selected; EP1 appearing marks the load
        // as done.
        await(() -> restarted.hasItem(EP1));

        assertEquals(CacheItem.ItemState.CANCELLED, restarted.getItemState(EP1));
        assertEquals(1234, restarted.getPlaybackPosition(EP1));
        CacheItem merged = restarted.getItem(EP2);
        assertEquals(CacheItem.ItemState.DOWNLOADED, merged.state);
        assertTrue(merged.pinned);
        assertEquals("/x/ep2.mp3", merged.path);
        assertEquals(700, merged.progress);
    }

    // Rule: entries made before any cache file is selected are kept and merged into the file once it loads.
    @Test
    public void entriesMadeBeforeAFileIsSelectedAreMergedIntoIt() throws Exception {
        AudioCacheMap saved = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        saved.setItemPositionState(EP2, 700, CacheItem.ItemState.DOWNLOADED);
        saved.save(app, "audio_cache.dat");
        RealServices.bind();
        AudioCacheService cache = RealServices.get(AudioCacheService.class);
        // EP1 is set before any file is selected, while EP2 exists only in the saved file.
        cache.setItemState(EP1, CacheItem.ItemState.QUEUED);
        cache.selectFile("audio_cache.dat");
        await(() -> cache.hasItem(EP2));

        // Both sources survive the load: the early QUEUED entry and the saved 700 ms position.
        assertEquals(CacheItem.ItemState.QUEUED, cache.getItemState(EP1));
        assertEquals(700, cache.getPlaybackPosition(EP2));
    }

    // The list reconciles saved entries when it opens and its rows show the states.
    @Test
    public void podcastListReconcilesAndShowsCacheStates() throws Exception {
        AudioCacheMap saved = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        saved.setItemState(EP1, CacheItem.ItemState.QUEUED);    // left over by an earlier process
        saved.setItemState(EP2, CacheItem.ItemState.PLAYING);   // nothing plays it any more
        saved.save(app, "audio_cache.dat");
        try (LocalHttp http = feed(EP1, EP2)) {
            Podcast37168 list = openList();
            // The list reconciles when the services connect and when the cache file is loaded; the
            // first time both come before the feed is expanded, so leave the screen and come back.
            listController.pause().stop().start().resume();
            AudioCacheService cache = RealServices.get(AudioCacheService.class);
            // The leftover QUEUED entry ends DOWNLOADED, and the PLAYING entry that nothing plays
            // ends STOPPED.
            await(() -> cache.getItemState(EP1) == CacheItem.ItemState.DOWNLOADED
                    && cache.getItemState(EP2) == CacheItem.ItemState.STOPPED);
            assertEquals(app.getString(R.string.status_downloaded), subtitle(list, 0));
            // A STOPPED entry shows an empty subtitle.
            assertEquals("", subtitle(list, 1));
            // Row 1 offers Play (group 14), while the downloaded row 0 offers Delete (group 19)
            // and no Play.
            assertTrue(groups(contextMenu(list, 1)).contains(14));
            assertTrue(groups(contextMenu(list, 0)).contains(19));
            assertFalse(groups(contextMenu(list, 0)).contains(14));
        }
    }

    // Rule: text/html answers and HTTP errors end in ERROR with a message; a cached entry answers ALREADY_IN_CACHE.
    @Test
    public void downloadRefusesHtmlAndHttpErrorsAndReportsAlreadyInCache() throws Exception {
        // Port 0 picks any free port, and http.url builds URLs on it.
        try (LocalHttp http = new LocalHttp(0)) {
            http.serve("/page.mp3", "text/html; charset=utf-8", "<html></html>".getBytes("UTF-8"));
            http.serve("/ok.mp3", "audio/mpeg", AUDIO);
            RealServices.bind();
            AudioCacheService cache = RealServices.get(AudioCacheService.class);
            cache.selectFile("audio_cache.dat");
            String html = http.url("/page.mp3"), missing = http.url("/missing.mp3"), ok = http.url("/ok.mp3");
            startDownload(html);
            startDownload(missing);
            startDownload(ok);
            // Only ok is awaited; the asserts that follow expect the other two to have ended by
            // then.
            await(() -> cache.getItemState(ok) == CacheItem.ItemState.DOWNLOADED);

            assertEquals(CacheItem.ItemState.ERROR, cache.getItemState(html));
            assertEquals(CacheItem.ItemState.ERROR, cache.getItemState(missing));
            assertFalse(cache.isFileReady(html));
            // A refused answer leaves no .part file behind.
            assertFalse(new File(cache.getFilePath(html) + ".part").exists());
            assertEquals(app.getString(R.string.download_error_mime_type, "text/html"),
                    broadcast("ERROR", html).getStringExtra("net.brirolin.quranmp3.extra.ERROR_MESSAGE"));
            assertEquals(app.getString(R.string.download_error_http, 404, "Not Found"),
                    broadcast("ERROR", missing).getStringExtra("net.brirolin.quranmp3.extra.ERROR_MESSAGE"));

            // With nothing left to do, the service has left the foreground.
            assertTrue(shadowOf(cache).isForegroundStopped());

            // Asking again for a downloaded URL answers ALREADY_IN_CACHE and sets the entry READY.
            startDownload(ok);
            RealServices.pump();
            assertNotNull(broadcast("ALREADY_IN_CACHE", ok));
            assertEquals(CacheItem.ItemState.READY, cache.getItemState(ok));
            assertTrue("nothing was queued, so the service is not foreground", shadowOf(cache).isForegroundStopped());
        }
    }

    // Rule: a download that ends after another cache file was selected is recorded in its own file.
    @Test
    public void downloadFinishedForAnotherCacheFileIsRecordedThere() throws Exception {
        try (LocalHttp http = new LocalHttp(0)) {
            http.serve("/ok.mp3", "audio/mpeg", AUDIO);
            String ok = http.url("/ok.mp3");
            RealServices.bind();
            AudioCacheService cache = RealServices.get(AudioCacheService.class);
            cache.selectFile("a_cache.dat");
            // The download is started with autoplay off while a_cache.dat is selected; b_cache.dat
            // is selected before it ends.
            cache.download(ok, false);
            cache.selectFile("b_cache.dat");
            RealServices.pump();
            await(() -> broadcast("DOWNLOADED", ok) != null);

            // b_cache.dat never gets the entry, while a_cache.dat, reloaded from disk, holds it as
            // downloaded and pinned, pointing at the full bytes.
            assertFalse(cache.hasItem(ok));
            CacheItem item = AudioCacheMap.load(app, "a_cache.dat").getItem(ok);
            assertEquals(CacheItem.ItemState.DOWNLOADED, item.state);
            assertTrue(item.pinned);
            assertArrayEquals(AUDIO, Files.readAllBytes(new File(item.path).toPath()));
        }
    }

    private LocalHttp feed(String... urls) throws Exception {
        // One item per URL, titled Episode 1, Episode 2 and so on, each with that URL as its
        // audio/mpeg enclosure.
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Feed</title>");
        for (int i = 0; i < urls.length; i++)
            xml.append("<item><title>Episode ").append(i + 1).append("</title><enclosure url=\"").append(urls[i])
                    .append("\" type=\"audio/mpeg\"/></item>");
        // The feed server uses the fixed LocalHttp.FEED_PORT and also serves both episode bodies.
        LocalHttp http = new LocalHttp(LocalHttp.FEED_PORT);
        http.serve("/podcast.xml", "application/rss+xml", xml.append("</channel></rss>").toString().getBytes("UTF-8"));
        http.serve("/ep1.mp3", "audio/mpeg", AUDIO);
        http.serve("/ep2.mp3", "audio/mpeg", AUDIO);
        return http;
    }

    private Podcast37168 openList() throws Exception {
        RealServices.bind();
        listController = Robolectric.buildActivity(Podcast37168.class).setup();
        Podcast37168 list = listController.get();
        RecyclerView rows = list.findViewById(R.id.recycler);
        // The list is ready once its adapter holds the feed's two episodes.
        await(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == 2);
        return list;
    }

    /** Closes the list and ends the services, then starts fresh services as a new process would. */
    private void restart() {
        // The list closes first; both services are then destroyed and pumped before
        // audio_cache.dat is registered again and fresh services are bound.
        if (listController != null)
            listController.pause().stop().destroy();
        listController = null;
        RealServices.get(AudioService.class).onDestroy();
        RealServices.get(AudioCacheService.class).onDestroy();
        RealServices.pump();
        AudioCacheService.registerCache("audio_cache.dat", null);
        RealServices.bind();
    }

    private Activity openEpisode(Podcast37168 list, int row) throws Exception {
        // A row click starts the episode screen, whose intent is taken and launched here by hand.
        list.onItemClick(row);
        Intent intent = shadowOf(list).getNextStartedActivity();
        Activity episode = Robolectric.buildActivity(Podcast37168_Episode.class, intent).setup().get();
        RealServices.pump();
        return episode;
    }

    private void startDownload(String url) {
        Intent intent = new Intent("net.brirolin.quranmp3.AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class);
        intent.putExtra("net.brirolin.quranmp3.extra.FROM_URI", url);
        intent.putExtra("net.brirolin.quranmp3.extra.AUTOPLAY", false);
        // A plain download without autoplay, pumped so the service takes the start.
        app.startService(intent);
        RealServices.pump();
    }

    /** Plays row 0 from the context menu and returns the SEEK_TO of the PLAY intent the list sends. */
    private int seekToOfPlay(Podcast37168 list) {
        select(list, contextMenu(list, 0), 14);
        Intent play;
        // Started services are taken in order and any not aimed at AudioService, such as cache
        // starts, are skipped.
        while ((play = shadowOf(app).getNextStartedService()) != null)
            if (play.getComponent().getClassName().equals(AudioService.class.getName()))
                return play.getIntExtra("net.brirolin.quranmp3.extra.SEEK_TO", -1);
        // Reached when the menu's Play started no AudioService at all.
        throw new AssertionError("no PLAY intent");
    }

    private Intent broadcast(String action, String value) {
        // Returns the first broadcast whose action ends with the name and whose FROM_URI or FILE
        // extra equals the value, or null if none does.
        for (Intent intent : broadcasts)
            if (intent.getAction().endsWith("." + action) && (value.equals(intent.getStringExtra("net.brirolin.quranmp3.extra.FROM_URI"))
                    || value.equals(intent.getStringExtra("net.brirolin.quranmp3.extra.FILE"))))
                return intent;
        return null;
    }

    private static RoboMenu contextMenu(Podcast37168 list, int row) {
        RoboMenu menu = new RoboMenu(list);
        // A dynamic proxy presents RoboMenu as a ContextMenu. Methods declared on ContextMenu
        // itself, such as the header setters, return the proxy so chained calls work, and every
        // Menu method goes to the RoboMenu that collects the items.
        list.onCreateItemContextMenu((ContextMenu) Proxy.newProxyInstance(ContextMenu.class.getClassLoader(),
                new Class<?>[] {ContextMenu.class},
                (proxy, method, args) -> method.getDeclaringClass() == ContextMenu.class ? proxy : method.invoke(menu, args)), row);
        return menu;
    }

    private static List<Integer> groups(RoboMenu menu) {
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++)
            groups.add(menu.getItem(i).getGroupId());
        return groups;
    }

    private static void select(Podcast37168 list, RoboMenu menu, int group) {
        // Selects the first item of the group, then idles the main looper so posted work runs; a
        // missing group fails and lists the groups present.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                list.onContextItemSelected(item);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("menu has no group " + group + ": " + groups(menu));
    }

    private static String subtitle(Podcast37168 list, int row) {
        return ((TextView) RealServices.rows(list).getChildAt(row).findViewById(R.id.row_subtitle)).getText().toString();
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        // Ten-second deadline; the condition is checked before each wait, so one that is already
        // true returns at once.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            RealServices.pump();
            // Sleeping 20 ms gives download threads time to progress between pumps.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
