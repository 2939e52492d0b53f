/*
 * Handles one intent at a time on IntentService's worker thread. onHandleIntent reads the
 * AudioItem, asset folder and ringtone type from PREFIX-keyed extras, and saveSound picks the
 * public directory and MediaStore flags for that type. openSource opens the bundled asset, device
 * file or HTTP stream, and copy writes it out and closes both streams. From Android Q the file is
 * created through the MediaStore; earlier it is written directly and then registered. Exactly one
 * result broadcast goes out per intent, including when the intent or the item is missing.
 */
package net.brirolin.quranmp3;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Copies a track to public storage, registers it in the MediaStore and makes it the default
 * ringtone, notification or alarm sound. Reports RINGTONE_SET or ERROR as a local broadcast.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "net.brirolin.quranmp3.SetRingtoneService.";
    private static final int TIMEOUT_MS = 15000;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent != null ? (AudioItem) intent.getParcelableExtra(PREFIX + "AUDIO_ITEM") : null;
        boolean done = false;
        if (item != null && item.url != null) {
            // Without the extra the sound becomes the phone ringtone.
            int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
            try {
                Uri uri = saveSound(item, intent.getStringExtra(PREFIX + "AUDIO_FOLDER"), type);
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                // Set only after both the copy and the settings update succeed; any exception
                // leaves it false and yields ERROR.
                done = true;
            } catch (IOException | RuntimeException e) {
                // Unreadable source, full storage, or no permission to write the settings.
                e.printStackTrace();
            }
        }

        Intent result = new Intent(PREFIX + (done ? "RINGTONE_SET" : "ERROR"));
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private Uri saveSound(AudioItem item, String folder, int type) throws IOException {
        // Alarm and notification types get their own directories; every other type, including
        // unknown values, goes to Ringtones.
        String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
        String name = Uri.parse(item.url).getLastPathSegment();
        if (name == null || name.length() == 0)
            name = "sound";
        // A missing or unknown extension gives a null MIME type, stored as audio/mpeg below.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                MimeTypeMap.getFileExtensionFromUrl(item.url).toLowerCase());

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        // Each flag is true only for its own type; a type outside the three known ones leaves all
        // three false.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        ContentResolver resolver = getContentResolver();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Scoped storage: the MediaStore creates the file and hands out its stream.
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null)
                throw new IOException("MediaStore insert failed");
            try {
                copy(openSource(item, folder), resolver.openOutputStream(uri));
            } catch (IOException e) {
                // The row was inserted before any data was written, so a failed copy deletes it to
                // leave no empty entry registered.
                resolver.delete(uri, null, null);
                throw e;
            }
            return uri;
        }

        File dir = Environment.getExternalStoragePublicDirectory(directory);
        // If the directory cannot be made, FileOutputStream throws FileNotFoundException, an
        // IOException, and the intent ends in ERROR.
        dir.mkdirs();
        // A file of the same name already in that directory is overwritten.
        File file = new File(dir, name);
        copy(openSource(item, folder), new FileOutputStream(file));

        // An earlier copy of the same file is registered again with the new values.
        String path = file.getAbsolutePath();
        values.put(MediaStore.MediaColumns.DATA, path);
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        // Removing any row for this path first keeps one MediaStore entry per file when the same
        // sound is set again.
        resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
        Uri uri = resolver.insert(contentUri, values);
        if (uri == null)
            throw new IOException("MediaStore insert failed");
        return uri;
    }

    /**
     * Bundled items come from assets/<folder>/<url> (assets/<url> without a folder), device files
     * from their path, everything else over HTTP.
     */
    private InputStream openSource(AudioItem item, String folder) throws IOException {
        // The checks run in this order, so a bundled item is never read from the device or the
        // network.
        if (item.isBundled())
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url);

        if (item.isLocalFile())
            return new FileInputStream(item.url);

        HttpURLConnection connection = (HttpURLConnection) new URL(item.url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("HTTP " + connection.getResponseCode());
        }
        // The connection stays open here; copy closes this stream when it is done.
        return connection.getInputStream();
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            // ContentResolver.openOutputStream may return null; that becomes an IOException, and
            // finally still closes the input.
            if (out == null)
                throw new IOException("No output stream");
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1)
                out.write(buffer, 0, count);
        } finally {
            in.close();
            if (out != null)
                out.close();
        }
    }
}
