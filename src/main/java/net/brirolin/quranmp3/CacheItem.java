/*
 * Holds one cache entry's mutable fields, and ItemState maps each state to its status string;
 * copy() gives a detached snapshot whose later changes don't reach the source.
 */
package net.brirolin.quranmp3;

import android.content.Context;

/**
 * Cache record of one URL: its state, whether it is pinned (kept when the map evicts entries),
 * the downloaded file and the saved playback position in ms (negative when none).
 */
public class CacheItem
{
    public enum ItemState
    {
        NONE(0),
        QUEUED(R.string.status_queued),
        DOWNLOADING(R.string.status_downloading),
        DOWNLOADED(R.string.status_downloaded),
        READY(R.string.status_ready),
        PLAYING(R.string.status_playing),
        STREAMING(R.string.status_streaming),
        PAUSED(R.string.status_paused),
        STOPPED(R.string.status_stopped),
        CANCELLED(R.string.status_cancelled),
        ERROR(R.string.status_error);

        private final int labelRes;

        ItemState(int labelRes)
        {
            this.labelRes = labelRes;
        }

        /** Status-line text; NONE has none. */
        public String getLabel(Context context)
        {
            // Zero marks NONE's missing resource, so NONE yields an empty label and no resource
            // lookup.
            return labelRes == 0 ? "" : context.getString(labelRes);
        }
    }

    public ItemState state = ItemState.NONE;
    public boolean pinned;
    /** Name of the downloaded file inside the cache directory, "" when none. */
    public String fileName = "";
    /** Absolute path of the downloaded file, "" when none. */
    public String path = "";
    public int progress = -1;

    /**
     * Same as the constructor: state NONE, unpinned, empty names and progress -1.
     */
    public static CacheItem empty()
    {
        return new CacheItem();
    }

    /**
     * Copies field by field and shares the String values, as String is immutable; a field added to
     * the class must be added here too, or copies lose it.
     */
    CacheItem copy()
    {
        CacheItem item = new CacheItem();
        item.state = state;
        item.pinned = pinned;
        item.fileName = fileName;
        item.path = path;
        item.progress = progress;
        return item;
    }
}
