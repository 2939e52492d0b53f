/*
 * Shows one podcast episode from the playlist held by Podcast37168_PlaylistManager, and controls
 * its playback and caching through two bound services, AudioService and AudioCacheService. onStart
 * loads the track, binds both services and registers three local broadcast receivers. onStop saves
 * the cache, unbinds both services and unregisters the receivers, so the service fields hold
 * values only while the screen is started. loadTrack fills the header, seek bar and menus for
 * trackIndex. The receivers and the connection callbacks keep the buttons, status text, seek
 * position and download items in step with what the services report. Play requests go out as
 * intents that also start the player, and each carries the seek bar position.
 */
package net.brirolin.quranmp3;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * Overrides its base activity's hooks for the layout, toolbar, analytics names and ad loading, and
 * builds the episode player on top of them.
 */
public class Podcast37168_Episode extends AndromoActivity {

    /**
     * One helper shared by every instance; isParentReachable delegates to it with the string
     * "material".
     */
    private static AndromoActivity.NavigationHelper parentReachability = new AndromoActivity.NavigationHelper();
    /**
     * Position of the Podcast37168 entry in the parent class list, looked up once in onCreate. It
     * stays -1 both before that lookup and when no entry matches. loadTrack passes it to
     * ActivityNames.getClassName.
     */
    int classIndex    = -1;
    private           Playlist playlist;
    /**
     * Index in the playlist of the episode on screen; -1 means none. Only loadTrack changes it,
     * and only to an index for which the playlist returns an item. onSaveInstanceState stores it
     * under "Track" so onCreate can reload the same episode, and most checks compare it with the
     * service's trackIndex or the playlist's current index.
     */
    private           int trackIndex    = -1;
    /**
     * When false, onCreateOptionsMenu removes the share item; when true, the share item is pinned
     * as an action.
     */
    private boolean shareEnabled    = false;
    /**
     * Receiver for player broadcasts; it is non-null only between its registration in onStart and
     * its removal in onStop.
     */
    private AudioServiceReceiver    audioReceiver;
    /**
     * Set when onStart or startAndBind calls bindService for the player.
     */
    private boolean playerBindRequested= false;
    /**
     * Mode used by the play button and context item 15. The STREAM default holds only until
     * onStart reads the preference.
     */
    private PlayMode playMode = PlayMode.STREAM;
    /**
     * Obtained in onCreate; all three receivers register and unregister through it, so they only
     * hear broadcasts sent inside this process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Created with the activity, so its posted tasks run on the activity's thread; the DELETED
     * branch uses it to restore the status text after a delay.
     */
    private final Handler handler             = new Handler();

    /**
     * Cached by setCurrentTimeText on first use; startBlink and the blink tick do nothing until it
     * is set.
     */
    private TextView timeCurrentView;
    /**
     * True between a successful onServiceConnected and either onServiceDisconnected or onStop;
     * startAndBind binds again only while it is false.
     */
    private boolean playerConnected;
    /**
     * Bound player service, or null before connection, after disconnection and after onStop. Code
     * guarded by isCurrentPlaylistPlaying or isPlayingCurrent may use it directly, since both
     * return false when it is null.
     */
    private AudioService audioService;
    /**
     * Tint for the play and pause icons and for the time, status, track and date texts;
     * applyToolbarColor replaces it.
     */
    private int tintColor = 0xDFFFFFFF;
    /**
     * One instance of each listener, shared by the buttons and the buttons container;
     * setPlayPauseVisible switches the container between the two.
     */
    private PlayClickListener playListener              = new PlayClickListener();
    private PauseClickListener pauseListener            = new PauseClickListener();

    /**
     * Found lazily by getSeekBar, resetSeekBar and updateSeekBar, and set to null in onStop.
     * progressUpdater stops rescheduling itself once it is null.
     */
    private SeekBar seekBar;

