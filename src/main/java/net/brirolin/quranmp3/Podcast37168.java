/*
 * Shows a podcast playlist in a RecyclerView and controls playback through an audio service and an
 * audio cache service. It reaches both services through bound connections, start intents and local
 * broadcasts. The playlist is either built straight from resource arrays, or loaded, expanded and
 * saved by Podcast37168_PlaylistManager, which hands it over through a static slot
 * (setLoadedPlaylist and getLoadedPlaylist). The playlist, audioService and audioCacheService
 * fields are shared by everything here. The two service fields are filled by connection callbacks
 * that can arrive in either order and are cleared in onStop, so most methods null-check them.
 * onCreate builds or requests the playlist, onStart binds the services and registers four
 * receivers, and onStop saves, unbinds and unregisters. Context-menu and options-menu choices
 * become service intents, direct service calls or dialogs.
 */
package net.brirolin.quranmp3;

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
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click, panel and row listener, which is why refreshAdapter passes this to the
 * PlaylistAdapter constructor three times.
 */
public class Podcast37168 extends AndromoActivity
    implements View.OnClickListener, PlaylistPanelListeners.PlaylistPanelClickListener, PlaylistPanelListeners.PlaylistPanelActionListener, PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.PlaylistItemActionListener {
  /**
   * Vertical scroll offset of the track info dialog's scroll view. onSaveInstanceState reads it
   * from the view, onCreate restores it, onPrepareDialog reapplies it, and showTrackInfo resets it
   * to 0 for new content.
   */
  int trackInfoScrollY;
  /**
   * The trackInfo strings are written by fillTrackInfo, read by onPrepareDialog for dialog 2, and
   * kept across recreation in the saved bundle. A null or empty value hides the matching section
   * of the dialog.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose details are being fetched for dialog 3. It is set by context group 6 and read in
   * onPrepareDialog. It is cleared when results are shown, on cancel, on an asset failure and in
   * onDestroy, and it is saved as a parcelable so a recreated activity fetches again.
   */
  AudioItem pendingTrackItem;
  /**
   * The running info task. The progress dialog's cancel listener and onDestroy cancel it through
   * this reference.
   */
  TrackInfoTask pendingTask;
  /**
   * A URL compared in isDifferentFromLastHtml; a live stream whose URL equals it skips the remote
   * fetch. Declared volatile, so reads see the latest write from any thread.
   */
  volatile String lastBadHtml;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  boolean showingTrackInfo;
  /**
   * Shared navigation helper, read by isParentReachable.
   */
  private static AndromoActivity.NavigationHelper activityHelper;
  
  static {
    activityHelper = new AndromoActivity.NavigationHelper();
  }
  
  /**
   * -1 until onCreate asks ThemeUtils for it. It supplies the title used in share text when no
   * track description is available.
   */
  private int themeId;
  /**
   * Last text given to setStatusText. It is saved and restored so the title view shows the same
   * message after recreation.
   */
  private String statusText;
  private LocalBroadcastManager broadcastManager;
  private AudioService audioService;
  private AudioCacheService audioCacheService;
  /**
   * A ringtone request kept across permission round trips: code 1, 2 or 3 selects ringtone,
   * notification or alarm, and the argument is the row index. -1 in both means nothing is pending.
   */
  private int pendingRequestCode;
  private int pendingRequestArg;
  /**
   * Refreshed from PodcastPreferences on every onStart. The service intents here carry the
   * constant player type 2 instead.
   */
  private PlayMode playerType;
  /**
   * One reused toast for setRepeatMode, so quick taps replace the text on screen instead of
   * queueing several toasts.
   */
  private Toast toast;
  /**
   * Views looked up lazily by setStatusText and setCurrentTimeText. Setting them to null, as
   * onStop and playTrack do, forces a fresh findViewById on the next update.
   */
  private TextView trackTitleView;
  private TextView currentTimeView;
  private SeekBar seekBar;
  /**
   * The refresh entry of the options menu. It is kept only when needRefreshAction is set, and its
   * expanded action view is the progress indicator.
   */
  private MenuItem refreshMenuItem;
  private int trackFlags;
  private int trackMask;
  /**
   * serviceBound follows the connection callbacks. serviceBindRequested marks a bind in flight, so
   * onStart does not bind twice, and onStop unbinds whenever it is set.
   */
  private boolean serviceBound;
  private boolean serviceBindRequested;
  /**
   * Gate flags for context groups 1 to 4 (ringtone, notification, alarm, share). The constructor
   * sets all of them false.
   */
  private boolean ringtonePermitted;
  /**
   * True when progress must start but the refresh menu item does not exist yet;
   * onCreateOptionsMenu then starts it. Saved under StartProgressWhenActionReady.
   */
  private boolean progressActive;
  private boolean notificationPermitted;
  private boolean alarmPermitted;
  private boolean sharePermitted;
  /**
   * Whether onCreateOptionsMenu keeps the refresh item. onCreate sets it when the playlist is
   * expandable.
   */
  private boolean needRefreshAction;
  /**
   * When set, the share item is kept and pinned to the toolbar; otherwise onCreateOptionsMenu
   * removes it.
   */
  private boolean shareMenuVisible;
  private int toolbarColor;
  private boolean timeBlinkVisible;
  /**
   * The most recent LoadCacheStateTask, which onStop cancels. Each loadCacheState call replaces
   * this reference.
   */
  private LoadCacheStateTask loadCacheTask;
  /**
   * Same bound and requested pair as the audio service flags, applied to the cache service
   * connection.
   */
  private boolean cacheBound;
  private boolean cacheBindRequested;
  /**
   * Receivers registered with LocalBroadcastManager in onStart and unregistered in onStop. A null
   * field means the receiver is not registered.
   */
  private AudioCacheServiceReceiver cacheReceiver;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  /**
   * True when the playlist is managed by Podcast37168_PlaylistManager (loaded, expanded and saved
   * as JSON) rather than built in place from resources. Kept across recreation in the bundle.
   */
  private boolean playlistExpandable;
  /**
   * Set true in onRetainCustomNonConfigurationInstance and false again in onPause.
   */
  private boolean retainingInstance;
  /**
   * Requests playback of track 0 once both the playlist and the service exist. autoPlayTrack does
   * the same for a given index, taken from the AutoPlayTrack intent extra, with -1 meaning none.
   */
  private boolean autoPlayPending;
  /**
   * The playlist shown and controlled here. It can be replaced by the service's own instance when
   * both describe the same playlist, or by the manager's loaded playlist.
   */
  private Playlist playlist;
  private CacheController cacheSource;
  /**
   * Created in the constructor, so it is tied to the thread that constructs the activity. It is
   * used to post dialog work from task callbacks.
   */
  private final Handler mainHandler;
  /**
   * Display rotation recorded in onCreate; -1 until then.
   */
  private int displayRotation;
  private int autoPlayTrack;
  private ServiceConnection audioServiceConnection;
  private ServiceConnection cacheServiceConnection;
  /**
   * Inflated when dialog 2 is created and reused after that. onPrepareDialog fills it and
   * onSaveInstanceState reads its scroll position.
   */
  private View trackInfoView;
  /**
   * BlinkTimer wrapping the runnable below, which toggles the time text on each tick.
   */
  private BlinkTimer progressBlinker;
  /**
   * Refreshes the seek bar and time text, and reposts itself on the seek bar every 1000 ms while
   * the service reports playing.
   */
  private Runnable progressUpdater;
  /**
   * Static switch that decides whether download entries appear in the row context menu.
   */
  private static boolean downloadsEnabled;
  
  /**
   * Sets -1 sentinels and creates both ServiceConnections once. unbindService must receive the
   * same connection object that bindService got, so onStart, playTrack and onStop all share these
   * instances.
   */
  public Podcast37168() {
    this.themeId = -1;
    this.pendingRequestCode = -1;
    this.pendingRequestArg = -1;
    this.playerType = PlayMode.STREAM;
    this.toast = null;
    this.trackFlags = -536870913;
    this.trackMask = -536870913;
    this.serviceBound = false;
    this.serviceBindRequested = false;
    this.ringtonePermitted = false;
    this.notificationPermitted = false;
    this.alarmPermitted = false;
    this.sharePermitted = false;
    this.shareMenuVisible = false;
    this.timeBlinkVisible = false;
    this.mainHandler = new Handler();
    this.displayRotation = -1;
    this.autoPlayTrack = -1;
    // Runs when the audio service binds. If the service has no playlist, it gets ours. If it
    // already plays the same playlist, this activity adopts the service's instance so the adapter
    // and the service share one current index and state. A different playlist in the service is
    // left as it is.
    this.audioServiceConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
        // The binder holds a weak reference to the running service
        Podcast37168.this.audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
        Podcast37168.this.serviceBound = true;
        if (Podcast37168.this.playlist != null && Podcast37168.this.audioService != null) {
          Playlist currentPlaylist = Podcast37168.this.audioService.getPlaylist();
          // An empty service playlist counts the same as none: ours is installed and the service
          // is prepared.
          if (currentPlaylist == null || currentPlaylist.size() == 0) {
            Podcast37168.this.audioService.setPlaylist(Podcast37168.this.playlist);
            Podcast37168.this.audioService.playerType = 2;
            Podcast37168.this.audioService.prepare(true);
          } else if (Podcast37168.this.playlist.isSamePlaylist(currentPlaylist)) {
            // Replacing the field and the adapter's playlist means later index changes from either
            // side are seen by both.
            Podcast37168.this.playlist = currentPlaylist;
            Podcast37168.this.audioService.playerType = 2;
            Podcast37168.this.audioService.prepare(true);
            final PlaylistAdapter adapter = (PlaylistAdapter)Podcast37168.this.recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(currentPlaylist);
            }
          }
          // Cache state is reloaded now that the service is known, because the task compares each
          // row against the service's current item.
          Podcast37168.this.loadCacheState();
          // autoPlayTrack wins over autoPlayPending. Both are consumed here, so refreshAdapter
          // does not start playback a second time.
          if (Podcast37168.this.autoPlayTrack >= 0) {
            Podcast37168.this.playTrack(Podcast37168.this.autoPlayTrack);
            Podcast37168.this.autoPlayTrack = -1;
            Podcast37168.this.autoPlayPending = false;
          }
          else if (Podcast37168.this.autoPlayPending) {
            Podcast37168.this.playTrack(0);
            Podcast37168.this.autoPlayPending = false;
          }
        }
        // Rebuilds the options menu, because onPrepareOptionsMenu shows goto_current_track only
        // when the service and the playlist match.
        Podcast37168.this.supportInvalidateOptionsMenu();
      }
      
      @Override
      public final void onServiceDisconnected(final ComponentName componentName) {
        Podcast37168.this.serviceBound = false;
      }
    };
    this.cacheServiceConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
        // Selects audio_cache.dat and then merges Podcast37168_cache.dat. onStart repeats these
        // two calls when the service is already bound.
        Podcast37168.this.audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
        Podcast37168.this.cacheBound = true;
        Podcast37168.this.audioCacheService.selectFile("audio_cache.dat");
        Podcast37168.this.audioCacheService.mergeAndDelete("Podcast37168_cache.dat");
        // Prepares the audio service again, now that cache information is available, but only when
        // it plays this playlist.
        if (Podcast37168.this.audioService != null && Podcast37168.this.playlist != null && Podcast37168.this.playlist.isSamePlaylist(Podcast37168.this.audioService.getPlaylist())) {
          Podcast37168.this.audioService.prepare(true);
        }
        // Gives the adapter the cache service, so rows can query download and playback state.
        final PlaylistAdapter adapter = (PlaylistAdapter)Podcast37168.this.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.setCacheSource(Podcast37168.this.audioCacheService);
        }
        Podcast37168.this.loadCacheState();
      }
      
      @Override
      public final void onServiceDisconnected(final ComponentName componentName) {
        // Takes the cache service away from the adapter when the connection drops, so rows stop
        // querying it.
        Podcast37168.this.cacheBound = false;
        Podcast37168.this.cacheSource = null;
        final PlaylistAdapter adapter = (PlaylistAdapter)Podcast37168.this.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.setCacheSource(null);
        }
      }
    };
    // Each tick flips timeBlinkVisible, so the time text alternates between shown and hidden.
    this.progressBlinker = new BlinkTimer(new Runnable() {
      @Override
      public final void run() {
        if (Podcast37168.this.currentTimeView != null) {
          // Alternates the time text between shown and hidden on each tick. INVISIBLE hides it but keeps
          // its space, so neighbouring views do not shift.
          Podcast37168.this.currentTimeView.setVisibility(Podcast37168.this.timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
          Podcast37168.this.timeBlinkVisible = !Podcast37168.this.timeBlinkVisible;
        }
      }
    });
    // A position of -1 shows 0:00. A ProgressBar clamps setProgress into its range, so the bar
    // rests at 0. Reposting stops once the service is no longer playing.
    this.progressUpdater = new Runnable() {
      @Override
      public final void run() {
        if (Podcast37168.this.audioService == null || Podcast37168.this.seekBar == null) {
          return;
        }
        final int position = Podcast37168.this.audioService.getPosition();
        if (position != -1) {
          Podcast37168.this.seekBar.setProgress(position);
          Podcast37168.this.setCurrentTimeText(TimeFormat.formatTime(position));
        }
        else {
          Podcast37168.this.seekBar.setProgress(position);
          Podcast37168.this.setCurrentTimeText("0:00");
        }
        if (Podcast37168.this.audioService.isPlaying()) {
          Podcast37168.this.seekBar.postDelayed(Podcast37168.this.progressUpdater, 1000L);
        }
      }
    };
  }
  
  /**
   * requestCode is the PendingIntent request code. Android matches PendingIntents by action, data,
   * component and request code but ignores extras. Callers pass a fresh RequestCodeGenerator value
   * so each track's intent stays separate.
   */
  static PendingIntent buildPlayPendingIntent(final Context context, final Playlist playlist, final int trackIndex, final String title, final int requestCode) {
    return PendingIntent.getService(context, requestCode, buildPlayIntent(context, playlist, trackIndex, title), 0);
  }
  
  /**
   * Builds the PLAY intent carrying track index, player type 2, the playlist id when present, the
   * manager prefix and a non-empty title. It also nests a PendingIntent that loads
   * Podcast37168_playlist.json, under its own RequestCodeGenerator code so the system does not
   * merge it with other load intents.
   */
  private static Intent buildPlayIntent(final Context context, final Playlist playlist, final int trackIndex, final String title) {
    final Intent action = new Intent("net.brirolin.quranmp3.audio.action.PLAY", null, context, AudioService.class);
    action.putExtra("net.brirolin.quranmp3.extra.TRACK_INDEX", trackIndex);
    action.putExtra("net.brirolin.quranmp3.extra.PLAYER_TYPE", 2);
    if (playlist != null) {
      action.putExtra("net.brirolin.quranmp3.extra.PLAYLIST_ID", playlist.id);
    }
    action.putExtra("net.brirolin.quranmp3.extra.PLAYLIST_MANAGER_PREFIX", Podcast37168_PlaylistManager.getActionPrefix());
    if (title != null && !title.isEmpty()) {
      action.putExtra("net.brirolin.quranmp3.extra.TITLE", title);
    }
    final Intent loadIntent = Podcast37168_PlaylistManager.createLoadIntent(context, "Podcast37168_playlist.json");
    action.putExtra("net.brirolin.quranmp3.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, RequestCodeGenerator.next(), loadIntent, 0));
    return action;
  }
  
  /**
   * Builds the text used for sharing. Example: title Ep 1, album Show, no artist and a parseable
   * date give "Ep 1 (Show, date) url". A title with no extras gives "Ep 1 url". No title gives the
   * URL alone, and a null item gives "". The result is wrapped in the listening_to string.
   */
  private String describeItem(final AudioItem audioItem) {
    String text = "";
    if (audioItem != null) {
      String title = audioItem.title;
      if (title != null && title.length() > 0) {
        final String album = audioItem.album;
        final String artist = audioItem.artist;
        final String pubDate = audioItem.pubDate;
        final boolean hasAlbum = album != null && album.length() > 0;
        final boolean hasArtist = artist != null && artist.length() > 0;
        // A date counts only when DateParser parses it; the string is parsed again below for
        // formatting.
        final boolean hasDate = pubDate != null && pubDate.length() > 0 && DateParser.parseDate(pubDate) != null;
        // The brackets are added only when at least one detail exists, and each detail after the
        // first is preceded by a comma.
        if (hasAlbum || hasArtist || hasDate) {
          String details = title + " (";
          if (hasAlbum) {
            details = details + album;
            if (hasArtist) {
              details = details + ", " + artist;
            }
            if (hasDate) {
              details = details + ", " + DateUtils.formatDateTime(this, DateParser.parseDate(pubDate).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
            }
          }
          else if (hasArtist) {
            details = details + artist;
            if (hasDate) {
              details = details + ", " + DateUtils.formatDateTime(this, DateParser.parseDate(pubDate).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
            }
          }
          else if (hasDate) {
            details = details + DateUtils.formatDateTime(this, DateParser.parseDate(pubDate).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
          }
          title = details + ")";
        }
        text = (title.length() > 0 ? title + " " : title) + audioItem.url;
      }
      else {
        final String uri = audioItem.url;
        if (uri != null && uri.length() > 0) {
          text = audioItem.url;
        }
      }
    }
    return this.getString(R.string.listening_to, text);
  }
  
  /**
   * Records the request first, because the permission flow finishes in a callback that reads the
   * fields. Without storage write permission it shows a rationale dialog or requests the
   * permission directly. With permission it sets the sound now, for example code 2 and arg 5 give
   * setAsRingtone(5, TYPE_NOTIFICATION).
   */
  private void retryRingtoneAfterPermission(final int pendingRequestCode, final int pendingRequestArg) {
    this.pendingRequestCode = pendingRequestCode;
    this.pendingRequestArg = pendingRequestArg;
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
        this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(final DialogInterface dialogInterface, final int which) {
            switch (which) {
              // The positive button requests storage permission with the same request
              // code, and the answer arrives in onRequestPermissionsResult. Any other button, or
              // cancelling, drops the request.
              case DialogInterface.BUTTON_POSITIVE: {
                ActivityCompat.requestPermissions(Podcast37168.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Podcast37168.this.pendingRequestCode);
                return;
              }
              default: {
                Podcast37168.this.pendingRequestCode = -1;
                Podcast37168.this.pendingRequestArg = -1;
                return;
              }
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(final DialogInterface dialogInterface) {
            Podcast37168.this.pendingRequestCode = -1;
            Podcast37168.this.pendingRequestArg = -1;
          }
        });
        return;
      }
      // No rationale is needed, so the system prompt opens at once. Its answer arrives in
      // onRequestPermissionsResult under the same code, 1 to 3.
      ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestCode);
      return;
    }
    // Codes map to RingtoneManager types: 1 ringtone, 2 notification, 3 alarm. Any other code does
    // nothing.
    switch (pendingRequestCode) {
      case 1: {
        this.setAsRingtone(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
        break;
      }
      case 2: {
        this.setAsRingtone(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
        break;
      }
      case 3: {
        this.setAsRingtone(pendingRequestArg, RingtoneManager.TYPE_ALARM);
        break;
      }
      default: {
        break;
      }
    }
    // Cleared after use, so a later onActivityResult finds nothing to retry.
    this.pendingRequestCode = -1;
    this.pendingRequestArg = -1;
  }
  
  /**
   * Asks the playlist manager service to load Podcast37168_playlist.json. maxAgeMillis is the
   * maximum age; callers pass 86,400,000 (one day) or 0.
   */
  private void loadPlaylist(final long maxAgeMillis) {
    // PlaylistManagerReceiver handles the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED broadcasts that
    // follow this request.
    final Intent intent = new Intent("net.brirolin.quranmp3.Podcast37168.PlaylistManager.action.LOAD", null, this, Podcast37168_PlaylistManager.class);
    intent.putExtra("net.brirolin.quranmp3.PlaylistManager.extra.FILENAME", "Podcast37168_playlist.json");
    intent.putExtra("net.brirolin.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    this.startService(intent);
  }
  
  /**
   * The same listener serves both OK and Cancel, so it must branch on which. Back and outside
   * touches go to the separate cancel listener.
   */
  private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
  }
  
  /**
   * Clears the pending fetch first and posts the rest through mainHandler. removeDialog(3) closes
   * the progress dialog and discards it, and showDialog(2) triggers onPrepareDialog, which reads
   * the fields filled here.
   */
  private void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {
    this.pendingTask = null;
    this.pendingTrackItem = null;
    if (this.mainHandler != null) {
      this.mainHandler.post(new Runnable() {
        @Override
        public final void run() {
          Podcast37168.this.removeDialog(3);
          Podcast37168.this.fillTrackInfo(audioItem, streamInfo);
          Podcast37168.this.trackInfoScrollY = 0;
          Podcast37168.this.showingTrackInfo = true;
          Podcast37168.this.showDialog(2);
          Podcast37168.this.isDifferentFromLastHtml(audioItem.url);
        }
      });
    }
  }
  
  /**
   * Static entry point that forwards to the private showTrackInfo.
   */
  static void deliverTrackInfo(final Podcast37168 podcast, final AudioItem audioItem, final StreamInfo streamInfo) {
    podcast.showTrackInfo(audioItem, streamInfo);
  }
  
  /**
   * With stream info present, the title becomes the item title, two line breaks and the stream
   * title. The stream section then gets five lines: status, current and unique listeners, peak,
   * maximum and bitrate. Otherwise the title alone is used and that section is empty. Artist,
   * album and year are set to "".
   */
  private void fillTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {
    String trackInfoShoutcast;
    // Compares by reference against StreamInfo.empty(), the same value onPrepareDialog passes when
    // it skips the remote fetch.
    if (streamInfo != null && streamInfo != StreamInfo.empty()) {
      final String lineSeparator = System.getProperty("line.separator");
      if (streamInfo.getTitle().length() > 0) {
        this.trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + streamInfo.getTitle();
      }
      else {
        this.trackInfoTitle = audioItem.title;
      }
      trackInfoShoutcast = this.getString(streamInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
          + this.getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + lineSeparator
          + this.getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + lineSeparator
          + this.getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + lineSeparator
          + this.getString(R.string.metadata_bitrate, streamInfo.bitrate);
    }
    else {
      this.trackInfoTitle = audioItem.title;
      trackInfoShoutcast = "";
    }
    this.trackInfoShoutcast = trackInfoShoutcast;
    this.trackInfoArtist = "";
    this.trackInfoAlbum = "";
    this.trackInfoYear = "";
    this.trackInfoDescription = audioItem.description;
  }
  
  /**
   * False for a null URL or one equal to lastBadHtml; onPrepareDialog then shows empty stream info
   * without fetching.
   */
  private boolean isDifferentFromLastHtml(final String uri) {
    return uri != null && !uri.equals(this.lastBadHtml);
  }
  
  /**
   * Needs the cache service to resolve the path, so the result is false whenever that service is
   * unbound or the name is null or empty.
   */
  private boolean isCachedFileOnDisk(final String fileName) {
    return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getFilePath(fileName)).exists();
  }
  
  /**
   * Used when Settings.System.canWrite is false. The positive button opens the system
   * write-settings screen for this package with request code 50, and onActivityResult checks the
   * permission again and retries.
   */
  private void requestWriteSettingsPermission(final int pendingRequestCode, final int pendingRequestArg) {
    this.pendingRequestCode = pendingRequestCode;
    this.pendingRequestArg = pendingRequestArg;
    this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
      @Override
      public final void onClick(final DialogInterface dialogInterface, final int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE: {
            final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
            intent.setData(Uri.parse("package:net.brirolin.quranmp3"));
            Podcast37168.this.startActivityForResult(intent, 50);
            return;
          }
          default: {
            Podcast37168.this.pendingRequestCode = -1;
            Podcast37168.this.pendingRequestArg = -1;
            return;
          }
        }
      }
    }, new DialogInterface.OnCancelListener() {
      @Override
      public final void onCancel(final DialogInterface dialogInterface) {
        Podcast37168.this.pendingRequestCode = -1;
        Podcast37168.this.pendingRequestArg = -1;
      }
    });
  }
  
  /**
   * Stores the text even when the view is missing, so onSaveInstanceState can keep it.
   */
  private void setStatusText(final String statusText) {
    this.statusText = statusText;
    if (this.trackTitleView == null) {
      this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
    }
    if (this.trackTitleView != null) {
      this.trackTitleView.setText(statusText);
    }
  }
  
  /**
   * Hands a newly loaded playlist to the service without losing its position. If the service plays
   * a playlist that is neither our instance nor the same playlist as the loaded one, it returns
   * early and nothing changes. Otherwise the current index is taken from the service playlist when
   * that index still matches the service's current item, or else found by item and then by URL.
   * Example: current item at URL U, found at index 4 in the loaded list, gives current index 4.
   */
  private void reconcilePlaylist(final Playlist loadedPlaylist) {
    if (this.audioService == null || loadedPlaylist == null) {
      return;
    }
    final Playlist currentPlaylist = this.audioService.getPlaylist();
    if (currentPlaylist != null) {
      Playlist.sync();
      if (!currentPlaylist.isSameAs(this.playlist)) {
        if (!currentPlaylist.isSamePlaylist(loadedPlaylist)) {
          return;
        }
        int index = currentPlaylist.getCurrentIndex();
        if (index == -1 || !AudioItem.isSame(currentPlaylist.getItem(index), this.audioService.getCurrentItem())) {
          final AudioItem currentItem = this.audioService.getCurrentItem();
          if (currentItem != null) {
            index = loadedPlaylist.indexOf(currentItem);
            if (index == -1) {
              index = loadedPlaylist.indexOf(currentItem.url);
            }
          }
          else {
            index = -1;
          }
        }
        // An index of -1 or one past the end leaves the loaded playlist's own current index alone.
        if (loadedPlaylist.isValidIndex(index)) {
          loadedPlaylist.setCurrentIndex(index);
        }
      }
      // The service's player state is copied onto the loaded playlist. savePlayerState and the
      // context menu both read playlist.playerState.
      loadedPlaylist.playerState = this.audioService.getPlayerState();
    }
    // A service with no playlist also gets the loaded one here. Player type 2 goes with every
    // setPlaylist in this class.
    this.audioService.setPlaylist(loadedPlaylist);
    this.audioService.playerType = 2;
  }
  
  /**
   * Applies the mode to the service and to the playlist, then persists its enum name under
   * REPEAT_MODE. commit writes synchronously. Options-menu calls pass a null message, so they show
   * no toast.
   */
  private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
    if (this.audioService != null) {
      this.audioService.setRepeatMode(repeatMode);
    }
    if (this.playlist != null) {
      this.playlist.repeatMode = repeatMode;
    }
    final SharedPreferences preferences = this.getSharedPreferences("net.brirolin.quranmp3.SoundBoardActivity", Context.MODE_PRIVATE);
    if (preferences != null) {
      final SharedPreferences.Editor edit = preferences.edit();
      if (edit != null) {
        edit.putString("REPEAT_MODE", repeatMode.name());
        edit.commit();
      }
    }
    if (message != null && message.length() > 0) {
      if (message != null && message.length() > 0) {
        if (this.toast == null) {
          this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (this.toast != null) {
          this.toast.setText(message);
          this.toast.show();
        }
      }
    }
  }
  
  /**
   * Same lazy lookup as setStatusText, for the time_current view.
   */
  private void setCurrentTimeText(final String text) {
    if (this.currentTimeView == null) {
      this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
    }
    if (this.currentTimeView != null) {
      this.currentTimeView.setText(text);
    }
  }
  
  /**
   * Starts a new task on each call; only the newest is kept in the field for onStop to cancel.
   */
  private void loadCacheState() {
    this.loadCacheTask = new LoadCacheStateTask();
    if (this.loadCacheTask != null) {
      this.loadCacheTask.execute(new Void[0]);
    }
  }
  
  private void playTrack(final int trackIndex) {
    if (this.playlist != null) {
      // Set first, so the playlist handed to the service below already points at trackIndex. This index
      // stays changed even when nothing else happens.
      this.playlist.setCurrentIndex(trackIndex);
    }
    // The item comes from the adapter, so nothing plays until refreshAdapter has installed one.
    final PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
    AudioItem audioItem;
    if (adapter != null) {
      audioItem = adapter.getItem(trackIndex);
    }
    else {
      audioItem = null;
    }
    // With no item or no service, only the playlist index changes.
    if (audioItem != null && this.audioService != null) {
      this.audioService.setPlaylist(this.playlist);
      this.audioService.playerType = 2;
      this.audioService.prepare(true);
      // Sends the service's play action for the row. SEEK_TO carries the saved position from the
      // cache service when it is 0 or more, so playback resumes where it stopped.
      final Intent action = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
      action.putExtra("net.brirolin.quranmp3.extra.TRACK_INDEX", trackIndex);
      if (this.audioCacheService != null) {
        final int position = this.audioCacheService.getPlaybackPosition(audioItem.url);
        if (position >= 0) {
          action.putExtra("net.brirolin.quranmp3.extra.SEEK_TO", position);
        }
      }
      this.startService(action);
      // Forces setStatusText to look the view up again.
      this.trackTitleView = null;
      // Binds with the same intent when unbound, so the connection callback can adopt the
      // playlist. serviceBindRequested makes onStop unbind it.
      if (!this.serviceBound) {
        this.serviceBindRequested = true;
        this.bindService(action, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
      }
    }
  }
  
  /**
   * Checks in order: external storage mounted, playlist present, valid index, not a live stream,
   * and telephony present for the ringtone type. Each failure shows its own toast. On success
   * SetRingtoneService gets the item, the folder and the type.
   */
  private void setAsRingtone(final int position, final int ringtoneType) {
    if (isExternalStorageMounted()) {
      if (this.playlist != null) {
        AudioItem item;
        if (this.playlist.isValidIndex(position)) {
          item = this.playlist.getItem(position);
        }
        else {
          item = null;
        }
        if (item != null) {
          if (item.type.isLiveStream()) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
          }
          // Only the ringtone type needs a phone radio; notification and alarm sounds pass this
          // check.
          if (!this.hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
          final Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("net.brirolin.quranmp3.SetRingtoneService.AUDIO_ITEM", item);
          intent.putExtra("net.brirolin.quranmp3.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
          intent.putExtra("net.brirolin.quranmp3.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
          this.startService(intent);
          return;
        }
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
  }
  
  /**
   * Maps the three RingtoneManager types to display names and throws IllegalArgumentException for
   * any other. setAsRingtone, its only caller, passes one of the three.
   */
  private String getRingtoneTypeName(final int ringtoneType) {
    int stringId;
    switch (ringtoneType) {
      case RingtoneManager.TYPE_ALARM: {
        stringId = R.string.alarm_sound;
        break;
      }
      case RingtoneManager.TYPE_NOTIFICATION: {
        stringId = R.string.notification_sound;
        break;
      }
      case RingtoneManager.TYPE_RINGTONE: {
        stringId = R.string.ringtone;
        break;
      }
      default: {
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
      }
    }
    return this.getString(stringId);
  }
  
  /**
   * Returns "podcast_event": the lowercased activity type plus "_event".
   */
  private static String getAnalyticsEventName() {
    return "Podcast".toLowerCase() + "_event";
  }
  
  /**
   * Puts a playlist template (folder, manual expand mode, current shuffle order, repeat OFF, id)
   * into the manager's static slot. It then asks the manager to expand it from the four resource
   * arrays and save the result to JSON, and starts the progress indicator until PLAYLIST_EXPANDED
   * or ERROR arrives.
   */
  private void expandPlaylist() {
    final Intent intent = new Intent("net.brirolin.quranmp3.Podcast37168.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Podcast37168_PlaylistManager.class);
    final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
    playlistBuilder.folder = "Podcast37168/podcast_playlist_2";
    playlistBuilder.expandMode = Playlist.ExpandMode.MANUAL;
    playlistBuilder.shuffleMode = this.getPlaybackOrder();
    playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
    playlistBuilder.id = "net.brirolin.quranmp3.Podcast37168_Episode";
    Podcast37168_PlaylistManager.setLoadedPlaylist(playlistBuilder.build());
    intent.putExtra("net.brirolin.quranmp3.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast37168_track_files);
    intent.putExtra("net.brirolin.quranmp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast37168_track_titles);
    intent.putExtra("net.brirolin.quranmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast37168_track_descriptions);
    intent.putExtra("net.brirolin.quranmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast37168_track_types);
    intent.putExtra("net.brirolin.quranmp3.PlaylistManager.extra.FILENAME", "Podcast37168_playlist.json");
    intent.putExtra("net.brirolin.quranmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    this.startService(intent);
    this.startProgressAction();
  }
  
  /**
   * Creates the adapter the first time and updates it afterwards, then restores the saved scroll
   * position and handles pending autoplay. Playback starts only when the service is stopped, or
   * paused on a different playlist. Example: autoPlayTrack 2 while the service plays another
   * playlist starts nothing, yet still resets autoPlayTrack to -1.
   */
  private void refreshAdapter() {
    if (this.recyclerView == null) {
      return;
    }
    if (this.recyclerView.getAdapter() == null) {
      this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, this.audioCacheService));
    }
    else {
      final PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(this.playlist);
        if (this.audioCacheService != null) {
          adapter.setCacheSource(this.audioCacheService);
        }
      }
    }
    this.restoreListPosition();
    if (this.playlist != null && this.audioService != null) {
      if (this.autoPlayTrack >= 0) {
        final boolean matches = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        if (this.audioService.isStopped() || this.audioService.isPaused() && !matches) {
          this.playTrack(this.autoPlayTrack);
        }
        this.autoPlayTrack = -1;
      }
      else {
        // Nothing is pending, so the method returns before clearing autoPlayPending.
        if (!this.autoPlayPending) {
          return;
        }
        final boolean matches = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        if (this.audioService.isStopped() || this.audioService.isPaused() && !matches) {
          this.playTrack(0);
        }
      }
      this.autoPlayPending = false;
    }
  }
  
  /**
   * Takes the playlist's shuffle mode, else the service's, else SEQUENTIAL.
   */
  private Playlist.ShuffleMode getPlaybackOrder() {
    Playlist.ShuffleMode playbackOrder = null;
    if (playbackOrder == null) {
      if (this.playlist != null) {
        playbackOrder = this.playlist.shuffleMode;
      }
      else if (this.audioService != null) {
        playbackOrder = this.audioService.getShuffleMode();
      }
      else {
        playbackOrder = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return playbackOrder;
  }
  
  /**
   * getPreferences reads this activity's own preference file. listIndex defaults to 0, the top
   * row.
   */
  private void restoreListPosition() {
    final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
    if (preferences != null) {
      final int listIndex = preferences.getInt("listIndex", 0);
      if (this.layoutManager != null) {
        this.layoutManager.scrollToPosition(listIndex);
      }
    }
  }
  
  /**
   * Stores the first fully visible row, with -1 (none fully visible) turned into 0, plus the
   * playlist's player state and current index. It runs in onPause and before a refresh.
   */
  private void savePlayerState() {
    if (this.layoutManager != null) {
      int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstVisible == -1) {
        firstVisible = 0;
      }
      final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
      if (preferences != null) {
        final SharedPreferences.Editor edit = preferences.edit();
        if (edit != null) {
          edit.putInt("listIndex", firstVisible);
          if (this.playlist != null) {
            edit.putString("playerState", this.playlist.playerState.name());
            edit.putInt("currentTrack", this.playlist.getCurrentIndex());
          }
          edit.commit();
        }
      }
    }
  }
  
  /**
   * True only when both services and the playlist exist and the service plays the same playlist;
   * the broadcast receiver and prev and next depend on it.
   */
  private boolean isPlayingThisPlaylist() {
    return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
  }
  
  /**
   * Settings.System.canWrite exists from API 23. Earlier releases count as able to write.
   */
  private boolean canWriteSettings() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
  }
  
  /**
   * A null TelephonyManager counts as having telephony. PHONE_TYPE_NONE marks a device without a
   * voice radio.
   */
  private boolean hasTelephony() {
    final TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
    return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }
  
  /**
   * Compares with the MEDIA_MOUNTED state string; read-only or absent storage counts as not
   * mounted.
   */
  private static boolean isExternalStorageMounted() {
    return "mounted".equals(Environment.getExternalStorageState());
  }
  
  /**
   * With the refresh item present, it expands the item's action view at once and clears the flag.
   * Without it, it sets progressActive so that onCreateOptionsMenu starts the indicator once the
   * item exists.
   */
  private void startProgressAction() {
    boolean progressActive = true;
    if (this.refreshMenuItem != null) {
      MenuItemCompat.expandActionView(this.refreshMenuItem);
      progressActive = false;
    }
    this.progressActive = progressActive;
  }
  
  /**
   * Collapses the indicator if it exists and drops any deferred start.
   */
  private void stopProgressAction() {
    if (this.refreshMenuItem != null) {
      MenuItemCompat.collapseActionView(this.refreshMenuItem);
    }
    this.progressActive = false;
  }
  
  /**
   * The intent carries only the file name; the playlist goes to
   * Podcast37168_PlaylistManager.setLoadedPlaylist just before.
   */
  private void savePlaylist() {
    final Intent intent = new Intent("net.brirolin.quranmp3.Podcast37168.PlaylistManager.action.SAVE", null, this, Podcast37168_PlaylistManager.class);
    intent.putExtra("net.brirolin.quranmp3.PlaylistManager.extra.FILENAME", "Podcast37168_playlist.json");
    Podcast37168_PlaylistManager.setLoadedPlaylist(this.playlist);
    this.startService(intent);
  }
  
  /**
   * Negative positions (such as RecyclerView's -1 for no position) are ignored. The episode screen
   * gets the row index, and FLAG_ACTIVITY_CLEAR_TOP reuses an existing instance in the task. The
   * playlist goes through the manager's static slot, and launching is left to AdManager.show with
   * an AdLaunchAction.
   */
  @Override
  public final void onItemClick(final int position) {
    if (position < 0) {
      return;
    }
    final Intent intent = new Intent(this, Podcast37168_Episode.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    intent.putExtra("TRACK_INDEX", position);
    Podcast37168_PlaylistManager.setLoadedPlaylist(this.playlist);
    AdManager.show(this, new AdLaunchAction(this, intent));
  }
  
  /**
   * Each entry's group id is the command and its item id is the row, which onContextItemSelected
   * decodes. Rows that can be downloaded but are not cached or ready get download-oriented
   * entries; all other rows get playback entries based on the playlist's stored player state.
   */
  @Override
  public final void onCreateItemContextMenu(final ContextMenu contextMenu, final int position) {
    if (this.playlist != null && this.playlist.isValidIndex(position)) {
      final AudioItem item = this.playlist.getItem(position);
      if (item != null) {
        contextMenu.setHeaderTitle(item.title);
      }
      else {
        contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (this.audioCacheService != null) {
        if (item != null && item.isDownloadable() && !item.isCached() && !this.audioCacheService.isFileReady(item.url)) {
          if (Podcast37168.downloadsEnabled) {
            final String uri = item.url;
            CacheItem.ItemState itemState;
            // Downloading is offered only when the cache state is none of queued, downloading,
            // downloaded or playing. Download and play (11) is also hidden while the row is
            // streaming.
            final boolean downloadable = this.audioCacheService != null
                && (itemState = this.audioCacheService.getItemState(uri)) != CacheItem.ItemState.QUEUED
                && itemState != CacheItem.ItemState.DOWNLOADING && itemState != CacheItem.ItemState.DOWNLOADED
                && itemState != CacheItem.ItemState.PLAYING;
            if (downloadable) {
              if (this.audioCacheService.getItemState(item.url) != CacheItem.ItemState.STREAMING) {
                contextMenu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
              }
              contextMenu.add(12, position, 0, R.string.audio_context_menu_download);
            }
          }
          if (this.audioCacheService != null && this.audioCacheService.getItemState(item.url) == CacheItem.ItemState.DOWNLOADING) {
            contextMenu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
          }
          CacheItem.ItemState itemState;
          // Streaming (14) is offered unless the row is already streaming, downloading, downloaded
          // or playing.
          final boolean streamable = this.audioCacheService != null
              && (itemState = this.audioCacheService.getItemState(item.url)) != CacheItem.ItemState.STREAMING
              && itemState != CacheItem.ItemState.DOWNLOADING && itemState != CacheItem.ItemState.DOWNLOADED
              && itemState != CacheItem.ItemState.PLAYING;
          if (streamable) {
            contextMenu.add(14, position, 0, R.string.audio_context_menu_stream);
          }
          // A row is active only when the service plays this playlist and the playlist marks the
          // row active.
          final boolean active = this.audioService != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isActive(position);
          if (active && this.audioService.isPlaying()) {
            contextMenu.add(16, position, 0, R.string.audio_context_menu_pause);
          }
          // Stop needs the active row playing or paused. Rewind needs a position above 0, taken
          // from the player for the active row or from the saved cache position for other rows.
          if (active && (this.audioService.isPlaying() || this.audioService.isPaused())) {
            contextMenu.add(17, position, 0, R.string.audio_context_menu_stop);
            if (this.audioService != null && this.audioService.getPosition() > 0) {
              contextMenu.add(18, position, 0, R.string.audio_context_menu_rewind);
            }
          }
          else if (this.audioCacheService.getPlaybackPosition(item.url) > 0) {
            contextMenu.add(18, position, 0, R.string.audio_context_menu_rewind);
          }
        }
        else {
          // This branch reads playlist.playerState, which reconcilePlaylist copies from the
          // service, rather than querying the service.
          final boolean active = this.audioService != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isActive(position);
          final AudioService.PlayerState state = this.playlist.playerState;
          // Play (15) is shown unless this row is already active and playing; pause needs Playing
          // or Preparing, and stop needs any state but Stopped.
          if (!active || state != AudioService.PlayerState.Playing) {
            contextMenu.add(15, position, 0, R.string.audio_context_menu_play);
          }
          if (active) {
            if (state == AudioService.PlayerState.Playing || state == AudioService.PlayerState.Preparing) {
              contextMenu.add(16, position, 0, R.string.audio_context_menu_pause);
            }
            if (state != AudioService.PlayerState.Stopped) {
              contextMenu.add(17, position, 0, R.string.audio_context_menu_stop);
            }
            if (this.audioService != null && this.audioService.getPosition() > 0) {
              contextMenu.add(18, position, 0, R.string.audio_context_menu_rewind);
            }
          }
          else if (this.audioCacheService.getPlaybackPosition(item.url) > 0) {
            contextMenu.add(18, position, 0, R.string.audio_context_menu_rewind);
          }
          // Delete (19) appears only when the cache service reports the file ready.
          if (item != null && this.audioCacheService.isFileReady(item.url)) {
            contextMenu.add(19, position, 0, R.string.audio_context_menu_delete);
          }
        }
      }
      if (this.sharePermitted) {
        contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }
  
  @Override
  protected String getActivityTitleForAnalytics() {
    return this.getString(R.string.Podcast37168_activity_title);
  }
  
  @Override
  protected String getActivityTypeForAnalytics() {
    return "Podcast";
  }
  
  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }
  
  @Override
  public String[] getParentClassNamesArray() {
    return this.getResources().getStringArray(R.array.activity_000_classes);
  }
  
  @Override
  protected boolean isDetailActivity() {
    return false;
  }
  
  @Override
  protected boolean isParentReachable() {
    return Podcast37168.activityHelper.isParentReachable(this, "material");
  }
  
  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }
  
  /**
   * Request 50 comes from requestWriteSettingsPermission. If writing is now allowed and a request
   * is recorded, the ringtone flow resumes and checks storage permission next. Otherwise the
   * request is dropped.
   */
  @Override
  public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
    if (requestCode == 50) {
      if (this.canWriteSettings()) {
        if (this.pendingRequestCode != -1 && this.pendingRequestArg != -1) {
          this.retryRingtoneAfterPermission(this.pendingRequestCode, this.pendingRequestArg);
        }
      }
      else {
        this.pendingRequestCode = -1;
        this.pendingRequestArg = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, intent);
  }
  
  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }
  
  /**
   * Play sends the service's play action for the current index (0 without a playlist). Prev and
   * next go to the service when it plays this playlist; otherwise they move the local playlist's
   * index and redraw the rows.
   */
  @Override
  public void onClick(final View view) {
    if (view != null) {
      final int id = view.getId();
      if (id == R.id.play) {
        if (this.audioService != null) {
          this.audioService.setPlaylist(this.playlist);
          this.audioService.playerType = 2;
          final Intent action = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
          action.putExtra("net.brirolin.quranmp3.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
          action.putExtra("net.brirolin.quranmp3.extra.PLAYER_TYPE", 2);
          this.startService(action);
          getAnalyticsEventName();
          this.getActivityTitleForAnalytics();
        }
      }
      else if (id == R.id.pause) {
        if (this.audioService != null) {
          this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
        }
      }
      else if (id == R.id.stop) {
        if (this.audioService != null) {
          this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        }
      }
      else if (id == R.id.prev) {
        if (this.isPlayingThisPlaylist()) {
          this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
        }
        else if (this.playlist != null) {
          this.playlist.previous();
          final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (id == R.id.next) {
        if (this.isPlayingThisPlaylist()) {
          this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
        }
        else if (this.playlist != null) {
          this.playlist.advance(Playlist.AdvanceReason.MANUAL);
          final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (id == R.id.indicator_shuffle) {
        // The order is set on this playlist, which the service plays and savePlaylist writes.
        final Playlist.ShuffleMode playbackOrder;
        final String message;
        // Any mode other than SEQUENTIAL counts as on, so a tap turns it back to SEQUENTIAL.
        // Without a playlist only the toast appears.
        if (this.getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
          playbackOrder = Playlist.ShuffleMode.SHUFFLE;
          message = this.getString(R.string.audio_shuffle_is_on);
        }
        else {
          playbackOrder = Playlist.ShuffleMode.SEQUENTIAL;
          message = this.getString(R.string.audio_shuffle_is_off);
        }
        if (this.playlist != null) {
          this.playlist.shuffleMode = playbackOrder;
        }
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
      }
      else if (id == R.id.indicator_repeat) {
        // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF. With no playlist the cycle starts
        // from OFF, so the first tap selects ONE_TRACK.
        final Playlist.RepeatMode repeatMode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
        switch (repeatMode) {
          case OFF: {
            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
            break;
          }
          case ONE_TRACK: {
            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
            break;
          }
          case ALL_TRACKS: {
            this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
            break;
          }
          default: {
            break;
          }
        }
      }
    }
  }
  
  /**
   * Groups: 1 to 3 sound types, 4 share, 6 track info, 11 download and play, 12 download, 13
   * cancel download, 14 and 15 play, 16 pause, 17 stop, 18 rewind, 19 delete. Unknown groups go to
   * the base class.
   */
  @Override
  public boolean onContextItemSelected(final MenuItem menuItem) {
    final int itemId = menuItem.getItemId();
    // Entries added by onCreateItemContextMenu use the row index as item id. An id of -1 goes to the
    // base class.
    if (itemId == -1) {
      return super.onContextItemSelected(menuItem);
    }
    final int groupId = menuItem.getGroupId();
    // Group 6 only records the item and opens dialog 3; onPrepareDialog for that dialog starts the
    // fetch.
    if (groupId == 6) {
      if (this.playlist != null) {
        final AudioItem item = this.playlist.getItem(itemId);
        if (item != null) {
          this.pendingTrackItem = item;
          this.showDialog(3);
        }
      }
      return true;
    }
    switch (groupId) {
      // The write-settings permission comes first. retryRingtoneAfterPermission then checks
      // storage permission before setting the sound.
      case 1: {
        if (this.ringtonePermitted) {
          if (this.canWriteSettings()) {
            this.retryRingtoneAfterPermission(1, itemId);
          }
          else {
            this.requestWriteSettingsPermission(1, itemId);
          }
        }
        break;
      }
      case 2: {
        if (this.notificationPermitted) {
          if (this.canWriteSettings()) {
            this.retryRingtoneAfterPermission(2, itemId);
          }
          else {
            this.requestWriteSettingsPermission(2, itemId);
          }
        }
        break;
      }
      case 3: {
        if (this.alarmPermitted) {
          if (this.canWriteSettings()) {
            this.retryRingtoneAfterPermission(3, itemId);
          }
          else {
            this.requestWriteSettingsPermission(3, itemId);
          }
        }
        break;
      }
      case 4: {
        if (this.sharePermitted) {
          Intent shareIntent = null;
          if (this.playlist != null) {
            final AudioItem item = this.playlist.getItem(itemId);
            if (item != null) {
              final String describeItem = this.describeItem(item);
              // Falls back to the listening_to string with the theme title when the description is
              // empty.
              final String shareText = describeItem.length() == 0
                  ? this.getString(R.string.listening_to, ThemeUtils.getThemeTitle(this, this.themeId)) : describeItem;
              shareIntent = new Intent("android.intent.action.SEND");
              shareIntent.setType("text/plain");
              shareIntent.putExtra("android.intent.extra.TEXT", shareText);
            }
            else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          }
          else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (shareIntent != null) {
            this.startActivity(shareIntent);
          }
        }
        break;
      }
      case 11: {
        if (this.playlist != null) {
          final AudioItem item = this.playlist.getItem(itemId);
          if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
            // Takes a fresh request code so this pending play intent is not merged with earlier
            // ones. Bound: the download is queued with the intent. Unbound: a DOWNLOAD start
            // intent carries it as AUTOPLAY_INTENT, with AUTOPLAY true.
            final int requestCode = RequestCodeGenerator.next();
            final PendingIntent playIntent = buildPlayPendingIntent(this, this.playlist, itemId, item.title, requestCode);
            if (playIntent != null) {
              if (this.audioCacheService != null) {
                this.audioCacheService.queueDownload(item.url, false, true, playIntent);
              }
              else {
                final Intent downloadIntent = new Intent("net.brirolin.quranmp3.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("net.brirolin.quranmp3.extra.FROM_URI", item.url);
                downloadIntent.putExtra("net.brirolin.quranmp3.extra.AUTOPLAY", true);
                downloadIntent.putExtra("net.brirolin.quranmp3.extra.AUTOPLAY_INTENT", playIntent);
                this.startService(downloadIntent);
              }
              getAnalyticsEventName();
              this.getActivityTitleForAnalytics();
            }
            else {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            }
          }
        }
        break;
      }
      case 12: {
        if (this.playlist != null) {
          final AudioItem item = this.playlist.getItem(itemId);
          if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
            // Without a bound cache service, a start intent asks for the download with AUTOPLAY
            // false.
            if (this.audioCacheService == null) {
              final Intent downloadIntent = new Intent("net.brirolin.quranmp3.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("net.brirolin.quranmp3.extra.FROM_URI", item.url);
              downloadIntent.putExtra("net.brirolin.quranmp3.extra.AUTOPLAY", false);
              this.startService(downloadIntent);
            }
            else {
              this.audioCacheService.download(item.url, false);
            }
          }
        }
        break;
      }
      case 13: {
        if (this.playlist != null && this.audioCacheService != null) {
          final AudioItem item = this.playlist.getItem(itemId);
          if (item != null) {
            this.audioCacheService.cancelDownload(item.url);
          }
        }
        break;
      }
      // Stream and play both go through playTrack, which adds the saved seek position.
      case 14:
      case 15: {
        this.playTrack(itemId);
        getAnalyticsEventName();
        this.getActivityTitleForAnalytics();
        break;
      }
      case 16:
      case 17: {
        // Pause and stop act only on the active row of the playlist the service is playing; the
        // service is prepared before the command intent is sent.
        if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isActive(itemId)) {
          this.audioService.playerType = 2;
          this.audioService.prepare(true);
          Intent commandIntent;
          if (groupId == 16) {
            commandIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
          }
          else {
            commandIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
          }
          this.startService(commandIntent);
        }
        break;
      }
      case 18: {
        // For the active row, the player seeks to 0 and the saved position resets. For other rows
        // only the saved position resets. Rows are redrawn when either happened.
        if (this.audioService != null && this.playlist != null) {
          boolean changed = false;
          if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isActive(itemId)) {
            this.audioService.playerType = 2;
            this.audioService.prepare(true);
            this.audioService.seekTo(0);
            if (this.audioCacheService != null) {
              this.audioCacheService.setPlaybackPosition(this.playlist.getItemKey(itemId), 0);
            }
            changed = true;
          }
          else if (this.audioCacheService != null) {
            this.audioCacheService.setPlaybackPosition(this.playlist.getItemKey(itemId), 0);
            changed = true;
          }
          if (changed) {
            final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      }
      case 19: {
        if (this.playlist != null) {
          final AudioItem item = this.playlist.getItem(itemId);
          if (item != null) {
            // Deletion falls back to a DELETE start intent when the cache service is not bound.
            if (this.audioCacheService == null) {
              final Intent intent = new Intent("net.brirolin.quranmp3.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
              intent.putExtra("net.brirolin.quranmp3.extra.FROM_URI", item.url);
              this.startService(intent);
            }
            else {
              this.audioCacheService.deleteCachedFile(item.url);
            }
          }
        }
        break;
      }
      default: {
        return super.onContextItemSelected(menuItem);
      }
    }
    return true;
  }
  
  /**
   * The recycler and its layout manager are set up before any refreshAdapter call. When the
   * manager is idle, an expandable playlist is loaded from JSON: max age 86,400,000 ms normally,
   * or 0 when the track info dialog was showing or being fetched. Otherwise the playlist is built
   * from resources and shown at once. While the manager is busy, no new request is made.
   */
  @Override
  public void onCreate(final Bundle bundle) {
    super.onCreate(bundle);
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
    this.setToolbarTitle(R.string.Podcast37168_activity_title);
    this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
    this.recyclerView.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);
    if (this.themeId == -1) {
      this.themeId = ThemeUtils.getThemeId(this);
    }
    boolean restoringTrackInfo;
    // These keys must match those written in onSaveInstanceState exactly.
    if (bundle != null) {
      restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
      this.showingTrackInfo = restoringTrackInfo;
      this.lastBadHtml = bundle.getString("LastBad7Html");
      this.pendingTrackItem = bundle.getParcelable("GettingTrackInfo");
      // A fetch still in progress also counts as restoring track info, which selects the 0 max age
      // below.
      if (this.pendingTrackItem != null) {
        restoringTrackInfo = true;
      }
      this.trackInfoTitle = bundle.getString("TrackInfoTitle");
      this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
      this.trackInfoArtist = bundle.getString("TrackInfoArtist");
      this.trackInfoYear = bundle.getString("TrackInfoYear");
      this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
      this.trackInfoDescription = bundle.getString("TrackInfoDescription");
      this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
      this.statusText = bundle.getString("StatusText");
      if (this.statusText != null) {
        this.setStatusText(this.statusText);
      }
      this.progressActive = bundle.getBoolean("StartProgressWhenActionReady");
      this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
      this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
    }
    else {
      restoringTrackInfo = false;
    }
    final Intent intent = this.getIntent();
    if (intent != null) {
      // Read on every create. autoPlayPending is reset below, so only an explicit index from the
      // intent triggers autoplay.
      this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    this.autoPlayPending = false;
    if (!Podcast37168_PlaylistManager.isLoading(this)) {
      this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast37168_track_types, R.array.Podcast37168_track_files);
      if (this.playlistExpandable) {
        this.needRefreshAction = true;
        this.loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
      }
      else {
        final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.folder = "Podcast37168/podcast_playlist_2";
        final Playlist.PlaylistBuilder withResources = playlistBuilder.fromResources(this, R.array.Podcast37168_track_files, R.array.Podcast37168_track_titles, R.array.Podcast37168_track_descriptions, R.array.Podcast37168_track_types);
        withResources.expandMode = Playlist.ExpandMode.MANUAL;
        withResources.shuffleMode = this.getPlaybackOrder();
        withResources.repeatMode = Playlist.RepeatMode.OFF;
        withResources.id = "net.brirolin.quranmp3.Podcast37168_Episode";
        this.playlist = withResources.build();
        this.refreshAdapter();
      }
    }
    else {
      // On a fresh start during a manager run, expandability is computed here because no bundle
      // holds it; progress is shown if the manager is expanding.
      if (bundle == null) {
        this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast37168_track_types, R.array.Podcast37168_track_files);
      }
      if (Podcast37168_PlaylistManager.isExpanding(this)) {
        this.startProgressAction();
      }
    }
    // Volume keys adjust the music stream while this screen is in front.
    this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.load(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    final Display defaultDisplay = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
    if (defaultDisplay != null) {
      this.displayRotation = defaultDisplay.getRotation();
    }
  }
  
  /**
   * Dialog 2 shows track info and dialog 3 is the fetching progress. Managed dialogs are created
   * once and reused, with onPrepareDialog run before each show. OK and cancel on dialog 2 both
   * clear showingTrackInfo, so the dialog is not restored after recreation.
   */
  @Override
  protected Dialog onCreateDialog(final int id) {
    Dialog dialog;
    switch (id) {
      case 2: {
        this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(final DialogInterface dialogInterface, final int which) {
            Podcast37168.this.showingTrackInfo = false;
          }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(final DialogInterface dialogInterface) {
            Podcast37168.this.showingTrackInfo = false;
          }
        }).create();
        break;
      }
      case 3: {
        final ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(this.getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        // Cancelling stops the fetch and removes the dialog, so the next showDialog(3) creates it
        // again.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(final DialogInterface dialogInterface) {
            if (Podcast37168.this.pendingTask != null) {
              Podcast37168.this.pendingTask.cancel(true);
              Podcast37168.this.pendingTask = null;
              Podcast37168.this.pendingTrackItem = null;
              Podcast37168.this.removeDialog(3);
            }
          }
        });
        break;
      }
      default: {
        dialog = super.onCreateDialog(id);
        break;
      }
    }
    return dialog;
  }
  
  /**
   * The share item is pinned to the toolbar or removed. The refresh item is kept only for
   * expandable playlists, and a deferred progress start runs here once that item exists.
   */
  @Override
  public boolean onCreateOptionsMenu(final Menu menu) {
    final MenuInflater menuInflater = this.getMenuInflater();
    menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
    if (this.shareMenuVisible) {
      final MenuItem item = menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (item != null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else {
      menu.removeItem(R.id.share);
    }
    if (this.needRefreshAction) {
      this.refreshMenuItem = menu.findItem(R.id.refresh);
      if (this.progressActive) {
        this.startProgressAction();
      }
    }
    else {
      this.refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(menuInflater, menu, true);
  }
  
  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.load(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
  }
  
  /**
   * Cancels any info fetch and drops the service reference before the base class finishes
   * destruction.
   */
  @Override
  public void onDestroy() {
    if (this.pendingTask != null) {
      this.pendingTask.cancel(true);
      this.pendingTask = null;
    }
    this.pendingTrackItem = null;
    this.audioService = null;
    super.onDestroy();
  }
  
  /**
   * goto_current_track opens the episode screen only when the service plays this playlist and an
   * index is set; the break inside that branch skips the no_current_track toast.
   */
  @Override
  public boolean onOptionsItemSelected(final MenuItem menuItem) {
    boolean handled = false;
    switch (menuItem.getItemId()) {
      case R.id.goto_current_track: {
        handled = true;
        if (this.playlist != null && this.audioService != null) {
          final boolean matches = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
          final int currentIndex = this.playlist.getCurrentIndex();
          if (matches && currentIndex != -1) {
            final Intent intent = new Intent(this, Podcast37168_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", currentIndex);
            Podcast37168_PlaylistManager.setLoadedPlaylist(this.playlist);
            this.startActivity(intent);
            break;
          }
        }
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        break;
      }
      case R.id.preferences: {
        this.startActivity(new Intent(this, PodcastPreferences.class));
        handled = true;
        break;
      }
      // Saves list position and player state before expanding, so they survive the playlist being
      // replaced.
      case R.id.refresh: {
        this.savePlayerState();
        this.expandPlaylist();
        getAnalyticsEventName();
        this.getActivityTitleForAnalytics();
        handled = true;
        break;
      }
      case R.id.repeat_mode_all: {
        if (this.playlist != null) {
          this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;
      }
      case R.id.repeat_mode_off: {
        if (this.playlist != null) {
          this.setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;
      }
      case R.id.repeat_mode_single: {
        if (this.playlist != null) {
          this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;
      }
      case R.id.share: {
        // Prefers the service's now-playing text, ignoring the no_track string, followed by the
        // current item's URL. Otherwise it describes the playlist's current item. With neither, it
        // falls back to the theme title.
        String description = "";
        if (this.audioService != null && this.audioService.hasCurrentTrack()) {
          final String trackTitle = this.audioService.getNowPlayingText();
          if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
            description = this.getString(R.string.listening_to, trackTitle);
          }
          final AudioItem currentItem = this.audioService.getCurrentItem();
          if (currentItem != null) {
            if (description.length() > 0) {
              description = description + " ";
            }
            description = description + currentItem.url;
          }
        }
        else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
          description = this.describeItem(this.playlist.getCurrent());
        }
        final String shareText = description.length() == 0
            ? this.getString(R.string.listening_to, ThemeUtils.getThemeTitle(this, this.themeId)) : description;
        final Intent intent = new Intent("android.intent.action.SEND");
        intent.setType("text/plain");
        intent.putExtra("android.intent.extra.TEXT", shareText);
        this.startActivity(intent);
        handled = true;
        break;
      }
      case R.id.shuffle_mode_off: {
        Playlist.ShuffleMode playbackOrder = Playlist.ShuffleMode.SEQUENTIAL;
        break;
      }
      case R.id.shuffle_mode_on: {
        Playlist.ShuffleMode playbackOrder = Playlist.ShuffleMode.SHUFFLE;
        break;
      }
      case R.id.stop: {
        if (this.audioService != null) {
          this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        }
        handled = true;
        break;
      }
      default: {
        break;
      }
    }
    // Unhandled items, or repeat items chosen with no playlist, go to the base class.
    return handled || super.onOptionsItemSelected(menuItem);
  }
  
  /**
   * Saves list position and player state on every pause.
   */
  @Override
  public void onPause() {
    super.onPause();
    this.savePlayerState();
    this.retainingInstance = false;
  }
  
  /**
   * For dialog 2, each of the five sections (title, artist, album, year, stream info, description)
   * is shown only when its field has text. For dialog 3, the fetch is started.
   */
  @Override
  protected void onPrepareDialog(final int id, final Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if (id == 2) {
      if (this.showingTrackInfo && this.trackInfoView != null) {
        final TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
        if (titleText != null) {
          // A missing title falls back to track_has_no_title instead of hiding the section.
          titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
        }
        final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
        final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
        final TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
        if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artistText != null) {
            artistText.setText(this.trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (artistHeading != null) {
            // GONE hides a section and frees its space; VISIBLE shows it. The same rule applies to every
            // optional section below.
            artistHeading.setVisibility(View.GONE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.GONE);
          }
          if (artistText != null) {
            artistText.setVisibility(View.GONE);
          }
        }
        final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
        final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
        final TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
        if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.VISIBLE);
          }
          if (albumText != null) {
            albumText.setText(this.trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.GONE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.GONE);
          }
          if (albumText != null) {
            albumText.setVisibility(View.GONE);
          }
        }
        final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
        final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
        final TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
        if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.VISIBLE);
          }
          if (yearText != null) {
            yearText.setText(this.trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.GONE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.GONE);
          }
          if (yearText != null) {
            yearText.setVisibility(View.GONE);
          }
        }
        final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
        final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
        final TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
        if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (shoutcastText != null) {
            shoutcastText.setText(this.trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.GONE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.GONE);
          }
          if (shoutcastText != null) {
            shoutcastText.setVisibility(View.GONE);
          }
        }
        final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
        final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
        final TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
        if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (descriptionText != null) {
            descriptionText.setText(this.trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            // The scroll is posted so it runs after the new text is laid out, when the scroll
            // range is known.
            final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              scrollView.post(new Runnable() {
                @Override
                public final void run() {
                  scrollView.scrollTo(0, Podcast37168.this.trackInfoScrollY);
                }
              });
            }
          }
          // Returns early; the code below only hides the description section.
          return;
        }
        if (descriptionHeading != null) {
          descriptionHeading.setVisibility(View.GONE);
        }
        if (descriptionLine != null) {
          descriptionLine.setVisibility(View.GONE);
        }
        if (descriptionText != null) {
          descriptionText.setVisibility(View.GONE);
        }
      }
    }
    else if (id == 3) {
      // Picks how to fetch. A null item posts MissingTrackRunnable. A live stream fetches remotely
      // unless its URL matches lastBadHtml. A bundled file reads an asset descriptor. Any other
      // item is read by LocalInfoTask from its URL.
      final AudioItem pendingTrackItem = this.pendingTrackItem;
      if (pendingTrackItem == null) {
        if (this.mainHandler != null) {
          this.mainHandler.post(new MissingTrackRunnable(this));
        }
        return;
      }
      if (pendingTrackItem.type.isLiveStream()) {
        if (this.isDifferentFromLastHtml(pendingTrackItem.url)) {
          this.pendingTrackItem = pendingTrackItem;
          final LiveStreamInfoCallback infoCallback = new LiveStreamInfoCallback(this, pendingTrackItem);
          final RemoteInfoTask pendingTask = new RemoteInfoTask(infoCallback);
          this.pendingTask = pendingTask;
          pendingTask.execute(new String[] { pendingTrackItem.url });
        }
        else {
          this.showTrackInfo(pendingTrackItem, StreamInfo.empty());
        }
        return;
      }
      this.pendingTrackItem = pendingTrackItem;
      final FileInfoCallback fileInfoCallback = new FileInfoCallback(this, pendingTrackItem);
      if (pendingTrackItem.isBundled()) {
        final AssetInfoTask assetTask = new AssetInfoTask(fileInfoCallback);
        this.pendingTask = assetTask;
        try {
          final String uri = pendingTrackItem.url;
          final String folder = this.playlist.folder;
          // Asset path: folder/url, or the URL alone for an empty or null folder. Example: folder
          // Podcast37168/podcast_playlist_2 and file ep1.mp3 give
          // Podcast37168/podcast_playlist_2/ep1.mp3.
          final String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
          assetTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
        }
        catch (IOException ex) {
          // On failure the pending state is cleared before posting AssetFailureRunnable, so no
          // dialog waits on a task that never started.
          ex.printStackTrace();
          this.pendingTask = null;
          this.pendingTrackItem = null;
          if (this.mainHandler != null) {
            this.mainHandler.post(new AssetFailureRunnable(this, pendingTrackItem));
          }
        }
        return;
      }
      final LocalInfoTask localTask = new LocalInfoTask(fileInfoCallback);
      this.pendingTask = localTask;
      localTask.execute(new String[] { pendingTrackItem.url });
    }
  }
  
  /**
   * Uses the same rule as the goto_current_track handler: visible only when the service plays this
   * playlist and a current index exists.
   */
  @Override
  public boolean onPrepareOptionsMenu(final Menu menu) {
    final MenuItem item = menu.findItem(R.id.goto_current_track);
    if (item != null) {
      boolean visible = false;
      if (this.playlist != null && this.audioService != null) {
        final boolean matches = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        final int currentIndex = this.playlist.getCurrentIndex();
        if (matches && currentIndex != -1) {
          visible = true;
        }
      }
      item.setVisible(visible);
    }
    return super.onPrepareOptionsMenu(menu);
  }
  
  /**
   * Codes 1 to 3 come from retryRingtoneAfterPermission and use the row stored in
   * pendingRequestArg.
   */
  @Override
  public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
    switch (requestCode) {
      case 1: {
        // Acts only when a result exists and the first grant is PERMISSION_GRANTED. The pending
        // values are cleared below either way, so a denial drops the request.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          this.setAsRingtone(this.pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      case 2: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          this.setAsRingtone(this.pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
      case 3: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          this.setAsRingtone(this.pendingRequestArg, RingtoneManager.TYPE_ALARM);
        }
        break;
      }
      default: {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
      }
    }
    this.pendingRequestCode = -1;
    this.pendingRequestArg = -1;
  }
  
  /**
   * Only for expandable playlists: EXPANDED status expands again, and SAVED reloads with a one-day
   * max age. Other statuses do nothing.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (this.playlistExpandable) {
      AdManager.resume();
      final PlaylistStatus status = Podcast37168_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        this.expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED) {
        this.loadPlaylist(86400000L);
      }
    }
  }
  
  @Override
  protected void onRestoreInstanceState(final Bundle bundle) {
    super.onRestoreInstanceState(bundle);
  }
  
  @Override
  public void onResume() {
    super.onResume();
  }
  
  /**
   * Marks a configuration-change restart; onPause clears the flag.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    this.retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }
  
  /**
   * The scroll offset is captured only while the info dialog shows; otherwise the key is absent
   * and onCreate restores 0.
   */
  @Override
  public void onSaveInstanceState(final Bundle bundle) {
    super.onSaveInstanceState(bundle);
    if (this.pendingTrackItem != null) {
      bundle.putParcelable("GettingTrackInfo", this.pendingTrackItem);
    }
    bundle.putString("LastBad7Html", this.lastBadHtml);
    bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    if (this.showingTrackInfo && this.trackInfoView != null) {
      final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        this.trackInfoScrollY = scrollView.getScrollY();
        bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }
    bundle.putString("TrackInfoTitle", this.trackInfoTitle);
    bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
    bundle.putString("TrackInfoArtist", this.trackInfoArtist);
    bundle.putString("TrackInfoYear", this.trackInfoYear);
    bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    bundle.putString("TrackInfoDescription", this.trackInfoDescription);
    bundle.putBoolean("StartProgressWhenActionReady", this.progressActive);
    bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
    bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    bundle.putString("StatusText", this.statusText);
  }
  
  /**
   * Binds the audio service with its START action unless already bound or binding. The cache
   * service is started as well as bound, so onStop's unbind alone does not end it; BIND_IMPORTANT
   * raises its priority while bound.
   */
  @Override
  public void onStart() {
    super.onStart();
    this.playerType = PodcastPreferences.getDefaultPlayMode(this);
    if (!this.serviceBound && !this.serviceBindRequested) {
      this.serviceBindRequested = true;
      final Intent intent = new Intent("net.brirolin.quranmp3.audio.action.START", null, this, AudioService.class);
      intent.putExtra("net.brirolin.quranmp3.extra.PLAYER_TYPE", 2);
      this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
    }
    if (!this.cacheBound && !this.cacheBindRequested) {
      this.cacheBindRequested = true;
      final Intent cacheIntent = new Intent("net.brirolin.quranmp3.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
      this.startService(cacheIntent);
      this.bindService(cacheIntent, this.cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
    }
    else if (this.cacheBound && this.audioCacheService != null) {
      this.audioCacheService.selectFile("audio_cache.dat");
      this.audioCacheService.mergeAndDelete("Podcast37168_cache.dat");
    }
    // Each receiver is registered only when its field is null, which prevents double registration
    // with LocalBroadcastManager.
    if (this.cacheReceiver == null) {
      final IntentFilter intentFilter = new IntentFilter("net.brirolin.quranmp3.AudioCache.broadcast.DOWNLOADED");
      intentFilter.addAction("net.brirolin.quranmp3.AudioCache.broadcast.STATUS_CHANGE");
      intentFilter.addAction("net.brirolin.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
      intentFilter.addAction("net.brirolin.quranmp3.AudioCache.broadcast.DELETED");
      intentFilter.addAction("net.brirolin.quranmp3.AudioCache.broadcast.LOADED");
      intentFilter.addAction("net.brirolin.quranmp3.AudioCache.broadcast.CANCELLED");
      intentFilter.addAction("net.brirolin.quranmp3.AudioCache.broadcast.ERROR");
      intentFilter.addCategory("android.intent.category.DEFAULT");
      this.cacheReceiver = new AudioCacheServiceReceiver();
      if (this.cacheReceiver != null) {
        this.broadcastManager.registerReceiver(this.cacheReceiver, intentFilter);
      }
    }
    if (this.audioServiceReceiver == null) {
      final IntentFilter audioServiceFilter = new IntentFilter("net.brirolin.quranmp3.broadcast.STATE_CHANGED");
      audioServiceFilter.addAction("net.brirolin.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
      audioServiceFilter.addAction("net.brirolin.quranmp3.broadcast.POSITION_CHANGED");
      audioServiceFilter.addAction("net.brirolin.quranmp3.broadcast.TRACK_CHANGED");
      audioServiceFilter.addAction("net.brirolin.quranmp3.broadcast.ERROR");
      audioServiceFilter.addCategory("android.intent.category.DEFAULT");
      this.audioServiceReceiver = new AudioServiceReceiver();
      if (this.audioServiceReceiver != null) {
        this.broadcastManager.registerReceiver(this.audioServiceReceiver, audioServiceFilter);
      }
    }
    if (this.ringtoneReceiver == null) {
      final IntentFilter ringtoneFilter = new IntentFilter("net.brirolin.quranmp3.SetRingtoneService.RINGTONE_SET");
      ringtoneFilter.addAction("net.brirolin.quranmp3.SetRingtoneService.ERROR");
      ringtoneFilter.addCategory("android.intent.category.DEFAULT");
      this.ringtoneReceiver = new SetRingtoneReceiver();
      if (this.ringtoneReceiver != null) {
        this.broadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
      }
    }
    if (this.playlistReceiver == null) {
      final IntentFilter playlistFilter = new IntentFilter("net.brirolin.quranmp3.Podcast37168.PlaylistManager.broadcast.PLAYLIST_LOADED");
      playlistFilter.addAction("net.brirolin.quranmp3.Podcast37168.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      playlistFilter.addAction("net.brirolin.quranmp3.Podcast37168.PlaylistManager.broadcast.PLAYLIST_SAVED");
      playlistFilter.addAction("net.brirolin.quranmp3.Podcast37168.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      playlistFilter.addAction("net.brirolin.quranmp3.Podcast37168.PlaylistManager.broadcast.ERROR");
      playlistFilter.addCategory("android.intent.category.DEFAULT");
      this.playlistReceiver = new PlaylistManagerReceiver();
      if (this.playlistReceiver != null) {
        this.broadcastManager.registerReceiver(this.playlistReceiver, playlistFilter);
      }
    }
  }
  
  /**
   * Saves an expandable playlist unless a save is already running. Order matters: the adapter
   * drops the cache service and AudioCacheService.requestSave receives the reference before the
   * field is cleared.
   */
  @Override
  public void onStop() {
    super.onStop();
    if (this.playlistExpandable && !Podcast37168_PlaylistManager.isSaving(this)) {
      this.savePlaylist();
    }
    if (this.loadCacheTask != null) {
      this.loadCacheTask.cancel(true);
      this.loadCacheTask = null;
    }
    if (this.serviceBindRequested) {
      this.unbindService(this.audioServiceConnection);
      this.serviceBound = false;
      this.serviceBindRequested = false;
    }
    final PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
    if (adapter != null) {
      adapter.setCacheSource(null);
    }
    AudioCacheService.requestSave(this, this.audioCacheService);
    if (this.cacheBindRequested) {
      this.unbindService(this.cacheServiceConnection);
      this.cacheBound = false;
      this.cacheBindRequested = false;
      this.audioCacheService = null;
    }
    if (this.cacheReceiver != null) {
      this.broadcastManager.unregisterReceiver(this.cacheReceiver);
      this.cacheReceiver = null;
    }
    if (this.audioServiceReceiver != null) {
      this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
      this.audioServiceReceiver = null;
    }
    if (this.ringtoneReceiver != null) {
      this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
      this.ringtoneReceiver = null;
    }
    if (this.playlistReceiver != null) {
      this.broadcastManager.unregisterReceiver(this.playlistReceiver);
      this.playlistReceiver = null;
    }
    // Drops cached views and stops progress; onStart and onCreateOptionsMenu set them up again.
    this.trackTitleView = null;
    this.seekBar = null;
    this.stopProgressAction();
  }
  
  /**
   * -1 means no color, so the previous value is kept.
   */
  @Override
  protected void onToolbarSwatchReady(final int toolbarColor, final int textColor) {
    if (toolbarColor != -1) {
      this.toolbarColor = toolbarColor;
    }
  }
  
  @Override
  protected void onUserLeaveHint() {
  }
  
  /**
   * onCreate looks up R.id.recycler right after super.onCreate returns, so this layout must be in
   * place by then.
   */
  @Override
  protected void setContentView() {
    this.setContentView(R.layout.audio_main);
  }
  
  /**
   * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      final String action = intent.getAction();
      if (!"net.brirolin.quranmp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "net.brirolin.quranmp3.SetRingtoneService.ERROR".equals(action);
      }
    }
  }
  
  /**
   * LOADED and EXPANDED swap in the manager's playlist with repeat OFF and the current shuffle
   * order, reconcile it with the service and refresh the list; only LOADED saves it again.
   * NOT_LOADED triggers an expansion. An ERROR with status ERROR_EXPANDING stops progress.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      final String action = intent.getAction();
      boolean reattach = true;
      if ("net.brirolin.quranmp3.Podcast37168.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Reattaching is decided against the old playlist: it is skipped when there is no service,
        // or when the service plays a playlist other than ours.
        if (Podcast37168.this.audioService == null
            || Podcast37168.this.audioService.getPlaylist() != null && !Podcast37168.this.audioService.getPlaylist().isSamePlaylist(Podcast37168.this.playlist)) {
          reattach = false;
        }
        final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        // Read before the playlist field is replaced, so the new playlist keeps the old shuffle
        // order.
        final Playlist.ShuffleMode playbackOrder = Podcast37168.this.getPlaybackOrder();
        final Playlist loadedPlaylist = Podcast37168_PlaylistManager.getLoadedPlaylist();
        if (loadedPlaylist != null) {
          Podcast37168.this.playlist = loadedPlaylist;
          Podcast37168.this.playlist.repeatMode = repeatMode;
          Podcast37168.this.playlist.shuffleMode = playbackOrder;
          Podcast37168.this.reconcilePlaylist(Podcast37168.this.playlist);
          Podcast37168.this.refreshAdapter();
          Podcast37168.this.savePlaylist();
          if (reattach) {
            Podcast37168.this.audioService.setPlaylist(Podcast37168.this.playlist);
            Podcast37168.this.audioService.playerType = 2;
          }
          Podcast37168.this.supportInvalidateOptionsMenu();
        }
        return;
      }
      if ("net.brirolin.quranmp3.Podcast37168.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        Podcast37168.this.expandPlaylist();
        return;
      }
      if ("net.brirolin.quranmp3.Podcast37168.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        if (Podcast37168.this.audioService == null
            || Podcast37168.this.audioService.getPlaylist() != null && !Podcast37168.this.audioService.getPlaylist().isSamePlaylist(Podcast37168.this.playlist)) {
          reattach = false;
        }
        final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        final Playlist.ShuffleMode playbackOrder = Podcast37168.this.getPlaybackOrder();
        final Playlist loadedPlaylist = Podcast37168_PlaylistManager.getLoadedPlaylist();
        if (loadedPlaylist != null) {
          Podcast37168.this.playlist = loadedPlaylist;
          Podcast37168.this.playlist.repeatMode = repeatMode;
          Podcast37168.this.playlist.shuffleMode = playbackOrder;
          Podcast37168.this.reconcilePlaylist(Podcast37168.this.playlist);
          Podcast37168.this.refreshAdapter();
          if (reattach) {
            Podcast37168.this.audioService.setPlaylist(Podcast37168.this.playlist);
            Podcast37168.this.audioService.playerType = 2;
          }
          Podcast37168.this.supportInvalidateOptionsMenu();
        }
        Podcast37168.this.stopProgressAction();
        return;
      }
      // SAVED needs no action. For ERROR, PlaylistStatus.valueOf throws on a status name that is
      // not an enum constant.
      if (!"net.brirolin.quranmp3.Podcast37168.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
          && "net.brirolin.quranmp3.Podcast37168.PlaylistManager.broadcast.ERROR".equals(action)) {
        final String statusName = intent.getStringExtra("net.brirolin.quranmp3.PlaylistManager.extra.STATUS");
        if (statusName != null) {
          final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
          switch (status) {
            case ERROR_EXPANDING: {
              Podcast37168.this.stopProgressAction();
              break;
            }
            default: {
              break;
            }
          }
        }
      }
    }
  }
  
  /**
   * STATUS_CHANGE redraws the rows. DELETED shows a toast when the URL is in this playlist. LOADED
   * for either cache file reloads cache state and redraws. ERROR shows its message. CANCELLED does
   * nothing.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      final String action = intent.getAction();
      if ("net.brirolin.quranmp3.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
        final RecyclerView.Adapter adapter = Podcast37168.this.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      if (!"net.brirolin.quranmp3.AudioCache.broadcast.DOWNLOADED".equals(action)
          && !"net.brirolin.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
        if ("net.brirolin.quranmp3.AudioCache.broadcast.DELETED".equals(action)) {
          final String uri = intent.getStringExtra("net.brirolin.quranmp3.extra.FROM_URI");
          if (uri != null && uri.length() > 0 && Podcast37168.this.playlist != null && Podcast37168.this.playlist.indexOf(uri) != -1) {
            Toast.makeText(Podcast37168.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
          }
          return;
        }
        if ("net.brirolin.quranmp3.AudioCache.broadcast.LOADED".equals(action)) {
          final String fileName = intent.getStringExtra("net.brirolin.quranmp3.extra.FILENAME");
          if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast37168_cache.dat"))) {
            Podcast37168.this.loadCacheState();
            final RecyclerView.Adapter adapter = Podcast37168.this.recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
          return;
        }
        if (!"net.brirolin.quranmp3.AudioCache.broadcast.CANCELLED".equals(action)
            && "net.brirolin.quranmp3.AudioCache.broadcast.ERROR".equals(action)) {
          final String errorMessage = intent.getStringExtra("net.brirolin.quranmp3.extra.ERROR_MESSAGE");
          if (errorMessage != null && errorMessage.length() > 0) {
            Toast.makeText(Podcast37168.this, errorMessage, Toast.LENGTH_LONG).show();
          }
        }
        return;
      }
      final String uri = intent.getStringExtra("net.brirolin.quranmp3.extra.FROM_URI");
      if (uri != null && uri.length() > 0 && Podcast37168.this.playlist != null) {
        Podcast37168.this.playlist.indexOf(uri);
      }
    }
  }
  
  /**
   * Every broadcast is ignored unless the service plays this playlist. State changes redraw the
   * rows, position changes move the seek bar and time text, and errors replace the status text.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      final String action = intent.getAction();
      if (!Podcast37168.this.isPlayingThisPlaylist()) {
        return;
      }
      if ("net.brirolin.quranmp3.broadcast.STATE_CHANGED".equals(action)) {
        intent.getStringExtra("net.brirolin.quranmp3.extra.STATE");
        intent.getIntExtra("net.brirolin.quranmp3.extra.PLAYER_TYPE", 0);
        final RecyclerView.Adapter adapter = Podcast37168.this.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      if ("net.brirolin.quranmp3.broadcast.POSITION_CHANGED".equals(action)) {
        if (Podcast37168.this.seekBar != null) {
          final int position = intent.getIntExtra("net.brirolin.quranmp3.extra.SEEK_POSITION", 0);
          Podcast37168.this.seekBar.setProgress(position);
          Podcast37168.this.setCurrentTimeText(TimeFormat.formatTime(position));
        }
        return;
      }
      if ("net.brirolin.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        return;
      }
      if (!"net.brirolin.quranmp3.broadcast.TRACK_CHANGED".equals(action)
          && "net.brirolin.quranmp3.broadcast.ERROR".equals(action)) {
        final String errorMessage = intent.getStringExtra("net.brirolin.quranmp3.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          Podcast37168.this.setStatusText(errorMessage);
        }
      }
    }
  }
  
  /**
   * Reconciles the cache service's entries for this playlist with the disk, the network and the
   * player, off the UI thread. It reads the activity's fields directly, the two services once, and
   * returns true when any entry changed.
   */
  final class LoadCacheStateTask extends AsyncTask<Void, Void, Boolean>
  {
    /**
     * Created by loadCacheState and started with no arguments.
     */
    public LoadCacheStateTask() {
    }
    
    /**
     * With a service, each row's cache entry is reconciled: pinning follows the Wi-Fi and file
     * check, queued rows download when allowed, and playing or streaming rows that are not current
     * become STOPPED. The current row takes STREAMING, PLAYING or PAUSED from the service. Without
     * a service only pinning is checked. Example: DOWNLOADED, Wi-Fi only and file present gives
     * pinned and a true result.
     */
    @Override
    protected final Boolean doInBackground(final Void... array) {
      // Read once: onStop and onDestroy clear these fields on the UI thread while this loop runs.
      final AudioCacheService audioCacheService = Podcast37168.this.audioCacheService;
      final AudioService audioService = Podcast37168.this.audioService;
      final Playlist playlist = Podcast37168.this.playlist;
      boolean changed = false;
      if (playlist != null && audioCacheService != null) {
        final boolean onWifi = ConnectivityUtil.isWifiOnly();
        final boolean downloadAllowed = ConnectivityUtil.isDownloadAllowed();
        if (audioService != null) {
          final boolean matches = Podcast37168.this.playlist.isSamePlaylist(audioService.getPlaylist());
          // When the service plays another playlist, rows are compared with AudioItem.empty(), so
          // no row is treated as current.
          final AudioItem currentItem = matches ? audioService.getCurrentItem() : AudioItem.empty();
          final int size = Podcast37168.this.playlist.size();
          for (int i = 0; i < size && !this.isCancelled(); i++) {
            final AudioItem audioItem = Podcast37168.this.playlist.getItem(i);
            if (audioItem == null) {
              continue;
            }
            final String uri = audioItem.url;
            final boolean sameAs = audioItem.isSameAs(currentItem);
            if (audioCacheService.hasItem(uri)) {
              final CacheItem item = audioCacheService.getItem(uri);
              if (item.pinned) {
                // A pinned item stays pinned only while isWifiOnly() holds and its file exists on
                // disk; otherwise it is unpinned.
                if (!(onWifi && Podcast37168.this.isCachedFileOnDisk(item.fileName))) {
                  audioCacheService.setItemPinned(uri, false);
                  changed = true;
                }
              }
              else if (item.state == CacheItem.ItemState.DOWNLOADED) {
                // An unpinned downloaded entry is pinned when the check passes and otherwise reset
                // to NONE; both count as a change.
                if (onWifi && Podcast37168.this.isCachedFileOnDisk(item.fileName)) {
                  audioCacheService.setItemPinned(uri, true);
                }
                else {
                  audioCacheService.setItemState(uri, CacheItem.ItemState.NONE);
                }
                changed = true;
              }
              final CacheItem.ItemState state = item.state;
              // A queued entry downloads only when downloads are allowed and the item is
              // downloadable and not a live stream.
              if (downloadAllowed && state == CacheItem.ItemState.QUEUED) {
                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                  audioCacheService.download(audioItem.url, false);
                }
              }
              else if ((state == CacheItem.ItemState.PLAYING || state == CacheItem.ItemState.STREAMING) && (!matches || !sameAs)) {
                audioCacheService.setItemState(uri, CacheItem.ItemState.STOPPED);
                changed = true;
              }
            }
            if (matches && sameAs) {
              if (audioService.isPlaying()) {
                if (audioService.isStreaming()) {
                  audioCacheService.setItemState(uri, CacheItem.ItemState.STREAMING);
                }
                else {
                  audioCacheService.setItemState(uri, CacheItem.ItemState.PLAYING);
                }
                changed = true;
              }
              else if (audioService.isPaused()) {
                audioCacheService.setItemState(uri, CacheItem.ItemState.PAUSED);
                changed = true;
              }
            }
          }
        }
        else {
          final int size = Podcast37168.this.playlist.size();
          for (int i = 0; i < size && !this.isCancelled(); i++) {
            final AudioItem audioItem = Podcast37168.this.playlist.getItem(i);
            if (audioItem == null) {
              continue;
            }
            final String uri = audioItem.url;
            if (audioCacheService.hasItem(uri)) {
              final CacheItem cacheItem = audioCacheService.getItem(uri);
              if (cacheItem.pinned) {
                if (onWifi && Podcast37168.this.isCachedFileOnDisk(cacheItem.fileName)) {
                  // Pinned with the check passing: no change, so the continue skips setting
                  // changed.
                  continue;
                }
                audioCacheService.setItemPinned(uri, false);
              }
              else {
                if (cacheItem.state != CacheItem.ItemState.DOWNLOADED) {
                  continue;
                }
                if (onWifi && Podcast37168.this.isCachedFileOnDisk(cacheItem.fileName)) {
                  audioCacheService.setItemPinned(uri, true);
                }
                else {
                  audioCacheService.setItemState(uri, CacheItem.ItemState.NONE);
                }
              }
              changed = true;
            }
          }
        }
      }
      return changed;
    }
    
    @Override
    protected final void onCancelled() {
    }
    
    /**
     * Redraws only when the task was not cancelled and something changed.
     */
    @Override
    protected final void onPostExecute(final Boolean changed) {
      if (!this.isCancelled() && changed && Podcast37168.this.recyclerView != null) {
        final RecyclerView.Adapter adapter = Podcast37168.this.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
