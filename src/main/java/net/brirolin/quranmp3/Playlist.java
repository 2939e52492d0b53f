/*
 * Holds a playlist's metadata and items, plus a play cursor that advance() and previous() move
 * through either index order or a lazily built shuffled order. PlaylistBuilder assembles a
 * Playlist from resource string arrays. PlaylistExpander fills a builder by downloading RSS feeds
 * for "podcast" entries, and PlaylistLoader writes and reads a playlist as JSON in private app
 * storage. The cursor, order and items are private, so only these nested classes fill items, and
 * the shuffled order is rebuilt whenever its length no longer matches the item count.
 */
package net.brirolin.quranmp3;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Random;

/**
 * An ordered list of AudioItems with a play cursor. The screens and AudioService share one
 * instance, so the current index and playerState written by the service are what the list shows.
 * Track type tokens of the *_track_types arrays: "asset", "file", "local", "stream" (see
 * AudioItem.TrackType) and "podcast" (an RSS feed URL, expanded by PlaylistExpander).
 */
public class Playlist
{
    private static final String TAG = "Playlist";
    static final String TYPE_PODCAST = "podcast";
    /**
     * One unseeded generator shared by every playlist, so each shuffle gives a different order.
     */
    private static final Random RANDOM = new Random();

    /**
     * OFF stops after the last track, ONE_TRACK replays the current track when it completes, and
     * ALL_TRACKS wraps in both directions.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** Any mode other than SEQUENTIAL counts as on. */
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** Why the cursor moves: MANUAL for next pressed by the user, COMPLETED when a track ends. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    public enum ExpandMode { AUTOMATIC, MANUAL }

    /** Logical identity: "&lt;Activity&gt;/&lt;playlist&gt;" folder (also the asset folder) and id. */
    public String id;
    public String folder;
    public String title;
    public String creator;
    public String description;
    public String info;
    /** First segment of folder, e.g. "Podcast37168"; never null or empty. */
    public String classNameFragment = "/";
    /**
     * These defaults match what build() and fromJson() fall back to when no mode is given.
     */
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    /**
     * List order is the index order used by getItem, indexOf and sequential play; only build() and
     * fromJson() fill it.
     */
    private final ArrayList<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * -1 means no current track; setCurrentIndex keeps it valid or -1, and advance/previous assign
     * it from the play order.
     */
    private int currentIndex = -1;
    /** Play order while shuffled: order[position] = item index. */
    private int[] order;

    /**
     * Package-private: instances come from PlaylistBuilder.build() or a PlaylistLoader load.
     */
    Playlist()
    {
    }

    public int size()
    {
        return items.size();
    }

    public boolean isValidIndex(final int index)
    {
        // Guards every read of items, so -1 or an index past the end yields null or false instead
        // of throwing.
        return index >= 0 && index < items.size();
    }

