/*
 * Fetches an HTTP resource into a file on IntentService's single worker thread and reports each
 * stage by local broadcast: DOWNLOADING, PROGRESS, then DOWNLOADED, ERROR or CANCELLED. Cancelling
 * is a second start request. onStartCommand records the URL in a shared set, and the worker checks
 * that set before connecting and after every chunk. Requests run strictly one after another.
 */
package net.brirolin.quranmp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH one request at a time on the worker thread. The data goes to
 * TO_PATH + ".part" and is renamed when complete, so a file at TO_PATH is always whole. Every
 * broadcast carries FROM_URI and echoes AUDIO_CACHE_FILENAME; DOWNLOADED carries all start extras.
 */
public class FileDownloader extends IntentService
{
    private static final String ACTION_CANCEL = "net.brirolin.quranmp3.FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX = "net.brirolin.quranmp3.FileDownloader.broadcast.";
    private static final String EXTRA_FROM_URI = "net.brirolin.quranmp3.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "net.brirolin.quranmp3.extra.TO_PATH";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "net.brirolin.quranmp3.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_ERROR_MESSAGE = "net.brirolin.quranmp3.extra.ERROR_MESSAGE";

    /**
     * URLs whose cancel has not been applied yet. Filled on the main thread in onStartCommand, so
     * the download running on the worker thread sees it; a queued download of the URL takes it too.
     */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    /**
     * Local broadcasts stay inside this app's process; the field is set in onCreate, before any
     * intent is handled.
     */
    private LocalBroadcastManager broadcaster;

    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override public void onCreate()
    {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
            cancelled.add(intent.getStringExtra(EXTRA_FROM_URI));
        // The cancel intent is still queued, and it reaches onHandleIntent only after the requests
        // ahead of it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
            return;
        String from = intent.getStringExtra(EXTRA_FROM_URI);
        // If the mark is already gone, a running or earlier queued download of the URL consumed it
        // and sent CANCELLED itself, so each cancel yields one CANCELLED.
        if (ACTION_CANCEL.equals(intent.getAction()))
        {
            // Still listed: no download of this URL was running or queued, but the caller waits
            // for the answer (e.g. a DOWNLOADING state left over from an earlier process).
            if (cancelled.remove(from))
                broadcaster.sendBroadcast(result(intent, "CANCELLED"));
            return;
        }
        String to = intent.getStringExtra(EXTRA_TO_PATH);
        // A start request that was queued before its cancel arrived finds the mark here and ends
        // without any connection.
        if (cancelled.remove(from))
        {
            broadcaster.sendBroadcast(result(intent, "CANCELLED"));
            return;
        }
        // Besides DOWNLOADED, only this broadcast and PROGRESS carry TO_PATH.
        broadcaster.sendBroadcast(result(intent, "DOWNLOADING").putExtra(EXTRA_TO_PATH, to));
        File part = new File(to + ".part");
        HttpURLConnection connection = null;
        String error = null;
        try
        {
            URL url = new URL(from);
            // Follows up to five redirects by hand: when redirects reaches 5 the loop breaks, and
            // the leftover 3xx code then fails the code >= 300 check.
            for (int redirects = 0; ; redirects++)
            {
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestProperty("Accept", intent.getStringExtra("net.brirolin.quranmp3.extra.ACCEPT_HEADER"));
                String location = connection.getHeaderField("Location");
                // HttpURLConnection does not follow a redirect between http and https itself.
                if (connection.getResponseCode() / 100 != 3 || location == null || redirects >= 5)
                    break;
                connection.disconnect();
                // Resolved against the current URL, so a relative Location such as /a.mp3 keeps
                // the host and scheme.
                url = new URL(url, location);
            }
            int code = connection.getResponseCode();
            String type = connection.getContentType();
            List<String> unacceptable = intent.getStringArrayListExtra("net.brirolin.quranmp3.extra.UNACCEPTABLE_MIME_TYPES");
            // For example, "Audio/MPEG; charset=x" becomes "audio/mpeg", so entries in the
            // unacceptable list must be lower case to match.
            if (type != null)
                type = type.split(";")[0].trim().toLowerCase(Locale.US);
            // Any 3xx left from the loop, and every 4xx or 5xx, becomes an error before the body
            // is read.
            if (code >= 300)
                error = getString(R.string.download_error_http, code, connection.getResponseMessage());
            else if (type != null && unacceptable != null && unacceptable.contains(type))
                error = getString(R.string.download_error_mime_type, type);
            else if (!copy(connection, part, intent))
            {
                // A cancelled copy leaves a partial .part file, which is deleted here; finally
                // still disconnects.
                part.delete();
                broadcaster.sendBroadcast(result(intent, "CANCELLED"));
                return;
            }
            else if (!part.renameTo(new File(to)))
                error = getString(R.string.download_error_write, to);
        }
        catch (IOException e)
        {
            // Some IOExceptions carry no message, so toString supplies at least the exception
            // class.
            error = e.getLocalizedMessage() != null ? e.getLocalizedMessage() : e.toString();
        }
        finally
        {
            if (connection != null)
                connection.disconnect();
        }
        if (error != null)
        {
            part.delete();
            broadcaster.sendBroadcast(result(intent, "ERROR").putExtra(EXTRA_ERROR_MESSAGE, error));
        }
        else
        {
            Intent done = new Intent(BROADCAST_PREFIX + "DOWNLOADED");
            done.addCategory(Intent.CATEGORY_DEFAULT);
            // Copies every extra of the request, including TO_PATH, the Accept header and the MIME
            // list, for the receiver.
            done.putExtras(intent);
            broadcaster.sendBroadcast(done);
        }
    }

