/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread and
 * reports each outcome through LocalBroadcastManager. Each step records a PlaylistStatus twice: in
 * the volatile status field and in private shared preferences. Other components can therefore poll
 * it through readStatus and the isLoading, isExpanding and isSaving helpers without binding. A
 * successful load or expand replaces the static currentPlaylist, which later EXPAND and SAVE
 * intents work on, so one of those (or setCurrentPlaylist) has to happen first. A CANCEL intent is
 * caught in onStartCommand on the main thread, which flags the active loader or expander and stops
 * the service.
 */
package net.brirolin.quranmp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1600375346_a1fdd02748_PlaylistManager extends IntentService {

	public static final String ACTION_PREFIX =
			"net.brirolin.quranmp3.Audioplayer_1600375346_a1fdd02748.PlaylistManager.";

	private static final String PREFERENCES_NAME =
			"net.brirolin.quranmp3.Audioplayer_1600375346_a1fdd02748.PlaylistManager";

	/**
	 * CANCEL is also passed on to super.onStartCommand and queued, but onHandleIntent has no
	 * branch for it, so it does nothing there.
	 */
	private static final String ACTION_LOAD		= ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND	= ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE		= ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL	= ACTION_PREFIX + "action.CANCEL";

	public static final String EXTRA_PREFIX = "net.brirolin.quranmp3.PlaylistManager.";

	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

	private static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";
	public static final String BROADCAST_ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";

	private static final String STATUS_PREFERENCE_KEY = "STATUS";

	/**
	 * 24 hours; used as the staleness limit only when a LOAD intent carries no
	 * EXTRA_MAX_AGE_MILLISECS.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	private LocalBroadcastManager broadcaster;
	/**
	 * Volatile because the worker thread writes these while onDestroy and onStartCommand read or
	 * change them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Static, so it outlives a service instance that stops once its queue drains and is shared by
	 * every instance in the process.
	 */
	private static Playlist currentPlaylist;

	public Audioplayer_1600375346_a1fdd02748_PlaylistManager() {
		super(Audioplayer_1600375346_a1fdd02748_PlaylistManager.class.getSimpleName());
	}

	/**
	 * A max age of 0 turns off the staleness test, since loadPlaylist only checks age when
	 * maxAgeMillis is above zero.
	 */
	static Intent createLoadIntent(Context context, String playlist_filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1600375346_a1fdd02748_PlaylistManager.class);
		intent.putExtra(Audioplayer_1600375346_a1fdd02748_PlaylistManager.EXTRA_FILENAME, playlist_filename);
		intent.putExtra(Audioplayer_1600375346_a1fdd02748_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);	// Ignore staleness.
		return intent;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Returns null when the file is stale, missing, unreadable, cancelled or failed. If the loader
	 * is cancelled or fails without an exception, status stays at whatever the caller set, LOADING
	 * in onHandleIntent.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		long now;
		long ageMillis;
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before the load, so age is measured from when loading began.
				now = System.currentTimeMillis();

				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					ageMillis = now - loader.timestamp;
					// Example: with maxAgeMillis 86400000 and a timestamp 30 hours old, the age is
					// 108000000, which exceeds the limit, so the result is STALE and null. A
					// timestamp in the future gives a negative age and is also treated as stale.
					if (maxAgeMillis > 0L && (ageMillis < 0L || ageMillis > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.storeLoadedPlaylist(playlist);

					return playlist;
				}
			} catch (FileNotFoundException ex) {

				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {

				ex.printStackTrace();

				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads preferences instead of the field, so it works from any component. A missing key yields
	 * UNKNOWN; a stored value is a name written by saveStatus.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs;

		prefs = cw.getSharedPreferences(
				Audioplayer_1600375346_a1fdd02748_PlaylistManager.PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_PREFERENCE_KEY)) {
			currentStatus = PlaylistStatus.valueOf(
					prefs.getString(STATUS_PREFERENCE_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return currentStatus;
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Carries the current status name so receivers can tell which failure happened; callers set
	 * the status before calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * commit writes synchronously, so readStatus sees the new value before the broadcast that
	 * follows a setStatus call.
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs;
		SharedPreferences.Editor prefsEditor;

		prefs = getSharedPreferences(
				Audioplayer_1600375346_a1fdd02748_PlaylistManager.PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(key, status.name());
				prefsEditor.commit();
			}
		}
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audioplayer_1600375346_a1fdd02748_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename skips saving and reports ERROR_SAVING. Otherwise
	 * the playlist is wrapped in a new loader held in the shared loader field, and onDestroy
	 * leaves that loader alone while status is SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean errorSaving = false;

		if (playlist == null || filename == null || "".equals(filename)) {
			errorSaving = true;
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			} else {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException ex) {
					ex.printStackTrace();
					errorSaving = true;
				}
			}
		}
		if (errorSaving) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Updates the in-memory field first, then persists it for readStatus.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS_PREFERENCE_KEY, status);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper cw) {
		return readStatus(cw) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts here and in isSaving, so during an expansion both return true.
	 */
	static boolean isLoading(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {

		// Cancel any load still in progress unless a save is under way.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			// Sets the state directly; the expander below is stopped through its cancel method
			// instead.
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}

		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename;
		String playlist_ID;
		String actionStr;
		Playlist playlist = null;
		Playlist source;
		long maxAgeMillis;
		int files_res_id, titles_res_id, descriptions_res_id, track_types_res_id;
		boolean save_after_expanding;
		Resources resources;

		if (intent != null) {
			actionStr = intent.getAction();
			if (ACTION_LOAD.equals(actionStr)) {
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(
						Audioplayer_1600375346_a1fdd02748_PlaylistManager.EXTRA_FILENAME);
				maxAgeMillis = intent.getLongExtra(
						Audioplayer_1600375346_a1fdd02748_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
						Audioplayer_1600375346_a1fdd02748_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS);
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillis);

					// A cancel may arrive through the flag set in onStartCommand or through a
					// cancelled loader or expander; any of these turns the result into
					// CANCELLED_LOADING.
					if (!cancelled && (loader == null || !loader.isCancelled())
							&& (expander == null || !expander.isCancelled())) {

						if (playlist != null) {
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(
										Audioplayer_1600375346_a1fdd02748_PlaylistManager.BROADCAST_ACTION_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								broadcastIntent.putExtra(
										Audioplayer_1600375346_a1fdd02748_PlaylistManager.EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(
										Audioplayer_1600375346_a1fdd02748_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
								broadcaster.sendBroadcast(broadcastIntent);
							}
						} else {
							// The status sent here is STALE, NOT_FOUND or ERROR_LOADING from
							// loadPlaylist, or still LOADING if the loader failed without an
							// exception.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(
									Audioplayer_1600375346_a1fdd02748_PlaylistManager.BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(
									Audioplayer_1600375346_a1fdd02748_PlaylistManager.EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(
									Audioplayer_1600375346_a1fdd02748_PlaylistManager.EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					// A missing or empty filename is reported as a load error without touching the
					// loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(actionStr)) {
				setStatus(PlaylistStatus.EXPANDING);
				source = currentPlaylist;
				if (source != null) {
					playlist_ID = source.id;
					// Resource ids default to 0 when the extra is absent.
					files_res_id = intent.getIntExtra(
							Audioplayer_1600375346_a1fdd02748_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					titles_res_id = intent.getIntExtra(
							Audioplayer_1600375346_a1fdd02748_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					descriptions_res_id = intent.getIntExtra(
							Audioplayer_1600375346_a1fdd02748_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					track_types_res_id = intent.getIntExtra(
							Audioplayer_1600375346_a1fdd02748_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(
							Audioplayer_1600375346_a1fdd02748_PlaylistManager.EXTRA_FILENAME);
					// A null filename passes the empty-string check. If the flag is set,
					// savePlaylist then rejects it and broadcasts ERROR_SAVING after EXPANDED.
					save_after_expanding = !"".equals(filename) && intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING, false);
					// This catches a cancel that arrived before expansion began.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
						playlist = null;
						return;
					} else if (source == null || (resources = getResources()) == null) {
						playlist = null;
					} else {
						expander = new Playlist.PlaylistExpander(source.id, source.folder);
						if (expander != null) {
							// The extras must name existing string-array resources, because
							// Resources.getStringArray throws NotFoundException for an id it
							// cannot find.
							String files[] = resources.getStringArray(files_res_id);
							String titles[] = resources.getStringArray(titles_res_id);
							String descriptions[] = resources.getStringArray(descriptions_res_id);
							String track_types[] = resources.getStringArray(track_types_res_id);

							/*
							 * Carry the current playlist's state over to the expanded one.
							 */
							expander.title = source.title;
							expander.creator = source.creator;
							expander.description = source.description;
							expander.info = source.info;

							playlist = expander.expand(files, titles, descriptions, track_types).build();
						} else {
							playlist = null;
						}
					}
					// Checked after expand returns, because onStartCommand or onDestroy can call
					// expander.cancel() from the main thread while expand runs.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist_ID);
					} else if (playlist != null) {

						setStatus(PlaylistStatus.EXPANDED);

						// Hands the unexpanded source to AudioService before currentPlaylist is
						// replaced by the expanded one below.
						AudioService.storeBasePlaylist(source);

						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(
									Audioplayer_1600375346_a1fdd02748_PlaylistManager.BROADCAST_ACTION_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra(
									Audioplayer_1600375346_a1fdd02748_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
						// Runs after the EXPANDED broadcast, so status moves from EXPANDED to
						// SAVING, then to SAVED or ERROR_SAVING.
						if (save_after_expanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlist_ID);
					}
				} else {
					// No playlist has been loaded or set, so there is nothing to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(actionStr)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
				// ERROR_SAVING.
				playlist = currentPlaylist;
				filename = intent.getStringExtra(
						Audioplayer_1600375346_a1fdd02748_PlaylistManager.EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
