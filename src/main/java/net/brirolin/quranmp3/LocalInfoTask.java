/*
 * Reads tag metadata for one path or URL with MediaMetadataRetriever in doInBackground.
 * onPostExecute passes the resulting TrackInfo to the listener given at construction, or null when
 * the source could not be read; only the first url argument is used.
 */
package net.brirolin.quranmp3;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a device file or a remote (http) file.
 */
final class LocalInfoTask extends TrackInfoTask<String, TrackInfo> {

    private final TrackInfoListener listener;

    LocalInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            String url = urls[0];
            // Remote URLs use the overload that takes request headers, here an empty map.
            if (url.startsWith("http://") || url.startsWith("https://"))
                retriever.setDataSource(url, new HashMap<String, String>());
            else
                retriever.setDataSource(url);

            return readTags(retriever);
        } catch (RuntimeException e) {
            // Unreadable source: no tags.
            return null;
        } finally {
            // Released in finally, so the retriever is freed on both success and failure.
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