    /** Null for an invalid index. */
    public AudioItem getItem(final int index)
    {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrent()
    {
        return getItem(currentIndex);
    }

    /** -1 when there is no current track. */
    public int getCurrentIndex()
    {
        return currentIndex;
    }

    /** An invalid index clears the cursor (-1). */
    public void setCurrentIndex(final int index)
    {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isActive(final int index)
    {
        // The index >= 0 test keeps isActive(-1) false when there is no current track, even though
        // currentIndex is then also -1.
        return index >= 0 && index == currentIndex;
    }

    /** The item's url, which is also its cache key. */
    public String getItemKey(final int index)
    {
        final AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    public int indexOf(final AudioItem item)
    {
        // Linear scan by AudioItem.isSameAs; the first match wins, so with duplicates the lowest
        // index is returned.
        for (int i = 0; i < items.size(); i++)
        {
            if (items.get(i).isSameAs(item))
                return i;
        }
        return -1;
    }

    public int indexOf(final String url)
    {
        // The null test in the loop condition makes indexOf(null) return -1 without scanning;
        // otherwise matching is exact string equality on url.
        for (int i = 0; url != null && i < items.size(); i++)
        {
            if (url.equals(items.get(i).url))
                return i;
        }
        return -1;
    }

    /** Same playlist logically: same folder and id. */
    public boolean isSamePlaylist(final Playlist other)
    {
        // TextUtils.equals treats two nulls as equal, so two playlists with neither folder nor id
        // count as the same playlist.
        return other != null && TextUtils.equals(folder, other.folder) && TextUtils.equals(id, other.id);
    }

    /** Same object. */
    public boolean isSameAs(final Playlist other)
    {
        return this == other;
    }

    /** Same item urls in the same order. */
    public boolean isSameContent(final Playlist other)
    {
        // Only urls are compared, so items that differ in title or tags still count as the same
        // content; a size mismatch returns false at once.
        if (other == null || other.items.size() != items.size())
            return false;
        for (int i = 0; i < items.size(); i++)
        {
            if (!TextUtils.equals(items.get(i).url, other.items.get(i).url))
                return false;
        }
        return true;
    }

    /**
     * Moves to the next track of the play order. ONE_TRACK repeats the current track unless the
     * move is MANUAL; at the end ALL_TRACKS wraps around, otherwise the cursor becomes -1 (stop).
     */
    public void advance(final AdvanceReason reason)
    {
        final int count = items.size();
        // An empty list always ends with no cursor, whatever the modes.
        if (count == 0)
        {
            currentIndex = -1;
            return;
        }
        // Only a completed track under ONE_TRACK keeps the cursor; a MANUAL move still advances,
        // and with no cursor the move proceeds normally.
        if (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
            return;

        // Converts the item index into its place in the play order; with no cursor the position is
        // -1, so the move lands on play position 0. Example with 3 items in sequence and cursor 2:
        // position 2, and 3 is not below 3, so ALL_TRACKS gives index 0 and OFF gives -1.
        final int position = isValidIndex(currentIndex) ? positionOf(currentIndex) : -1;
        if (position + 1 < count)
            currentIndex = indexAt(position + 1);
        else if (repeatMode == RepeatMode.ALL_TRACKS)
            currentIndex = indexAt(0);
        else
            currentIndex = -1;
    }

    /**
     * Moves to the previous track of the play order. Before the first track ALL_TRACKS wraps to
     * the last one, otherwise the cursor stays on the first. Without a cursor it goes to the last.
     */
    public void previous()
    {
        final int count = items.size();
        if (count == 0)
        {
            currentIndex = -1;
            return;
        }

        // With no cursor the position becomes count, so the step below lands on the last play
        // position. Example with 3 items in sequence and cursor 0: 0 is not above 0, so ALL_TRACKS
        // goes to index 2 and other modes stay on index 0.
        final int position = isValidIndex(currentIndex) ? positionOf(currentIndex) : count;
        if (position > 0)
            currentIndex = indexAt(position - 1);
        else if (repeatMode == RepeatMode.ALL_TRACKS)
            currentIndex = indexAt(count - 1);
        else
            currentIndex = indexAt(0);
    }

    /** New random play order; the current track leads it, so every other track follows once. */
    public void shuffle()
    {
        final int count = items.size();
        // Starts from the identity order 0..count-1; an empty list gives an empty array.
        final int[] newOrder = new int[count];
        for (int i = 0; i < count; i++)
            newOrder[i] = i;
        // Fisher–Yates: each position i from the end swaps with a random j in 0..i, so every
        // permutation is equally likely.
        for (int i = count - 1; i > 0; i--)
        {
            final int j = RANDOM.nextInt(i + 1);
            final int swap = newOrder[i];
            newOrder[i] = newOrder[j];
            newOrder[j] = swap;
        }
        // Swaps the current item's index into position 0, so advancing from it walks every other
        // item once. Example: order [2,0,1] with cursor 1 becomes [1,0,2]. Without a valid cursor
        // the shuffled order stays as it is.
        for (int p = 0; p < count && isValidIndex(currentIndex); p++)
        {
            if (newOrder[p] == currentIndex)
            {
                newOrder[p] = newOrder[0];
                newOrder[0] = currentIndex;
                break;
            }
        }
        // Assigned only when complete, so order never holds a partly built array.
        order = newOrder;
    }

    private int[] shuffledOrder()
    {
        // Builds the order on first use, and rebuilds it when the item count has changed, so there
        // is always one slot per item; rebuilding also moves the current item to the front.
        if (order == null || order.length != items.size())
            shuffle();
        return order;
    }

    private int indexAt(final int position)
    {
        // Maps a play position to an item index: identity when SEQUENTIAL, a lookup in the
        // shuffled order otherwise.
        return shuffleMode == ShuffleMode.SHUFFLE ? shuffledOrder()[position] : position;
    }

    private int positionOf(final int index)
    {
        // Inverse of indexAt; in shuffle mode it searches the order linearly and returns -1 if the
        // index is absent.
        if (shuffleMode != ShuffleMode.SHUFFLE)
            return index;
        final int[] playOrder = shuffledOrder();
        for (int p = 0; p < playOrder.length; p++)
        {
            if (playOrder[p] == index)
                return p;
        }
        return -1;
    }

    /**
     * Called before a screen reconciles its playlist with the service's copy. Playlists are shared
     * by reference and change only on the main thread, so there is nothing to bring up to date.
     */
    public static void sync()
    {
    }

    /** True when an entry is a "podcast" feed with a url, i.e. must be fetched and expanded. */
    public static boolean isExpandable(final Context context, final int trackTypesRes, final int trackFilesRes)
    {
        final Resources resources = context.getResources();
        final String[] types = resources.getStringArray(trackTypesRes);
        final String[] files = resources.getStringArray(trackFilesRes);
        // The arrays are paired by position up to the shorter one. The type test trims and ignores
        // case, so " Podcast " matches, but an entry with an empty file does not count.
        for (int i = 0; i < types.length && i < files.length; i++)
        {
            if (TYPE_PODCAST.equalsIgnoreCase(types[i].trim()) && !TextUtils.isEmpty(files[i]))
                return true;
        }
        return false;
    }

    static String classNameFragmentOf(final String folder, final String id)
    {
        // Folder wins over id; the id is used only when folder is null or empty.
        if (!TextUtils.isEmpty(folder))
        {
            // Takes the text before the first slash. A folder without a slash, or starting with
            // one, is returned whole: "Podcast37168/list" gives "Podcast37168", "/x" gives "/x".
            final int slash = folder.indexOf('/');
            return slash > 0 ? folder.substring(0, slash) : folder;
        }
        // Class names never contain '/', so this matches no screen.
        return !TextUtils.isEmpty(id) ? id : "/";
    }

    /**
     * The type comes from AudioItem.TrackType.fromToken; only url, title, description and type are
     * set here, and the tag fields stay unset.
     */
    static AudioItem newItem(final String url, final String title, final String description, final String typeToken)
    {
        final AudioItem item = new AudioItem();
        item.url = url;
        item.title = title;
        item.description = description;
        item.type = AudioItem.TrackType.fromToken(typeToken);
        return item;
    }

    private static String entry(final String[] array, final int index)
    {
        // A null array or an index past its end yields null, so the title, description and type
        // arrays may be shorter than the files array.
        return array != null && index < array.length ? array[index] : null;
    }

    // PlaylistBuilder =============================================================================

    public static class PlaylistBuilder
    {
        /**
         * Public settings copied as they are by build(); title, creator, description and info are
         * private and are set only by PlaylistExpander.
         */
        public String folder;
        public String id;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private String title;
        private String creator;
        private String description;
        private String info;
        private final ArrayList<AudioItem> items = new ArrayList<AudioItem>();
        /** Set by PlaylistExpander: build() then returns null when nothing usable came out. */
        private boolean expansion;
        /**
         * Set when a feed could not be read or the expansion was cancelled; only checked when
         * expansion is true.
         */
        private boolean failed;

        /**
         * The context is not kept; expand() passes null here.
         */
        public PlaylistBuilder(final Context context)
        {
        }

        /** Adds one item per entry of the four parallel arrays; returns this builder. */
        public PlaylistBuilder fromResources(final Context context, final int filesRes, final int titlesRes,
                final int descriptionsRes, final int typesRes)
        {
            final Resources resources = context.getResources();
            final String[] files = resources.getStringArray(filesRes);
            final String[] titles = resources.getStringArray(titlesRes);
            final String[] descriptions = resources.getStringArray(descriptionsRes);
            final String[] types = resources.getStringArray(typesRes);
            // The files array alone sets the loop length, and missing titles, descriptions or
            // types become null. A second call appends, so items accumulate.
            for (int i = 0; i < files.length; i++)
                items.add(newItem(files[i], entry(titles, i), entry(descriptions, i), entry(types, i)));
            return this;
        }

        /** For an expander's builder: null when a feed failed, the run was cancelled or no item came out. */
        public Playlist build()
        {
            // A plain builder, without expansion, always yields a playlist, even an empty one.
            if (expansion && (failed || items.isEmpty()))
                return null;

            final Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.folder = folder;
            // Derived here rather than stored on the builder, so it always matches folder and id.
            playlist.classNameFragment = classNameFragmentOf(folder, id);
            playlist.title = title;
            playlist.creator = creator;
            playlist.description = description;
            playlist.info = info;
            // Null modes on the public fields fall back to the defaults, so a built playlist never
            // has a null mode for toJson's name() calls.
            playlist.repeatMode = repeatMode != null ? repeatMode : RepeatMode.OFF;
            playlist.shuffleMode = shuffleMode != null ? shuffleMode : ShuffleMode.SEQUENTIAL;
            // References are copied, so the builder and the playlist share the same AudioItem
            // objects.
            playlist.items.addAll(items);
            return playlist;
        }
    }

    // PlaylistLoader ==============================================================================

    /** JSON persistence of a playlist in the app's private files dir. */
    public static class PlaylistLoader
    {
        /**
         * PENDING until load or save starts. CANCELLED is sticky, since start() refuses to run
         * from it and finish() never overwrites it.
         */
        public enum LoadState { PENDING, RUNNING, DONE, CANCELLED, FAILED }

        /** Set to CANCELLED from the main thread while load runs on a worker thread. */
        public volatile LoadState state = LoadState.PENDING;
        /** Time the playlist was saved, ms since the epoch. */
        public long timestamp;
        /**
         * The playlist to save, or the result of a successful load; a failed or cancelled load
         * leaves it unchanged.
         */
        private Playlist playlist;

        /** To load. */
        public PlaylistLoader()
        {
        }

        /** To save. */
        public PlaylistLoader(final Playlist playlist)
        {
            this.playlist = playlist;
        }

        public boolean isPending()
        {
            return state == LoadState.PENDING;
        }

        public boolean isRunning()
        {
            return state == LoadState.RUNNING;
        }

        public boolean isCancelled()
        {
            return state == LoadState.CANCELLED;
        }

        /** The load ended without a playlist (an unreadable file or a read error). */
        public boolean hasFailed()
        {
            return state == LoadState.FAILED;
        }

        private boolean start()
        {
            // A run after a finished one is allowed and sets RUNNING again.
            if (state == LoadState.CANCELLED)
                return false;
            state = LoadState.RUNNING;
            return true;
        }

        private void finish(final LoadState endState)
        {
            // Keeps a cancel that arrived while the worker ran, so isCancelled() stays true after
            // it finishes.
            if (state != LoadState.CANCELLED)
                state = endState;
        }

        /**
         * Throws FileNotFoundException when the file does not exist and IOException when it cannot
         * be read. A file that is not a playlist leaves hasFailed() true; a cancel, isCancelled().
         */
        public void load(final Context context, final String fileName) throws IOException
        {
            // A loader cancelled before it starts does nothing and throws nothing.
            if (!start())
                return;
            try
            {
                // A missing or unreadable file goes through the IOException branch below, so state
                // is FAILED before the exception reaches the caller.
                final String text = readAll(context.openFileInput(fileName));
                // Cancellation is checked after the read and after the parse, so a cancelled load
                // never sets playlist or timestamp and state stays CANCELLED.
                if (isCancelled())
                    return;
                // Bad JSON, a missing items array or an item without url all raise JSONException,
                // which ends in FAILED without a throw.
                final JSONObject json = new JSONObject(text);
                final Playlist loaded = fromJson(json);
                if (isCancelled())
                    return;
                // A file without a timestamp reads as 0.
                timestamp = json.optLong("timestamp", 0);
                playlist = loaded;
                finish(LoadState.DONE);
            }
            catch (JSONException e)
            {
                Log.w(TAG, "Unreadable playlist file " + fileName, e);
                finish(LoadState.FAILED);
            }
            catch (IOException e)
            {
                finish(LoadState.FAILED);
                throw e;
            }
        }

        /** Writes the playlist and the current time as its timestamp. */
        public void save(final Context context, final String fileName) throws IOException
        {
            // Save shares the state machine with load, so a cancelled loader writes nothing.
            if (!start())
                return;
            try
            {
                // One clock read is used both in the file and for the timestamp field, so the two
                // always match.
                final long now = System.currentTimeMillis();
                // The data is fully built and encoded before the file is opened, so a
                // JSONException leaves any existing file as it was.
                final byte[] data = toJson(playlist, now).toString().getBytes("UTF-8");
                // MODE_PRIVATE replaces any existing file of that name.
                final OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                try
                {
                    out.write(data);
                }
                finally
                {
                    // Closed in finally so a failed write does not leak the stream; an error on
                    // close also ends in the IOException branch.
                    out.close();
                }
                timestamp = now;
                finish(LoadState.DONE);
            }
            catch (JSONException e)
            {
                finish(LoadState.FAILED);
                // JSON errors are wrapped as IOException, so callers of save handle a single
                // exception type.
                throw new IOException("Cannot write playlist " + fileName, e);
            }
            catch (IOException e)
            {
                finish(LoadState.FAILED);
                throw e;
            }
        }

        /** The loaded playlist; null before load or when it was cancelled or failed. */
        public Playlist getPlaylist(final Context context)
        {
            // For a loader built to save, this is the playlist it was given; the context is not
            // used.
            return playlist;
        }

        private static String readAll(final InputStream in) throws IOException
        {
            // Reads to the end of the stream in 8 KB chunks and decodes the whole as UTF-8, the
            // encoding save() writes; the stream is closed even when a read fails.
            try
            {
                final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                final byte[] chunk = new byte[8192];
                int count;
                while ((count = in.read(chunk)) != -1)
                    buffer.write(chunk, 0, count);
                return buffer.toString("UTF-8");
            }
            finally
            {
                in.close();
            }
        }

        private static JSONObject toJson(final Playlist playlist, final long timestamp) throws JSONException
        {
            final JSONObject json = new JSONObject();
            // JSONObject.put with a null value removes the key, so null fields are simply absent
            // and fromJson reads them back as null.
            json.put("timestamp", timestamp);
            json.put("id", playlist.id);
            json.put("folder", playlist.folder);
            json.put("title", playlist.title);
            json.put("creator", playlist.creator);
            json.put("description", playlist.description);
            json.put("info", playlist.info);
            // Modes are stored by enum name so fromJson can restore them with valueOf.
            json.put("repeatMode", playlist.repeatMode.name());
            json.put("shuffleMode", playlist.shuffleMode.name());
            final JSONArray array = new JSONArray();
            for (AudioItem item : playlist.items)
            {
                final JSONObject entry = new JSONObject();
                entry.put("url", item.url);
                entry.put("title", item.title);
                entry.put("description", item.description);
                entry.put("artist", item.artist);
                entry.put("album", item.album);
                entry.put("year", item.year);
                entry.put("pubDate", item.pubDate);
                entry.put("durationSeconds", item.durationSeconds);
                entry.put("type", item.type != null ? item.type.name() : null);
                array.put(entry);
            }
            json.put("items", array);
            return json;
        }

        private static Playlist fromJson(final JSONObject json) throws JSONException
        {
            final Playlist playlist = new Playlist();
            // optString with a null fallback turns absent keys into null rather than an empty
            // string.
            playlist.id = json.optString("id", null);
            playlist.folder = json.optString("folder", null);
            // classNameFragment is not stored in the file; it is recomputed from folder and id.
            playlist.classNameFragment = classNameFragmentOf(playlist.folder, playlist.id);
            playlist.title = json.optString("title", null);
            playlist.creator = json.optString("creator", null);
            playlist.description = json.optString("description", null);
            playlist.info = json.optString("info", null);
            playlist.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
            playlist.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
            // items is required: without it this throws, and load() reports FAILED.
            final JSONArray array = json.getJSONArray("items");
            for (int i = 0; i < array.length(); i++)
            {
                final JSONObject entry = array.getJSONObject(i);
                // Every item must have a url; other fields are optional, and a missing duration
                // becomes 0.
                final AudioItem item = newItem(entry.getString("url"), entry.optString("title", null),
                        entry.optString("description", null), entry.optString("type", null));
                item.artist = entry.optString("artist", null);
                item.album = entry.optString("album", null);
                item.year = entry.optString("year", null);
                item.pubDate = entry.optString("pubDate", null);
                item.durationSeconds = entry.optInt("durationSeconds", 0);
                playlist.items.add(item);
            }
            return playlist;
        }
    }

    // PlaylistExpander ============================================================================

    /**
     * Builds a playlist from the resource arrays, fetching each "podcast" entry as an RSS feed and
     * turning every &lt;item&gt; with an &lt;enclosure&gt; into a FILE item. Runs on a worker
     * thread; cancel() may be called from another thread.
     */
    public static class PlaylistExpander
    {
        /**
         * Namespace of the iTunes podcast tags; author and duration are read in this namespace,
         * and author also from plain RSS.
         */
        private static final String ITUNES_NS = "http://www.itunes.com/dtds/podcast-1.0.dtd";

        /**
         * Set by the caller before expand(); a non-empty title overrides the first feed's channel
         * title.
         */
        public String title;
        public String creator;
        public String description;
        public String info;

        private final String id;
        private final String folder;
        /**
         * Volatile so a thread calling cancel() or the state queries sees the flags written by the
         * worker running expand().
         */
        private volatile boolean started;
        private volatile boolean finished;
        private volatile boolean cancelled;
        /**
         * The feed connection in progress, published so cancel() can disconnect it from another
         * thread; null between feeds.
         */
        private volatile HttpURLConnection connection;

        public PlaylistExpander(final String id, final String folder)
        {
            this.id = id;
            this.folder = folder;
        }

        public void cancel()
        {
            cancelled = true;
            // Copied to a local, because the worker may set the field to null at any moment;
            // disconnecting lets a blocked read end early instead of waiting for its timeout.
            final HttpURLConnection active = connection;
            if (active != null)
                active.disconnect();
        }

        public boolean isCancelled()
        {
            return cancelled;
        }

        public boolean isPending()
        {
            // True until expand() starts; cancel() does not change it.
            return !started;
        }

        public boolean isRunning()
        {
            return started && !finished;
        }

        /** Never null; the returned builder's build() is null when the expansion failed. */
        public PlaylistBuilder expand(final String[] files, final String[] titles, final String[] descriptions,
                final String[] trackTypes)
        {
            // Set before any work so isRunning() holds for the whole call; finished is set in
            // finally, so an exception still ends the running state.
            started = true;
            final PlaylistBuilder builder = new PlaylistBuilder(null);
            // Makes build() on this builder return null when the run failed or gave no items.
            builder.expansion = true;
            builder.id = id;
            builder.folder = folder;
            builder.creator = creator;
            builder.description = description;
            builder.info = info;
            // Title of the first feed that had one; used only when no title was set.
            String feedTitle = null;
            try
            {
                // Stops between entries once cancelled. Entries keep their array order, and each
                // feed's items are inserted at that feed's position.
                for (int i = 0; files != null && i < files.length && !cancelled; i++)
                {
                    final String type = entry(trackTypes, i);
                    if (type != null && TYPE_PODCAST.equalsIgnoreCase(type.trim()))
                    {
                        try
                        {
                            final String channelTitle = readFeed(files[i], builder.items);
                            if (feedTitle == null)
                                feedTitle = channelTitle;
                        }
                        catch (IOException | XmlPullParserException e)
                        {
                            Log.w(TAG, "Cannot expand feed " + files[i], e);
                            builder.failed = true;
                        }
                    }
                    else
                        builder.items.add(newItem(files[i], entry(titles, i), entry(descriptions, i), type));
                }
                // A cancel also fails the build, even if every entry had already been read when it
                // came.
                if (cancelled)
                    builder.failed = true;
                // An explicit title wins; otherwise the first channel title, which may be null.
                builder.title = !TextUtils.isEmpty(title) ? title : feedTitle;
            }
            finally
            {
                finished = true;
            }
            return builder;
        }

        /** Adds the feed's items to out and returns the channel title (null if none). */
        private String readFeed(final String url, final ArrayList<AudioItem> out) throws IOException, XmlPullParserException
        {
            // openConnection does not connect yet; the connection is published to cancel() before
            // any network work starts.
            final HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
            connection = http;
            try
            {
                // A cancel that came before the connection was published could not disconnect it,
                // so the flag is checked again here.
                if (cancelled)
                    return null;
                // 15 s to connect and 30 s per read limit how long one stalled feed can block the
                // loop.
                http.setConnectTimeout(15000);
                http.setReadTimeout(30000);
                final InputStream in = http.getInputStream();
                try
                {
                    return parseFeed(in, out);
                }
                finally
                {
                    in.close();
                }
            }
            finally
            {
                // Cleared before disconnect so a later cancel() does not act on a finished
                // connection.
                connection = null;
                http.disconnect();
            }
        }

        private String parseFeed(final InputStream in, final ArrayList<AudioItem> out) throws IOException, XmlPullParserException
        {
            final XmlPullParser parser = Xml.newPullParser();
            // With namespace processing, elements are told apart by namespace URI: plain RSS
            // elements have the empty namespace and iTunes ones ITUNES_NS.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            // With a null encoding the parser detects the encoding itself from the input.
            parser.setInput(in, null);
            String channelTitle = null;
            AudioItem item = null;
            int event;
            // The loop ends at the end of the document or on cancel; an item still open at that
            // point is dropped.
            while (!cancelled && (event = parser.next()) != XmlPullParser.END_DOCUMENT)
            {
                // Name and namespace are read first, because nextText() moves the parser to the
                // element's end tag.
                final String name = parser.getName();
                final boolean rss = "".equals(parser.getNamespace());
                if (event == XmlPullParser.START_TAG)
                {
                    // Outside an item, only the first title at depth 3 (rss, channel, title)
                    // becomes the channel title, so deeper titles such as an image's are skipped.
                    // Inside an item the first matching branch wins: an iTunes author always sets
                    // artist, and a plain author only when none is set yet.
                    if (rss && "item".equals(name))
                    {
                        item = new AudioItem();
                        item.type = AudioItem.TrackType.FILE;
                    }
                    else if (item == null)
                    {
                        // rss > channel > title
                        if (rss && "title".equals(name) && parser.getDepth() == 3 && channelTitle == null)
                            channelTitle = parser.nextText().trim();
                    }
                    else if (rss && "title".equals(name))
                        item.title = parser.nextText().trim();
                    else if (rss && "description".equals(name))
                        item.description = parser.nextText().trim();
                    else if (rss && "pubDate".equals(name))
                        item.pubDate = parser.nextText().trim();
                    else if (rss && "enclosure".equals(name))
                        item.url = parser.getAttributeValue(null, "url");
                    else if ("author".equals(name) && ITUNES_NS.equals(parser.getNamespace()))
                        item.artist = parser.nextText().trim();
                    else if (rss && "author".equals(name) && item.artist == null)
                        item.artist = parser.nextText().trim();
                    else if ("duration".equals(name) && ITUNES_NS.equals(parser.getNamespace()))
                        item.durationSeconds = parseDuration(parser.nextText());
                }
                else if (event == XmlPullParser.END_TAG && rss && "item".equals(name) && item != null)
                {
                    // Only items with an enclosure url are kept. item is cleared either way, so
                    // tags after it count as channel tags again.
                    if (!TextUtils.isEmpty(item.url))
                        out.add(item);
                    item = null;
                }
            }
            // Null when the feed has no channel-level title.
            return channelTitle;
        }

        /** "h:mm:ss", "mm:ss" or plain seconds; 0 when unreadable. */
        static int parseDuration(final String text)
        {
            // Null gives 0. Each colon-separated part multiplies the total so far by 60 and adds
            // itself: "1:02:03" gives (1*60+2)*60+3 = 3723, and "90" gives 90.
            if (text == null)
                return 0;
            int seconds = 0;
            try
            {
                // Parts are parsed as doubles and truncated, so "12.7" counts as 12; any part that
                // cannot be parsed, including the empty one from "", makes the whole result 0.
                for (String part : text.trim().split(":"))
                    seconds = seconds * 60 + (int) Double.parseDouble(part.trim());
            }
            catch (NumberFormatException e)
            {
                return 0;
            }
            return seconds;
        }
    }
}
