/*
 * Looks up a live stream's listener counts, bitrate and song title off the main thread.
 * doInBackground takes the stream URL, fetches the status page with fetchStatusPage and parses it
 * with parseStatusLine, recording any failure code in a field. onPostExecute then runs on the main
 * thread and reports through MediaCallback. On failure onResult comes first and onStreamInfo still
 * follows with the empty StreamInfo, so the callback gets exactly one onStreamInfo per run.
 */
package net.brirolin.quranmp3;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Fetches the SHOUTCAST v1 status page (<stream>/7.html) of a live stream.
 */
final class RemoteInfoTask extends TrackInfoTask<String, StreamInfo> {

    /**
     * Results passed to onResult on failure. Both mean the stream should not be asked again.
     */
    static final int RESULT_NO_CONNECTION = -1;
    static final int RESULT_NO_STATUS = -3;

    private static final int TIMEOUT_MS = 10000;
    private static final int MAX_BYTES = 16384;

    interface MediaCallback {
        /**
         * streamUrl is the stream the lookup failed for.
         */
        void onResult(String streamUrl, int result);

        void onStreamInfo(StreamInfo info);
    }

    private final MediaCallback callback;
    private String streamUrl;
    /**
     * Written in doInBackground and read in onPostExecute; AsyncTask orders the two calls, so no
     * locking is needed.
     */
    private int result;

    RemoteInfoTask(MediaCallback callback) {
        this.callback = callback;
    }

    @Override
    protected StreamInfo doInBackground(String... urls) {
        streamUrl = urls[0];
        String page;
        try {
            page = fetchStatusPage(streamUrl);
        } catch (IOException e) {
            // Any I/O failure counts as no connection, including a non-200 response or a timeout.
            result = RESULT_NO_CONNECTION;
            return null;
        }

        StreamInfo info = parseStatusLine(page);
        if (info == null)
            result = RESULT_NO_STATUS;
        return info;
    }

    @Override
    protected void onPostExecute(StreamInfo info) {
        if (info == null) {
            callback.onResult(streamUrl, result);
            info = StreamInfo.empty();
        }
        callback.onStreamInfo(info);
    }

    /**
     * The status page is <stream>/7.html (e.g. http://host:8000/7.html for the stream
     * http://host:8000/).
     */
    private static String fetchStatusPage(String streamUrl) throws IOException {
        URL statusUrl = new URL(streamUrl + (streamUrl.endsWith("/") ? "7.html" : "/7.html"));
        HttpURLConnection connection = (HttpURLConnection) statusUrl.openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + connection.getResponseCode());

            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            // The size check runs before each read, so at most one more 4096-byte chunk lands past
            // the cap, giving up to 16384 + 4095 = 20479 bytes.
            while (out.size() < MAX_BYTES && (count = in.read(buffer)) != -1)
                out.write(buffer, 0, count);
            in.close();
            // ISO-8859-1 maps each byte to one char, so decoding never fails, even where the cap
            // cuts the page mid-character.
            return out.toString("ISO-8859-1");
        } finally {
            connection.disconnect();
        }
    }

    /**
     * "<body>currentListeners,online,peak,max,unique,bitrate,songtitle</body>"; the song title may
     * itself contain commas. Null when the page holds no such line.
     */
    static StreamInfo parseStatusLine(String page) {
        // Tags are found case-insensitively in a lower-cased copy, and its positions index the
        // original page because lower-casing these characters keeps the length, so the title keeps
        // its case.
        String lower = page.toLowerCase(Locale.US);
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>");
        if (start == -1 || end < start)
            return null;

        // Skips the six characters of <body>; the split limit of 7 keeps commas inside the song
        // title, e.g. 12,1,40,100,30,128,A, B yields the title A, B.
        String[] fields = page.substring(start + 6, end).split(",", 7);
        if (fields.length < 7)
            return null;

        try {
            // Fields are reordered to the constructor's order: for 12,1,40,100,30,128 that gives
            // online 1, current 12, unique 30, peak 40, max 100 and bitrate 128.
            return new StreamInfo(Integer.parseInt(fields[1].trim()), Integer.parseInt(fields[0].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[2].trim()),
                    Integer.parseInt(fields[3].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
