/*
 * Shared base for the AsyncTask lookups, plus two static helpers for subclasses using
 * MediaMetadataRetriever: readTags turns the artist, album and year keys into a TrackInfo, and
 * release frees the retriever.
 */
package net.brirolin.quranmp3;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Common base of the track info lookups, so one field can hold and cancel any of them. Results
 * are delivered in onPostExecute on the main thread; a cancelled task delivers nothing.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /**
     * Reads artist, album and year from a retriever whose data source is set. Null when the
     * source has none of the three tags.
     */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        // The result is null only when all three tags are missing; e.g. a file with just a year
        // gives empty artist and album plus that year.
        if (artist == null && album == null && year == null)
            return null;

        return new TrackInfo(artist != null ? artist : "", album != null ? album : "", year != null ? year : "");
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            // release declares IOException on newer SDKs; the failure is swallowed so this can run
            // in a finally block without a try of its own.
            retriever.release();
        } catch (IOException e) {
            // Nothing left to free.
        }
    }
}
