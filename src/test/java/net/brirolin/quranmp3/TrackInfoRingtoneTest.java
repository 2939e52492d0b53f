/*
 * Covers the track info dialog and setting a track as ringtone, notification or alarm sound. The
 * track info tests span bundled assets, local files and live streams with a status page. They
 * build Audio526503 and Podcast37168 with real services bound, hand them playlists written as JSON
 * files and drive context menu choices. Background work is advanced by polling RealServices.pump()
 * until a condition holds. Results are checked through visible dialog sections, toasts, started
 * activities and services, local broadcasts and media store rows.
 */
package net.brirolin.quranmp3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Track info and "set as ringtone / notification / alarm sound" on Audio526503 and Podcast37168. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoRingtoneTest {

    /**
     * Prefix shared by the SetRingtoneService extras and by its result actions, RINGTONE_SET and
     * ERROR.
     */
    private static final String SET = "net.brirolin.quranmp3.SetRingtoneService.";

    @Test
    public void audioTrackInfoShowsTheTagsOfTheBundledAsset() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AssetFileDescriptor asset = app.getAssets().openFd("Audio526503/playlist_0/track2.wav");
        // The retriever shadow matches sources by string, so asset descriptors are mapped to
        // "asset@" plus their offset; the source built here with track2.wav's offset is the one a
        // retriever given that descriptor resolves to.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        DataSource source = DataSource.toDataSource("asset@" + asset.getStartOffset());
        asset.close();
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Reciter");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");

        Audio526503 audio = startAudio();
        // Row 1 holds track 2.
        assertTrue(choose(audio, 1, R.string.audio_context_menu_track_info));
        // Dialog 3 shows at once, while the lookup runs and before the info dialog appears.
        assertTrue(shadowOf(audio).getDialogById(3).isShowing());
        Dialog info = awaitDialog(audio, 2);

        // Once dialog 2 is up, dialog 3 is either gone or hidden.
        assertFalse(shadowOf(audio).getDialogById(3) != null && shadowOf(audio).getDialogById(3).isShowing());
        assertEquals("Track 2", shown(info, R.id.title_text));
        assertEquals("Reciter", shown(info, R.id.artist_text));
        assertNull(shown(info, R.id.album_text));
        assertEquals("1999", shown(info, R.id.year_text));
        assertNull(shown(info, R.id.shoutcast_text));
        assertEquals("Placeholder track 2", shown(info, R.id.description_text));
    }

    @Test
    public void podcastTrackInfoReadsStreamStatusFileTagsAndSkipsAFailedStream() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File local = new File(app.getFilesDir(), "talk.mp3");
        // Tags are keyed by absolute path and match the LOCAL item's url; the file itself is never
        // written.
        ShadowMediaMetadataRetriever.addMetadata(local.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Talks");
        try (LocalHttp http = new LocalHttp(0)) {
            // The fields run current listeners, online flag, peak, maximum, unique, bitrate, then
            // title, so this gives 12 current, online 1, 40 peak, 100 maximum, 9 unique, 128 kbps
            // and the title "Al-Fatiha, recited", commas kept.
            http.serve("/radio/7.html", "text/html",
                    "<html><body>12,1,40,100,9,128,Al-Fatiha, recited</body></html>".getBytes("UTF-8"));
            // The stream urls are the server's /radio and /down; the status page is requested at
            // the url plus "/7.html", as the asserts on "/down/7.html" show.
            savePlaylist("Podcast37168_playlist.json", "Podcast37168/podcast_playlist_2",
                    new String[] {http.url("/radio"), "Live radio", "All day", "STREAM"},
                    new String[] {http.url("/down"), "Down radio", "Gone", "STREAM"},
                    new String[] {local.getAbsolutePath(), "Talk", "A talk", "LOCAL"});
            RealServices.bind();
            Podcast37168 podcast = Robolectric.buildActivity(Podcast37168.class).setup().get();
            RecyclerView list = podcast.findViewById(R.id.recycler);
            // The adapter is filled asynchronously, so the test pumps until all three rows exist.
            await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3);

            // The podcast rows' context menu lists no track info entry; the screen's handler for it is used.
            podcast.onContextItemSelected(menuItem(6, 0));
            assertTrue(shadowOf(podcast).getDialogById(3).isShowing());
            Dialog info = awaitDialog(podcast, 2);
            String nl = System.lineSeparator();
            // The title section joins the playlist title, a blank line and the stream's own title.
            assertEquals("Live radio" + nl + nl + "Al-Fatiha, recited", shown(info, R.id.title_text));
            assertEquals(String.join(nl, "Status: online", "Current listeners: 12 (9 unique)", "Peak listeners: 40",
                    "Maximum listeners: 100", "Bitrate: 128 kbps"), shown(info, R.id.shoutcast_text));
            assertNull(shown(info, R.id.artist_text));
            assertEquals("All day", shown(info, R.id.description_text));

            // A stream without a status page shows title and description only, and is not asked again.
            close(podcast, info);
            podcast.onContextItemSelected(menuItem(6, 1));
            info = awaitDialog(podcast, 2);
            // Nothing is served under /down, yet the request is recorded; removing the entry lets
            // the later check see only new requests.
            assertTrue(http.acceptHeaders.remove("/down/7.html") != null);
            assertEquals("Down radio", shown(info, R.id.title_text));
            assertNull(shown(info, R.id.shoutcast_text));
            assertEquals("Gone", shown(info, R.id.description_text));
            close(podcast, info);
            podcast.onContextItemSelected(menuItem(6, 1));
            info = awaitDialog(podcast, 2);
            assertEquals("Down radio", shown(info, R.id.title_text));
            // No second request was made, so the failed status page is remembered for that stream.
            assertFalse(http.acceptHeaders.containsKey("/down/7.html"));

            close(podcast, info);
            podcast.onContextItemSelected(menuItem(6, 2));
            info = awaitDialog(podcast, 2);
            assertEquals("Talk", shown(info, R.id.title_text));
            // The album comes from the tags registered for the local path.
            assertEquals("Talks", shown(info, R.id.album_text));
            assertNull(shown(info, R.id.artist_text));
        }
    }

    @Test
    public void statusLineFieldsAreReadInShoutcastOrder() {
        // Worked example: "3,0,5,10,2,64,A, B, C" gives current 3, online 0, peak 5, maximum 10,
        // unique 2, bitrate 64, and everything after the sixth comma as the title.
        StreamInfo info = RemoteInfoTask.parseStatusLine("<HTML><BODY>3,0,5,10,2,64,A, B, C</BODY></HTML>");
        assertEquals(0, info.online);
        assertEquals(3, info.currentListeners);
        assertEquals(5, info.peakListeners);
        assertEquals(10, info.maxListeners);
        assertEquals(2, info.uniqueListeners);
        assertEquals(64, info.bitrate);
        assertEquals("A, B, C", info.getTitle());
        // Null for text without a body tag, for a line with only six fields, and for a field that
        // is not a number.
        assertNull(RemoteInfoTask.parseStatusLine("<html>3,0,5,10,2,64,A</html>"));
        assertNull(RemoteInfoTask.parseStatusLine("<body>3,0,5,10,2,A</body>"));
        assertNull(RemoteInfoTask.parseStatusLine("<body>3,x,5,10,2,64,A</body>"));
    }

    @Test
    public void cancellingTheProgressDialogDropsTheLookup() throws Exception {
        Audio526503 audio = startAudio();
        // A backlog-1 socket that never accepts keeps the lookup waiting until it is cancelled.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            loadAudioPlaylist(audio, new String[] {"http://127.0.0.1:" + silent.getLocalPort() + "/live", "Live", "", "STREAM"});
            assertTrue(choose(audio, 0, R.string.audio_context_menu_track_info));
            shadowOf(audio).getDialogById(3).cancel();
            RealServices.pump();
            // Cancelling the progress dialog clears the screen's infoTask.
            assertNull(audio.infoTask);
        }
        // Pumps for about 500 ms after the socket closes, so a task finishing late would have its
        // chance to show dialog 2.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(50);
            RealServices.pump();
        }
        assertNull(shadowOf(audio).getDialogById(2));
    }

    @Test
    public void audioSetsTheBundledTrackAsNotificationSound() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Permission granted and storage mounted, so the choice runs straight through without
        // prompts.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        List<String> results = listenForResults();
        Audio526503 audio = startAudio();
        // Row 0 holds track 1.
        assertTrue(choose(audio, 0, R.string.audio_context_menu_notification_sound));
        await(() -> !results.isEmpty());

        assertEquals(SET + "RINGTONE_SET", results.get(0));
        // The new default notification sound must point at a media store row describing the copied
        // track.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
        try (Cursor row = app.getContentResolver().query(uri, new String[] {MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.MediaColumns.RELATIVE_PATH,
                MediaStore.MediaColumns.TITLE}, null, null, null)) {
            assertTrue(row.moveToFirst());
            // Column order follows the projection: notification flag 1, ringtone flag 0, a path
            // under the notifications folder, and title "Track 1".
            assertEquals(1, row.getInt(0));
            assertEquals(0, row.getInt(1));
            assertTrue(row.getString(2).startsWith(Environment.DIRECTORY_NOTIFICATIONS));
            assertEquals("Track 1", row.getString(3));
        }
        // The stored bytes must equal the bundled asset byte for byte.
        assertArrayEquals(read(app.getAssets().open("Audio526503/playlist_0/track1.wav")),
                read(app.getContentResolver().openInputStream(uri)));
    }

    @Test
    public void unreadableTrackBroadcastsError() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        List<String> results = listenForResults();
        try (LocalHttp http = new LocalHttp(0)) {
            // Nothing is served at /missing.mp3, so reading this FILE item fails inside the
            // service.
            AudioItem item = new AudioItem();
            item.url = http.url("/missing.mp3");
            item.type = AudioItem.TrackType.FILE;
            app.startService(new Intent(app, SetRingtoneService.class).putExtra(SET + "AUDIO_ITEM", item)
                    .putExtra(SET + "RINGTONE_TYPE", RingtoneManager.TYPE_ALARM));
            await(() -> !results.isEmpty());
        }
        assertEquals(SET + "ERROR", results.get(0));
        // A failed copy leaves no media row behind and sets no default alarm sound.
        try (Cursor rows = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            assertEquals(0, rows.getCount());
        }
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void writeSettingsThenStorageRationaleThenAlarmSound() {
        Application app = RuntimeEnvironment.getApplication();
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // WRITE_SETTINGS is refused through its app op, so the first prompt asks for that setting.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Audio526503 audio = startAudio();
        assertTrue(choose(audio, 2, R.string.audio_context_menu_alarm_sound));

        // OK on the write settings prompt launches the system screen for this package.
        clickOk(app.getString(R.string.write_settings_permission_request));
        Intent settings = shadowOf(audio).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
        assertEquals("package:net.brirolin.quranmp3", settings.getDataString());

        // Back from settings with writing allowed but storage still ungranted and a rationale due,
        // the storage explanation dialog is shown next.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        shadowOf(audio).receiveResult(settings, Activity.RESULT_OK, null);
        clickOk(app.getString(R.string.file_save_permission_request));
        // Storage permission is requested with request code 3, which the grant below answers.
        assertEquals(3, shadowOf(audio).getLastRequestedPermission().requestCode);

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        audio.onRequestPermissionsResult(3, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        // The start is only queued and not pumped, so the raw intent can be inspected.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), start.getComponent().getClassName());
        assertEquals(RingtoneManager.TYPE_ALARM, start.getIntExtra(SET + "RINGTONE_TYPE", -1));
        // The item keeps its file name as url, and the playlist folder travels as a separate
        // extra.
        assertEquals("track3.wav", ((AudioItem) start.getParcelableExtra(SET + "AUDIO_ITEM")).url);
        assertEquals("Audio526503/playlist_0", start.getStringExtra(SET + "AUDIO_FOLDER"));
    }

    @Test
    public void refusalsShowTheirToasts() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Audio526503 audio = startAudio();

        // Position 7 matches no row, so the screen reports that it could not get the item.
        audio.onContextItemSelected(menuItem(2, 7));
        assertEquals(app.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());

        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // On a device with no phone the ringtone entry is not offered, and invoking group 1
        // directly only shows the wifi toast.
        assertFalse(choose(audio, 0, R.string.audio_context_menu_ringtone));
        audio.onContextItemSelected(menuItem(1, 0));
        assertEquals(app.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        // With storage unmounted, group 3, the alarm sound, is refused with a toast.
        audio.onContextItemSelected(menuItem(3, 0));
        assertEquals("Cannot set the alarm sound because external storage is not available.",
                ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        // A live stream reaches the screen in a playlist its manager loads.
        loadAudioPlaylist(audio, new String[] {"http://127.0.0.1:9/live", "Live", "", "STREAM"});
        audio.onContextItemSelected(menuItem(2, 0));
        // No SetRingtoneService start is queued after the refusal.
        assertEquals("A live stream cannot be set as the notification sound.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());
    }

    // Helpers ====================================================================================

    private static Audio526503 startAudio() {
        // Binding first lets the activity's binds during setup reach the real services.
        RealServices.bind();
        return Robolectric.buildActivity(Audio526503.class).setup().get();
    }

    /** Hands the screen a saved playlist through its manager's LOAD, as the manager delivers one. */
    private static void loadAudioPlaylist(Audio526503 audio, String[]... items) throws Exception {
        savePlaylist("saved.json", "Audio526503/playlist_0", items);
        // The LOAD intent goes through the manager service; await pumps it and waits until row 0
        // shows the first item's title, then a last pump delivers any follow-up starts.
        audio.startService(Audio526503_PlaylistManager.createLoadIntent(audio, "saved.json"));
        RecyclerView list = audio.findViewById(R.id.recycler);
        await(() -> items[0][1].equals(((PlaylistAdapter) list.getAdapter()).getItem(0).title));
        RealServices.pump();
    }

    private static View row(Activity activity, int position) {
        return RealServices.rows(activity).getChildAt(position);
    }

    /** Long-presses a row and picks the context menu entry with the given title; false when it is not offered. */
    private static boolean choose(Activity activity, int position, int titleRes) {
        // The long press opens the context menu as the latest AlertDialog, whose list holds the
        // offered entries.
        assertTrue(row(activity, position).performLongClick());
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView menu = ((AlertDialog) dialog).getListView();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            // Entries are matched by displayed title and not by position, because what is offered
            // varies, for instance no ringtone entry without a phone.
            if (menu.getAdapter().getItem(i).toString().equals(activity.getString(titleRes))) {
                menu.performItemClick(null, i, 0);
                return true;
            }
        }
        // An unused menu is dismissed so it is not taken as the latest dialog later.
        dialog.dismiss();
        return false;
    }

    /** The menu entry the screen adds: group = action, id = row. */
    private static RoboMenuItem menuItem(int group, int position) {
        // The RoboMenuItem id carries the row position; setGroupId carries the action.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        return item;
    }

    /**
     * Closes the track info dialog with its OK button. Android prepares a managed dialog on every
     * showDialog, Robolectric only when it creates it, so the dialog is dropped to be prepared again.
     */
    private static void close(Activity activity, Dialog dialog) {
        ((android.support.v7.app.AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Pumping lets the dismissal settle before dialog 2 is removed, so the next showDialog
        // creates it anew with the new track's content.
        RealServices.pump();
        activity.removeDialog(2);
    }

    private static void clickOk(String message) {
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        // Checking the message first makes the test fail if a different dialog is on top.
        assertEquals(message, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        RealServices.pump();
    }

    /**
     * Polls up to 200 times at 50 ms, about 10 seconds, pumping each round because services and
     * main-looper work only move on pump().
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            RealServices.pump();
            if (done.getAsBoolean())
                return;
            Thread.sleep(50);
        }
        fail("timed out");
    }

    private static Dialog awaitDialog(Activity activity, int id) throws InterruptedException {
        await(() -> shadowOf(activity).getDialogById(id) != null && shadowOf(activity).getDialogById(id).isShowing());
        return shadowOf(activity).getDialogById(id);
    }

    /** The text of a track info section, or null when the section is hidden. */
    private static String shown(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // Any visibility other than VISIBLE, GONE or INVISIBLE, counts as hidden and gives null.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private static List<String> listenForResults() {
        List<String> results = new ArrayList<>();
        // The receiver records only the two result actions; it is registered on the application's
        // local broadcast manager, and results arrive while pump() idles the looper.
        IntentFilter filter = new IntentFilter(SET + "RINGTONE_SET");
        filter.addAction(SET + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                results.add(intent.getAction());
            }
        }, filter);
        return results;
    }

    /** Writes a playlist file as the playlist managers save it; each item is url, title, description, type. */
    private static void savePlaylist(String fileName, String folder, String[]... items) throws Exception {
        JSONArray array = new JSONArray();
        for (String[] item : items)
            array.put(new JSONObject().put("url", item[0]).put("title", item[1]).put("description", item[2]).put("type", item[3]));
        // Each file carries the current time as timestamp, the assets folder the items are
        // relative to, and the item array.
        JSONObject json = new JSONObject().put("timestamp", System.currentTimeMillis()).put("folder", folder)
                .put("items", array);
        // MODE_PRIVATE replaces any earlier file of the same name.
        try (FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput(fileName, Context.MODE_PRIVATE)) {
            out.write(json.toString().getBytes("UTF-8"));
        }
    }

    private static byte[] read(InputStream in) throws Exception {
        // The try closes the given stream even when reading fails; the loop copies 8 KB chunks
        // until read returns -1.
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1)
                out.write(buffer, 0, count);
            return out.toByteArray();
        }
    }
}
