/*
 * Keeps a size-bounded record of each audio URL's cache state, pin flag, downloaded file and
 * playback position in a LinkedHashMap whose insertion order decides eviction. Mutators create
 * entries on demand through obtain(), which trims the map; trimming deletes each evicted entry's
 * file and reports it to deleteListener. State changes go to statusListener outside the lock. save
 * and load turn the whole map into the binary format above and back, with save writing through
 * AtomicFile so that a failed write leaves the previous file in place.
 */
package net.brirolin.quranmp3;

import android.content.Context;
import android.util.AtomicFile;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Map url -> CacheItem of one cache file. The cache screens change it from worker threads, so
 * every access is synchronized. Beyond the capacity the oldest unpinned entry is dropped and its
 * downloaded file deleted.
 *
 * File format (AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater, in the app's files dir):
 * DataOutputStream with an int entry count, then per entry: UTF key, UTF state name, boolean
 * pinned, UTF fileName, UTF path, int progress.
 */
public class AudioCacheMap
{
    public interface FileCacheDeleteListener
    {
        void onDelete(String key, String path, boolean success);
    }

    /** Shared placeholder map; AudioCacheService never attaches listeners to it. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Listeners are volatile and are called without the map lock held, so any thread may set or
     * clear them.
     */
    public volatile CacheStatusListener statusListener;
    public volatile FileCacheDeleteListener deleteListener;

    /**
     * Maximum entry count before trim() evicts; pinned entries can keep the map above it.
     */
    private final int capacity;
    /**
     * Insertion-ordered: a put on an existing key keeps its place, so the first entry is always
     * the one created earliest.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();

    public AudioCacheMap(int capacity, FileCacheDeleteListener deleteListener)
    {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /** Copies the other map's entries into this one; the other map's entries win. */
    public void mergeFrom(AudioCacheMap other)
    {
        List<Map.Entry<String, CacheItem>> entries;
        // The other map is copied under its own lock, and that lock is released before this one is
        // taken, so two maps merging into each other cannot deadlock.
        synchronized (other)
        {
            entries = new ArrayList<Map.Entry<String, CacheItem>>(other.items.entrySet());
        }
        synchronized (this)
        {
            for (Map.Entry<String, CacheItem> entry : entries)
            {
                CacheItem item = entry.getValue().copy();
                // Example: other has a DOWNLOADED entry with path "" and this map has /x/a.mp3 for
                // the same key; the merged entry is DOWNLOADED with /x/a.mp3.
                CacheItem old = items.get(entry.getKey());
                // An entry without a file keeps the file this map knows of.
                if (old != null && item.path.length() == 0)
                {
                    item.path = old.path;
                    item.fileName = old.fileName;
                }
                items.put(entry.getKey(), item);
            }
            // No key is spared, so entries just merged in may be evicted themselves when the map
            // is over capacity.
            trim(null);
        }
    }

    public synchronized boolean hasItem(String key)
    {
        return items.containsKey(key);
    }

    /** A copy of the entry, or CacheItem.empty() when there is none. */
    public synchronized CacheItem getItem(String key)
    {
        CacheItem item = items.get(key);
        return item == null ? CacheItem.empty() : item.copy();
    }

    public synchronized CacheItem.ItemState getItemState(String key)
    {
        CacheItem item = items.get(key);
        return item == null ? CacheItem.ItemState.NONE : item.state;
    }

    public void setItemState(String key, CacheItem.ItemState state)
    {
        boolean changed;
        synchronized (this)
        {
            CacheItem item = obtain(key);
            // Comparing before assigning lets repeated calls with the same state stay silent.
            changed = item.state != state;
            item.state = state;
        }
        // The listener is read once into a local and called outside the lock, so it may call back
        // into the map.
        CacheStatusListener listener = statusListener;
        if (changed && listener != null)
            listener.onStatusChanged(key, state);
    }

    public void setItemPositionState(String key, int progress, CacheItem.ItemState state)
    {
        // Two separate locked steps, so another thread can see the new position before it sees the
        // new state.
        setPlaybackPosition(key, progress);
        setItemState(key, state);
    }

    public synchronized void setItemPinned(String key, boolean pinned)
    {
        obtain(key).pinned = pinned;
    }

    /** Saved playback position in ms, negative when none. */
    public synchronized int getPlaybackPosition(String key)
    {
        CacheItem item = items.get(key);
        return item == null ? -1 : item.progress;
    }

    public synchronized void setPlaybackPosition(String key, int progress)
    {
        obtain(key).progress = progress;
    }

    /** True when the downloaded file is on disk; a download in progress writes elsewhere. */
    public synchronized boolean isFileReady(String key)
    {
        CacheItem item = items.get(key);
        // A path that is recorded but no longer on disk counts as not ready.
        return item != null && item.path.length() > 0 && new File(item.path).exists();
    }

    /**
     * Path of the key's downloaded file. The screens also pass CacheItem.fileName here, so a bare
     * file name that is not a key resolves inside getCachePath(). Never null.
     */
    public synchronized String getFilePath(String key)
    {
        CacheItem item = items.get(key);
        if (item != null)
            return item.path;
        // Example: "a1b2.mp3" that is not a key resolves to <cache dir>/a1b2.mp3, while an unknown
        // URL containing '/' returns "".
        if (key != null && key.length() > 0 && key.indexOf('/') < 0)
            return new File(getCachePath(), key).getPath();
        return "";
    }

    public synchronized void setFilePath(String key, String path)
    {
        CacheItem item = obtain(key);
        item.path = path == null ? "" : path;
        // A null path is stored as "", whose name is also "", so the entry reads as having no
        // file.
        item.fileName = new File(item.path).getName();
    }

    public synchronized String getFileNameOf(String key)
    {
        CacheItem item = items.get(key);
        return item == null ? "" : item.fileName;
    }

    /** A file name not yet taken in the cache directory, keeping the URL's extension. */
    public String allocatePath(String key)
    {
        String name = key == null ? "" : key.substring(key.lastIndexOf('/') + 1);
        int query = name.indexOf('?');
        if (query >= 0)
            name = name.substring(0, query);
        int dot = name.lastIndexOf('.');
        // A tail of more than four characters after the dot, such as .backup, gives no extension.
        String extension = dot >= 0 && name.length() - dot <= 5 ? name.substring(dot) : "";
        // Names are the current time in ms written in base 36, stepped up by one until no file of
        // that name exists.
        long stamp = System.currentTimeMillis();
        File file;
        do
            file = new File(getCachePath(), Long.toString(stamp++, 36) + extension);
        while (file.exists());
        return file.getPath();
    }

    /** Directory of the downloaded audio files: app-specific external storage when mounted. */
    public String getCachePath()
    {
        // Returns "" while ConnectivityUtil.appContext is not set.
        Context context = ConnectivityUtil.appContext;
        if (context == null)
            return "";
        File base = context.getExternalFilesDir(null);
        // getExternalFilesDir returns null when shared storage is unavailable, and the internal
        // files dir is used then.
        return new File(base != null ? base : context.getFilesDir(), "audio_cache").getPath();
    }

    /** Writes the map to the named file in the app's files dir. */
    public void save(Context context, String fileName) throws IOException
    {
        AtomicFile file = new AtomicFile(context.getFileStreamPath(fileName));
        // The class lock serializes saves from all maps, so two maps saving to the same file name
        // do not interleave AtomicFile writes; the lock order is class first, then instance.
        synchronized (AudioCacheMap.class)
        {
            FileOutputStream stream = file.startWrite();
            try
            {
                DataOutputStream out = new DataOutputStream(stream);
                synchronized (this)
                {
                    // The count comes first, then the entries in insertion order, so load rebuilds
                    // the same eviction order.
                    out.writeInt(items.size());
                    for (Map.Entry<String, CacheItem> entry : items.entrySet())
                    {
                        CacheItem item = entry.getValue();
                        out.writeUTF(entry.getKey());
                        out.writeUTF(item.state.name());
                        out.writeBoolean(item.pinned);
                        out.writeUTF(item.fileName);
                        out.writeUTF(item.path);
                        out.writeInt(item.progress);
                    }
                }
                out.flush();
                // finishWrite replaces the old file only after the whole map is written.
                file.finishWrite(stream);
            }
            catch (IOException e)
            {
                // failWrite discards the partial file and keeps the previous one; this includes
                // writeUTF's UTFDataFormatException for a string over 65535 encoded bytes.
                file.failWrite(stream);
                throw e;
            }
        }
    }

    /**
     * Reads the named file; throws FileNotFoundException when there is none and
     * IllegalArgumentException for an unknown state name.
     */
    public static AudioCacheMap load(Context context, String fileName) throws IOException
    {
        // Capacity comes from AudioCacheService.defaultCacheSize(); the map has no listeners until
        // its owner sets them.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        // AtomicFile.openRead also falls back to the backup that an interrupted write leaves
        // behind.
        DataInputStream in = new DataInputStream(new AtomicFile(context.getFileStreamPath(fileName)).openRead());
        try
        {
            // A zero or negative count yields an empty map. Entries are added without trimming, so
            // a file longer than the capacity loads whole and is trimmed at the next new key or
            // merge.
            for (int count = in.readInt(); count > 0; count--)
            {
                CacheItem item = new CacheItem();
                String key = in.readUTF();
                // The read order must match the write order in save exactly.
                item.state = CacheItem.ItemState.valueOf(in.readUTF());
                item.pinned = in.readBoolean();
                item.fileName = in.readUTF();
                item.path = in.readUTF();
                item.progress = in.readInt();
                map.items.put(key, item);
            }
        }
        finally
        {
            in.close();
        }
        return map;
    }

    /** The entry for key, created (and the map trimmed to capacity) when missing. */
    private CacheItem obtain(String key)
    {
        CacheItem item = items.get(key);
        if (item == null)
        {
            item = new CacheItem();
            items.put(key, item);
            // The new key is spared, so obtain never evicts the entry it is about to return.
            trim(key);
        }
        return item;
    }

    /** Drops the oldest unpinned entries (never the one for keep) while over capacity. */
    private void trim(String keep)
    {
        Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator();
        // Stops once under capacity, or when only pinned entries and keep are left.
        while (items.size() > capacity && it.hasNext())
        {
            Map.Entry<String, CacheItem> entry = it.next();
            if (entry.getValue().pinned || entry.getKey().equals(keep))
                continue;
            it.remove();
            String path = entry.getValue().path;
            File file = new File(path);
            FileCacheDeleteListener listener = deleteListener;
            // Entries with no file on disk are dropped silently; the listener only hears of real
            // deletions, together with their outcome.
            if (path.length() > 0 && file.exists())
            {
                boolean success = file.delete();
                if (listener != null)
                    listener.onDelete(entry.getKey(), path, success);
            }
        }
    }
}