    /** Copies the response body into file with PROGRESS broadcasts; false when cancelled. */
    private boolean copy(HttpURLConnection connection, File file, Intent intent) throws IOException
    {
        String from = intent.getStringExtra(EXTRA_FROM_URI);
        // getContentLength is -1 when the length is unknown; after clamping, receivers see a total
        // of 0.
        long total = Math.max(0, connection.getContentLength());
        long done = 0;
        // Starting at 0 makes the first chunk always report, since now minus 0 is far above 500
        // ms.
        long lastReport = 0;
        byte[] buffer = new byte[16384];
        InputStream in = connection.getInputStream();
        OutputStream out = new FileOutputStream(file);
        try
        {
            for (int count; (count = in.read(buffer)) != -1; )
            {
                // Checked on every read, so a cancel stops the copy within one 16 KiB chunk;
                // removing the mark leaves nothing for the queued cancel intent to act on.
                if (cancelled.remove(from))
                    return false;
                out.write(buffer, 0, count);
                done += count;
                long now = System.currentTimeMillis();
                // Throttles PROGRESS to at most one every 500 ms, so a download that finishes
                // within 500 ms sends only the first report and the final one.
                if (now - lastReport >= 500)
                {
                    lastReport = now;
                    progress(intent, done, total);
                }
            }
            // The final report always sends the full byte count, even when the last chunk fell
            // inside the throttle window.
            progress(intent, done, total);
            return true;
        }
        finally
        {
            out.close();
            in.close();
        }
    }

    /**
     * PROGRESS carries the bytes written so far and the total, which is 0 when the server sent no
     * length.
     */
    private void progress(Intent intent, long done, long total)
    {
        Intent progress = result(intent, "PROGRESS");
        progress.putExtra(EXTRA_TO_PATH, intent.getStringExtra(EXTRA_TO_PATH));
        progress.putExtra("net.brirolin.quranmp3.extra.PROGRESS_BYTES", done);
        progress.putExtra("net.brirolin.quranmp3.extra.TOTAL_BYTES", total);
        broadcaster.sendBroadcast(progress);
    }

    /** Broadcast FileDownloader.broadcast.&lt;what&gt; with FROM_URI and AUDIO_CACHE_FILENAME of the request. */
    private Intent result(Intent intent, String what)
    {
        // Because CATEGORY_DEFAULT is added, a receiver's IntentFilter must list that category to
        // match.
        Intent result = new Intent(BROADCAST_PREFIX + what);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FROM_URI, intent.getStringExtra(EXTRA_FROM_URI));
        result.putExtra(EXTRA_AUDIO_CACHE_FILENAME, intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
        return result;
    }
}
