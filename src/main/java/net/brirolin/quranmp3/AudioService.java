/*
 * A bound and started service that owns one MediaPlayer and plays tracks of a Playlist object
 * shared with the screens. PLAY, PAUSE, STOP, NEXT and PREVIOUS arrive as start intents; a PLAY
 * that names a playlist the service lacks first fires the playlist manager's load intent and waits
 * for its broadcast. Each track goes through startTrack: release the old player, broadcast, build
 * a new player and prepare it asynchronously. onPrepared then starts it unless a pause came in,
 * and onCompletion asks the playlist for the next track. Every state change goes through setState,
 * which also mirrors the state into the playlist.
 */
package net.brirolin.quranmp3;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of one shared Playlist with a MediaPlayer. The screens hand their playlist over
 * with setPlaylist (the service and the screen then share the object, so the service's current
 * index and playerState are what the list rows show) and control playback with the intents
 * returned by the get...Action() methods. Every change is reported through LocalBroadcastManager
 * (STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED, TRACK_CHANGED, ERROR).
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
    /**
     * Preparing means the player is built but not yet prepared; Paused can follow Preparing, and
     * onPrepared then leaves playback stopped at the start.
     */
    public enum PlayerState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION_PLAY = "net.brirolin.quranmp3.audio.action.PLAY";
    private static final String ACTION_PAUSE = "net.brirolin.quranmp3.audio.action.PAUSE";
    private static final String ACTION_STOP = "net.brirolin.quranmp3.audio.action.STOP";
    private static final String ACTION_NEXT = "net.brirolin.quranmp3.audio.action.NEXT";
    private static final String ACTION_PREVIOUS = "net.brirolin.quranmp3.audio.action.PREVIOUS";

    private static final String BROADCAST_STATE_CHANGED = "net.brirolin.quranmp3.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "net.brirolin.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "net.brirolin.quranmp3.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "net.brirolin.quranmp3.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "net.brirolin.quranmp3.broadcast.ERROR";

    private static final String EXTRA_STATE = "net.brirolin.quranmp3.extra.STATE";
    private static final String EXTRA_PLAYER_TYPE = "net.brirolin.quranmp3.extra.PLAYER_TYPE";
    private static final String EXTRA_CURRENT_ITEM = "net.brirolin.quranmp3.extra.CURRENT_ITEM";
    private static final String EXTRA_NOW_PLAYING_TEXT = "net.brirolin.quranmp3.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_SEEK_POSITION = "net.brirolin.quranmp3.extra.SEEK_POSITION";
    private static final String EXTRA_FILE = "net.brirolin.quranmp3.extra.FILE";
    private static final String EXTRA_TRACK_INDEX = "net.brirolin.quranmp3.extra.TRACK_INDEX";
    private static final String EXTRA_ERROR_MESSAGE = "net.brirolin.quranmp3.extra.ERROR_MESSAGE";
    private static final String EXTRA_SEEK_TO = "net.brirolin.quranmp3.extra.SEEK_TO";
    private static final String EXTRA_PLAYLIST_ID = "net.brirolin.quranmp3.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "net.brirolin.quranmp3.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "net.brirolin.quranmp3.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_MANAGER_PLAYLIST_ID = "net.brirolin.quranmp3.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Set by the playlist managers' worker threads, read on the main thread. The loaded playlist
     * is what a PLAY for a playlist the service does not hold waits for.
     */
    private static volatile Playlist loadedPlaylist;
    private static volatile Playlist basePlaylist;

    /** 0 = Audio526503, 2 = the podcast screens; the same values as the PLAYER_TYPE extras. */
    public int playerType;
    /** Index of the service's current track in its playlist, -1 when none. */
    public int trackIndex = -1;

    /**
     * Shared with the screen that passed it in; the service writes its current index and
     * playerState into it.
     */
    private Playlist playlist;
    private AudioItem currentItem;
    private PlayerState playerState = PlayerState.Stopped;
    private MediaPlayer mediaPlayer;
    /**
     * True from onPrepared until releasePlayer, which clears it together with mediaPlayer, so
     * prepared implies a live player.
     */
    private boolean prepared;
    private boolean streaming;
    private boolean playingCachedFile;
    /** Position (ms) to seek to once the player is prepared, -1 for none. */
    private int pendingSeek = -1;

    /**
     * Set by prepare(); setDataSource uses it to decide whether downloadable items may play from
     * the cache.
     */
    private boolean useDownloadCache;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private final ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override public void onServiceConnected(ComponentName componentName, IBinder service)
        {
            // Expects AudioCacheService to return a ServiceBinder and reaches the service through
            // its serviceReference.
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
        }

        @Override public void onServiceDisconnected(ComponentName componentName)
        {
            // Until the service reconnects, setDataSource streams downloadable items because
            // cacheService is null.
            cacheService = null;
        }
    };

    /** A PLAY waiting for its playlist to be loaded by a playlist manager. */
    private Intent pendingPlayIntent;
    /**
     * The id and prefix of the awaited load; all three pending fields are set together and cleared
     * together by clearPendingLoad.
     */
    private String pendingPlaylistId;
    private String pendingManagerPrefix;
    private BroadcastReceiver playlistLoadReceiver;

    private LocalBroadcastManager broadcastManager;
    /**
     * Main looper, so position updates run on the same thread as the intents and the player
     * callbacks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /** Sends the position once a second while playing; setState starts and stops it. */
    private final Runnable positionUpdater = new Runnable()
    {
        @Override public void run()
        {
            if (playerState == PlayerState.Playing)
            {
                sendPosition(getPosition());
                // Re-posts itself every second only while Playing; the first run after leaving
                // Playing ends the loop.
                handler.postDelayed(this, 1000);
            }
        }
    };

    /** Called by the playlist managers (worker thread) after a successful load. */
    public static void storeLoadedPlaylist(Playlist playlist)
    {
        // Has to be stored before the manager broadcasts PLAYLIST_LOADED, because the receiver
        // reads it when that broadcast arrives.
        loadedPlaylist = playlist;
    }

    /** Called by the playlist managers (worker thread) with the base of a successful expansion. */
    public static void storeBasePlaylist(Playlist playlist)
    {
        basePlaylist = playlist;
    }

    @Override public void onCreate()
    {
        super.onCreate();
        // Created before any start or bind, so send() can always use it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override public IBinder onBind(Intent intent)
    {
        // Clients reach this instance through the binder, just as this service reaches
        // AudioCacheService.
        return new ServiceBinder<AudioService>(this);
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId)
    {
        final String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action))
        {
            // A new PLAY cancels any earlier PLAY still waiting for its playlist.
            clearPendingLoad();
            final String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // Only the autoplay after a finished download carries PLAYLIST_ID, so its track plays
            // from the download cache. A playlist the service does not hold is loaded first.
            if (playlistId != null)
                prepare(true);

            // Example: the service holds playlist "a" and PLAY names "b", so the load path runs
            // and play follows from the receiver; a PLAY naming "a" plays straight away.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id)))
                loadPlaylistAndPlay(intent, playlistId);
            else
                play(intent);
        }
        else if (ACTION_PAUSE.equals(action))
            pause();
        else if (ACTION_STOP.equals(action))
        {
            clearPendingLoad();
            stop();
            // stopSelf(startId) ends the service only if no later start has arrived, and a bound
            // service stays alive until it is unbound.
            stopSelf(startId);
        }
        else if (ACTION_NEXT.equals(action))
        {
            if (playlist != null)
            {
                // The playlist decides where the cursor moves; playCursor stops when it lands
                // outside the list.
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                playCursor();
            }
        }
        else if (ACTION_PREVIOUS.equals(action))
        {
            if (playlist != null)
            {
                playlist.previous();
                playCursor();
            }
        }
        // START (net.brirolin.quranmp3.audio.action.START) only binds or starts the service.
        return START_NOT_STICKY;
    }

    @Override public void onDestroy()
    {
        clearPendingLoad();
        // stop() releases the player and broadcasts Stopped, so the screens clear their state.
        stop();
        handler.removeCallbacks(positionUpdater);
        // Unbinding lets AudioCacheService stop once nothing else holds it.
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }
        super.onDestroy();
    }

    public String getPlayAction()
    {
        return ACTION_PLAY;
    }

    public String getPauseAction()
    {
        return ACTION_PAUSE;
    }

    public String getStopAction()
    {
        return ACTION_STOP;
    }

    public String getNextAction()
    {
        return ACTION_NEXT;
    }

    public String getPreviousAction()
    {
        return ACTION_PREVIOUS;
    }

    public Playlist getPlaylist()
    {
        return playlist;
    }

    /**
     * Takes the playlist without copying it. A track already loaded keeps playing; trackIndex is
     * looked up again in the new playlist (-1 if it is not there), and a stopped service forgets
     * a track the new playlist does not contain.
     */
    public void setPlaylist(Playlist newPlaylist)
    {
        // The previous playlist is marked Stopped, so rows still showing it do not display a
        // playing track.
        if (playlist != null && playlist != newPlaylist)
            playlist.playerState = PlayerState.Stopped;

        playlist = newPlaylist;
        // Example: track X is playing at index 3 in the old list and sits at index 0 in the new
        // one, so trackIndex becomes 0 and playback goes on.
        trackIndex = newPlaylist != null && currentItem != null ? newPlaylist.indexOf(currentItem) : -1;
        if (trackIndex == -1 && playerState == PlayerState.Stopped)
            currentItem = null;

        if (newPlaylist != null)
            newPlaylist.playerState = trackIndex != -1 ? playerState : PlayerState.Stopped;
    }

    /**
     * Prepares the playlist just handed over with setPlaylist; it never starts playback.
     * useDownloadCache true (the podcast screens, which work with AudioCacheService) makes
     * downloadable items play from their downloaded copy when AudioCacheService has one ready;
     * the service binds AudioCacheService for that the first time. false (the Audio screen, which
     * has no cache service) streams downloadable items from their URL.
     */
    public void prepare(boolean useDownloadCache)
    {
        this.useDownloadCache = useDownloadCache;
        // Bound only once; if bindService fails, cacheBound stays false and the next prepare(true)
        // tries again.
        if (useDownloadCache && !cacheBound)
        {
            // BIND_AUTO_CREATE creates AudioCacheService when needed, but cacheService is set only
            // later in onServiceConnected, so the first track may still stream.
            cacheBound = bindService(new Intent("net.brirolin.quranmp3.AudioCache.action.START", null,
                    this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
    }

    public int getPlayerType()
    {
        return playerType;
    }

    public PlayerState getPlayerState()
    {
        return playerState;
    }

    public boolean isPlaying()
    {
        return playerState == PlayerState.Playing;
    }

    public boolean isPaused()
    {
        return playerState == PlayerState.Paused;
    }

    public boolean isStopped()
    {
        return playerState == PlayerState.Stopped;
    }

    /** True while the current track comes from the network rather than from the device. */
    public boolean isStreaming()
    {
        return streaming;
    }

    /** True while the current track plays from its downloaded copy in the cache. */
    public boolean isPlayingCachedFile()
    {
        return playingCachedFile;
    }

    /** Live streams cannot seek, nor can a player that is not prepared. */
    public boolean isSeekable()
    {
        return prepared && currentItem != null && !isLiveStream(currentItem);
    }

    public boolean hasCurrentTrack()
    {
        return currentItem != null;
    }

    /** Never null: AudioItem.empty() when there is no current track. */
    public AudioItem getCurrentItem()
    {
        return currentItem != null ? currentItem : AudioItem.empty();
    }

    /** The current track's title, or no_track while stopped or without a titled track. */
    public String getNowPlayingText()
    {
        // Stopped always shows no_track, even while a track is still remembered for a later PLAY.
        if (playerState != PlayerState.Stopped && currentItem != null &&
                currentItem.title != null && currentItem.title.length() > 0)
            return currentItem.title;

        return getString(R.string.no_track);
    }

    /** Position in ms, -1 when no track is prepared. */
    public int getPosition()
    {
        return prepared ? mediaPlayer.getCurrentPosition() : -1;
    }

    /** Duration in ms, -1 when unknown. */
    public int getDuration()
    {
        return prepared ? mediaPlayer.getDuration() : -1;
    }

    /** Seeks the current track; while it is still preparing the seek is applied once prepared. */
    public void seekTo(int position)
    {
        if (mediaPlayer == null || currentItem == null || isLiveStream(currentItem))
            return;

        if (prepared)
        {
            mediaPlayer.seekTo(position);
            // POSITION_CHANGED goes out at once, so the screens need not wait for the next
            // once-a-second tick.
            sendPosition(position);
        }
        else
            pendingSeek = position;
    }

    public Playlist.ShuffleMode getShuffleMode()
    {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode()
    {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode)
    {
        if (playlist != null)
            playlist.repeatMode = mode;
    }

    @Override public void onPrepared(MediaPlayer player)
    {
        prepared = true;
        // Only positive targets are applied, since a fresh player already starts at 0.
        if (pendingSeek > 0)
            player.seekTo(pendingSeek);

        pendingSeek = -1;
        // A PAUSE that arrived while preparing leaves the prepared track paused.
        if (playerState == PlayerState.Preparing)
        {
            player.start();
            setState(PlayerState.Playing);
        }
    }

    /** The playlist decides the next track (repeat/shuffle); leaving the playlist stops. */
    @Override public void onCompletion(MediaPlayer player)
    {
        if (playlist == null)
        {
            stop();
            return;
        }

        // Uses COMPLETED rather than MANUAL, so the playlist can treat the end of a track
        // differently from a NEXT press.
        playlist.advance(Playlist.AdvanceReason.COMPLETED);
        final int index = playlist.getCurrentIndex();
        final AudioItem next = playlist.getItem(index);
        if (next != null)
            startTrack(index, next, -1);
        else
            stop();
    }

    @Override public boolean onError(MediaPlayer player, int what, int extra)
    {
        // The error message names the failing track, or leaves the name blank when the track has
        // no title.
        final String title = currentItem != null ? currentItem.title : null;
        stop();
        sendError(getString(R.string.audio_service_error_play, title != null ? title : ""));
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion and advance the playlist.
        return true;
    }

    /**
     * Plays TRACK_INDEX of the service's playlist, with the optional PLAYER_TYPE and SEEK_TO. The track already loaded is resumed rather than
     * restarted.
     */
    private void play(Intent intent)
    {
        // PLAYER_TYPE keeps its value from earlier PLAYs unless the intent carries a new one.
        if (intent.hasExtra(EXTRA_PLAYER_TYPE))
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);

        // Without a TRACK_INDEX (or with -1) the playlist's current index plays, or its first track.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        // Example: with no TRACK_INDEX, a playlist cursor of -1 plays index 0 and a cursor of 4
        // plays index 4.
        if (index < 0 && playlist != null)
            index = Math.max(playlist.getCurrentIndex(), 0);

        final int seekTo = intent.getIntExtra(EXTRA_SEEK_TO, -1);
        // An index outside the playlist gives a null item, and an error broadcast instead of
        // playback.
        final AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null)
        {
            sendError(getString(R.string.audio_service_error_no_track));
            return;
        }

        // Same url and a live player: resume or seek instead of restarting; stop() discards the
        // player, so a stopped track restarts through startTrack.
        if (mediaPlayer != null && item.isSameAs(currentItem))
        {
            trackIndex = index;
            playlist.setCurrentIndex(index);
            if (seekTo >= 0)
                seekTo(seekTo);

            // Playing or Preparing tracks are left as they are, apart from the seek.
            if (playerState == PlayerState.Paused)
            {
                // A paused track that never finished preparing goes back to Preparing, so
                // onPrepared starts it when ready.
                if (prepared)
                {
                    mediaPlayer.start();
                    setState(PlayerState.Playing);
                }
                else
                    setState(PlayerState.Preparing);
            }
            return;
        }

        startTrack(index, item, seekTo);
    }

    /** NEXT/PREVIOUS: plays the track the playlist cursor moved to, or stops outside the list. */
    private void playCursor()
    {
        final int index = playlist.getCurrentIndex();
        final AudioItem item = playlist.getItem(index);
        if (item != null)
            startTrack(index, item, -1);
        else
            stop();
    }

    private void startTrack(int index, AudioItem item, int seekTo)
    {
        // The old player is released before any state changes, so its callbacks can no longer
        // reach this service.
        releasePlayer();
        // Compared with the previous index, so restarting the same index sends no TRACK_CHANGED.
        final boolean trackChanged = index != trackIndex;
        trackIndex = index;
        currentItem = item;
        playlist.setCurrentIndex(index);
        // Live streams cannot seek, so any requested start position is dropped.
        pendingSeek = isLiveStream(item) ? -1 : seekTo;
        if (trackChanged)
        {
            final Intent intent = new Intent(BROADCAST_TRACK_CHANGED);
            intent.putExtra(EXTRA_TRACK_INDEX, index);
            send(intent);
        }

        // TRACK_CHANGED, then Preparing, then the now-playing text: the screens see the new index
        // before the new state.
        setState(PlayerState.Preparing);
        sendNowPlayingText();

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build());
        // Keeps the CPU awake during playback with the screen off; this needs the WAKE_LOCK
        // permission.
        mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        try
        {
            setDataSource(item);
            // Asynchronous, so network sources do not block the main thread; onPrepared carries on
            // from here.
            mediaPlayer.prepareAsync();
        }
        catch (IOException | RuntimeException e)
        {
            // A failure to set up the source is reported like a playback error: stop plus an ERROR
            // broadcast.
            onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    /**
     * Bundled items come from assets/<folder>/<url> (assets/<url> without a folder). Downloadable
     * items play their cached copy when prepare(true) is in effect and the cache has it ready;
     * otherwise the URL (or, for local items, the path) goes to the player.
     */
    private void setDataSource(AudioItem item) throws IOException
    {
        if (item.isBundled())
        {
            final String folder = playlist.folder;
            // Example: folder "f" and url "x.mp3" open assets/f/x.mp3; openFd works only for
            // assets stored uncompressed in the APK.
            final AssetFileDescriptor fd = getAssets().openFd(
                    folder == null || folder.length() == 0 ? item.url : folder + "/" + item.url);
            try
            {
                mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            }
            finally
            {
                // The player keeps its own reference to the data, so the descriptor is closed
                // right after it is handed over.
                fd.close();
            }
            return;
        }

        if (item.isDownloadable() && useDownloadCache && cacheService != null && cacheService.isFileReady(item.url))
        {
            final String path = cacheService.getFilePath(item.url);
            // Checked again in case the file is gone; the item then falls through to its URL.
            if (new File(path).exists())
            {
                mediaPlayer.setDataSource(path);
                playingCachedFile = true;
                return;
            }
        }

        mediaPlayer.setDataSource(item.url);
        // LOCAL paths are on the device, while FILE and STREAM URLs count as streaming; the
        // cached-file branch above leaves streaming false.
        streaming = !item.isLocalFile();
    }

    private void pause()
    {
        // Stopped and Paused are left unchanged.
        if (playerState == PlayerState.Playing)
        {
            mediaPlayer.pause();
            setState(PlayerState.Paused);
        }
        else if (playerState == PlayerState.Preparing)
            setState(PlayerState.Paused);
    }

    /** Releases the player; the current track and index stay, so PLAY can start it again. */
    private void stop()
    {
        releasePlayer();
        pendingSeek = -1;
        // Already stopped: no duplicate STATE_CHANGED or now-playing broadcasts.
        if (playerState != PlayerState.Stopped)
        {
            setState(PlayerState.Stopped);
            sendNowPlayingText();
        }
    }

    private void releasePlayer()
    {
        if (mediaPlayer != null)
        {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // All three flags describe the released player and are reset with it.
        prepared = false;
        streaming = false;
        playingCachedFile = false;
    }

    /**
     * Fires the PLAYLIST_LOAD_INTENT and waits for the manager's PLAYLIST_LOADED with this
     * playlist id; the playlist the manager stored through storeLoadedPlaylist is then played.
     */
    private void loadPlaylistAndPlay(Intent intent, String playlistId)
    {
        final PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        final String prefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        // Both extras are needed, one to ask for the playlist and one to recognise the answer.
        if (loadIntent == null || prefix == null)
        {
            sendError(getString(R.string.audio_service_error_playlist));
            return;
        }

        pendingPlayIntent = intent;
        pendingPlaylistId = playlistId;
        pendingManagerPrefix = prefix;
        // Example: the prefix "p." listens for p.broadcast.PLAYLIST_LOADED and
        // p.broadcast.PLAYLIST_NOT_LOADED.
        final IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        playlistLoadReceiver = new PlaylistLoadReceiver();
        // Registered before the load intent is sent, so a quick answer cannot be missed.
        broadcastManager.registerReceiver(playlistLoadReceiver, filter);
        try
        {
            loadIntent.send();
        }
        catch (PendingIntent.CanceledException e)
        {
            // A cancelled load intent undoes the registration and reports the failure.
            clearPendingLoad();
            sendError(getString(R.string.audio_service_error_playlist));
        }
    }

    private void clearPendingLoad()
    {
        if (playlistLoadReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistLoadReceiver);
            playlistLoadReceiver = null;
        }
        pendingPlayIntent = null;
        pendingPlaylistId = null;
        pendingManagerPrefix = null;
    }

    private class PlaylistLoadReceiver extends BroadcastReceiver
    {
        @Override public void onReceive(Context context, Intent intent)
        {
            // A broadcast that arrives after the wait was cleared is ignored.
            if (pendingPlayIntent == null)
                return;

            // NOT_LOADED aborts without checking the playlist id.
            if ((pendingManagerPrefix + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction()))
            {
                clearPendingLoad();
                sendError(getString(R.string.audio_service_error_playlist));
                return;
            }

            // A LOADED for another playlist keeps the wait going.
            if (!pendingPlaylistId.equals(intent.getStringExtra(EXTRA_MANAGER_PLAYLIST_ID)))
                return;

            final Playlist loaded = loadedPlaylist;
            final Intent playIntent = pendingPlayIntent;
            final String playlistId = pendingPlaylistId;
            // Cleared before playing, so the receiver is unregistered and later broadcasts for the
            // same id are ignored.
            clearPendingLoad();
            // The static slot may already hold another manager's result, so the id is checked
            // again.
            if (loaded == null || !playlistId.equals(loaded.id))
            {
                sendError(getString(R.string.audio_service_error_playlist));
                return;
            }

            setPlaylist(loaded);
            play(playIntent);
        }
    }

    private void setState(PlayerState state)
    {
        playerState = state;
        // Mirrors the state into the shared playlist, which the list rows read.
        if (playlist != null)
            playlist.playerState = state;

        final Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, state.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        // getCurrentItem never returns null, so this extra is always present.
        intent.putExtra(EXTRA_CURRENT_ITEM, getCurrentItem());
        send(intent);

        // The updater chain is cancelled on every change and restarted only for Playing, so at
        // most one chain runs.
        handler.removeCallbacks(positionUpdater);
        if (state == PlayerState.Playing)
            handler.post(positionUpdater);
    }

    private void sendNowPlayingText()
    {
        final Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        // Empty once stopped: the screens show no_track for an empty text but blank any text that
        // arrives while the service is stopped.
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, playerState == PlayerState.Stopped ? "" : getNowPlayingText());
        send(intent);
    }

    private void sendPosition(int position)
    {
        final Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, position);
        // The url tells which track this position belongs to.
        intent.putExtra(EXTRA_FILE, currentItem != null ? currentItem.url : null);
        send(intent);
    }

    private void sendError(String message)
    {
        final Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        send(intent);
    }

    private void send(Intent intent)
    {
        // Every broadcast carries CATEGORY_DEFAULT, so it matches filters that require that
        // category.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    private static boolean isLiveStream(AudioItem item)
    {
        // A null type counts as not live.
        return item.type != null && item.type.isLiveStream();
    }
}