    /**
     * Reacts to the player's local broadcasts. A state change for other playback resets this
     * screen's controls. Position changes for another file, and track changes while the service
     * holds another playlist, are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("net.brirolin.quranmp3.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("net.brirolin.quranmp3.extra.STATE");
                int playerType = intent.getIntExtra("net.brirolin.quranmp3.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("net.brirolin.quranmp3.extra.CURRENT_ITEM");

                // The state is applied only when the broadcast comes from player type 2, the
                // playlist's current index is the shown track, and the broadcast item matches that
                // current entry. Any other state change is treated as other playback and handled
                // by the else branch.
                if (playerType == 2 &&
                        playlist != null && currentItem != null &&
                        playlist.getCurrentIndex() == trackIndex &&
                        currentItem.isSameAs(playlist.getCurrent())) {

                    // Enum.valueOf throws for a null or unknown name, so the STATE extra must
                    // carry the name of a PlayerState constant.
                    AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateString);

                    // The pause button shows only while Playing; every other state shows the play
                    // button.
                    setPlayPauseVisible(state == AudioService.PlayerState.Playing);

                    CacheItem.ItemState itemState;

                    // Example: while playing a file the cache reports as DOWNLOADED,
                    // resolveCacheStatus returns DOWNLOADED, and the status shows that label
                    // rather than the playing one.
                    if (state == AudioService.PlayerState.Playing) {
                        updateSeekBar();
                        startBlink();
                        itemState = resolveCacheStatus(getCurrentFileUri(), CacheItem.ItemState.PLAYING);
                    } else if (state == AudioService.PlayerState.Paused) {
                        // Paused stops the blink and uses PAUSED without asking the cache.
                        stopBlink();
                        itemState = CacheItem.ItemState.PAUSED;
                    } else if (state == AudioService.PlayerState.Stopped) {
                        // Stopped rewinds the bar to 0. Like Playing, it prefers any cache state
                        // over STOPPED, which setStatusText shows as a blank line.
                        resetSeekBar();
                        startBlink();
                        itemState = resolveCacheStatus(getCurrentFileUri(), CacheItem.ItemState.STOPPED);
                    } else if (state == AudioService.PlayerState.Preparing) {
                        // Preparing returns before setStatusText, so the previous status stays
                        // unless the buffering message applies. That message needs a downloadable
                        // item and either an unbound cache or a file that is not yet ready.
                        startBlink();

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);

                            if (audioItem != null &&
                                    audioItem.isDownloadable() &&
                                    (audioCacheService == null || !audioCacheService.isFileReady(audioItem.url))) {
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }

                        return;
                    } else {
                        // Any other state leaves the status, buttons and blink as they are.
                        return;
                    }

                    setStatusText(itemState);

                    if (state == AudioService.PlayerState.Playing) {
                        // Playing the shown track can change whether the go-to-current-track item
                        // should appear.
                        updateGotoTrackItem();
                    }
                } else {
                    // Other playback: the bar goes empty, the play button shows and the time stops
                    // blinking.
                    resetSeekBar();
                    setPlayPauseVisible(false);
                    stopBlink();
                }

            } else if ("net.brirolin.quranmp3.broadcast.POSITION_CHANGED".equals(action)) {
                String file = intent.getStringExtra("net.brirolin.quranmp3.extra.FILE");

                // The position applies only when the broadcast file equals the shown episode's
                // url.
                if (isCurrentFile(file)) {
                    int seekPosition = intent.getIntExtra("net.brirolin.quranmp3.extra.SEEK_POSITION", 0);

                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormat.formatTime(seekPosition));
                    }

                    // The position also goes to the cache, so that reopening this episode restores
                    // it.
                    if (audioCacheService != null) {
                        audioCacheService.setPlaybackPosition(file, seekPosition);
                    }
                }
            } else if ("net.brirolin.quranmp3.broadcast.TRACK_CHANGED".equals(action)) {
                int track = intent.getIntExtra("net.brirolin.quranmp3.extra.TRACK_INDEX", -1);

                // The track is reloaded only when the service, playing this playlist, moved to a
                // different index than the one shown.
                if (track != trackIndex && isCurrentPlaylistPlaying()) {
                    loadTrack(track);
                }
            } else if ("net.brirolin.quranmp3.broadcast.ERROR".equals(action)) {
                // Errors show only while the player is bound; the broadcast is not matched against
                // the shown file.
                if (audioService != null) {
                    setStatusText(CacheItem.ItemState.ERROR);
                }
            }
        }
    }

    /**
     * Plays the shown track in the preferred playMode.
     */
    final class PlayClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            play(playMode);
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Pauses only when the service is on this playlist and track; see pausePlayback.
     */
    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            pausePlayback();
        }
    }

    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;

    /**
     * Looks the bar up once and caches it; returns null when the layout has no seekbar.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        return seekBar;
    }

    /**
     * Sets tintColor from color and repaints the controls with it. 0xFFFFFFFF means that no color
     * was given. In that case the primary color of the theme named by the toolbar_theme attribute
     * is used, and if that attribute does not resolve, the previous tintColor stays. Each view is
     * looked up on every call and skipped when absent.
     */
    private void applyToolbarColor(int color) {
        if (color == 0xFFFFFFFF) {
            int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                tintColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeForRes(this, themeId));
            }
        } else {
            tintColor = color;
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            // SRC_IN keeps the icon's shape and replaces all its colors with tintColor.
            playView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(tintColor);
        }

        TextView statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null) {
            statusText.setTextColor(tintColor);
        }

        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(tintColor);
        }

        TextView trackText = (TextView) findViewById(R.id.track_text);
        if (trackText != null) {
            trackText.setTextColor(tintColor);
        }

        TextView dateText = (TextView) findViewById(R.id.date_text);
        if (dateText != null) {
            dateText.setTextColor(tintColor);
        }
    }

    /**
     * Connection to the player service; on connect it reconciles the service's playlist with this
     * screen's playlist.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service. If that reference yields null, the
            // connection is left unused and playerConnected stays false.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();

            if (audioService == null) {
                return;
            }

            playerConnected = true;
            // The seek bar is refreshed first, so a track that is already playing shows its live
            // position at once.
            updateSeekBar();

            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // The service has no playlist, or an empty one: it takes ours along with player
                // type 2.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else {
                    // A different playlist is replaced by ours only when the service is not
                    // preparing, playing or paused, so a service busy with other audio keeps its
                    // playlist.
                    if (!playlist.isSamePlaylist(servicePlaylist)) {
                        if (!(servicePlaylist.playerState == AudioService.PlayerState.Preparing ||
                                servicePlaylist.playerState == AudioService.PlayerState.Playing ||
                                servicePlaylist.playerState == AudioService.PlayerState.Paused)) {

                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    } else {
                        // Same playlist: this screen adopts the service's instance, so
                        // getCurrentIndex reflects the track the service is on.
                        playlist = servicePlaylist;
                    }
                }

                // The options menu depends on the playlist and the service, so it is rebuilt now
                // that both are known.
                supportInvalidateOptionsMenu();

                // When the service is paused on the shown track with the same item, the blink
                // stops, matching how the state receiver treats Paused.
                if (audioService != null &&
                        playlist.getCurrentIndex() == trackIndex &&
                        audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                    AudioItem servicePlaylistItem = playlist.getCurrent();
                    if (servicePlaylistItem != null && servicePlaylistItem.isSameAs(audioService.getCurrentItem())) {
                        stopBlink();
                    }
                }
            } else {
                // No playlist here: the service's playlist is taken only if the service uses
                // player type 2 and the playlist's id equals this class name, or this class name
                // contains its classNameFragment. The service's current track is then shown.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() > 0) {
                    if (audioService.getPlayerType() == 2) {
                        String className = Podcast37168_Episode.this.getClass().getName();
                        if (className.equals(servicePlaylist.id) || className.contains(servicePlaylist.classNameFragment)) {
                            playlist = servicePlaylist;
                            loadTrack(playlist.getCurrentIndex());
                            return;
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The connection was lost; later checks see null and skip their service work.
            playerConnected = false;
            audioService = null;
        }
    };

    /**
     * True from the cache's onServiceConnected until disconnection or onStop.
     */
    private boolean cacheBound;
    /**
     * Set when onStart binds the cache service and cleared in onStop, which prevents a second bind
     * while the first is pending.
     */
    private boolean cacheBindRequested;
    /**
     * Bound cache service, or null. While it is null, downloads and deletes fall back to intents
     * sent to AudioCacheService, and cancel does nothing.
     */
    private AudioCacheService audioCacheService;

    /**
     * Connection to the cache service; on connect it points the service at its data files and
     * fills in the shown episode's cache-dependent state.
     */
    private ServiceConnection cacheConnection  = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            if (audioCacheService != null) {
                // Selects the shared cache file first, then calls mergeAndDelete with this
                // podcast's own file. onStart repeats the same pair when the service is already
                // bound.
                audioCacheService.selectFile("audio_cache.dat");
                audioCacheService.mergeAndDelete("Podcast37168_cache.dat");

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // loadTrack may have run before the cache was bound, so the status and
                        // saved position are filled in now.
                        refreshStatus(audioItem.url);

                        // The saved position is skipped when the player is on this same track,
                        // because updateSeekBar already shows the live position there.
                        boolean restorePosition = true;
                        if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                audioService.trackIndex == trackIndex) {
                            restorePosition = false;
                        }

                        if (restorePosition) {
                            restoreSeekPosition(audioItem.url);
                        }
                    }

                    // The download, cancel and delete items depend on cache state, which was
                    // unknown until now.
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            audioCacheService = null;
        }

    };

    /**
     * Static flag shared by all instances. The context menu's download items 11 and 12 need it,
     * and so do the download, cancel and delete options.
     */
    private static boolean downloadsEnabled = false;

    private AudioCacheServiceReceiver audioCacheReceiver;
    /**
     * The four menu items are captured in onCreateOptionsMenu. Each is null until the menu exists,
     * and every user checks for that.
     */
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    @Override
    protected boolean isParentReachable() {
        return parentReachability.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast37168_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Returns the cache's state for url unless that state is NONE or the cache is unbound; in
     * those cases it returns status. Example: the cache says DOWNLOADING and status is PLAYING, so
     * the result is DOWNLOADING. If the cache says NONE, the result is PLAYING.
     */
    private CacheItem.ItemState resolveCacheStatus(String url, CacheItem.ItemState status) {
        CacheItem.ItemState cacheStatus;

        if (audioCacheService != null) {
            cacheStatus = audioCacheService.getItemState(url);
        } else {
            cacheStatus = CacheItem.ItemState.NONE;
        }

        if (cacheStatus != CacheItem.ItemState.NONE) {
            return cacheStatus;
        }

        return status;
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Handles the ids that onCreateContextMenu adds, matched to their title resources: 11 download
     * and play, 12 download, 13 cancel, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19
     * delete. Each case returns true even when its guard skips the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;

        switch(item.getItemId()) {
            // Download and play needs the shown item. A fresh request code keeps the play
            // PendingIntent from being matched with another pending intent that has the same
            // request code.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        int requestCode = RequestCodeGenerator.next();
                        PendingIntent playIntent = Podcast37168.buildPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);

                        if (audioCacheService != null) {
                            // With the cache bound, the download is queued directly. Otherwise the
                            // same request goes out as a DOWNLOAD intent with the autoplay extras,
                            // which also starts the cache service.
                            audioCacheService.queueDownload(getCurrentFileUri(), false, true, playIntent);
                        } else {
                            intent = new Intent("net.brirolin.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.brirolin.quranmp3.extra.FROM_URI", getCurrentFileUri());
                            intent.putExtra("net.brirolin.quranmp3.extra.AUTOPLAY", true);
                            intent.putExtra("net.brirolin.quranmp3.extra.AUTOPLAY_INTENT", playIntent);
                            startService(intent);
                        }

                        getActivityTitleForAnalytics();
                    }
                }

                return true;
            // Plain download: the same two paths, with autoplay false and no PendingIntent.
            case 12:
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFileUri(), false);
                } else {
                    intent = new Intent("net.brirolin.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("net.brirolin.quranmp3.extra.FROM_URI", getCurrentFileUri());
                    intent.putExtra("net.brirolin.quranmp3.extra.AUTOPLAY", false);
                    startService(intent);
                }

                return true;
            // Cancel needs a bound cache; it has no intent fallback.
            case 13:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileUri());
                }

                return true;
            case 14:
                // Stream ignores the preferred play mode.
                play(PlayMode.STREAM);
                getActivityTitleForAnalytics();
                return true;
            case 15:
                play(playMode);
                getActivityTitleForAnalytics();
                return true;
            case 16:
                // Pause acts only when the service is on this playlist and track.
                if (isPlayingCurrent()) {
                    pausePlayback();
                }

                return true;
            case 17:
                // Stop is sent as a STOP intent and needs only the same playlist, whatever track
                // the service is on.
                if (isCurrentPlaylistPlaying()) {
                    intent = new Intent("net.brirolin.quranmp3.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }

                return true;
            case 18:
                if (isCurrentPlaylistPlaying()) {
                    // Rewind: the service seeks to 0, and the playlist's current item gets a
                    // stored position of 0. The bar and time text reset only when the service is
                    // on the shown track.
                    audioService.seekTo(0);

                    if (audioCacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrent();

                        if (audioItem != null) {
                            audioCacheService.setPlaybackPosition(audioItem.url, 0);
                        }
                    }

                    if (getSeekBar() != null) {
                        if (isPlayingCurrent()) {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                    }
                }

                return true;
            case 19:
                if (audioCacheService != null) {
                    // Delete uses the bound cache or a DELETE intent; the cache's DELETED
                    // broadcast then updates this screen.
                    audioCacheService.deleteCachedFile(getCurrentFileUri());
                } else {
                    intent = new Intent("net.brirolin.quranmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("net.brirolin.quranmp3.extra.FROM_URI", getCurrentFileUri());
                    startService(intent);
                }

                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Inflates the controls, wires the buttons, finds classIndex and loads the episode from the
     * saved state or the launching intent. The services are not bound yet, so player and cache
     * state appear later, in onStart and the connection callbacks.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast37168_activity_title);

        // The controls are a ViewStub filled with episode_controls; if inflating yields no view,
        // the stub is hidden.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.episode_controls);
            // View.NO_ID lets the inflated layout keep its own root id.
            musicControls.setInflatedId(View.NO_ID);

            View inflated = musicControls.inflate();

            if (inflated == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // The buttons are also registered for the context menu, so a long press opens the episode
        // actions.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(playListener);
            registerForContextMenu(playButton);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }

        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // An entry matches when the package name, a dot and the entry together equal the literal
        // class name; the first match wins.
        if (classIndex == -1) {
            // Position of the podcast activity in the parent class list, -1 if it is not listed
            int index = -1;
            String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
            String prefix = getPackageName() + ".";

            for (int i = 0; i < classNames.length; i++) {
                if ("net.brirolin.quranmp3.Podcast37168".equals(prefix + classNames[i])) {
                    index = i;
                    break;
                }
            }

            classIndex = index;
        }

        // The playlist comes from Podcast37168_PlaylistManager, not from the intent; without one,
        // no episode is loaded.
        playlist = Podcast37168_PlaylistManager.getLoadedPlaylist();

        // After a recreation, the saved track wins over the intent's track; a saved -1 falls
        // through to the intent below.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");

            if (playlist != null && trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }

        // On first launch the intent's TRACK_INDEX picks the episode. loadTrack leaves trackIndex
        // at -1 when the playlist has no item at that index.
        if (playlist != null  && trackIndex == -1) {
            Intent intent = getIntent();

            if (intent != null) {
                int track = intent.getIntExtra("TRACK_INDEX", -1);
                loadTrack(track);
            }
        }

        AdManager.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The initial tint passes 0xFFFFFFFF, so applyToolbarColor takes the toolbar theme's
        // primary color.
        applyToolbarColor(0xFFFFFFFF);
    }

    private int toolbarColor;

    /**
     * Receives a toolbar color and a body text color. The controls and header take the toolbar
     * color as their background unless it is 0xFFFFFFFF. The texts and icons are then tinted with
     * bodyTextColor, where the same value selects the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int bodyTextColor) {
        if (color != 0xFFFFFFFF) {
            toolbarColor = color;

            // The stub left the hierarchy when it was inflated, so this lookup finds a view with
            // the same id inside episode_controls, or null.
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }

            LinearLayout header = (LinearLayout) findViewById(R.id.episode_header);
            if (header != null) {
                header.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(bodyTextColor);
    }

    private FileDownloaderReceiver audioDownloadReceiver;
    private ProgressBar downloadProgress;

    /**
     * Caches the total time view on first use; a layout without that view makes this a no-op.
     */
    private void setTotalTimeText(String totalTimeText) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }

        if (timeTotalView != null) {
            timeTotalView.setText(totalTimeText);
        }
    }

    /**
     * Shows the episode at track: the header texts, the status, the saved seek position, the
     * duration and the menus, and then syncs the controls with the player. Does nothing when the
     * playlist is null or has no item at track.
     */
    private void loadTrack(int track) {
        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(track);

            if (audioItem != null) {
                trackIndex = track;
                String title = audioItem.title;
                String description = audioItem.description;

                String pubDate = "";

                // A parsable pubDate becomes text relative to now, at minute granularity and in
                // abbreviated form. An unparsable value is shown as the raw string. A null or
                // empty value hides the date view.
                if (audioItem.pubDate != null && audioItem.pubDate.length() > 0) {
                    Date date = DateParser.parseDate(audioItem.pubDate);
                    Date now = new Date();

                    if (date != null) {
                        pubDate = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        pubDate = audioItem.pubDate;
                    }
                }

                TextView titleView = (TextView) findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(title);
                }

                TextView trackText = (TextView) findViewById(R.id.track_text);
                String trackLabel;
                if (trackIndex == -1 || playlist == null) {
                    trackLabel = null;
                } else {
                    // x_of_y gets a 1-based position: trackIndex 0 in a 12-item playlist gives the
                    // arguments 1 and 12.
                    trackLabel = getString(R.string.x_of_y, (trackIndex + 1), playlist.size());

                    if (trackText != null) {
                        trackText.setText(trackLabel);
                        trackText.setVisibility(View.VISIBLE);
                    }
                }

                if (trackLabel == null && trackText != null) {
                    trackText.setVisibility(View.GONE);
                }

                TextView dateTextView = (TextView) findViewById(R.id.date_text);
                if (pubDate != null && pubDate.length() > 0) {
                    if (dateTextView != null) {
                        dateTextView.setText(pubDate);
                        dateTextView.setVisibility(View.VISIBLE);
                    }
                } else if (dateTextView != null) {
                    dateTextView.setVisibility(View.GONE);
                }

                TextView descriptionView = (TextView) findViewById(R.id.description_text);

                if (descriptionView != null) {
                    // A null description shows the no_description string instead.
                    descriptionView.setText(description != null ? description : getString(R.string.no_description));
                }

                TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistNameView = (TextView) findViewById(R.id.artist_text);
                String artistName = "";

                if (artistName != null && artistName.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistNameView != null) {
                        artistNameView.setText(artistName);
                        artistNameView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (artistNameView != null) {
                        artistNameView.setVisibility(View.GONE);
                    }
                }

                // The status is set first. The download bar is then hidden unless this item is
                // downloading, so a bar left over from another episode disappears.
                refreshStatus(audioItem.url);

                if (getCacheStatus(audioItem.url) != CacheItem.ItemState.DOWNLOADING) {
                    hideDownloadProgress();
                }

                // Restores the cache's saved position for this url; a saved 0 or an unbound cache
                // leaves the bar as it was.
                restoreSeekPosition(audioItem.url);

                // The bar works in milliseconds: a durationSeconds of 150 gives a max of 150000
                // and a total time from formatDuration(150). Without a known duration, the max and
                // the total text keep their earlier values.
                if (audioItem.durationSeconds > 0) {
                    setTotalTimeText(TimeFormat.formatDuration(audioItem.durationSeconds));

                    if (getSeekBar() != null) {
                        seekBar.setMax(audioItem.durationSeconds * 1000);
                    }
                }

                // The menus and the play state are refreshed last, once trackIndex and the status
                // reflect the new episode.
                updateGotoTrackItem();
                updateMenuItems();
                syncWithService();

                getActivityTitleForAnalytics();
                String analyticRadioName = "Podcast (" + ActivityNames.getClassName(this, classIndex) + ")";
            }
        }
    }

    /**
     * Adds an item only if the menu has none with that id, so repeated calls cannot duplicate
     * entries.
     */
    private static void addMenuItem(ContextMenu menu, int id, int titleId) {
        if (menu.findItem(id) == null) {
            menu.add(Menu.NONE, id, Menu.NONE, titleId);
        }
    }

    /**
     * Builds the long-press menu from cache and player state; if the cache service or the playlist
     * is missing, only the header is set. A downloadable item that is not yet cached gets
     * download, cancel, stream, pause and stop choices. Any other item gets play, pause and stop.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (audioCacheService != null && playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);

            // The download choices need downloadsEnabled and a state that canDownload accepts;
            // cancel shows while the file is queued or downloading.
            if (audioItem != null && audioItem.isDownloadable() && !audioCacheService.isFileReady(getCurrentFileUri())) {
                if (downloadsEnabled && canDownload(getCurrentFileUri())) {
                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }

                if (isQueuedOrDownloading(getCurrentFileUri())) {
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }

                boolean canStream = true;

                if (canStream) {
                    String url = getCurrentFileUri();
                    if (audioCacheService != null) {
                        // Streaming is not offered when the cache reports the item as streaming,
                        // downloading, downloaded, playing or paused.
                        CacheItem.ItemState state = audioCacheService.getItemState(url);

                        if (state == CacheItem.ItemState.STREAMING || state == CacheItem.ItemState.DOWNLOADING ||
                                state == CacheItem.ItemState.DOWNLOADED || state == CacheItem.ItemState.PLAYING ||
                                state == CacheItem.ItemState.PAUSED) {
                            canStream = false;
                        }
                    }
                }

                if (canStream) {
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }

                // Pause and stop need the service on this playlist and track. isPlayingCurrent
                // being true also means audioService is not null here.
                if (isPlayingCurrent() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }

                if (isPlayingCurrent() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }

            } else {
                // Cached or non-downloadable item: with no service, only play is offered, because
                // isPlayingCurrent is false without one. With a service, play shows unless this
                // track is playing.
                if (audioService == null) {
                    if (!isPlayingCurrent() || !audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                } else {
                    if (!isPlayingCurrent() || !audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }

                    if (isPlayingCurrent() && audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }

                    if (isPlayingCurrent() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
            }

            // Rewind appears once the bar is past 0, and delete appears whenever the file is in
            // the cache.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }

            if (audioCacheService.isFileReady(getCurrentFileUri())) {
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Inflates the options and keeps the four items whose visibility onPrepareOptionsMenu,
     * updateMenuItems and updateGotoTrackItem change later.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // shareEnabled decides whether share is pinned as an action with the share icon or
        // removed.
        if (shareEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Loads the content ad into the same container again when this hook runs.
        AdManager.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Reuses this screen for a new intent. It takes the manager's playlist if there is one and
     * loads TRACK_INDEX; a missing index keeps the shown episode.
     */
    @Override
    public void onNewIntent(Intent newIntent) {
        if (newIntent != null) {
            // setIntent lets a later onStart read the new TRACK_INDEX while trackIndex is still
            // -1.
            setIntent(newIntent);
            Playlist newPlaylist = Podcast37168_PlaylistManager.getLoadedPlaylist();

            if (newPlaylist != null) {
                playlist = newPlaylist;
            }

            int track = newIntent.getIntExtra("TRACK_INDEX", -1);

            if (track != -1) {
                loadTrack(track);
            }
        }
    }

    /**
     * Options menu actions. Download, cancel, delete, stop and rewind work as in the context menu,
     * and share builds its text from the shown item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            // Jumps to the playlist's current index; a current index of -1, or no playlist, gives
            // a toast instead.
            case R.id.goto_current_track:
                if (playlist != null) {
                    int currentTrack = playlist.getCurrentIndex();

                    if (currentTrack != -1) {
                        loadTrack(currentTrack);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                return true;
            case R.id.preferences:
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);

                return true;
            // The share text is the title, then whichever of artist, album and date exist, comma
            // separated in parentheses, then the url. Example: title "Ep 3", artist "A", no album
            // and a parsable date give "Ep 3 (A, <date>) <url>". An unparsable date adds nothing.
            // Only when there is no playlist is the activity title shared instead.
            case R.id.share:
                String title = "";
                String titleText = getTitle().toString();

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null) {
                        title = audioItem.title;
                        String author = audioItem.artist;
                        String album = audioItem.album;
                        String pubDate = audioItem.pubDate;

                        boolean hasAuthor = author != null && author.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasPubDate = pubDate != null && pubDate.length() > 0;

                        if (hasAuthor || hasAlbum || hasPubDate) {
                            title += " (";
                            Date date;

                            if (hasAuthor) {
                                title += author;

                                if (hasAlbum) {
                                    title += ", " + album;
                                }

                                if (hasPubDate) {
                                    date = DateParser.parseDate(pubDate);
                                    if (date != null) {
                                        title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasAlbum) {
                                title += album;

                                if (hasPubDate) {
                                    date = DateParser.parseDate(pubDate);
                                    if (date != null) {
                                        title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasPubDate) {
                                date = DateParser.parseDate(pubDate);
                                if (date != null) {
                                    title += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }

                            title += ")";
                        }

                        title += " ";
                        title += audioItem.url;
                    }

                    titleText = title;
                }

                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, titleText));
                startActivity(intent);
                return true;
            case R.id.stop:
                if (isCurrentPlaylistPlaying()) {
                    Intent stopIntent = new Intent("net.brirolin.quranmp3.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }

                return true;
            case R.id.rewind:
                if (isCurrentPlaylistPlaying()) {
                    audioService.seekTo(0);

                    if (audioCacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrent();

                        if (audioItem != null) {
                            audioCacheService.setPlaybackPosition(audioItem.url, 0);
                        }
                    }

                    if (getSeekBar() != null) {
                        if (isPlayingCurrent()) {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                    }
                }

                return true;
            case R.id.download:
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFileUri(), false);
                } else {
                    Intent downloadIntent = new Intent("net.brirolin.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("net.brirolin.quranmp3.extra.FROM_URI", getCurrentFileUri());
                    downloadIntent.putExtra("net.brirolin.quranmp3.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }

                return true;
            case R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileUri());
                }

                return true;
            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentFileUri());
                } else {
                    Intent deleteIntent = new Intent("net.brirolin.quranmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("net.brirolin.quranmp3.extra.FROM_URI", getCurrentFileUri());
                    startService(deleteIntent);
                }

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Hides the download bar, caching the view on the first lookup.
     */
    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }

        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Runs before the options menu shows and recomputes visibility from scratch.
     * Go-to-current-track appears only when the service holds this playlist and its current index
     * is set and differs from trackIndex. Example: shown 4 and current 7 make it visible; a
     * current index of 4 or -1 hides it.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoTrackItem != null) {
            boolean visible = false;

            if (playlist == null || audioService == null) {
                visible = false;
            } else {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();

                if (!isSamePlaylist || (currentTrack == -1 || currentTrack == trackIndex)) {
                    visible = false;
                } else {
                    visible = true;
                }
            }

            gotoTrackItem.setVisible(visible);
        }

        // The download items need downloadsEnabled, a bound cache and a playlist. Download shows
        // for a downloadable, not yet cached file that canDownload accepts. Cancel shows while the
        // file is queued or downloading, and delete shows once the file is ready.
        if (downloadsEnabled && audioCacheService != null && playlist != null) {
            String url = getCurrentFileUri();
            AudioItem audioItem = playlist.getItem(trackIndex);
            boolean downloadable = audioItem != null && audioItem.isDownloadable() && !audioCacheService.isFileReady(url);

            if (downloadItem != null) {
                downloadItem.setVisible(downloadable && canDownload(url));
            }

            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(url));
            }

            if (deleteItem != null) {
                deleteItem.setVisible(audioItem != null && audioItem.isDownloadable() && audioCacheService.isFileReady(getCurrentFileUri()));
            }
        } else {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }

            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }

            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The key must match the one onCreate reads back.
        super.onSaveInstanceState(savedInstanceState);

        savedInstanceState.putInt("Track", trackIndex);
    }

    /**
     * Runs on every return to the foreground. It reloads the episode, reads the default play mode,
     * binds both services, registers the receivers and refreshes the seek bar. onStop undoes each
     * of these steps, so service state is rebuilt here every time.
     */
    @Override
    public void onStart() {
        super.onStart();

        // The manager may have a playlist now even though onCreate found none.
        if (playlist == null) {
            playlist = Podcast37168_PlaylistManager.getLoadedPlaylist();
        }

        if (playlist != null) {
            // Reloading refreshes the header, status and menus; with no track yet, the intent's
            // TRACK_INDEX is tried.
            if (trackIndex != -1) {
                loadTrack(trackIndex);
            } else {
                Intent intent = getIntent();

                if (intent != null) {
                    int track = intent.getIntExtra("TRACK_INDEX", -1);

                    if (track != -1) {
                        loadTrack(track);
                    }
                }
            }
        }

        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // playerBindRequested stops a second bind while the first connection is pending. onStop
        // unbinds and clears both flags whenever a bind was requested.
        if (!playerConnected && !playerBindRequested) {
            playerBindRequested = true;
            // The START action and player type 2 travel with the bind intent, and BIND_AUTO_CREATE
            // creates the service if needed.
            Intent audioIntent = new Intent("net.brirolin.quranmp3.audio.action.START", null, getApplicationContext(), AudioService.class);
            audioIntent.putExtra("net.brirolin.quranmp3.extra.PLAYER_TYPE", 2);
            bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is started as well as bound, so it keeps running after the unbind.
        // BIND_IMPORTANT raises its priority while it is bound.
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent cacheIntent = new Intent("net.brirolin.quranmp3.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else {
            // Already bound: the shared cache file is selected and this podcast's file merged
            // again, as on connect.
            if (cacheBound && audioCacheService != null) {
                audioCacheService.selectFile("audio_cache.dat");
                audioCacheService.mergeAndDelete("Podcast37168_cache.dat");
            }
        }

        // The player broadcasts drive the play state, seek position, track and error status.
        if (audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("net.brirolin.quranmp3.broadcast.STATE_CHANGED");
            audioFilter.addAction("net.brirolin.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("net.brirolin.quranmp3.broadcast.POSITION_CHANGED");
            audioFilter.addAction("net.brirolin.quranmp3.broadcast.TRACK_CHANGED");
            audioFilter.addAction("net.brirolin.quranmp3.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }

        // The downloader broadcasts drive the download bar and the byte counts.
        if (audioDownloadReceiver == null) {
            IntentFilter downloadFilter = new IntentFilter("net.brirolin.quranmp3.FileDownloader.broadcast.DOWNLOADED");
            downloadFilter.addAction("net.brirolin.quranmp3.FileDownloader.broadcast.PROGRESS");
            downloadFilter.addAction("net.brirolin.quranmp3.FileDownloader.broadcast.CANCELLED");
            downloadFilter.addAction("net.brirolin.quranmp3.FileDownloader.broadcast.ERROR");
            downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioDownloadReceiver = new FileDownloaderReceiver();
            if (audioDownloadReceiver != null) {
                broadcastManager.registerReceiver(audioDownloadReceiver, downloadFilter);
            }
        }

        // The cache broadcasts update the status and the download items for the shown url.
        if (audioCacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("net.brirolin.quranmp3.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("net.brirolin.quranmp3.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("net.brirolin.quranmp3.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("net.brirolin.quranmp3.AudioCache.broadcast.DOWNLOADING");
            cacheFilter.addAction("net.brirolin.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("net.brirolin.quranmp3.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("net.brirolin.quranmp3.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("net.brirolin.quranmp3.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                broadcastManager.registerReceiver(audioCacheReceiver, cacheFilter);
            }
        }

        // Shows a track that is already playing, now that the playlist and track are known. The
        // service may still be null here, in which case onServiceConnected calls this again.
        updateSeekBar();
    }

    /**
     * Saves the cache state, unbinds both services and unregisters the receivers. Each bind flag
     * is cleared together with its unbind, so the next onStart binds afresh.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Called before the unbind below, so it receives the still-bound cache service, or null if
        // the cache was never bound.
        AudioCacheService.requestSave(this, audioCacheService);

        if (playerBindRequested) {
            unbindService(audioConnection);
            playerConnected = false;
            playerBindRequested = false;
            audioService = null;
        }

        if (cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (audioDownloadReceiver != null) {
            broadcastManager.unregisterReceiver(audioDownloadReceiver);
            audioDownloadReceiver = null;
        }

        if (audioCacheReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        // Dropping the cached views makes the next use look them up again. The null seekBar also
        // stops progressUpdater from rescheduling itself.
        statusView = null;
        seekBar = null;
    }

    private TextView timeTotalView;

    /**
     * True when the cache is bound and the url is not queued, downloading, downloaded or playing.
     * Any other state, NONE included, allows a download.
     */
    private boolean canDownload(String url) {
        if (audioCacheService == null) {
            return false;
        }

        CacheItem.ItemState itemState = audioCacheService.getItemState(url);

        if (itemState == CacheItem.ItemState.QUEUED ||
                itemState == CacheItem.ItemState.DOWNLOADING ||
                itemState == CacheItem.ItemState.DOWNLOADED ||
                itemState == CacheItem.ItemState.PLAYING) {

            return false;
        }

        return true;
    }

    /**
     * Used by the context menu and onPrepareOptionsMenu to show cancel.
     */
    private boolean isQueuedOrDownloading(String url) {
        if (audioCacheService == null) {
            return false;
        }

        CacheItem.ItemState itemState = audioCacheService.getItemState(url);

        return itemState == CacheItem.ItemState.QUEUED || itemState == CacheItem.ItemState.DOWNLOADING;
    }

    /**
     * Matches only DOWNLOADING; updateMenuItems uses it for the cancel item.
     */
    private boolean isDownloading(String url) {
        if (audioCacheService == null) {
            return false;
        }

        CacheItem.ItemState itemState = audioCacheService.getItemState(url);

        return itemState == CacheItem.ItemState.DOWNLOADING;
    }

    /**
     * Changes the go-to-current-track item only when its visibility must change, and then rebuilds
     * the menu. It is visible only with a bound service, a shown track, the service holding this
     * playlist, and a current index that differs from trackIndex.
     */
    private void updateGotoTrackItem() {
        if (gotoTrackItem != null) {
            boolean visible = gotoTrackItem.isVisible();
            boolean expectedVisibility = false;

            if (!(audioService == null ||
                    trackIndex == -1 ||
                    !isCurrentPlaylistPlaying() ||
                    isCurrentTrack())) {

                expectedVisibility = true;
            }

            if (visible != expectedVisibility) {
                gotoTrackItem.setVisible(expectedVisibility);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Puts the bar and the current time text back to 0 without touching the player or the saved
     * position.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    private void setCurrentTimeText(String currentTimeText) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(currentTimeText);
        }
    }

    /**
     * Flipped by each blink tick; a tick shows the time when it is true and hides it when it is
     * false.
     */
    private boolean timeBlinkVisible;
    private void stopBlink() {
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
    }

    /**
     * Blinking starts only once setCurrentTimeText has cached timeCurrentView, and the time shows
     * at once so each blink cycle starts visible.
     */
    private void startBlink() {
        if (blinkTimer != null) {
            if (timeCurrentView != null) {
                blinkTimer.start();
                timeCurrentView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Each tick flips the current time view between visible and invisible; BlinkTimer decides when
     * the ticks run.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Updates the bar from the player once a second while it plays. It stops rescheduling when the
     * bar was cleared, the service is gone, or playback is paused or stopped; updateSeekBar
     * restarts it. The progress changes only while the service is on this playlist and track, but
     * the loop keeps running while the service plays anything.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null && audioService != null &&
                    (audioService.isPlaying() || audioService.isPaused())) {
                boolean isSamePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                boolean isSameTrack = audioService.trackIndex == trackIndex;

                if (isSamePlaylist && isSameTrack) {
                    int currentPosition = audioService.getPosition();

                    if (currentPosition > 0) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormat.formatTime(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * True when the playlist's current index is the shown track; unlike isPlayingCurrent, it does
     * not consult the service.
     */
    private boolean isCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * STOPPED and READY clear the status line; every other state shows its own label.
     */
    private void setStatusText(CacheItem.ItemState state) {
        if (statusView == null) {
            statusView = (TextView) findViewById(R.id.status_text);
        }

        if (statusView != null) {
            if (state == CacheItem.ItemState.STOPPED || state == CacheItem.ItemState.READY) {
                statusView.setText("");
            } else {
                statusView.setText(state.getLabel(this));
            }
        }
    }

    /**
     * Keeps the download, cancel and delete items in line with the cache, and rebuilds the menu
     * only if something changed. With no cache or no playlist, all three are hidden.
     */
    private void updateMenuItems() {
        boolean invalidateOptionsMenu = false;

        if (audioCacheService == null || playlist == null) {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                invalidateOptionsMenu = true;
            }

            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                invalidateOptionsMenu = true;
            }

            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                invalidateOptionsMenu = true;
            }
        } else {
            String url = getCurrentFileUri();
            AudioItem audioItem = playlist.getItem(trackIndex);
            boolean downloadable = audioItem != null && audioItem.isDownloadable() && !audioCacheService.isFileReady(url);

            if (downloadItem != null) {
                boolean visible = downloadItem.isVisible();
                boolean expectedVisible = downloadable && canDownload(url);

                if (visible != expectedVisible) {
                    downloadItem.setVisible(expectedVisible);
                    invalidateOptionsMenu = true;
                }
            }

            if (cancelDownloadItem != null) {
                boolean visible = cancelDownloadItem.isVisible();
                boolean expectedVisible = downloadable && isDownloading(url);

                if (visible != expectedVisible) {
                    cancelDownloadItem.setVisible(expectedVisible);
                    invalidateOptionsMenu = true;
                }
            }

            if (deleteItem != null) {
                boolean visible = deleteItem.isVisible();
                boolean expectedVisible = audioItem != null && audioItem.isDownloadable() && audioCacheService.isFileReady(getCurrentFileUri());

                if (visible != expectedVisible) {
                    deleteItem.setVisible(expectedVisible);
                    invalidateOptionsMenu = true;
                }
            }
        }

        if (invalidateOptionsMenu) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * True when the service holds this playlist and is on the shown track; false whenever the
     * service or the playlist is missing.
     */
    private boolean isPlayingCurrent() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                audioService.trackIndex == trackIndex;
    }

    /**
     * Current bar position, or 0 when there is no bar; play passes it as SEEK_TO.
     */
    private int getSeekProgress() {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        }

        return 0;
    }

    private TextView statusView;

    private void setStatusMessage(String message) {
        if (statusView == null) {
            statusView = (TextView) findViewById(R.id.status_text);
        }

        if (statusView != null) {
            statusView.setText(message);
        }
    }

    /**
     * Records PAUSED in the cache, then asks the service to pause through an intent. Does nothing
     * unless the service is on this playlist and track.
     */
    private void pausePlayback() {
        if (isPlayingCurrent()) {
            if (audioCacheService != null) {
                audioCacheService.setItemState(getCurrentFileUri(), CacheItem.ItemState.PAUSED);
            }

            Intent pauseIntent = new Intent("net.brirolin.quranmp3.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(pauseIntent);
        }
    }

    /**
     * Cache state for url, or NONE when the cache is unbound.
     */
    private CacheItem.ItemState getCacheStatus(String url) {
        CacheItem.ItemState state = CacheItem.ItemState.NONE;
        if (audioCacheService != null) {
            state = audioCacheService.getItemState(url);
        }

        return state;
    }

    /**
     * Applies the player's present state the way the STATE_CHANGED branch does, without checking
     * which track the service is on. loadTrack calls it; without a bound service it does nothing.
     */
    private void syncWithService() {
        if (audioService != null) {
            setPlayPauseVisible(audioService.isPlaying());

            AudioService.PlayerState playbackState = audioService.getPlayerState();
            CacheItem.ItemState cacheStatus;

            if (playbackState == AudioService.PlayerState.Playing) {
                updateSeekBar();
                startBlink();
                cacheStatus = resolveCacheStatus(getCurrentFileUri(), CacheItem.ItemState.PLAYING);
            } else if (playbackState == AudioService.PlayerState.Paused) {
                stopBlink();
                cacheStatus = CacheItem.ItemState.PAUSED;
            } else if (playbackState == AudioService.PlayerState.Stopped) {
                resetSeekBar();
                startBlink();
                cacheStatus = resolveCacheStatus(getCurrentFileUri(), CacheItem.ItemState.STOPPED);
            } else if (playbackState == AudioService.PlayerState.Preparing) {
                startBlink();

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null &&
                            audioItem.isDownloadable() &&
                            (audioCacheService == null || !audioCacheService.isFileReady(audioItem.url))) {
                        setStatusMessage(getString(R.string.buffering));
                    }
                }

                return;
            } else {
                return;
            }

            setStatusText(cacheStatus);
        }
    }

    /**
     * Shows the cache state for url; with no cache bound, the status is left unchanged.
     */
    private void refreshStatus(String url) {
        if (audioCacheService != null) {
            setStatusText(audioCacheService.getItemState(url));
        }
    }

    /**
     * Url of the shown item, or the initial empty value when there is no playlist or item.
     * isCurrentFile rejects empty input, so that value never matches a broadcast.
     */
    private String getCurrentFileUri() {
        String url = "";

        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);

            if (audioItem != null) {
                url = audioItem.url;
            }
        }

        return url;
    }

    /**
     * Starts the service so it keeps running without a binding, then binds if not connected. If
     * already connected, the bar is refreshed instead, since no connect callback will follow.
     */
    private void startAndBind(Intent intent) {
        startService(intent);

        if (!playerConnected) {
            playerBindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    /**
     * Starts playback of the shown track. A bound service first receives this playlist, player
     * type 2 and prepare(true). Bundled and local items play at once. A remote downloadable item
     * plays from the cache if the file is ready, streams in STREAM mode, or is otherwise queued
     * for download. Every PLAY intent carries the bar position as SEEK_TO, which is also stored
     * when the cache is bound.
     */
    private void play(PlayMode mode) {
        // An index outside the playlist does nothing.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.prepare(true);
            }

            AudioItem audioItem = playlist.getItem(trackIndex);

            if (audioItem != null) {
                if (!audioItem.isBundled() && !audioItem.isLocalFile()) {
                    if (!audioItem.type.isLiveStream() && audioItem.isDownloadable()) {
                        if (audioCacheService != null) {
                            // The file is already cached, so it plays. The status reads STREAMING
                            // only when the service is already on this url and streaming it;
                            // otherwise it reads PLAYING.
                            if (audioCacheService.isFileReady(audioItem.url)) {
                                Intent intent = new Intent("net.brirolin.quranmp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                intent.putExtra("net.brirolin.quranmp3.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("net.brirolin.quranmp3.extra.PLAYER_TYPE", 2);
                                int position = getSeekProgress();
                                intent.putExtra("net.brirolin.quranmp3.extra.SEEK_TO", position);
                                audioCacheService.setPlaybackPosition(audioItem.url, position);
                                setStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().url) && audioService.isStreaming()
                                        ? CacheItem.ItemState.STREAMING : CacheItem.ItemState.PLAYING);
                                startAndBind(intent);
                                return;
                            }

                            // Not cached and in STREAM mode: the item streams. The status reads
                            // PLAYING only when the service is already on this url and playing its
                            // cached file.
                            if (mode == PlayMode.STREAM) {
                                Intent intent = new Intent("net.brirolin.quranmp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                intent.putExtra("net.brirolin.quranmp3.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("net.brirolin.quranmp3.extra.PLAYER_TYPE", 2);
                                int position = getSeekProgress();
                                intent.putExtra("net.brirolin.quranmp3.extra.SEEK_TO", position);
                                audioCacheService.setPlaybackPosition(audioItem.url, position);
                                setStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().url) && audioService.isPlayingCachedFile()
                                        ? CacheItem.ItemState.PLAYING : CacheItem.ItemState.STREAMING);
                                startAndBind(intent);
                                return;
                            }

                            // In the remaining case the file is downloaded, then played through
                            // the autoplay PendingIntent.
                            if (canDownload(audioItem.url)) {
                                String url = audioItem.url;

                                // Needs a non-empty url and external storage, and stores the bar
                                // position before queueing. A refused queue or missing storage
                                // ends with a toast.
                                if (url != null && url.length() > 0) {
                                    if (StorageUtils.isExternalStorageAvailable()) {
                                        audioCacheService.setPlaybackPosition(audioItem.url, getSeekProgress());

                                        if (!audioCacheService.queueDownload(url, false, true, Podcast37168.buildPlayPendingIntent(this, playlist, trackIndex, audioItem.title, RequestCodeGenerator.next()))) {
                                            Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                        }

                                        return;
                                    }

                                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                }

                                return;
                            }
                        } else {
                            // While the cache service is unbound, a remote downloadable item only
                            // gets this toast.
                            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    // Bundled or local files skip the cache checks and play, and the status shows
                    // PLAYING right away.
                    Intent intent = new Intent("net.brirolin.quranmp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("net.brirolin.quranmp3.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("net.brirolin.quranmp3.extra.PLAYER_TYPE", 2);
                    int position = getSeekProgress();
                    intent.putExtra("net.brirolin.quranmp3.extra.SEEK_TO", position);

                    if (audioCacheService != null) {
                        audioCacheService.setPlaybackPosition(audioItem.url, position);
                    }

                    setStatusText(CacheItem.ItemState.PLAYING);
                    startAndBind(intent);
                }
            }
        }
    }

    /**
     * Shows pause while playing and play otherwise. The container's click points at the matching
     * listener, so a tap anywhere on it toggles. The views are looked up lazily and skipped if
     * absent.
     */
    private void setPlayPauseVisible(boolean playing) {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }

        if (buttonsView != null) {
            buttonsView.setOnClickListener(playing ? pauseListener : playListener);
        }

        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * True only for a non-empty url equal to the shown item's url.
     */
    private boolean isCurrentFile(String playingFileURL) {
        if (playingFileURL != null && playingFileURL.length() > 0) {
            return playingFileURL.equals(getCurrentFileUri());
        }

        return false;
    }

    /**
     * True when the service holds this playlist, whatever track it is on.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Refreshes the bar, the times and the play and pause buttons, and attaches the drag listener
     * again. Does nothing without both a bar and a bound service, and looks the bar up fresh on
     * every call.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null && audioService != null) {
            boolean isSamePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
            boolean isSameTrack = audioService.trackIndex == trackIndex;

            // Live case: a seekable service on this playlist and track. The max becomes the
            // service duration, and a playing service restarts the once-a-second updater.
            if (audioService.isSeekable() && isSamePlaylist && isSameTrack) {
                seekBar.setMax(audioService.getDuration());
                int currentPosition = audioService.getPosition();

                if (currentPosition > 0) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormat.formatTime(currentPosition));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                int duration = audioService.getDuration();
                setTotalTimeText(duration > 0 ? TimeFormat.formatTime(duration) : "0:00");

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                // Otherwise the cache's saved position is shown. A missing cache or item puts the
                // bar at 0 but leaves the time text as it was.
                AudioItem audioItem = playlist != null ? playlist.getItem(trackIndex) : null;

                if (audioCacheService == null || audioItem == null) {
                    seekBar.setProgress(0);
                } else {
                    int position = audioCacheService.getPlaybackPosition(audioItem.url);

                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.formatTime(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                }
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {}

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags act. They seek the service when it is on this track, update
                    // the time text and store the position in the cache, so that reopening the
                    // episode restores it.
                    if (fromUser && audioService != null) {
                        boolean isSamePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isSameTrack = audioService.trackIndex == trackIndex;

                        if (isSamePlaylist && isSameTrack) {
                            audioService.seekTo(progress);
                        }

                        setCurrentTimeText(TimeFormat.formatTime(progress));

                        if (audioCacheService != null) {
                            audioCacheService.setPlaybackPosition(getCurrentFileUri(), progress);
                        }
                    }
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {}
            });

            // The pause button shows only when the service is playing this very track.
            setPlayPauseVisible(audioService.isPlaying() && isSamePlaylist && isSameTrack);
        }
    }

    /**
     * Moves the bar to the cache's saved position for url; a saved 0, a missing cache or a missing
     * bar leaves it untouched.
     */
    private void restoreSeekPosition(String url) {
        if (audioCacheService != null) {
            int position = audioCacheService.getPlaybackPosition(url);

            if (position > 0 && getSeekBar() != null) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormat.formatTime(position));
            }
        }
    }

    /**
     * Reacts to cache broadcasts about the shown url by updating the status, the download bar and
     * the menu items. Broadcasts for other urls are ignored, except LOADED, which is matched by
     * cache file name.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // LOADED applies to either of the two files handled when the cache connects.
            if ("net.brirolin.quranmp3.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("net.brirolin.quranmp3.extra.FILENAME");

                if (filename != null) {
                    if (filename.equals("audio_cache.dat") ||
                            filename.equals("Podcast37168_cache.dat")) {
                        updateMenuItems();
                    }
                }
            } else if ("net.brirolin.quranmp3.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromURL = intent.getStringExtra("net.brirolin.quranmp3.extra.FROM_URI");
                if (fromURL != null && fromURL.length() > 0) {
                    if (fromURL.equals(getCurrentFileUri())) {
                        updateMenuItems();
                    }
                }
            } else if ("net.brirolin.quranmp3.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "net.brirolin.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // The download finished or the file was already present: the bar is hidden, the
                // menus refresh and the status shows DOWNLOADED, and DOWNLOADED is then recorded
                // in the cache.
                String fromURL = intent.getStringExtra("net.brirolin.quranmp3.extra.FROM_URI");

                if (fromURL != null && fromURL.length() > 0) {
                    if (fromURL.equals(getCurrentFileUri())) {
                        hideDownloadProgress();
                        updateMenuItems();
                        setStatusText(CacheItem.ItemState.DOWNLOADED);

                        if (audioCacheService != null && playlist != null) {
                            int position;

                            if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                    audioService.trackIndex == trackIndex) {
                                position = audioService.getPosition();
                            } else {
                                position = -1;
                            }

                            // The stored progress is the service's position only while the service
                            // is on this track.
                            if (position != -1) {
                                audioCacheService.setItemPositionState(fromURL, position, CacheItem.ItemState.DOWNLOADED);
                            } else {
                                audioCacheService.setItemState(fromURL, CacheItem.ItemState.DOWNLOADED);
                            }
                        }
                    }
                }
            } else if ("net.brirolin.quranmp3.AudioCache.broadcast.DELETED".equals(action)) {
                // Deleted: a status message and a toast appear. After 4500 ms, the status returns
                // to the player's PLAYING or PAUSED, or else to the cache state, and the menus
                // refresh.
                String fromURL = intent.getStringExtra("net.brirolin.quranmp3.extra.FROM_URI");

                if (fromURL != null && fromURL.length() > 0) {
                    if (fromURL.equals(getCurrentFileUri())) {
                        setStatusMessage(context.getString(R.string.status_deleted));

                        if (handler != null) {
                            // The delayed task reads the service fields when it runs, so any
                            // binding or unbinding in the meantime is taken into account.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            setStatusText(CacheItem.ItemState.PLAYING);
                                        } else if (audioService.isPaused()) {
                                            setStatusText(CacheItem.ItemState.PAUSED);
                                        } else if (audioCacheService != null) {
                                            setStatusText(audioCacheService.getItemState(getCurrentFileUri()));
                                        }
                                    } else if (audioCacheService != null) {
                                        setStatusText(audioCacheService.getItemState(getCurrentFileUri()));
                                    }

                                    updateMenuItems();
                                }
                            }, 4500);
                        }

                        Toast.makeText(Podcast37168_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("net.brirolin.quranmp3.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromURL = intent.getStringExtra("net.brirolin.quranmp3.extra.FROM_URI");

                if (fromURL != null && fromURL.length() > 0) {
                    if (fromURL.equals(getCurrentFileUri())) {
                        setStatusText(CacheItem.ItemState.CANCELLED);
                        updateMenuItems();
                    }
                }
            } else if ("net.brirolin.quranmp3.AudioCache.broadcast.ERROR".equals(action)) {
                // ERROR carries the url in the FILE extra, while the other cache broadcasts use
                // FROM_URI. A non-empty error message replaces the state label.
                String fromURL = intent.getStringExtra("net.brirolin.quranmp3.extra.FILE");

                if (fromURL != null && fromURL.length() > 0) {
                    if (fromURL.equals(getCurrentFileUri())) {
                        String errorMessage = intent.getStringExtra("net.brirolin.quranmp3.extra.ERROR_MESSAGE");

                        if (errorMessage != null && errorMessage.length() > 0) {
                            setStatusMessage(context.getString(R.string.error_message, errorMessage));
                        } else {
                            setStatusText(CacheItem.ItemState.ERROR);
                        }

                        updateMenuItems();
                    }
                }
            } else if ("net.brirolin.quranmp3.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String file = intent.getStringExtra("net.brirolin.quranmp3.extra.FILE");

                if (file != null && file.length() > 0) {
                    if (file.equals(getCurrentFileUri())) {
                        String statusName = intent.getStringExtra("net.brirolin.quranmp3.extra.STATUS");

                        if (statusName != null) {
                            // valueOf needs the STATUS extra to name an ItemState constant; it
                            // throws otherwise.
                            setStatusText(CacheItem.ItemState.valueOf(statusName));
                            updateMenuItems();
                        }
                    }
                }
            }
        }
    }

    /**
     * Shows download progress, cancellation and errors for the shown url; other urls are ignored.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("net.brirolin.quranmp3.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromURL = intent.getStringExtra("net.brirolin.quranmp3.extra.FROM_URI");

                if (fromURL != null && fromURL.length() > 0) {
                    if (fromURL.equals(getCurrentFileUri())) {
                        long progressBytes = intent.getLongExtra("net.brirolin.quranmp3.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("net.brirolin.quranmp3.extra.TOTAL_BYTES", 0);

                        // With a known total, the text shows done and total bytes, and the bar
                        // scales both through toProgressValue. The bar hides once its progress
                        // reaches the max. An unknown total of 0 shows only the byte count.
                        if (totalBytes > 0) {
                            setStatusMessage(TimeFormat.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
                            int progressValue = TimeFormat.toProgressValue(progressBytes);
                            int max = TimeFormat.toProgressValue(totalBytes);

                            if (downloadProgress == null) {
                                downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                            }

                            if (downloadProgress != null) {
                                downloadProgress.setMax(max);
                                downloadProgress.setProgress(progressValue);
                                downloadProgress.setVisibility(progressValue < max ? View.VISIBLE : View.GONE);
                            }
                        } else {
                            setStatusMessage(TimeFormat.formatDownloadedBytes(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
                        }

                        updateMenuItems();
                    }
                }
            } else if ("net.brirolin.quranmp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromURL = intent.getStringExtra("net.brirolin.quranmp3.extra.FROM_URI");

                if (fromURL != null && fromURL.length() > 0) {
                    if (fromURL.equals(getCurrentFileUri())) {
                        // Cancel and error both hide the download bar and refresh the menus.
                        setStatusText(CacheItem.ItemState.CANCELLED);
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            } else if ("net.brirolin.quranmp3.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromURL = intent.getStringExtra("net.brirolin.quranmp3.extra.FROM_URI");

                if (fromURL != null && fromURL.length() > 0) {
                    if (fromURL.equals(getCurrentFileUri())) {
                        String errorMessage = intent.getStringExtra("net.brirolin.quranmp3.extra.ERROR_MESSAGE");

                        if (errorMessage != null && errorMessage.length() > 0) {
                            setStatusMessage(context.getString(R.string.error_message, errorMessage));
                        } else {
                            setStatusText(CacheItem.ItemState.ERROR);
                        }

                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            }
        }
    }

}
