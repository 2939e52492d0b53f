/*
 * An Android screen that lists a fixed set of audio tracks and controls their playback through a
 * bound AudioService, with play, pause, stop, skip, seek, shuffle and repeat controls. The track
 * list is built straight from resource arrays, or, when it is expandable, by
 * Audio526503_PlaylistManager, which loads a saved JSON file or rebuilds the list and answers with
 * local broadcasts. onStart binds the audio service and registers three broadcast receivers, and
 * onStop saves the playlist, cancels the cache sync task, unbinds and unregisters them, so
 * service-driven updates reach the screen only between those two calls. Shuffle and repeat modes
 * live in a named preference file that is read on every query. A per-track context menu offers
 * ringtone, notification and alarm sounds, sharing, track info, caching and playback actions, and
 * most service-driven UI changes happen only when isPlayingThisPlaylist is true.
 */
package net.brirolin.quranmp3;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio526503 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.PlaylistItemActionListener,
        PlaylistPanelListeners.PlaylistPanelClickListener,
        PlaylistPanelListeners.PlaylistPanelActionListener
{
    /**
     * Replaced in every onStart by the default play mode from PodcastPreferences, so STREAM holds
     * only until the first onStart.
     */
    private PlayMode playMode = PlayMode.STREAM;

    /**
     * Found lazily, here in onCreate and again in updatePlayPauseButtons if still null, because
     * the controls come from a ViewStub that may or may not have been inflated.
     */
    private ImageButton
            playButton, pauseButton;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set in onCreateOptionsMenu only when needRefreshAction is true; while it is null,
     * startProgressAnimation cannot expand it and records the request in progressRunning instead.
     */
    private MenuItem refreshMenuItem;
    /**
     * True means a progress animation is owed but no refresh menu item existed to show it.
     * onCreateOptionsMenu starts it once the item exists, and it survives recreation as
     * "StartProgressWhenActionReady".
     */
    private boolean progressRunning;
    /**
     * Whether the options menu keeps its refresh item; true for expandable playlists, and saved
     * across recreation.
     */
    private boolean needRefreshAction;
    /**
     * These five flags all start true; the context menu builder and onContextItemSelected both
     * test the first four, so a disabled entry is neither offered nor acted on, and
     * onCreateOptionsMenu tests the last.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean optionsShareAllowed = true;

    private Playlist playlist;
    private SeekBar seekBar;
    private TextView currentTimeView, totalTimeView;
    /**
     * When true, the next service connection or refreshAdapter call starts track 0; onCreate
     * resets it to false, and it is cleared once acted on.
     */
    private boolean autoRefresh;
    /**
     * True when the track list has to be built by the playlist manager; it decides whether
     * onRestart reloads or re-expands and whether onStop saves the playlist.
     */
    private boolean playlistExpandable;
    /**
     * The two pending values carry one set-as-sound request across the write-settings screen and
     * the storage permission dialog. Codes 1, 2 and 3 stand for ringtone, notification and alarm;
     * -1 in either means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;

    private static boolean isFirstRun = true;
    /**
     * One Toast is reused, so quickly toggling shuffle or repeat replaces the text on screen
     * rather than queueing a new toast for each tap.
     */
    private Toast toast = null;
    /**
     * True from bindService until onStop unbinds; it keeps onStart and playTrackAt from binding
     * twice and makes unbindService run only when a bind was made.
     */
    private boolean bindRequested = false;
    private AudioCacheService cacheService;

    /**
     * On connection the cache service is told to use "audio_cache.dat" and then given this
     * screen's own cache file name through mergeAndDelete; disconnection clears cacheBound and
     * pendingInfoTask but keeps the cacheService reference.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder is expected to be a ServiceBinder holding a reference to the cache
            // service; any other binder makes this cast throw.
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio526503_cache.dat");
        }

        @Override public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            pendingInfoTask = null;
        }
    };
    private boolean cacheBound;
    /**
     * Cancelled and dropped in onStop so a sync cannot outlive the visible screen.
     */
    private CacheSyncTask cacheSyncTask;
    private CacheController pendingInfoTask;

    /**
     * Reconciles each playlist entry's cache record with the current network settings and player
     * state. Pinned records stay pinned only while wifi-only mode is on and the cached file
     * exists; unpinned DOWNLOADED records are pinned under the same condition, else reset to NONE.
     * With the audio service present it also restarts QUEUED downloads, marks stale PLAYING or
     * STREAMING records as STOPPED and writes the live state of the current track. The activity
     * field is read without a null check, so it has to be set before execute.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio526503 activity;

        @Override protected void onCancelled() {}

        @Override protected Object doInBackground(Object... params)
        {
            // Becomes true on any record change, and onPostExecute redraws the list only in that
            // case.
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null)
            {
                final boolean wifiOnly = ConnectivityUtil.isWifiOnly();
                final boolean downloadAllowed = ConnectivityUtil.isDownloadAllowed();
                boolean playingThisPlaylist = false;
                AudioItem playingItem = null;
                String key = null;
                int size = 0;
                if (activity.audioService != null)
                {
                    playingThisPlaylist = activity.isPlayingThisPlaylist();
                    // When another playlist is playing, the empty item stands in for the playing
                    // item; isCurrent is consulted below only together with playingThisPlaylist,
                    // so it cannot mark any entry as current here.
                    playingItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    size = activity.playlist.size();
                    // The loop checks isCancelled on each pass, so the cancel from onStop ends the
                    // walk between items.
                    for (int i = 0; i < size && !isCancelled(); i++)
                    {
                        AudioItem currentItem = activity.playlist.getItem(i);
                        // Null entries have no URL key to look up and are skipped.
                        if (currentItem == null)
                            continue;

                        key = currentItem.url;
                        final boolean isCurrent = currentItem.isSameAs(playingItem);
                        if (activity.cacheService.hasItem(key))
                        {
                            final CacheItem cacheItem = activity.cacheService.getItem(key);
                            if (cacheItem.pinned)
                            {
                                // Example: wifiOnly false, or the file name is empty or missing on
                                // disk, unpins the entry; only wifiOnly true with an existing file
                                // keeps it pinned.
                                if (!wifiOnly || !activity.cachedFileExists(cacheItem.fileName))
                                {
                                    activity.cacheService.setItemPinned(key, false);
                                    changed = true;
                                }
                            }
                            else
                            {
                                // A DOWNLOADED record changes either way, to pinned when wifi-only
                                // mode is on and the file exists, otherwise to state NONE, so
                                // changed is set on both branches.
                                if (cacheItem.state == CacheItem.ItemState.DOWNLOADED)
                                {
                                    if (wifiOnly && activity.cachedFileExists(cacheItem.fileName))
                                        activity.cacheService.setItemPinned(key, true);
                                    else
                                        activity.cacheService.setItemState(key, CacheItem.ItemState.NONE);

                                    changed = true;
                                }
                            }

                            CacheItem.ItemState state = cacheItem.state;
                            // If downloads are allowed, a QUEUED entry is passed to download again,
                            // but only for cacheable, non-live items.
                            if (downloadAllowed && (state == CacheItem.ItemState.QUEUED))
                            {
                                if (currentItem.isDownloadable() && !currentItem.type.isLiveStream())
                                    activity.cacheService.download(currentItem.url, false);
                            }
                            else if ((state == CacheItem.ItemState.PLAYING || state == CacheItem.ItemState.STREAMING))
                            {
                                if (!playingThisPlaylist || !isCurrent)
                                {
                                    activity.cacheService.setItemState(key, CacheItem.ItemState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // Only the current entry of this playlist takes its state from the
                        // service; when the player is neither playing nor paused, its record is
                        // left as it is.
                        if (playingThisPlaylist && isCurrent)
                        {
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                    activity.cacheService.setItemState(key, CacheItem.ItemState.STREAMING);
                                else
                                    activity.cacheService.setItemState(key, CacheItem.ItemState.PLAYING);

                                changed = true;
                            }
                            else if (activity.audioService.isPaused())
                            {
                                activity.cacheService.setItemState(key, CacheItem.ItemState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without the audio service there is no player state to mirror, so only the
                    // pin and DOWNLOADED reconciliation from the branch above runs.
                    size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++)
                    {
                        AudioItem currentItem = activity.playlist.getItem(i);
                        if (currentItem == null)
                            continue;

                        key = currentItem.url;
                        if (activity.cacheService.hasItem(key))
                        {
                            final CacheItem cacheItem = activity.cacheService.getItem(key);
                            if (cacheItem.pinned)
                            {
                                if (!wifiOnly || !activity.cachedFileExists(cacheItem.fileName))
                                {
                                    activity.cacheService.setItemPinned(key, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.ItemState.DOWNLOADED)
                            {
                                if (wifiOnly && activity.cachedFileExists(cacheItem.fileName))
                                    activity.cacheService.setItemPinned(key, true);
                                else
                                    activity.cacheService.setItemState(key, CacheItem.ItemState.NONE);

                                changed = true;
                            }
                        }
                    }
                }
            }
            // Autoboxed to Boolean, which onPostExecute casts back.
            return changed;
        }

        /**
         * Runs on the main thread; a cancelled task or one that changed nothing leaves the list
         * untouched.
         */
        @Override protected void onPostExecute(Object input)
        {
            Boolean result = (Boolean)input;
            if (!isCancelled() && result && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Binding delivers the audio service here. After refreshing the seek bar and resuming the
     * paused blink, it reconciles playlists: an empty service playlist is replaced by this
     * screen's, and a matching one is adopted so the screen and the service share one object. It
     * then starts any requested track and refreshes the shuffle and repeat indicators.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override public void onServiceConnected(ComponentName componentName, IBinder service)
        {
            // The binder is expected to be a ServiceBinder holding a reference to the audio
            // service.
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            serviceBound = true;

            updateSeekBar();

            // A track paused before the screen bound keeps blinking its time label, as the Paused
            // broadcast would make it.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused)
            {
                if (timeBlinker != null)
                    timeBlinker.start();
            }

            if (playlist != null && audioService != null)
            {
                final Playlist servicePlaylist = audioService.getPlaylist();
                // The service has nothing loaded, so this screen's playlist becomes the service's
                // and is prepared without starting playback.
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.prepare(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist))
                {
                    // Taking the service's instance means the current index and player state seen
                    // by the list are the ones the service updates; the adapter is pointed at the
                    // same object.
                    playlist = servicePlaylist;
                    audioService.playerType = 0;
                    audioService.prepare(false);

                    // Assumes the adapter, when present, is the PlaylistAdapter installed by
                    // refreshAdapter.
                    PlaylistAdapter adapter = ((PlaylistAdapter)recyclerView.getAdapter());
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }

                // autoPlayTrack comes from the launching intent's "AutoPlayTrack" extra and -1
                // means none; it is reset after use so a later reconnect does not start the track
                // again, and autoRefresh is cleared with it.
                if (autoPlayTrack >= 0)
                {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoRefresh = false;
                }
                else
                {
                    if (autoRefresh)
                    {
                        playTrackAt(0);
                        autoRefresh = false;
                    }
                }
            }

            // Both modes are read from the preference file first, so the indicators show the
            // stored choice rather than the service's.
            final Playlist.ShuffleMode shuffleMode = getShuffleMode();
            updateShuffleIndicator(shuffleMode);

            final Playlist.RepeatMode repeatMode = getRepeatMode();
            updateRepeatIndicator(repeatMode);
        }

        // Only the flag is cleared; audioService keeps its last reference until onDestroy.
        @Override public void onServiceDisconnected(ComponentName componentName)
        {
            serviceBound = false;
        }
    };

    /**
     * Each receiver is created once in onStart, registered with the local broadcast manager, and
     * unregistered and set back to null in onStop.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Set on service connection and cleared in onDestroy; nearly every caller checks it for null
     * first.
     */
    private AudioService audioService;
    /**
     * Both colors are overwritten by applyThemeColors, which onCreate calls and
     * onToolbarSwatchReady calls again with the toolbar's color.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    private boolean serviceBound = false;
    /**
     * The text last written to the track title by setTrackTitle. It is saved across recreation and
     * compared with the no_track string to tell a real title from the empty state.
     */
    private String statusText;
    private int autoPlayTrack = -1;

    private LocalBroadcastManager broadcastManager;

    /**
     * Repeat and shuffle modes are stored here under "REPEAT_MODE" and "PLAYLIST_MODE"; list
     * scroll position goes to getPreferences instead.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("net.brirolin.quranmp3.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Inflated by onCreateDialog for dialog 2 and searched by onPrepareDialog and
     * onSaveInstanceState.
     */
    private android.view.View trackInfoView;
    /**
     * The track-info fields are filled by showTrackInfo, shown by onPrepareDialog for dialog 2,
     * and saved in onSaveInstanceState so an open info dialog is rebuilt after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist,
            trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * The item whose track info is being fetched. When it is restored non-null, onCreate asks for
     * the playlist with a max age of 0.
     */
    AudioItem pendingItem;
    /**
     * True while the track-info dialog is open; its OK button and cancel listener clear it.
     */
    boolean showingTrackInfo;
    /**
     * The running info lookup, cancelled by the progress dialog's cancel listener and by
     * onDestroy.
     */
    TrackInfoTask infoTask;
    private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();
    private int toolbarColor;
    /**
     * Cached lazily by setTrackTitle; playTrackAt and onStop null it so the next lookup finds the
     * current view.
     */
    private TextView titleView;
    /**
     * -1 until onCreate resolves it; it selects the theme title used as share text when no track
     * text exists.
     */
    int themeId = -1;
    private boolean timeBlinkVisible = false;
    /**
     * Toggles the current-time label on each tick. timeBlinkVisible starts false, so the first
     * tick hides the label and the second shows it again.
     */
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable()
    {
        // Does nothing until currentTimeView has been found, so an early tick cannot fail.
        @Override public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(timeBlinkVisible ? android.view.View.VISIBLE : android.view.View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });
    /**
     * Created with the activity on the main thread, so posted runnables run on the main thread.
     */
    private final Handler handler = new Handler();
    /**
     * Refreshes the seek bar and time label, then reschedules itself 1000 ms later only while the
     * service is playing; pausing or stopping ends the chain and updateSeekBar starts a new one.
     */
    private Runnable seekUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService == null)
                return;

            if (seekBar != null)
            {
                final int position = audioService.getPosition();
                String timeText;
                // A position of -1 means the service has none yet; the label then reads "0:00"
                // instead of a formatted time.
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    timeText = TimeFormat.formatTime(position);
                }
                else
                {
                    seekBar.setProgress(position);
                    timeText = "0:00";
                }

                setCurrentTimeText(timeText);
                if (audioService.isPlaying())
                    seekBar.postDelayed(seekUpdater, 1000);
            }
        }
    };
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingConfig;
    /**
     * The display rotation at creation, or -1 if no display was returned.
     */
    private int rotation = -1;

    /**
     * Builds "title (artist, album, year) url" inside the listening_to text, skipping empty parts.
     * Example: title A, artist B, no album, year C, not shareable gives "A (B, C)". With an empty
     * title only the URL is used. A null item, or one with neither title nor URL, yields "", so
     * callers can fall back to the theme label.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String result = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String artist = item.artist, album = item.album, year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear)
                {
                    title += " (";
                    if (hasArtist)
                    {
                        title += artist;
                        if (hasAlbum)
                        {
                            title += ", ";
                            title += album;

                            if (hasYear)
                            {
                                title += ", ";
                                title += year;
                            }
                        }
                        else
                        {
                            if (hasYear)
                            {
                                title += ", ";
                                title += year;
                            }
                        }
                    }
                    else if (hasAlbum)
                    {
                        title += album;
                        if (hasYear)
                        {
                            title += ", ";
                            title += year;
                        }
                    }
                    else if (hasYear)
                    {
                        title += year;
                    }

                    title += ")";
                }

                // A shareable item gets its URL appended after a space, e.g. "A (B, C)" becomes "A
                // (B, C)" followed by a space and the item's url.
                if (item.isShareable())
                {
                    if (title.length() > 0)
                        title += " ";

                    title += item.url;
                }

                result = title;
            }
            else
            {
                String url = item.url;
                if (url != null && url.length() > 0)
                    result = item.url;
            }
        }

        // A non-empty result is wrapped in the listening_to string; the empty string is returned
        // as is so callers can test its length.
        return result.length() > 0 ? getString(R.string.listening_to, result) : result;
    }

    /**
     * Request 50 is the return from the system write-settings screen opened by
     * requestWriteSettingsPermission. If writing is now allowed and a request is pending, the
     * chain moves on to the storage permission step; otherwise the pending request is dropped.
     * Case 50 has no break, so super also receives every result.
     */
    @Override public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case 50:
                if (canWriteSettings())
                {
                    if (pendingRequestCode != -1 && pendingItemIndex != -1)
                        requestStoragePermissionAndSet(pendingRequestCode, pendingItemIndex);
                }
                else
                {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * Second step of setting a track as a sound, after write-settings access. The request is
     * stored first so the rationale dialog and onRequestPermissionsResult can finish it. Without
     * storage permission it either explains and asks or asks directly, with the result reaching
     * onRequestPermissionsResult under the same code; with permission it calls setAsSound now and
     * clears the pending values.
     */
    private void requestStoragePermissionAndSet(int requestCode, int itemIndex)
    {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Both dialog buttons share one listener; only the positive button goes on to the
                // system request, and a negative press or a cancel drops the pending request.
                showPermissionRationale(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio526503.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override public void onCancel(DialogInterface dialog)
                            {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        }
                );
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        }
        else
        {
            // Permission already held, so codes 1, 2 and 3 map straight to the RingtoneManager
            // types; any other code only clears the pending values.
            switch (requestCode)
            {
                case 1:
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Codes 1 to 3 set the sound only when the first grant result is granted, using
     * pendingItemIndex stored earlier. The pending values are cleared after every result, granted,
     * denied or unrelated, so a denial leaves nothing pending.
     */
    @Override public void onRequestPermissionsResult(int requestCode,
                                                     String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Play hands the service this playlist and sends a play intent with the current index, or 0
     * without a playlist. Pause and stop only send intents. Previous and next go to the service
     * when it is playing this playlist; otherwise they just move the local current index and
     * redraw. The shuffle button toggles between two modes and the repeat button cycles OFF,
     * ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override public void onClick(View view)
    {
        if (view == null)
            return;

        final int viewId = view.getId();
        if (viewId == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;
                // Built from the service's own action string and class, so the request goes back
                // to the service already bound.
                Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                startIntent.putExtra("net.brirolin.quranmp3.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                startIntent.putExtra("net.brirolin.quranmp3.extra.PLAYER_TYPE", 0);
                startService(startIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (viewId == R.id.pause)
        {
            if (audioService != null)
            {
                final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        }
        else if (viewId == R.id.stop)
        {
            if (audioService != null)
            {
                final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        }
        else if (viewId == R.id.prev)
        {
            if (isPlayingThisPlaylist())
            {
                final Intent previousIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(previousIntent);
            }
            else
            {
                if (playlist != null)
                {
                    // Only the local selection moves; nothing plays until the user presses play.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (viewId == R.id.next)
        {
            if (isPlayingThisPlaylist())
            {
                final Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (viewId == R.id.indicator_shuffle)
        {
            Playlist.ShuffleMode current = getShuffleMode();
            // Any mode other than SEQUENTIAL counts as on, so the toggle turns it off.
            if (current == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (viewId == R.id.indicator_repeat)
        {
            Playlist.RepeatMode current = getRepeatMode();
            switch (current)
            {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                // ALL_TRACKS falls through into default, which only breaks, so the cycle still
                // ends at OFF.
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                default:
                    break;
            }
        }
    }

    /**
     * Null or empty messages show nothing, which lets the menu handlers pass null to stay silent.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Applies the mode to the service, the local playlist and the indicator, then stores its name
     * with commit. Because getRepeatMode reads the preference file first, the stored value is what
     * every later read returns.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * SEQUENTIAL sets the shuffle icon with the secondary tint; SHUFFLE keeps the current drawable
     * and takes the primary tint. The default branch covers any other mode and returns early after
     * tinting.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton view = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (view == null)
            return;

        int tint = -1;
        switch (mode)
        {
            case SEQUENTIAL:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                tint = secondaryColor;
                break;
            case SHUFFLE:
                tint = primaryColor;
                break;
            default:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                return;
        }

        view.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Sets the mode on the local playlist, shuffling it when turning shuffle on, and likewise on
     * the service's playlist. The service's copy is shuffled only when isSameContent says it
     * differs from the local one, so a matching list is not shuffled a second time right after the
     * local shuffle. The indicator is updated and the mode stored under "PLAYLIST_MODE".
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                boolean shouldShuffle = true;
                if (playlist != null)
                    shouldShuffle = !servicePlaylist.isSameContent(playlist);

                if (shouldShuffle)
                    servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * OFF shows the repeat icon with the secondary tint, ONE_TRACK the repeat-one icon with the
     * primary tint. ALL_TRACKS shows the repeat icon and ends with the primary tint too, since the
     * SRC_IN filter at the end replaces the one set in its branch.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view == null)
            return;

        int tint = -1;
        switch (mode)
        {
            case OFF:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                tint = secondaryColor;
                break;
            case ONE_TRACK:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                tint = primaryColor;
                break;
            case ALL_TRACKS:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                tint = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
                view.setColorFilter(tint);
                tint = primaryColor;
                break;
            default:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                return;
        }

        view.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Inflates the playback controls from the ViewStub, wires every control to onClick, sets up
     * the list, restores saved state, reads the autoplay track from the intent and then gets a
     * playlist. A non-expandable list is built right here; an expandable one is requested from the
     * playlist manager unless it is already loading.
     */
    @Override public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio526503_activity_title);

        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null)
        {
            controls.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID, the inflated controls root keeps the id given in its own
            // layout.
            controls.setInflatedId(View.NO_ID);
            // If the stub yields no view the stub is hidden, and the lookups below find no buttons
            // and skip wiring them.
            final View inflated = controls.inflate();
            if (inflated == null)
                controls.setVisibility(android.view.View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        final ImageButton previousButton = (ImageButton) findViewById(R.id.prev);
        if (previousButton != null)
            previousButton.setOnClickListener(this);

        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        final ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);

        final ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The layout has to contain R.id.recycler, since this is used without a null check.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(Audio526503.this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeId == -1)
            themeId = ThemeUtils.getThemeId(this);

        boolean waitingForPlaylistLoad = false;
        // A non-null pendingItem means a track-info lookup was running when the screen was
        // destroyed, so the playlist must be reloaded at once for onPrepareDialog(3) to restart
        // it.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            waitingForPlaylistLoad = pendingItem != null;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored title is shown before the service is bound.
            if (statusText != null)
                setTrackTitle(statusText);

            progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = getIntent();
        if (intent != null)
        {
            // -1 means the intent asks for no track; a value of 0 or more is played once the
            // playlist and service are both ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoRefresh = false;

        // If the manager is already loading, its broadcast will deliver the playlist and no second
        // request is sent.
        if (!Audio526503_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio526503_track_types,
                    R.array.Audio526503_track_files);

            if (!playlistExpandable)
            {
                // Same folder and id as expandPlaylist, so both paths produce a playlist that
                // isSamePlaylist can match.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Audio526503/playlist_0";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Audio526503_track_files,
                        R.array.Audio526503_track_titles,
                        R.array.Audio526503_track_descriptions,
                        R.array.Audio526503_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                refreshAdapter();
            }
            else
            {
                needRefreshAction = true;
                // A normal start passes 3600000 * 24 = 86,400,000 ms, so a saved file up to one
                // day old is reused; the product fits in an int. While track info is shown or a
                // lookup is pending, 0 is passed instead.
                loadPlaylistFromManager(!showingTrackInfo && !waitingForPlaylistLoad ? 3600000 * 24 : 0);
            }
        }
        else
        {
            // A fresh start works out expandability now; after recreation the values restored from
            // the bundle are kept.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio526503_track_types,
                        R.array.Audio526503_track_files);

                needRefreshAction = playlistExpandable;
            }

            // If the manager is in the middle of expanding, the progress animation resumes until
            // PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
            if (Audio526503_PlaylistManager.isExpanding(this))
                startProgressAnimation();
        }

        // Volume keys adjust the music stream while this screen is in front, even with nothing
        // playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.load(this, adLayout);

        final WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);

        Display display = wm.getDefaultDisplay();
        if (display != null)
            rotation = display.getRotation();

        // -1 tells applyThemeColors to read the primary color from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays. The manager's
     * current playlist is set first as a blank carrying this screen's folder, id and modes, because
     * the intent carries only resource ids. The result arrives as PLAYLIST_EXPANDED.
     */
    private void expandPlaylist()
    {
        final android.content.Intent expandIntent = new android.content.Intent(
                "net.brirolin.quranmp3.Audio526503.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio526503_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio526503/playlist_0";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();

        // Set before the intent is sent, since the manager takes the blank playlist from this
        // static slot and the intent carries only resource ids.
        Audio526503_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("net.brirolin.quranmp3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio526503_track_files);
        expandIntent.putExtra("net.brirolin.quranmp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio526503_track_titles);
        expandIntent.putExtra("net.brirolin.quranmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio526503_track_descriptions);
        expandIntent.putExtra("net.brirolin.quranmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio526503_track_types);
        expandIntent.putExtra("net.brirolin.quranmp3.PlaylistManager.extra.FILENAME", "Audio526503_playlist.json");
        // With SAVE_AFTER_EXPANDING the manager also writes the result to the JSON file, so a
        // later LOAD can reuse it.
        expandIntent.putExtra("net.brirolin.quranmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        // The animation keeps running until PLAYLIST_EXPANDED or an ERROR_EXPANDING status reaches
        // PlaylistManagerReceiver.
        startProgressAnimation();
    }

    /**
     * Registers for the ringtone service's RINGTONE_SET and ERROR actions in the default category
     * with the local broadcast manager; onStop unregisters it.
     */
    private SetRingtoneReceiver createSetRingtoneReceiver()
    {
        final IntentFilter intentFilter = new IntentFilter("net.brirolin.quranmp3.SetRingtoneService.RINGTONE_SET");
        intentFilter.addAction("net.brirolin.quranmp3.SetRingtoneService.ERROR");
        intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        final SetRingtoneReceiver receiver = new SetRingtoneReceiver();

        if (receiver != null)
        {
            broadcastManager.registerReceiver(receiver, intentFilter);
        }

        return receiver;
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("net.brirolin.quranmp3.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("net.brirolin.quranmp3.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Listens for state, now-playing text, position, track and error broadcasts from the audio
     * service; only local broadcasts reach it, and onStop unregisters it.
     */
    private AudioServiceReceiver createAudioServiceReceiver()
    {
        final IntentFilter intentFilter = new IntentFilter("net.brirolin.quranmp3.broadcast.STATE_CHANGED");
        intentFilter.addAction("net.brirolin.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
        intentFilter.addAction("net.brirolin.quranmp3.broadcast.POSITION_CHANGED");
        intentFilter.addAction("net.brirolin.quranmp3.broadcast.TRACK_CHANGED");
        intentFilter.addAction("net.brirolin.quranmp3.broadcast.ERROR");
        intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        final AudioServiceReceiver receiver = new AudioServiceReceiver();

        if (receiver != null)
        {
            broadcastManager.registerReceiver(receiver, intentFilter);
        }

        return receiver;
    }

    /**
     * Every broadcast is dropped unless the service is playing this screen's playlist, so another
     * screen's playback never changes these controls. The STATE extra has to name a PlayerState
     * constant, because valueOf throws on null or an unknown name.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if (!isPlayingThisPlaylist())
                return;

            if ("net.brirolin.quranmp3.broadcast.STATE_CHANGED".equals(action))
            {
                final String stateString = intent.getStringExtra("net.brirolin.quranmp3.extra.STATE");
                intent.getIntExtra("net.brirolin.quranmp3.extra.PLAYER_TYPE", 0);
                final AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateString);

                switch (state)
                {
                    // Preparing shows the service's text and the pause button at once, stops any
                    // blink and zeroes the seek bar before audio starts.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        updatePlayPauseButtons(true);
                        stopTimeBlink();

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTimeText("0:00");
                        break;
                    // A stopped player clears the title, except when it already shows no_track.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    // Paused makes the current time blink until the next state change calls
                    // stopTimeBlink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (timeBlinker != null)
                            timeBlinker.start();

                        break;
                    // updateSeekBar restarts the one-second updater, which ended when playback
                    // last stopped or paused.
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    default:
                        break;
                }

                // Every state change redraws the list so rows can show the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("net.brirolin.quranmp3.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    final int pos = intent.getIntExtra("net.brirolin.quranmp3.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormat.formatTime(pos));
                }
            }
            else if ("net.brirolin.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Empty text becomes no_track. Otherwise, if the player is stopped and a real
                // title is shown, the title is cleared instead, matching what the Stopped state
                // does.
                String newStatusText = intent.getStringExtra("net.brirolin.quranmp3.extra.NOW_PLAYING_TEXT");
                if (newStatusText == null || newStatusText.length() == 0)
                    newStatusText = getString(R.string.no_track);
                else
                {
                    if (audioService != null &&
                            audioService.getPlayerState() == AudioService.PlayerState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        newStatusText = "";
                    }
                }

                setTrackTitle(newStatusText);
            }
            else if ("net.brirolin.quranmp3.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("net.brirolin.quranmp3.broadcast.ERROR".equals(action))
            {
                // An error message replaces the track title; without a message the title stays.
                String msg = intent.getStringExtra("net.brirolin.quranmp3.extra.ERROR_MESSAGE");
                if (msg != null)
                    setTrackTitle(msg);
            }
        }
    }

    /**
     * Registers for the manager's loaded, not-loaded, saved, expanded and error broadcasts; onStop
     * unregisters it.
     */
    private PlaylistManagerReceiver createPlaylistManagerReceiver()
    {
        final IntentFilter filter = new IntentFilter("net.brirolin.quranmp3.Audio526503.PlaylistManager.broadcast.PLAYLIST_LOADED");
        filter.addAction("net.brirolin.quranmp3.Audio526503.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction("net.brirolin.quranmp3.Audio526503.PlaylistManager.broadcast.PLAYLIST_SAVED");
        filter.addAction("net.brirolin.quranmp3.Audio526503.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        filter.addAction("net.brirolin.quranmp3.Audio526503.PlaylistManager.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        final PlaylistManagerReceiver receiver = new PlaylistManagerReceiver();

        if (receiver != null)
            broadcastManager.registerReceiver(receiver, filter);

        return receiver;
    }

    /**
     * LOADED and EXPANDED both take the manager's current playlist, give it the stored modes,
     * match it against the service's playlist and refresh the list and indicators. LOADED also
     * saves the playlist back and refreshes the seek bar, while EXPANDED ends the progress
     * animation. NOT_LOADED falls back to expanding, and an ERROR carrying ERROR_EXPANDING only
     * stops the animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("net.brirolin.quranmp3.Audio526503.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Evaluated before the playlist field is replaced, so the check compares the
                // service's playlist with the previous one.
                boolean shouldPlay = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio526503_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    // The repeat and shuffle modes are overwritten from the preference file so the
                    // stored choices win over whatever the loaded file carried.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    expandOrMatchPlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Puts this playlist in the manager's static slot and asks it to write the
                    // file.
                    savePlaylist();
                    if (shouldPlay)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }

                    updateSeekBar();
                    if (audioService != null &&
                            isPlayingThisPlaylist() &&
                            audioService.getPlayerState() == AudioService.PlayerState.Paused)
                    {
                        if (timeBlinker != null)
                            timeBlinker.start();
                    }
                }
            }
            else if ("net.brirolin.quranmp3.Audio526503.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved file, so the list is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if ("net.brirolin.quranmp3.Audio526503.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean shouldPlay = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio526503_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    expandOrMatchPlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (shouldPlay)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }

                stopProgressAnimation();
            }
            else if ("net.brirolin.quranmp3.Audio526503.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("net.brirolin.quranmp3.Audio526503.PlaylistManager.broadcast.ERROR".equals(action))
            {
                final String statusString = intent.getStringExtra("net.brirolin.quranmp3.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // STATUS has to name a PlaylistStatus constant, since valueOf throws on an
                    // unknown name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            stopProgressAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Asks the manager to load the saved playlist file if it is no older than maxAgeMillis; the
     * answer arrives at PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylistFromManager(long maxAgeMillis)
    {
        final Intent loadIntent = new Intent(
                "net.brirolin.quranmp3.Audio526503.PlaylistManager.action.LOAD",
                null,
                this,
                Audio526503_PlaylistManager.class);
        loadIntent.putExtra("net.brirolin.quranmp3.PlaylistManager.extra.FILENAME", "Audio526503_playlist.json");
        loadIntent.putExtra("net.brirolin.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * The static slot has to be set before startService, because the intent names only the file
     * and the manager saves whatever playlist the slot holds.
     */
    private void savePlaylist()
    {
        final Intent saveIntent = new Intent("net.brirolin.quranmp3.Audio526503.PlaylistManager.action.SAVE", null,
                this, Audio526503_PlaylistManager.class);
        saveIntent.putExtra("net.brirolin.quranmp3.PlaylistManager.extra.FILENAME", "Audio526503_playlist.json");
        Audio526503_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Expands the refresh item's action view if the item exists; otherwise progressRunning stays
     * true so onCreateOptionsMenu can start the animation later.
     */
    private void startProgressAnimation()
    {
        boolean progressOwed = true;
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressOwed = false;
        }

        progressRunning = progressOwed;
    }

    /**
     * Collapses the refresh item's action view when present and clears the owed flag in every
     * case.
     */
    private void stopProgressAnimation()
    {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);

        progressRunning = false;
    }

    /**
     * Shuffle items leave handled false, so super also sees them. Repeat items act only with a
     * playlist. Share builds its text from the service when it has a current track, otherwise from
     * the local current item, and falls back to the theme title. Stop, refresh and go-to-track
     * always count as handled.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId())
        {
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.share:
            {
                String text = "";
                // The service text is wrapped in listening_to unless it is empty or no_track, and
                // a shareable item's URL follows it after a space.
                if (audioService != null && audioService.hasCurrentTrack())
                {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 &&
                            !nowPlayingText.equals(getString(R.string.no_track)))
                    {
                        text = getString(R.string.listening_to, nowPlayingText);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable())
                    {
                        String url = currentItem.url;
                        if (text.length() > 0)
                            text += " ";

                        text += url;
                    }
                }
                else
                {
                    // -1 means the local playlist has no current item, which leaves the text
                    // empty.
                    if (playlist != null && playlist.getCurrentIndex() != -1)
                        text = buildNowPlayingText(playlist.getCurrent());
                }

                // Example: with nothing playing and no current item, the text is listening_to
                // filled with the theme's title.
                if (text.length() == 0)
                    text = getString(R.string.listening_to, ThemeUtils.getThemeTitle(this, themeId));

                android.content.Intent shareIntent = new android.content.Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.stop:
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            case R.id.refresh:
                // Saving the scroll position first lets restoreListPosition put the list back
                // after the rebuilt playlist arrives.
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Maps the three RingtoneManager types to display names; any other value throws
     * IllegalArgumentException, and only those three reach it here.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        int typeResId;

        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                typeResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }

        return getString(typeResId);
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and, for a ringtone, that the device has telephony. Each failure
     * shows a toast. On success SetRingtoneService gets the item, the playlist folder and the
     * type, and the receiver from createSetRingtoneReceiver listens for its RINGTONE_SET and ERROR
     * actions.
     */
    private void setAsSound(int index, int ringtoneType)
    {
        boolean externalStorage = isExternalStorageMounted();
        if (externalStorage)
        {
            if (playlist != null)
            {
                // An index outside the playlist gives null, which reports
                // could_not_get_selected_item.
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;

                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        boolean cellular = isCellularPhone();
                        boolean ringtone = ringtoneType == RingtoneManager.TYPE_RINGTONE;

                        if (!cellular && ringtone)
                        {
                            // Device without telephony
                            Toast.makeText(
                                    this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("net.brirolin.quranmp3.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("net.brirolin.quranmp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("net.brirolin.quranmp3.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The menu item id is the track position and the group id the action; onCreateItemContextMenu
     * here adds groups 6, 1, 2, 3 and 4. Groups 1 to 3 run the permission chain, first
     * write-settings access and then storage permission, before setting a sound. Any group not
     * listed goes to super, and every listed group returns true even when its checks skip the
     * action.
     */
    @Override public boolean onContextItemSelected(MenuItem contextMenuItem)
    {
        final int index = contextMenuItem.getItemId();
        // -1 marks an entry not tied to a track, so super handles it.
        if (index == -1)
            return super.onContextItemSelected(contextMenuItem);

        switch (contextMenuItem.getGroupId())
        {
            case 1:
                if (ringtoneAllowed)
                {
                    // Write-settings access comes first; without it the user is sent to system
                    // settings and onActivityResult continues the chain.
                    if (canWriteSettings())
                        requestStoragePermissionAndSet(1, index);
                    else
                        requestWriteSettingsPermission(1, index);
                }
                break;
            case 2:
                if (notificationAllowed)
                {
                    if (canWriteSettings())
                        requestStoragePermissionAndSet(2, index);
                    else
                        requestWriteSettingsPermission(2, index);
                }
                break;
            case 3:
                if (alarmAllowed)
                {
                    if (canWriteSettings())
                        requestStoragePermissionAndSet(3, index);
                    else
                        requestWriteSettingsPermission(3, index);
                }
                break;
            case 4:
                if (shareAllowed)
                {
                    android.content.Intent shareIntent = null;
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(index);
                        if (item != null)
                        {
                            String text = buildNowPlayingText(item);
                            // An item with neither title nor URL gives "", so the theme title is
                            // shared instead.
                            if (text.length() == 0)
                            {
                                text = getString(R.string.listening_to,
                                        ThemeUtils.getThemeTitle(this, themeId));
                            }

                            shareIntent = new android.content.Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    if (shareIntent != null)
                        startActivity(shareIntent);
                }
                break;
            case 6:
            {
                AudioItem item = playlist != null ? playlist.getItem(index) : null;
                if (item != null)
                {
                    pendingItem = item;
                    // Dialog 3 is the progress dialog; onPrepareDialog(3) starts the lookup for
                    // pendingItem.
                    showDialog(3);
                }
                break;
            }
            // Pause, stop and rewind act only when the service holds this playlist and isActive
            // accepts the index. Rewind also resets the stored playback position.
            case 16:
            case 17:
            case 18:
            {
                boolean changed = false;
                if (audioService != null && playlist != null)
                {
                    // The service's playlist has to match this one and isActive has to accept the
                    // index; otherwise pause and stop do nothing.
                    final boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    final boolean validIndex = samePlaylist && playlist.isActive(index);
                    if (samePlaylist && validIndex)
                    {
                        switch (contextMenuItem.getGroupId())
                        {
                            case 16:
                                audioService.playerType = 0;
                                audioService.prepare(false);
                                startService(new Intent(audioService.getPauseAction(), null,
                                        this, audioService.getClass()));
                                break;
                            case 17:
                                audioService.playerType = 0;
                                audioService.prepare(false);
                                startService(new Intent(audioService.getStopAction(), null,
                                        this, audioService.getClass()));
                                break;
                            case 18:
                                audioService.playerType = 0;
                                audioService.prepare(false);
                                // Rewind seeks the player to 0 and also clears the cached playback
                                // position for the item, so a later start does not resume
                                // mid-track.
                                audioService.seekTo(0);
                                if (cacheService != null)
                                    cacheService.setPlaybackPosition(playlist.getItemKey(index), 0);

                                changed = true;
                                break;
                        }
                    }
                    else
                    {
                        // Outside the service's playlist only a rewind does anything, and only its
                        // stored playback position is reset.
                        if (contextMenuItem.getGroupId() == 18)
                        {
                            // It's not playing this song, but its progress can still be reset
                            if (cacheService != null)
                            {
                                cacheService.setPlaybackPosition(playlist.getItemKey(index), 0);
                                changed = true;
                            }
                        }
                    }

                    // Only a rewind sets changed, so only a rewind redraws the list here.
                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            case 11:
            {
                AudioItem item = playlist != null ? playlist.getItem(index) : null;
                if (item != null && item.isDownloadable() && !item.type.isLiveStream())
                {
                    // Downloads the track and plays it when done. Two PendingIntents are built,
                    // each with its own code from RequestCodeGenerator: a LOAD of this screen's
                    // playlist file, which travels inside the play intent, and the play intent
                    // itself, which the cache service gets as its autoplay action.
                    final int requestId = RequestCodeGenerator.next();
                    final Playlist currentQueue = playlist;
                    final String title = item.title;
                    final Intent autoplayIntent = new Intent("net.brirolin.quranmp3.audio.action.PLAY", null, this, AudioService.class);
                    autoplayIntent.putExtra("net.brirolin.quranmp3.extra.TRACK_INDEX", index);
                    autoplayIntent.putExtra("net.brirolin.quranmp3.extra.PLAYER_TYPE", 0);
                    if (currentQueue != null)
                        autoplayIntent.putExtra("net.brirolin.quranmp3.extra.PLAYLIST_ID", currentQueue.id);

                    autoplayIntent.putExtra(
                        "net.brirolin.quranmp3.extra.PLAYLIST_MANAGER_PREFIX",
                        Audio526503_PlaylistManager.getActionPrefix());

                    if (title != null && !title.isEmpty())
                        autoplayIntent.putExtra("net.brirolin.quranmp3.extra.TITLE", title);

                    final Intent loadIntent = Audio526503_PlaylistManager.createLoadIntent(
                            this, "Audio526503_playlist.json");
                    final PendingIntent loadPending = PendingIntent.getService(
                            this,
                            RequestCodeGenerator.next(),
                            loadIntent,
                            0);

                    autoplayIntent.putExtra("net.brirolin.quranmp3.extra.PLAYLIST_LOAD_INTENT", loadPending);
                    final PendingIntent pending = PendingIntent.getService(this, requestId, autoplayIntent, 0);
                    if (pending != null)
                    {
                        // A bound cache service queues the download directly; otherwise a DOWNLOAD
                        // intent starts the service with the same autoplay PendingIntent.
                        if (cacheService != null)
                        {
                            cacheService.queueDownload(item.url, false, true, pending);
                        }
                        else
                        {
                            final Intent downloadIntent = new Intent("net.brirolin.quranmp3.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);

                            downloadIntent.putExtra("net.brirolin.quranmp3.extra.FROM_URI", item.url);
                            downloadIntent.putExtra("net.brirolin.quranmp3.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("net.brirolin.quranmp3.extra.AUTOPLAY_INTENT", pending);
                            startService(downloadIntent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }
            case 12:
            {
                AudioItem item = playlist != null ? playlist.getItem(index) : null;
                // Same filter as the download-and-play action: a downloadable item that is not a
                // live stream, downloaded without autoplay.
                if (item != null && item.isDownloadable() && !item.type.isLiveStream())
                {
                    if (cacheService != null)
                    {
                        cacheService.download(item.url, false);
                    }
                    else
                    {
                        final Intent downloadIntent = new Intent("net.brirolin.quranmp3.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);

                        downloadIntent.putExtra("net.brirolin.quranmp3.extra.FROM_URI", item.url);
                        downloadIntent.putExtra("net.brirolin.quranmp3.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    }
                }
                break;
            }
            case 19:
            {
                AudioItem item = playlist != null ? playlist.getItem(index) : null;
                if (item != null)
                {
                    // A bound cache service deletes directly; otherwise a DELETE intent carries
                    // the item URL to it.
                    if (cacheService != null)
                    {
                        cacheService.deleteCachedFile(item.url);
                    }
                    else
                    {
                        final Intent deleteIntent = new Intent("net.brirolin.quranmp3.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);

                        deleteIntent.putExtra("net.brirolin.quranmp3.extra.FROM_URI", item.url);
                        startService(deleteIntent);
                    }
                }

                break;
            }
            case 13:
            {
                // Cancelling needs the bound cache service; there is no intent fallback.
                if (playlist != null && cacheService != null)
                {
                    AudioItem item = playlist.getItem(index);
                    if (item != null)
                        cacheService.cancelDownload(item.url);
                }
                break;
            }
            // Both groups play the chosen track through playTrackAt.
            case 14:
            case 15:
            {
                playTrackAt(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            default:
                return super.onContextItemSelected(contextMenuItem);
        }

        return true;
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when isPlaying is true and this
     * playlist is playing.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // A true argument shows pause only while the service is playing this screen's playlist.
        boolean playing = isPlaying && isPlayingThisPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null)
        {
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null)
        {
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Compares with isSamePlaylist rather than identity; false whenever the service or the
     * playlist is missing.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    // True when the cache file with the given name exists on disk
    private boolean cachedFileExists(String fileName)
    {
        // False while the cache service is unbound or the name is null or empty, because the
        // directory comes from getFilePath.
        return cacheService != null && fileName != null && fileName.length() > 0 &&
                new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Moves the local current index, fetches the item through the adapter and, if both item and
     * service exist, hands the service this playlist and starts playback at playIndex. When the
     * service is not yet bound it binds with the same intent and returns, and the seek bar refresh
     * then happens in onServiceConnected. Without an adapter item or a service, only the local
     * index changes.
     */
    private void playTrackAt(int playIndex)
    {
        if (playlist != null)
            playlist.setCurrentIndex(playIndex);

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null)
        {
            item = adapter.getItem(playIndex);
        }
        if (item != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;
                audioService.prepare(false);

                Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                startIntent.putExtra("net.brirolin.quranmp3.extra.TRACK_INDEX", playIndex);
                startService(startIntent);
                // Nulled so setTrackTitle looks the view up again instead of writing into a stale
                // one.
                titleView = null;
                if (!serviceBound)
                {
                    bindRequested = true;
                    bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
                    return;
                }

                updateSeekBar();
            }
        }
    }

    /**
     * getPreferences is this activity's own preference file, separate from getPrefs, which
     * holds the repeat and shuffle modes.
     */
    private void restoreListPosition()
    {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            // With no saved value the list scrolls to position 0.
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(position);
        }
    }

    /**
     * Stores the first fully visible row; -1, when no row is fully visible, is saved as 0. The
     * playlist's player state and current index are written in the same commit.
     */
    private void saveListState()
    {
        if (layoutManager != null)
        {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1)
                position = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", position);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Every pause saves the scroll position, and retainingConfig is reset to false.
     */
    @Override public void onPause()
    {
        super.onPause();
        saveListState();
        retainingConfig = false;
    }

    @Override public void onResume()
    {
        super.onResume();
    }

    /**
     * Only expandable playlists are refreshed. EXPANDED status re-expands, while SAVED loads the
     * file if it is at most 3600 * 24 * 1000 = 86,400,000 ms old; other statuses do nothing.
     */
    @Override protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.resume();
            PlaylistStatus status = Audio526503_PlaylistManager.getStoredStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylistFromManager(3600 * 24 * 1000);
            }
        }
    }

    /**
     * Binds once per start through bindRequested, creates any missing receiver, and refreshes the
     * seek bar. Before the connection arrives, updateSeekBar has no service and shows the no-track
     * state.
     */
    @Override public void onStart()
    {
        super.onStart();

        playMode = PodcastPreferences.getDefaultPlayMode(this);
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            Intent startIntent = new Intent("net.brirolin.quranmp3.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("net.brirolin.quranmp3.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null)
            audioReceiver = createAudioServiceReceiver();

        if (ringtoneReceiver == null)
            ringtoneReceiver = createSetRingtoneReceiver();

        if (playlistReceiver == null)
            playlistReceiver = createPlaylistManagerReceiver();

        updateSeekBar();
    }

    private boolean isCellularPhone()
    {
        TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // A null TelephonyManager counts as a phone; only PHONE_TYPE_NONE marks a device without
        // telephony.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private boolean canWriteSettings()
    {
        // Below API 23 there is no runtime write-settings check, so writing is always allowed
        // there.
        return android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M ||
               android.provider.Settings.System.canWrite(this);
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels the cache sync,
     * unbinds the audio service, unregisters all three receivers, drops the cached title and seek
     * bar views, and stops the progress animation. The next onStart redoes the binding and
     * registration.
     */
    @Override public void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Audio526503_PlaylistManager.isSaving(this))
        {
            savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding from AudioService
        if (bindRequested)
        {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        seekBar = null;
        stopProgressAnimation();
    }

    @Override
    protected void onUserLeaveHint() {}

    /**
     * Cancels any running info lookup so it cannot report to a destroyed screen, and drops the
     * service reference.
     */
    @Override public void onDestroy()
    {
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Ticks the submenu entries that match the stored shuffle and repeat modes; any repeat mode
     * other than ONE_TRACK or ALL_TRACKS ticks the off entry.
     */
    @Override public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null)
            {
                final Playlist.ShuffleMode current = getShuffleMode();
                MenuItem choice = shuffleMenu.findItem(
                        current == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (choice != null)
                    choice.setChecked(true);
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null)
            {
                Playlist.RepeatMode current = getRepeatMode();
                int choiceId = R.id.repeat_mode_off;
                switch (current)
                {
                    case ONE_TRACK:
                        choiceId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        choiceId = R.id.repeat_mode_all;
                        break;
                }

                MenuItem choice = repeatMenu.findItem(choiceId);
                if (choice != null)
                    choice.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Share is shown as an always-visible icon or removed from the menu, depending on
     * optionsShareAllowed. The refresh item is kept only when needRefreshAction is set, and a
     * progress animation owed from earlier starts now that it has a menu item to show.
     */
    @Override public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (optionsShareAllowed)
        {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null)
            {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null)
                {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressRunning)
                startProgressAnimation();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * An invalid position adds nothing. The header is the track title and a track-info entry
     * (group 6) is added when the item exists. The ringtone entry also needs telephony; the item
     * id of every entry is the position, which onContextItemSelected reads back.
     */
    @Override public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist == null || !playlist.isValidIndex(position))
            return;

        AudioItem item = playlist.getItem(position);
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else
            menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (ringtoneAllowed && isCellularPhone())
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

        if (notificationAllowed)
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

        if (alarmAllowed)
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

        if (shareAllowed)
            menu.add(4, position, 0, R.string.audio_context_menu_share);
    }

    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }
    /**
     * Returns "audio_event".
     */
    private static String getEventName() { return "Audio".toLowerCase() + "_event"; }

    /**
     * The dialog's scroll offset is read from the live view only while track info is showing;
     * otherwise the last stored offset is saved. Every key written here is read back in onCreate.
     */
    @Override public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressRunning);

        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * The default name makes this return SEQUENTIAL when nothing is stored; null comes back only
     * if the preference file is null. A stored name that is not a ShuffleMode constant makes
     * valueOf throw.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode()
    {
        Playlist.ShuffleMode result = null;
        final SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            final String shuffleModeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }

        return result;
    }

    private Playlist.RepeatMode loadSavedRepeatMode()
    {
        Playlist.RepeatMode result = null;
        final SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            final String repeatModeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(repeatModeName);
        }

        return result;
    }

    /**
     * The stored mode wins. The playlist, then the service, then SEQUENTIAL serve as fallbacks
     * only when loadSavedShuffleMode returns null.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode result = loadSavedShuffleMode();
        if (result == null)
        {
            if (playlist != null)
                result = playlist.shuffleMode;
            else
            {
                if (audioService != null)
                    result = audioService.getShuffleMode();
                else
					result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    /**
     * Same order as getShuffleMode, with OFF as the last fallback.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode result = loadSavedRepeatMode();
        if (result == null)
        {
            if (playlist != null)
                result = playlist.repeatMode;
            else
            {
                if (audioService != null)
                    result = audioService.getRepeatMode();
                else
					result = Playlist.RepeatMode.OFF;
            }
        }

        return result;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * A swatch of -1 means none, which leaves the control bar background alone; the theme color is
     * applied to the controls either way.
     */
    @Override protected void onToolbarSwatchReady(int toolbarSwatchColor, int themeColor)
    {
        if (toolbarSwatchColor != -1)
        {
            toolbarColor = toolbarSwatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(toolbarColor);
        }

        applyThemeColors(themeColor);
    }

    /**
     * The parameter hides the field, and both callers pass the field itself. If the service holds
     * a playlist that is not isSameAs this one but is isSamePlaylist, the service's current item
     * is located in the new list and made current. A service playlist that does not match at all
     * returns early without handing over. Otherwise the player state is copied and the service
     * gets the new playlist.
     */
    private void expandOrMatchPlaylist(Playlist playlist)
    {
        if (audioService == null || playlist == null)
            return;

        final Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null)
        {
            Playlist.sync();

            if (!servicePlaylist.isSameAs(Audio526503.this.playlist))
            {
                // The service is playing a different playlist, so it keeps its own.
                if (!servicePlaylist.isSamePlaylist(playlist))
                    return;

                int index = servicePlaylist.getCurrentIndex();
                // Example: the service reports index 3, but item 3 is no longer its current item,
                // so the search runs by item and then by URL; a miss leaves -1, and no index is
                // set.
                if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                {
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null)
                    {
                        index = playlist.indexOf(current);
                        if (index == -1)
                            index = playlist.indexOf(current.url);
                    }
                    else
                        index = -1;
                }

                if (playlist.isValidIndex(index))
                    playlist.setCurrentIndex(index);
            }

            // Copies the service's player state so list rows show whether this track is playing or
            // paused.
            playlist.playerState = audioService.getPlayerState();
        }

        audioService.setPlaylist(playlist);
        audioService.playerType = 0;
    }

    /**
     * With -1 the primary color comes from the toolbar theme, when one resolves; otherwise the
     * given color is used. The secondary color starts equal to the primary one and is derived from
     * the toolbar theme when available. Transport buttons, the title and both time labels take the
     * primary color; the shuffle and repeat indicators take the secondary one.
     */
    private void applyThemeColors(int themeColor)
    {
        if (themeColor == -1)
        {
            int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0)
            {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeForRes(this, themeResId));
            }
        }
        else
        {
            primaryColor = themeColor;
        }
        secondaryColor = primaryColor;

        int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeResId != 0)
        {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeForRes(this, themeResId), primaryColor);
        }

        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null)
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setTextColor(primaryColor);

        TextView currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setTextColor(primaryColor);

        ImageView prevButton = (ImageView)findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        ImageView nextButton = (ImageView)findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        ImageView itemShuffleButton = (ImageView)findViewById(R.id.indicator_shuffle);
        if (itemShuffleButton != null)
            itemShuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        ImageView itemRepeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (itemRepeatButton != null)
            itemRepeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        TextView totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setTextColor(primaryColor);
    }

    /**
     * Creates the adapter on first use and later only swaps its playlist, then restores the scroll
     * position. With both a playlist and a service, a requested autoplay track, or track 0 when
     * autoRefresh is set, starts only if the service is stopped, or paused on another playlist.
     */
    private void refreshAdapter()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(Audio526503.this,
                Audio526503.this, Audio526503.this, playlist, R.layout.audio_list_row_audio526503));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        restoreListPosition();
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Java precedence reads this as isStopped() || (isPaused() && !samePlaylist). A
                // paused service that already holds this playlist is not restarted.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    playTrackAt(autoPlayTrack);

                autoPlayTrack = -1;
            }
            else
            {
                // Without autoRefresh it returns here, before the reset below.
                if (!autoRefresh)
                    return;

                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    playTrackAt(0);
            }

            autoRefresh = false;
        }
    }

    /**
     * Dialog 2 fills the track-info view from the saved strings, showing each optional row with
     * its heading and line only when its text is non-empty. Dialog 3 starts the lookup for
     * pendingItem: a remote lookup for live streams, an asset lookup for bundled items and a local
     * one otherwise.
     */
    @Override protected void onPrepareDialog(int dialogId, Dialog dialog)
    {
        super.onPrepareDialog(dialogId, dialog);
        if (dialogId == 2)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    // An empty title shows the track_has_no_title string.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                        trackInfoTitle : getString(R.string.track_has_no_title));
                }

                final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // The same pattern repeats for album, year, shoutcast and description: non-empty
                // text shows the heading, line and value, and empty text hides all three.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(android.view.View.VISIBLE);

                    if (artistLine != null)
                        artistLine.setVisibility(android.view.View.VISIBLE);

                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(android.view.View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(android.view.View.GONE);

                    if (artistLine != null)
                        artistLine.setVisibility(android.view.View.GONE);

                    if (artistText != null)
                        artistText.setVisibility(android.view.View.GONE);
                }

                final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(android.view.View.VISIBLE);

                    if (albumLine != null)
                        albumLine.setVisibility(android.view.View.VISIBLE);

                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(android.view.View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(android.view.View.GONE);

                    if (albumLine != null)
                        albumLine.setVisibility(android.view.View.GONE);

                    if (albumText != null)
                        albumText.setVisibility(android.view.View.GONE);
                }

                final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(android.view.View.VISIBLE);

                    if (yearLine != null)
                        yearLine.setVisibility(android.view.View.VISIBLE);

                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(android.view.View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(android.view.View.GONE);

                    if (yearLine != null)
                        yearLine.setVisibility(android.view.View.GONE);

                    if (yearText != null)
                        yearText.setVisibility(android.view.View.GONE);
                }

                final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(android.view.View.VISIBLE);

                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(android.view.View.VISIBLE);

                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(android.view.View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(android.view.View.GONE);

                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(android.view.View.GONE);

                    if (shoutcastText != null)
                        shoutcastText.setVisibility(android.view.View.GONE);
                }

                final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(android.view.View.VISIBLE);

                    if (descriptionLine != null)
                        descriptionLine.setVisibility(android.view.View.VISIBLE);

                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(android.view.View.VISIBLE);
                        final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null)
                        {
                            // Posted so the scroll runs after the description has been laid out,
                            // letting a saved offset fall inside the new content height.
                            scroll.post(new Runnable()
                            {
                                @Override public void run()
                                {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(android.view.View.GONE);

                    if (descriptionLine != null)
                        descriptionLine.setVisibility(android.view.View.GONE);

                    if (descriptionText != null)
                        descriptionText.setVisibility(android.view.View.GONE);
                }
            }
        }
        else if (dialogId == 3)
        {
            final AudioItem item = pendingItem;
            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    // A URL equal to lastBadHtml skips the remote request and shows the info with
                    // StreamInfo.empty().
                    if (hasNewHtml(item.url))
                    {
                        pendingItem = item;
                        RemoteInfoTask remoteTask = new RemoteInfoTask(new AudioMediaCallback(this, item));
                        infoTask = remoteTask;
                        remoteTask.execute(new String[] { item.url });
                    }
                    else
                    {
                        showTrackInfo(item, StreamInfo.empty());
                    }
                }
                else
                {
                    pendingItem = item;
                    TrackInfoLoadListener listener = new TrackInfoLoadListener(this, item);
                    if (item.isBundled())
                    {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        infoTask = assetTask;
                        try
                        {
                            String assetPath = item.url;
                            String folder = playlist.folder;
                            // Example: folder "Audio526503/playlist_0" and url "track.mp3" give
                            // "Audio526503/playlist_0/track.mp3"; a null or empty folder leaves
                            // the url as the asset path.
                            if (folder != null && !"".equals(folder))
                                assetPath = folder + '/' + assetPath;

                            AssetFileDescriptor afd = getAssets().openFd(assetPath);
                            assetTask.execute(new AssetFileDescriptor[] { afd });
                        }
                        catch (IOException e)
                        {
                            // When the asset cannot be opened, the lookup state is cleared and
                            // PlayTrackRunnable is posted for the item.
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null)
                                handler.post(new PlayTrackRunnable(Audio526503.this, item));
                        }
                    }
                    else
                    {
                        LocalInfoTask localTask = new LocalInfoTask(listener);
                        infoTask = localTask;
                        localTask.execute(new String[] { item.url });
                    }
                }
            }
            else
            {
                // With no pending item, as after a cancel, the error runnable is posted instead of
                // a lookup.
                if (handler != null)
                    handler.post(new TrackInfoErrorRunnable(Audio526503.this));
            }
        }
    }

    /**
     * Restored from and saved under "LastBad7Html"; hasNewHtml compares URLs against it. It is
     * volatile because it can be read from more than one thread.
     */
    volatile String lastBadHtml;

    /**
     * Lookup callbacks land here. The lookup state is cleared at once, and the rest is posted to
     * handler so the dialogs change on the main thread: the progress dialog is removed, the info
     * strings are rebuilt and dialog 2 is shown.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info)
    {
        infoTask = null;
        pendingItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                public void run()
                {
                    removeDialog(3);
                    String shoutcastData = "";
                    // Stream details are added only for a non-null info other than
                    // StreamInfo.empty().
                    if (info != null && info != StreamInfo.empty())
                    {
                        String lineSeparator = System.getProperty("line.separator");
                        // Example: title "A" and stream title "B" give "A", two line separators,
                        // then "B"; an empty stream title leaves just "A".
                        if (info.getTitle().length() > 0)
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getTitle();
                        else
                            trackInfoTitle = item.title;

                        // A non-zero online value picks the online text; the listener and bitrate
                        // lines follow, each on its own line.
                        shoutcastData = getString(info.online != 0 ?
                            R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcastData += lineSeparator +
                            getString(R.string.metadata_current_listeners, info.currentListeners,
                                info.uniqueListeners);
                        shoutcastData += lineSeparator +
                            getString(R.string.metadata_peak_listeners, info.peakListeners);
                        shoutcastData += lineSeparator +
                            getString(R.string.metadata_max_listeners, info.maxListeners);
                        shoutcastData += lineSeparator +
                            getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else
                        trackInfoTitle = item.title;

                    trackInfoShoutcast = shoutcastData;
                    // Artist, album and year are cleared, so their rows are hidden for this view.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(2);
                    hasNewHtml(item.url);
                }
            });
        }
    }

    /**
     * Clears the track-info fields and the finished lookup, as showTrackInfo does first, so the
     * lookup is no longer saved as pending.
     */
    void clearTrackInfoState()
    {
        infoTask = null;
        pendingItem = null;
        trackInfoTitle = null;
        trackInfoAlbum = null;
        trackInfoArtist = null;
        trackInfoYear = null;
        trackInfoShoutcast = null;
        trackInfoDescription = null;
    }

    /**
     * Dialog 2 opens scrolled to the top for the new track.
     */
    void prepareTrackInfoDisplay()
    {
        trackInfoScrollY = 0;
    }

    /**
     * Drops a track-info dialog built for an earlier track, so the next showDialog(2) builds it
     * afresh.
     */
    void showTrackInfoPanel()
    {
        removeDialog(2);
    }

    /**
     * Returns false for a null URL and for the URL last recorded in lastBadHtml.
     */
    private boolean hasNewHtml(String url)
    {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Dialog 2 wraps a freshly inflated trackInfoView, and both OK and cancel clear
     * showingTrackInfo so it is not shown again after recreation. Dialog 3 is an indeterminate
     * progress dialog whose cancel stops the lookup and removes the dialog, so the next
     * showDialog(3) creates and prepares it again.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog result = null;
        switch (id)
        {
            case 2:
            {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView).
                    setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override public void onClick(DialogInterface dialogInterface, int which)
                        {
                            showingTrackInfo = false;
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override public void onCancel(DialogInterface dialogInterface)
                        {
                            showingTrackInfo = false;
                        }
                    });

                result = builder.create();
                break;
            }
            case 3:
            {
                ProgressDialog progress = new ProgressDialog(this);
                result = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override public void onCancel(DialogInterface dialog)
                    {
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;

                            removeDialog(3);
                        }
                    }
                });

                break;
            }
            default:
                result = super.onCreateDialog(id);
        }

        return result;
    }

    /**
     * Finds the view on first use; if the layout lacks it, the text is dropped.
     */
    private void setCurrentTimeText(String timeText)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(timeText);
    }

    private void setTotalTimeText(String timeText)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(timeText);
    }

    /**
     * statusText is updated even when the view cannot be found, so saved state and the no_track
     * comparisons still see the latest text.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;
        if (titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);

        if (titleView != null)
            titleView.setText(text);
    }

    /**
     * Finds the seek bar lazily and zeroes both the bar and the current-time label.
     */
    private void resetSeekBar()
    {
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null)
            seekBar.setProgress(0);

        setCurrentTimeText("0:00");
    }

    /**
     * Always looks the seek bar up again, since onStop nulls it. When the service is not playing
     * this playlist, the bar is disabled and the screen shows the no-track state. Otherwise the
     * range, position, times and title come from the service, the one-second updater starts while
     * playing, and a fresh change listener replaces the previous one.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService == null || !isPlayingThisPlaylist())
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();

                return;
            }
            else
            {
                seekBar.setEnabled(true);
                if (audioService.hasCurrentTrack())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The service's text is taken only when no real title is shown yet, so a title
                    // set by a broadcast is not overwritten.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());

                    final int position = audioService.getPosition();
                    String timeText = "0:00";
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        timeText = TimeFormat.formatTime(position);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                    }

                    setCurrentTimeText(timeText);

                    final int duration = audioService.getDuration();
                    String totalTimeText = "0:00";
                    // A duration of -1 shows "0:00" as the total time.
                    if (duration != -1)
                        totalTimeText = TimeFormat.formatTime(duration);

                    setTotalTimeText(totalTimeText);
                    if (audioService.isPlaying())
                        seekBar.postDelayed(seekUpdater, 1000);
                }
                else
                    seekBar.setProgress(0);

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // A drag seeks the player only while this playlist is playing, but the
                        // time label follows the thumb either way.
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingThisPlaylist())
                                audioService.seekTo(progress);

                            setCurrentTimeText(TimeFormat.formatTime(progress));
                        }
                    }

                    @Override public void onStartTrackingTouch(SeekBar seekBar) {}
                    @Override public void onStopTrackingTouch(SeekBar seekBar) {}
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Needs the label to have been found; a blink may have left it invisible, so it is made
     * visible after the timer stops.
     */
    private void stopTimeBlink()
    {
        if (timeBlinker != null && currentTimeView != null)
        {
            timeBlinker.stop();
            currentTimeView.setVisibility(android.view.View.VISIBLE);
        }
    }

    /**
     * Only the mounted state counts; a read-only mount does not match MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * The same click listener serves both buttons and tells them apart by its which argument.
     */
    private void showPermissionRationale(String text,
                                         DialogInterface.OnClickListener clickListener,
                                         DialogInterface.OnCancelListener cancelListener)
    {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(text)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Stores the request, then asks the user. The positive button opens the system write-settings
     * screen for this package under request 50, and onActivityResult goes on to the storage step
     * only if writing is then allowed. A negative press or a cancel clears the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int index)
    {
        pendingRequestCode = requestCode;
        pendingItemIndex = index;
        showPermissionRationale(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:net.brirolin.quranmp3"));
                                startActivityForResult(intent, 50);
                                return;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                return;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                }
        );
    }

    /**
     * Negative indices, such as RecyclerView's -1 for a row with no position, are ignored.
     */
    @Override public void onItemClick(int trackIndex)
    {
        if (trackIndex < 0)
            return;

        playTrackAt(trackIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio526503_activity_title);
    }

    /**
     * Marks that a configuration change is retaining state; onPause resets the flag.
     */
    @Override public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override protected boolean isParentReachable()
    {
        return parentChecker.isParentReachable(this, "material");
    }

    @Override protected boolean isToolbarEnabled() { return true; }
    @Override protected boolean isDetailActivity() { return false; }
    @Override protected boolean getHandleCustomWindowColor() { return false; }
    @Override protected void setContentView() { setContentView(R.layout.audio_main); }
}
