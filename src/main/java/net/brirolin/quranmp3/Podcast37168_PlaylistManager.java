/*
 * Runs playlist work on a background worker thread, driven by intent actions: it loads an on-disk
 * podcast playlist, expands the shared loaded playlist from string-array resources, or saves it.
 * Results go back through in-process local broadcasts. Every step records a PlaylistStatus both in
 * a field and in private shared preferences, so the static getStatus, isLoading, isExpanding and
 * isSaving queries can read progress from any context. The static loadedPlaylist links the
 * actions: a successful load or expansion stores its result there, and expansion and saving read
 * it. Cancellation arrives through onStartCommand on the main thread, which flags the running
 * loader or expander, and the worker thread checks those flags afterwards.
 */
package net.brirolin.quranmp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast37168_PlaylistManager extends IntentService {

    /**
     * Every action and broadcast name begins with this prefix; the extra keys use a different one.
     */
    static private final String PLAYLIST_MANAGER_ACTION_PREFIX = "net.brirolin.quranmp3.Podcast37168.PlaylistManager.";
    static final private String ACTION_LOAD = PLAYLIST_MANAGER_ACTION_PREFIX + "action.LOAD";
    static final private String ACTION_EXPAND = PLAYLIST_MANAGER_ACTION_PREFIX + "action.EXPAND";
    static final private String ACTION_CANCEL = PLAYLIST_MANAGER_ACTION_PREFIX + "action.CANCEL";
    static final private String ACTION_SAVE = PLAYLIST_MANAGER_ACTION_PREFIX + "action.SAVE";
    static final private String BROADCAST_PLAYLIST_ERROR = PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.ERROR";
    static final private String BROADCAST_PLAYLIST_LOADED = PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    static final private String BROADCAST_PLAYLIST_NOT_LOADED = PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static final private String BROADCAST_PLAYLIST_EXPANDED = PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final private String BROADCAST_PLAYLIST_SAVED = PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    static final private String EXTRA_FILENAME = "net.brirolin.quranmp3.PlaylistManager.extra.FILENAME";
    static final private String EXTRA_FILES_RES_ID = "net.brirolin.quranmp3.PlaylistManager.extra.FILES_RES_ID";
    static final private String EXTRA_TITLES_RES_ID = "net.brirolin.quranmp3.PlaylistManager.extra.TITLES_RES_ID";
    static final private String EXTRA_DESCRIPTIONS_RES_ID = "net.brirolin.quranmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final private String EXTRA_TRACK_TYPES_RES_ID = "net.brirolin.quranmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final private String EXTRA_PLAYLIST_ID = "net.brirolin.quranmp3.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.brirolin.quranmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "net.brirolin.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Name of the private preferences file that holds the last status under PREF_STATUS, so the
     * status outlives any one service instance.
     */
    static final private String PREF_FILENAME = "net.brirolin.quranmp3.Podcast37168.PlaylistManager";
    static final private String PREF_STATUS = "STATUS";
    static private final String EXTRA_STATUS = "net.brirolin.quranmp3.PlaylistManager.extra.STATUS";
    /**
     * Shared by every instance of the service and by outside callers through getLoadedPlaylist and
     * setLoadedPlaylist; expansion and saving work on whatever it holds.
     */
    static private Playlist loadedPlaylist;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The loader, cancel flag, status and expander are written on the worker thread and read or
     * written in onStartCommand and onDestroy on the main thread, so they are volatile to make
     * writes visible across the two.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile boolean cancelled;
    private volatile PlaylistStatus status;
    private volatile Playlist.PlaylistExpander expander;

    public Podcast37168_PlaylistManager() {
        // The name given to IntentService labels its worker thread; the status stays UNKNOWN until
        // the first setStatus.
        super("Podcast37168_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Builds a LOAD request with a max age of 0, which disables the staleness check in
     * loadPlaylist, so a playlist loaded through this intent is never reported STALE.
     */
    static Intent createLoadIntent(Context context, String podcastPlaylistFileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast37168_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, podcastPlaylistFileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return PLAYLIST_MANAGER_ACTION_PREFIX;
    }

    /**
     * Reads the file through a fresh loader kept in the field so onStartCommand and onDestroy can
     * cancel it, and returns the playlist or null. A null result comes with status STALE,
     * NOT_FOUND or ERROR_LOADING; when the loader was cancelled or failed, the status is left as
     * the caller set it.
     */
    private Playlist loadPlaylist(String podcastPlaylistFileName, long maxAgeMillisecs) {

        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return null;
        }

        Playlist loadedPlaylist = null;
        PlaylistStatus newStatus;

        try {
            // The clock is read before the file is read, so time spent loading does not count
            // toward the age.
            long now = System.currentTimeMillis();
            loader.load(this, podcastPlaylistFileName);
            if (loader.isCancelled() || loader.hasFailed()) {
                loadedPlaylist = null;
            } else {
                // Example with a one-day limit of 86,400,000 ms: a timestamp 90,000,000 ms before
                // now gives an age above the limit and STALE; a timestamp in the future gives a
                // negative age and is also STALE; a limit of 0 skips both tests.
                long loadedPlaylistAge = now - loader.timestamp;
                if (maxAgeMillisecs > 0 && (loadedPlaylistAge < 0 || loadedPlaylistAge > maxAgeMillisecs)) {
                    loadedPlaylist = null;
                    newStatus = PlaylistStatus.STALE;
                    setStatus(newStatus);
                } else {
                    // The local loadedPlaylist shadows the static field, so this method hands the
                    // playlist to AudioService but leaves the shared field for the caller to set.
                    loadedPlaylist = loader.getPlaylist(this);
                    newStatus = PlaylistStatus.FRESH;
                    setStatus(newStatus);
                    AudioService.storeLoadedPlaylist(loadedPlaylist);
                }
            }
        } catch (FileNotFoundException e) {
            loadedPlaylist = null;
            newStatus = PlaylistStatus.NOT_FOUND;
            setStatus(newStatus);
        } catch (IOException e) {
            loadedPlaylist = null;
            e.printStackTrace();
            newStatus = PlaylistStatus.ERROR_LOADING;
            setStatus(newStatus);
        }
        return loadedPlaylist;
    }

    /**
     * Reads the persisted value rather than any instance field, so callers outside the service see
     * the latest status written by setStatus, or UNKNOWN if none was ever stored.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences settings = context.getSharedPreferences(PREF_FILENAME, Context.MODE_PRIVATE);
        if (settings != null && settings.contains(PREF_STATUS)) {
            String statusName = settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    private void broadcastPlaylistSaved(String podcastPlaylistFileName) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FILENAME, podcastPlaylistFileName);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Sends the current status name so receivers can tell which step failed; the file name and
     * playlist id are added only when they are known.
     */
    private void broadcastError(String podcastPlaylistFileName, String playlistId) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_PLAYLIST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (null != podcastPlaylistFileName) {
            localIntent.putExtra(EXTRA_FILENAME, podcastPlaylistFileName);
        }
        if (null != playlistId) {
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(localIntent);
    }

    private void saveStatus(String key, PlaylistStatus statusValue) {
        SharedPreferences settings = getSharedPreferences(PREF_FILENAME, Context.MODE_PRIVATE);
        if (settings == null) {
            return;
        }
        SharedPreferences.Editor editor = settings.edit();
        if (editor != null) {
            editor.putString(key, statusValue.name());
            // commit writes before returning; setStatus is reached only from onHandleIntent, so
            // this blocks the worker thread, not the main thread.
            editor.commit();
        }
    }

    /**
     * Lets other components seed the playlist that a later EXPAND or SAVE request works on.
     */
    static void setLoadedPlaylist(Playlist loadedPlaylist) {
        Podcast37168_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    /**
     * Writes the playlist through a loader that wraps it. Success reports SAVED with a
     * PLAYLIST_SAVED broadcast, and failure reports ERROR_SAVING with an error broadcast; a null
     * playlist, or a null or empty name, fails before any write.
     */
    private void savePlaylist(Playlist playlist, String podcastPlaylistFileName) {
        if (null == playlist || null == podcastPlaylistFileName || "".equals(podcastPlaylistFileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(podcastPlaylistFileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The wrapping loader replaces the field, but onDestroy leaves it alone while the status
        // is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, podcastPlaylistFileName);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(podcastPlaylistFileName);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(podcastPlaylistFileName, null);
        }
    }

    /**
     * Keeps the field used in broadcasts and the persisted value read by getStatus in step; every
     * status change in this class goes through here.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(PREF_STATUS, newStatus);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts here and also in isSaving, so a caller sees both flags during an expansion.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus currentStatus = getStatus(context);
        return currentStatus == PlaylistStatus.LOADING
                || currentStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus currentStatus = getStatus(context);
        return currentStatus == PlaylistStatus.SAVING
                || currentStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Get a handle to the LocalBroadcastManager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader still running or pending is marked cancelled unless a save is in progress, and
        // a running or pending expander is cancelled, so work does not carry on for a destroyed
        // service.
        if (status != PlaylistStatus.SAVING && null != loader && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (null != expander && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one queued intent at a time; LOAD, EXPAND and SAVE report their
     * outcome by local broadcast, while CANCEL does nothing here.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String podcastPlaylistFileName, sourcePlaylistId;
        Playlist playlist = null;
        Intent localIntent;
        final String action;
        long maxAgeMillisecs;
        boolean saveAfterExpanding;

        if (intent != null) {
            action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // One day
                maxAgeMillisecs = DateUtils.DAY_IN_MILLIS;

                // Save status in preferences
                setStatus(PlaylistStatus.LOADING);

                podcastPlaylistFileName = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the intent lacks this extra;
                // createLoadIntent supplies 0, which turns the age check off.
                maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillisecs);
                if (null == podcastPlaylistFileName || "".equals(podcastPlaylistFileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(podcastPlaylistFileName, null);
                    return;
                }
                playlist = loadPlaylist(podcastPlaylistFileName, maxAgeMillisecs);
                // Cancellation is checked before the null result, so a cancelled load reports
                // CANCELLED_LOADING rather than PLAYLIST_NOT_LOADED.
                if (cancelled || (null != loader && loader.isCancelled()) || (null != expander && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(podcastPlaylistFileName, null);
                    return;
                }
                // The not-loaded broadcast carries the status set in loadPlaylist, for example
                // STALE or NOT_FOUND.
                if (null == playlist) {
                    localIntent = new Intent();
                    localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    localIntent.putExtra(EXTRA_STATUS, this.status.name());
                    localIntent.putExtra(EXTRA_FILENAME, podcastPlaylistFileName);
                    localBroadcastManager.sendBroadcast(localIntent);
                } else if (null != playlist) {
                    if (null != playlist) {
                        localIntent = new Intent();
                        localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Only a successful load replaces the shared playlist that later EXPAND
                        // and SAVE requests use.
                        loadedPlaylist = playlist;
                        localIntent.putExtra(EXTRA_FILENAME, podcastPlaylistFileName);
                        localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        localBroadcastManager.sendBroadcast(localIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                int filesResId, titlesResId, descriptionsResId, trackTypesResId;
                Playlist sourcePlaylist;

                // Save status in preferences
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion always starts from the shared playlist, so a load or setLoadedPlaylist
                // must come first; without one the request ends with ERROR_EXPANDING.
                sourcePlaylist = Podcast37168_PlaylistManager.loadedPlaylist;
                if (null != sourcePlaylist) {
                    sourcePlaylistId = sourcePlaylist.id;
                    // Each of these four extras names a string-array resource; the arrays are read
                    // below and passed to the expander in this order.
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    podcastPlaylistFileName = intent.getStringExtra(EXTRA_FILENAME);
                    saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A save after expansion happens only when the intent asks for it and the file
                    // name is not empty.
                    saveAfterExpanding = saveAfterExpanding && !"".equals(podcastPlaylistFileName);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // A cancel that arrived before expansion began ends the request here with
                // CANCELLED_EXPANDING.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                    playlist = null;
                    return;
                } else if (null != sourcePlaylist) {
                    Resources res = getResources();
                    if (null != res) {
                        // The expander starts from the source id and folder and receives the
                        // source's title, creator, description and info.
                        expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.folder);
                        if (null != expander) {
                            final String files[] = res.getStringArray(filesResId);
                            final String titles[] = res.getStringArray(titlesResId);
                            final String descriptions[] = res.getStringArray(descriptionsResId);
                            final String trackTypes[] = res.getStringArray(trackTypesResId);
                            expander.title = sourcePlaylist.title;
                            expander.creator = sourcePlaylist.creator;
                            expander.description = sourcePlaylist.description;
                            expander.info = sourcePlaylist.info;

                            // Runs synchronously on this thread; a cancel from onStartCommand
                            // during the call is caught by the isCancelled check that follows.
                            playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                if (null != expander && expander.isCancelled()) { // lastExpansionCancelled
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylistId);
                    return;
                }

                if (null != playlist) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // The unexpanded source goes to AudioService as the base playlist, while the
                    // shared field switches to the expanded one.
                    AudioService.storeBasePlaylist(sourcePlaylist);

                    if (null != playlist) {
                        localIntent = new Intent();
                        localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        loadedPlaylist = playlist;
                        localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        localBroadcastManager.sendBroadcast(localIntent);
                    }
                    if (saveAfterExpanding) {
                        // The save sends its own SAVED or error broadcast after PLAYLIST_EXPANDED
                        // has gone out.
                        savePlaylist(playlist, podcastPlaylistFileName);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, sourcePlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {

                // Save status in preferences
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever the shared playlist holds now; savePlaylist sets SAVING again and
                // reports ERROR_SAVING if nothing is loaded or the name is missing.
                podcastPlaylistFileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(loadedPlaylist, podcastPlaylistFileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as soon as an intent arrives, whereas onHandleIntent takes queued
     * intents one at a time; this lets a CANCEL reach the loader or expander while another request
     * is still running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        final String action;

        if (intent != null) {
            action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // The LOAD and EXPAND paths read this flag on the worker thread.
                cancelled = true;

                if (null != loader) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (null != expander) {
                    expander.cancel();
                }

                // stopSelf leads to onDestroy, which repeats the cancellation for anything still
                // running or pending.
                stopSelf();
            }
        }

        // The superclass still queues the cancel intent, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
