/*
 * Owns the active audio cache map, turns requests into work for helper services, and relays their
 * results as local broadcasts. Requests arrive as onStartCommand actions or as direct calls
 * through the binder. Downloads go to FileDownloader, saves to AudioCacheSaver, and loads and
 * merges to AudioCacheLoader. Downloads that finish for a different cache file go to
 * AudioCacheUpdater. Four inner receivers take those helpers' broadcasts, update item states in
 * currentCache and re-broadcast AudioCache events. foregroundCount and activeDownloads hold the
 * foreground notification while downloads run, and when the count reaches zero a changed cache is
 * saved and the notification removed.
 */
package net.brirolin.quranmp3;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheController {
	/**
	 * Name of the private SharedPreferences file that holds the not-found marks written by
	 * markNotFound and read by isMarkedNotFound.
	 */
	private static final String SHARED_PREF_TAG = "AudioCacheService";

	/**
	 * Map from cache file name to its in-memory cache, created on first use by registerCache. It
	 * is static, so getCacheMap and registerCache work without a service instance and entries
	 * outlive any one instance. It stays null until the first registration.
	 */
	private static Map<String, AudioCacheMap> cacheRegistry;

	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Number of queued downloads still holding the foreground notification.
	 * showForegroundNotification raises it, the receivers lower it when a download ends, and it is
	 * clamped at zero.
	 */
	private int foregroundCount;

	/**
	 * Package-private and set in onCreate; every broadcast helper and receiver sends through it,
	 * so it must be set before any of them runs.
	 */
	LocalBroadcastManager localBroadcaster;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * Name of the save in flight, or empty. startSaver ignores another request for the same name
	 * until a saver result clears it.
	 */
	private String savingFileName;
	/**
	 * Name of the load in flight, or empty. loadFile ignores a repeat request for it until a
	 * loader result clears it.
	 */
	private String loadingFileName;
	/**
	 * Time of the last completed save, copied from saveStartTime when SAVED arrives, and compared
	 * with lastChangeTime by hasChangedSinceSave.
	 */
	private long lastSaveTime;
	/** When the save in flight started; a change after it is not in that save. */
	private long saveStartTime;
	/**
	 * Time of the most recent status change or completed load. A value later than lastSaveTime
	 * means there are unsaved changes.
	 */
	private long lastChangeTime;
	/**
	 * Name of a load waiting behind a save. Each saver result loads a non-empty value and clears
	 * it, and loadFile clears it when it starts that same name.
	 */
	private String pendingFileName = "";
	/**
	 * Keys of downloads this service queued or saw start. trackDownload creates the set on first
	 * use, and the receivers null it again when its last key is removed, so null stands for empty.
	 */
	private Set<String> activeDownloads;

	/**
	 * Name of the file behind currentCache. Empty means the active map has no file yet, which
	 * selectFile treats as a merge into the first selected file.
	 */
	private String currentFileName = "";

	/**
	 * Turns AudioCacheMap delete results into a DELETED broadcast, or into an ERROR broadcast
	 * whose localized message names the path.
	 */
	private AudioCacheMap.FileCacheDeleteListener  deleteListener = new AudioCacheMap.FileCacheDeleteListener() {
		@Override
		public void onDelete(java.lang.String key,java.lang.String path, boolean success) {
			if (success)
				broadcastDeleted(key, path);
			else
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
		}
	};

	/**
	 * The active cache. Every CacheController method delegates to it and returns a neutral value
	 * (false, -1, empty string, NONE or an empty item) when it is null, as it is after onDestroy.
	 */
	private AudioCacheMap currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);

	/**
	 * Optional second listener that gets each status change after it has been broadcast; when it
	 * is null only the broadcast is sent.
	 */
	private CacheStatusListener externalStatusListener;
	/**
	 * Attached as statusListener to whichever map is active. It stamps lastChangeTime so a later
	 * saveIfChanged sees unsaved work, then broadcasts STATUS_CHANGE with the state's enum name
	 * and the key.
	 */
	private CacheStatusListener statusForwarder = new CacheStatusListener() {
		@Override
		public void onStatusChanged(java.lang.String key, CacheItem.ItemState newState) {
			// A change made while a save runs gets a time after saveStartTime, so it still counts
			// as unsaved once that save completes.
			lastChangeTime = System.currentTimeMillis();
			// broadcast the status change to local receivers
			Intent local = new Intent();
			local.setAction("net.brirolin.quranmp3.AudioCache.broadcast.STATUS_CHANGE");
			local.addCategory(Intent.CATEGORY_DEFAULT);
			local.putExtra("net.brirolin.quranmp3.extra.STATUS", newState.name());
			local.putExtra("net.brirolin.quranmp3.extra.FILE", key);
			localBroadcaster.sendBroadcast(local);
			if (externalStatusListener != null)
				externalStatusListener.onStatusChanged(key, newState);
		}
	};

	/** Broadcasts a delete message to interested receivers. */
	final void broadcastDeleted(java.lang.String filename, java.lang.String path) {
		// Uses the same FROM_URI and TO_PATH pair as the DOWNLOADED and ALREADY_IN_CACHE
		// broadcasts, so receivers can read all three the same way.
		Intent local = new Intent();
		local.setAction("net.brirolin.quranmp3.AudioCache.broadcast.DELETED");
		local.addCategory(Intent.CATEGORY_DEFAULT);
		local.putExtra("net.brirolin.quranmp3.extra.FROM_URI", filename);
		local.putExtra("net.brirolin.quranmp3.extra.TO_PATH", path);
		localBroadcaster.sendBroadcast(local);
	}

	/**
	 * Sent when a save or a load of a cache file is cancelled. The name is in FILENAME, not
	 * FROM_URI.
	 */
	final void broadcastCancelled(java.lang.String filename) {
		Intent local = new Intent();
		local.setAction("net.brirolin.quranmp3.AudioCache.broadcast.CANCELLED");
		local.addCategory(Intent.CATEGORY_DEFAULT);
		local.putExtra("net.brirolin.quranmp3.extra.FILENAME", filename);
		localBroadcaster.sendBroadcast(local);
	}

	/**
	 * Reports a finished download with its key and local path. It is sent both from
	 * FileDownloaderReceiver and from the updater path.
	 */
	final void broadcastDownloaded(java.lang.String filename, java.lang.String localPath) {
		Intent local = new Intent();
		local.setAction("net.brirolin.quranmp3.AudioCache.broadcast.DOWNLOADED");
		local.addCategory(Intent.CATEGORY_DEFAULT);
		local.putExtra("net.brirolin.quranmp3.extra.FROM_URI", filename);
		local.putExtra("net.brirolin.quranmp3.extra.TO_PATH", localPath);
		localBroadcaster.sendBroadcast(local);
	}



	/** broadcast an "already in cache" message */
	private void broadcastAlreadyInCache(java.lang.String filename, java.lang.String localPath) {
		// queueDownload sends this instead of starting a download when a ready item's file already
		// exists on disk.
		Intent local = new Intent();
		local.setAction("net.brirolin.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
		local.addCategory(Intent.CATEGORY_DEFAULT);
		local.putExtra("net.brirolin.quranmp3.extra.FROM_URI", filename);
		local.putExtra("net.brirolin.quranmp3.extra.TO_PATH", localPath);
		localBroadcaster.sendBroadcast(local);
	}

	/**
	 * ERROR broadcast with no message and an empty FILE extra. It is used when a downloader error
	 * carries no text and when the saver or loader fails.
	 */
	final void broadcastError() {
		Intent local = new Intent();
		local.setAction("net.brirolin.quranmp3.AudioCache.broadcast.ERROR");
		local.addCategory(Intent.CATEGORY_DEFAULT);
		local.putExtra("net.brirolin.quranmp3.extra.FILE", "");
		localBroadcaster.sendBroadcast(local);
	}
	/** Broadcasts an error message to interested receivers. */
	final void broadcastErrorMessage(java.lang.String filename,java.lang.String message) {
		Intent local = new Intent();
		local.setAction("net.brirolin.quranmp3.AudioCache.broadcast.ERROR");
		local.addCategory(Intent.CATEGORY_DEFAULT);
		local.putExtra("net.brirolin.quranmp3.extra.ERROR_MESSAGE", message);
		local.putExtra("net.brirolin.quranmp3.extra.FILE", filename);
		localBroadcaster.sendBroadcast(local);
	}

	/**
	 * Sent after a loaded cache file has become the active map or been merged with it.
	 */
	final void broadcastLoaded(java.lang.String filename) {
		Intent local = new Intent();
		local.setAction("net.brirolin.quranmp3.AudioCache.broadcast.LOADED");
		local.addCategory(Intent.CATEGORY_DEFAULT);
		local.putExtra("net.brirolin.quranmp3.extra.FILENAME", filename);
		localBroadcaster.sendBroadcast(local);
	}

	/** Starts or restarts this service as a foreground service. */
	private void showForegroundNotification(Notification notification) {
		// Each call holds the foreground state for one more download. startForeground with the
		// same id replaces the shown notification, so repeated calls still show a single
		// notification.
		foregroundCount++;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * Save request that works even when no service instance is at hand.
	 * Falls back to an explicit SAVE_CACHE intent when none is given.
	 */
	static void requestSave(Context ctx, AudioCacheService svc) {
		// With an instance, a save starts only if lastChangeTime is newer than lastSaveTime.
		// Without one, the intent carries ONLY_IF_CHANGED so that onStartCommand applies the same
		// test inside the started service.
		if (svc != null) {
			svc.saveIfChanged();
		} else {
			Intent intent = new Intent("net.brirolin.quranmp3.AudioCache.action.SAVE_CACHE", null,
					ctx.getApplicationContext(), AudioCacheService.class);
			intent.putExtra("net.brirolin.quranmp3.extra.ONLY_IF_CHANGED", true);
			ctx.startService(intent);
		}
	}

	/**
	 * Registers a cache map in the process-wide registry keyed by filename.
	 * Passing a null map removes the registered entry.
	 */
	public static void registerCache(java.lang.String fileName, AudioCacheMap cache) {
		// Null or empty names are ignored, so no map is ever registered under an empty key.
		if (fileName == null || fileName.length() <= 0) return;
		if (cacheRegistry == null) {
			// ConcurrentHashMap rejects null keys and values, which is why null names are filtered
			// above and a null map takes the remove branch.
			cacheRegistry = new ConcurrentHashMap<java.lang.String, AudioCacheMap>();
		}
		if (cacheRegistry == null) return;
		if (cache != null)
			cacheRegistry.put(fileName, cache);
		else
			cacheRegistry.remove(fileName);
	}

	/** Starts a background saver for the given cache. */
	private void startSaver(java.lang.String filename, AudioCacheMap cache) {
		// A save already in flight for the same name is not restarted. Its result clears
		// savingFileName and, on success, moves lastSaveTime forward.
		if (filename == null || filename.length() <= 0 || cache == null) return;
		if (filename.equals(savingFileName))
			return;
		Intent intent = new Intent(this, AudioCacheSaver.class);
		// The map is put in the registry under the same name the intent carries before the saver
		// starts.
		registerCache(filename, cache);
		intent.putExtra("net.brirolin.quranmp3.extra.FILENAME", filename);
		savingFileName = filename;
		// Taken before the saver starts. Example: the save starts at 1000 and an item changes at
		// 1500; SAVED sets lastSaveTime to 1000, so 1500 > 1000 and the next saveIfChanged saves
		// again.
		saveStartTime = System.currentTimeMillis();
		// On API 26 and later this goes through startForegroundService, which requires
		// AudioCacheSaver to call startForeground promptly.
		ContextCompat.startForegroundService(this, intent);
	}

	/** Switches the active cache. */
	private void switchCache(java.lang.String filename, boolean load) {
		// There are two paths. With no registered map, the active map or a fresh one is registered
		// under the name and a load starts. With a registered map, that map becomes the active
		// one, merged with the old active map when load is true.
		AudioCacheMap cache = getCacheMap(filename);
		if (cache == null) {
			// no registered map yet: load it from disk. A merge keeps the active map, whose entries
			// go into the loaded one when it arrives; otherwise a new map is created.
			if (!load || currentCache == null)
				currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);
			// A fresh map has no status listener, so it is attached before any item can change.
			currentCache.statusListener = statusForwarder;
			// Registered before the load starts. When LOADED arrives, switchCache looks the name
			// up again, and if the registry then holds a different map, the active map is merged
			// into it.
			registerCache(filename, currentCache);
			loadFile(filename);
		} else {
			// wire the listeners to the incoming cache before it becomes the active one
			cache.deleteListener = deleteListener;
			cache.statusListener = statusForwarder;
			// The identity check keeps a map from merging into itself, which happens when the
			// registered map is already the active one.
			if (load && currentCache != null && cache != currentCache) {
				// merge the previous active map into the target
				cache.mergeFrom(currentCache);
			}
			currentCache = cache;
		}
		// Set on both paths, so later saves and downloads are tagged with the new name.
		currentFileName = filename;
	}

	/** Gets a cache map from the registry by filename. */
	public static AudioCacheMap getCacheMap(java.lang.String filename) {
		AudioCacheMap retval = null;
		if (filename != null && filename.length() > 0 && cacheRegistry != null)
			retval = cacheRegistry.get(filename);
		return retval;
	}

	/**
	 * Capacity given to each AudioCacheMap created in this class.
	 */
	static int defaultCacheSize() {
		return 1024;
	}

	/**
	 * Records that a cache file does not exist, under the key notfound_ followed by the name.
	 * apply updates the in-memory preferences at once and writes to disk asynchronously.
	 */
	private static void markNotFound(Context ctx, java.lang.String filename) {
		if (filename == null || filename.length() <= 0) return;
		SharedPreferences prefs = ctx.getSharedPreferences(SHARED_PREF_TAG, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putBoolean("notfound_"+filename, true);
				edit.apply();
			}
		}
	}

	/**
	 * True only for a name marked by markNotFound. mergeAndDelete uses it to skip names whose file
	 * is gone or has already been merged.
	 */
	private static boolean isMarkedNotFound(Context ctx, java.lang.String filename) {
		boolean retval = false;
		if (filename != null && filename.length() > 0) {
			SharedPreferences prefs = ctx.getSharedPreferences(SHARED_PREF_TAG, MODE_PRIVATE);
			if (prefs != null)
				retval = prefs.getBoolean("notfound_"+filename, false);
		}
		return retval;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new ServiceBinder wrapping this same instance.
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		ConnectivityUtil.init(this);
		localBroadcaster = LocalBroadcastManager.getInstance(this);
		//First, create the notification channel
		notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		// The channel id audio_cache must match the id given to the builder in
		// getNotificationBuilder. Low importance and disabled lights, vibration and badge keep the
		// download notification quiet.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// API >= 26: build the NotificationChannel
			java.lang.String id = "audio_cache";
			java.lang.String name = getString(R.string.audio_manager_notification_channel);
			int importance = NotificationManager.IMPORTANCE_LOW;
			NotificationChannel channel = new NotificationChannel(id, name, importance);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		// The field initializer has already built a map, so this replaces it only when it was
		// cleared or is the shared EMPTY map.
		if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
			currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);
		}
		// Status changes on the initial, still unnamed map are stamped and broadcast from the
		// start.
		currentCache.statusListener = statusForwarder;

		// Each receiver is created and registered once. The null checks pair with onDestroy, which
		// unregisters the receivers and sets them back to null.
		if (downloaderReceiver == null) {
			// Receives broadcasts back from the FileDownloader service
			IntentFilter filter = new IntentFilter("net.brirolin.quranmp3.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("net.brirolin.quranmp3.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("net.brirolin.quranmp3.FileDownloader.broadcast.PROGRESS");
			filter.addAction("net.brirolin.quranmp3.FileDownloader.broadcast.CANCELLED");
			filter.addAction("net.brirolin.quranmp3.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
				localBroadcaster.registerReceiver(downloaderReceiver, filter);
		}

		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("net.brirolin.quranmp3.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("net.brirolin.quranmp3.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("net.brirolin.quranmp3.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				localBroadcaster.registerReceiver(saverReceiver, filter);
				// A fresh registration starts with no save in flight, so startSaver accepts any
				// name.
				savingFileName = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("net.brirolin.quranmp3.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("net.brirolin.quranmp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("net.brirolin.quranmp3.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("net.brirolin.quranmp3.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				localBroadcaster.registerReceiver(loaderReceiver, filter);
				// A fresh registration starts with no load in flight, so loadFile accepts any
				// name.
				loadingFileName = "";
			}
		}
		if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("net.brirolin.quranmp3.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("net.brirolin.quranmp3.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("net.brirolin.quranmp3.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				localBroadcaster.registerReceiver(updaterReceiver, filter);
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Actions are dispatched by name, and unknown actions do nothing. START_NOT_STICKY means
		// the system does not recreate the service after killing it unless start requests are
		// still pending.
		java.lang.String action = intent.getAction();
		if (action.equals("net.brirolin.quranmp3.AudioCache.action.START")) {
			// no-op
		} else if (action.equals("net.brirolin.quranmp3.AudioCache.action.SAVE_CACHE")) {
			java.lang.String filename = intent.getStringExtra("net.brirolin.quranmp3.extra.FILENAME");
			if ((filename == null || filename.length() == 0)&&
					(currentFileName != null && currentFileName.length() > 0)) {
				// no filename, so save the current file
				filename = currentFileName;
			}
			boolean onlyIfChanged = intent.getBooleanExtra("net.brirolin.quranmp3.extra.ONLY_IF_CHANGED", false);
			// ONLY_IF_CHANGED defaults to false, so a plain SAVE_CACHE always saves; requestSave
			// sets it to true.
			if (!onlyIfChanged || hasChangedSinceSave())
				saveFile(filename);
		} else if (action.equals("net.brirolin.quranmp3.AudioCache.action.LOAD_CACHE")) {
			java.lang.String filename = intent.getStringExtra("net.brirolin.quranmp3.extra.FILENAME");
			if ((filename == null || filename.length() == 0)&&
					(currentFileName != null && currentFileName.length() > 0)) {
				// no filename, so load the current file
				filename = currentFileName;
			}
			// An empty name with no current file reaches loadFile, which ignores it.
			loadFile(filename);
		} else if (action.equals("net.brirolin.quranmp3.AudioCache.action.SET_ITEM")) {
			// no-op
		} else if (action.equals("net.brirolin.quranmp3.AudioCache.action.DOWNLOAD")) {
			java.lang.String key = intent.getStringExtra("net.brirolin.quranmp3.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("net.brirolin.quranmp3.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("net.brirolin.quranmp3.extra.AUTOPLAY", false);
			// The PendingIntent is passed on to FileDownloader, and the receivers send it when a
			// result carries AUTOPLAY set to true.
			PendingIntent autoplayIntent = intent.getParcelableExtra("net.brirolin.quranmp3.extra.AUTOPLAY_INTENT");
			queueDownload(key, overwrite, autoplay, autoplayIntent);
		} else if (action.equals("net.brirolin.quranmp3.AudioCache.action.DELETE")) {
			java.lang.String key = intent.getStringExtra("net.brirolin.quranmp3.extra.FROM_URI");
			// The file is deleted only when its item is ready and the network is available; see
			// deleteCachedFile.
			deleteCachedFile(key);
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks the system to call onRebind when a client binds again after all
		// clients have unbound.
		return true;
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onDestroy() {
		// Receivers are unregistered first, so no helper broadcast reaches the map after its
		// listeners are detached below.
		if (downloaderReceiver != null) {
			localBroadcaster.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			localBroadcaster.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}
		if (loaderReceiver != null) {
			localBroadcaster.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		if (updaterReceiver != null) {
			localBroadcaster.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// The save runs in AudioCacheSaver, a separate service. Its result is no longer handled
		// here, because the saver receiver was unregistered above.
		saveIfChanged();
		if (currentCache != null) {
			// Detaching the listeners stops the map, which may stay in the static registry, from
			// calling back into this destroyed service.
			currentCache.statusListener = null;
			currentCache.deleteListener = null;
		}
		currentCache = null;
		super.onDestroy();
	}

	/** Saves the cache if any item has changed since the last save. */
	private void saveIfChanged() {
		// The save uses currentFileName, and startSaver ignores an empty name, so an unnamed
		// active map is never saved.
		if (hasChangedSinceSave()) {
			startSaver(currentFileName, currentCache);
		}
	}

	/** Saves the cache to disk for persistence. */
	private void saveCurrent() {
		// Re-registers the active map under its name before saving, because selectFile calls this
		// just before switchCache replaces currentCache.
		registerCache(currentFileName, currentCache);
		saveFile(currentFileName);
	}

	/** Saves a specific cache file. */
	private void saveFile(java.lang.String filename) {
		// Always saves the active map, registering it under the given name, even when that name
		// differs from currentFileName.
		startSaver(filename, currentCache);

	}

	/** Returns true if the cache has changed since the last save. */
	private boolean hasChangedSinceSave() {
		// Both times start at zero, so a fresh service reports no change until a status change or
		// a load stamps lastChangeTime.
		return lastChangeTime > lastSaveTime;
	}

	/** Gets the shared NotificationCompat.Builder, creating it lazily. */
	private NotificationCompat.Builder getNotificationBuilder() {
		// Built once and reused, so queueDownload and the PROGRESS handler change the same
		// builder, and a value set for one download remains until it is overwritten.
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(Notification.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
			    .setShowWhen(false);
		}
		return notificationBuilder;
	}

	/** Returns true if the key is currently being downloaded by this service. */
	final boolean isActiveDownload(java.lang.String key) {
		// False for a null key and when nothing is tracked, since an empty set is stored as null.
		return activeDownloads != null && key != null && activeDownloads.contains(key);
	}

	/** Registers a download as active. */
	private void trackDownload(java.lang.String key) {
		// A set, so tracking the same key twice (first in queueDownload, then on the DOWNLOADING
		// result) keeps a single entry.
		if (activeDownloads == null) activeDownloads = new ArraySet<java.lang.String>();
		activeDownloads.add(key);
	}

	@Override
	public final int getPlaybackPosition(java.lang.String file) {
		// -1 when there is no active map.
		int retval = -1;
		if (currentCache != null)
			retval = currentCache.getPlaybackPosition(file);
		return retval;
	}

	public final void setPlaybackPosition(java.lang.String file, int progress) {
		if (currentCache != null) {
			currentCache.setPlaybackPosition(file, progress);
		}
	}

	public final void setItemPositionState(java.lang.String file, int progress, CacheItem.ItemState newState) {
		if (currentCache != null)
			currentCache.setItemPositionState(file, progress, newState);
	}

	public final void setItemState(java.lang.String file, CacheItem.ItemState newState) {
		if (currentCache != null)
			currentCache.setItemState(file, newState);
	}

	public final boolean download(java.lang.String file, boolean autoplay) {
		// Short form that never overwrites and passes no autoplay PendingIntent.
		return queueDownload(file, false, autoplay, null);
	}

	public final boolean queueDownload(java.lang.String from, boolean overwrite, boolean autoplay, android.app.PendingIntent autoplayIntent) {
		// Returns true when the key is already downloading, when its file already exists or when a
		// new download starts. Returns false when there is no active map, the key is empty or the
		// network is unavailable.
		boolean retval = false;
		//already downloading?
		if (isActiveDownload(from)) {
			return true;
		}

		if (currentCache == null || from == null || from.length() <= 0) {
			return retval;
		}
		if (overwrite || !currentCache.isFileReady(from)) {
			// no file (or forced): queue the download
		} else {
			java.lang.String currPathName = currentCache.getFilePath(from);
			File file = new File(currPathName);
			// A ready item whose file has vanished from disk falls through and is downloaded
			// again.
			if (file.exists()) {
				// nothing to do, and everything is already up to date
				currentCache.setItemState(from, CacheItem.ItemState.READY);
				retval = true;
				// broadcast out of here
				broadcastAlreadyInCache(from, currPathName);
				return true;
			}
		}
		// With no network nothing is queued and the item's state is left as it was.
		if (ConnectivityUtil.isNetworkAvailable()) {
			currentCache.setItemState(from, CacheItem.ItemState.QUEUED);

			File file;

			// The count rises only for a queued download. It falls when a tracked download, or one
			// started for the current cache file, ends. When it reaches zero the notification is
			// removed.
			Notification notification = getNotificationBuilder()
					.setContentText("").build();
			showForegroundNotification(notification);

			// create the download destination folder if necessary
			file = new File(currentCache.getCachePath());
			// mkdirs creates any missing parent folders and does nothing when the folder already
			// exists.
			file.mkdirs();

			// now create the destination file
			java.lang.String dest = currentCache.allocatePath(from);
			currentCache.setFilePath(from, dest);

			// now start the download
			Intent intent = new Intent(this, FileDownloader.class);
			intent.putExtra("net.brirolin.quranmp3.extra.FROM_URI", from);
			intent.putExtra("net.brirolin.quranmp3.extra.TO_PATH", currentCache.getFilePath(from));
			intent.putExtra("net.brirolin.quranmp3.extra.ACCEPT_HEADER", "audio/*");
			intent.putExtra("net.brirolin.quranmp3.extra.AUTOPLAY", autoplay);
			// The cache file name travels with the download so its results can be matched to this
			// map, or passed to AudioCacheUpdater if the active file changes in the meantime.
			intent.putExtra("net.brirolin.quranmp3.extra.AUDIO_CACHE_FILENAME", currentFileName);
			intent.putExtra("net.brirolin.quranmp3.extra.TIMESTAMP", System.currentTimeMillis());
			if (autoplayIntent != null)
				intent.putExtra("net.brirolin.quranmp3.extra.AUTOPLAY_INTENT", autoplayIntent);
			// The destination was just allocated, so the downloader is asked not to overwrite
			// whatever the overwrite argument was.
			intent.putExtra("net.brirolin.quranmp3.extra.OVERWRITE", false);
			java.util.ArrayList<java.lang.String> unacceptableMimeTypes = new java.util.ArrayList<java.lang.String>();
			// Lists the MIME types the downloader is told to refuse, so an HTML response is not
			// kept as an audio file.
			unacceptableMimeTypes.add("text/html");
			intent.putStringArrayListExtra("net.brirolin.quranmp3.extra.UNACCEPTABLE_MIME_TYPES",  unacceptableMimeTypes);
			startService(intent);

			// Tracked after the start, so isActiveDownload turns away a second request for the
			// same key until a result arrives.
			trackDownload(from);
			retval = true;
		} else {
			retval = false;
		}
		return retval;
	}

	public final void cancelDownload(java.lang.String from) {
		// Only an item that is QUEUED or DOWNLOADING is cancelled. The outcome comes back as a
		// CANCELLED broadcast, which FileDownloaderReceiver turns into a state change and a lower
		// foreground count.
		if (currentCache == null || from == null || from.length() <= 0)
			return;
		final CacheItem.ItemState state = currentCache.getItemState(from);
		if (state == CacheItem.ItemState.QUEUED || state == CacheItem.ItemState.DOWNLOADING) {
			java.lang.String action = "net.brirolin.quranmp3.FileDownloader.action.CANCEL";
			Intent intent = new Intent(action, null, getApplicationContext(), FileDownloader.class);
			intent.putExtra("net.brirolin.quranmp3.extra.FROM_URI", from);
			intent.putExtra("net.brirolin.quranmp3.extra.TIMESTAMP", System.currentTimeMillis());
			intent.putExtra("net.brirolin.quranmp3.extra.AUDIO_CACHE_FILENAME", currentFileName);
			startService(intent);
		}
	}

	public final boolean deleteCachedFile(final java.lang.String from) {
		// Returns true when the item is ready and the network is available, even when the path is
		// empty or the delete later fails. The outcome of the delete arrives as a DELETED or ERROR
		// broadcast.
		if (currentCache == null || from == null || from.length() <= 0) return false;
		if (ConnectivityUtil.isNetworkAvailable()) {
			if (currentCache.isFileReady(from)) {
				final java.lang.String path = currentCache.getFilePath(from);
				if (path != null && path.length() > 0) {
					File file = new File(path);
					if (file.exists()) {
						AsyncFileDeleter deleter = new AsyncFileDeleter(new AsyncFileDeleter.DeleteCallback() {
							@Override
							public void onResult(boolean success) {
								//if the file is deleted OK
								if (success) {
									currentCache.setItemPinned(from, false);
									currentCache.setItemState(from, CacheItem.ItemState.READY);
									broadcastDeleted(from, path);
								} else {
									//unable to delete file from the store....
									broadcastErrorMessage(from, getString(R.string.unable_to_delete_file, path));
								}
							}
						});
						// The method returns before the callback reports the result.
						deleter.execute(path);
					} else {
						// Path no longer maps to a real file; just reset state.
						currentCache.setItemPinned(from, false);
						currentCache.setItemState(from, CacheItem.ItemState.READY);
					}
				}
				return true;
			}
		}
		return false;
	}

	public final CacheItem getItem(java.lang.String file) {
		// Returns CacheItem.empty() instead of null when there is no active map.
		if (currentCache != null)
			return currentCache.getItem(file);
		return CacheItem.empty();
	}

	public final boolean hasItem(java.lang.String file) {
		boolean retval = false;
		if (currentCache != null)
			retval = currentCache.hasItem(file);
		return retval;
	}

	public final boolean isFileReady(java.lang.String file) {
		boolean retval = false;
		if (currentCache != null)
			retval = currentCache.isFileReady(file);
		return retval;
	}

	@Override
	public final CacheItem.ItemState getItemState(java.lang.String file) {
		// NONE when there is no active map.
		CacheItem.ItemState retval = CacheItem.ItemState.NONE;
		if (currentCache != null)
			retval = currentCache.getItemState(file);
		return retval;
	}


	public final java.lang.String getFilePath(java.lang.String file) {
		// Empty string when there is no active map; otherwise the map's result is passed through
		// unchanged.
		java.lang.String retval = "";
		if (currentCache != null)
			retval = currentCache.getFilePath(file);
		return retval;
	}

	public final java.lang.String getFileNameOf(java.lang.String file) {
		java.lang.String retval = "";
		if (currentCache != null)
			retval = currentCache.getFileNameOf(file);
		return retval;
	}

	public final java.lang.String getCachePath() {
		java.lang.String retval = "";
		if (currentCache != null)
			retval = currentCache.getCachePath();
		return retval;
	}

	public final void setItemPinned(java.lang.String file, boolean pinned) {
		if (currentCache != null)
			currentCache.setItemPinned(file, pinned);
	}

	/** Loads a cache file from disk. */
	final void loadFile(java.lang.String filename) {
		// Ignores null or empty names and a load already running for the same name. The loader
		// receiver clears loadingFileName.
		if (filename == null || filename.length() <= 0 ||
			filename.equals(loadingFileName))
			return;
		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra("net.brirolin.quranmp3.extra.FILENAME", filename);
		loadingFileName = filename;
		startService(intent);
		// Starting the load settles a pending load of the same name, so no saver result will start
		// it again.
		if (filename.equals(pendingFileName))
			pendingFileName = "";

	}

	/** Merges the contents of a cache file and deletes it from disk. */
	public final void mergeAndDelete(java.lang.String filename) {
		// Skips names already marked not found as well as the active file. The filename must not
		// be null, since its length is read first.
		if (filename.length() <= 0 || isMarkedNotFound(this, filename) ||
				filename.equals(currentFileName))
			return;
		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra("net.brirolin.quranmp3.extra.FILENAME", filename);
		// AudioCacheLoaderReceiver reads this same extra from the loader's broadcasts to choose
		// the merge-and-delete branch, and loadingFileName is left untouched for this request.
		intent.putExtra("net.brirolin.quranmp3.extra.MERGE_AND_DELETE", true);
		startService(intent);
	}

	public final void selectFile(java.lang.String filename) {
		// There are three cases. The same name does nothing. An unnamed active map is merged into
		// the selected file's map. Otherwise the active map is saved under its old name first and
		// then replaced without a merge. An empty name is ignored.
		if (filename.length() > 0) {
			if (currentCache != null) {
				if (filename.equals(currentFileName)) {
					// already selected: ignore
					return;
				} else if (currentFileName == null || currentFileName.length() <= 0) {
					// we don't know the cache name for the current cache, so assume it's the same
					// as the new cache name, meaning we want to merge
					switchCache(filename, true);
				} else {
					// The save comes first because saveCurrent registers and saves currentCache,
					// which switchCache then replaces.
					saveCurrent();
					switchCache(filename, false);
				}
			} else {
				// no current cache, so just use the selected filename
				switchCache(filename, false);
			}
		}
	}

	/**
	 * Applies FileDownloader results to the active map. A result counts when the download was
	 * tagged with currentFileName (mine) or when the active map already holds the key.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			java.lang.String action = intent.getAction();
			java.lang.String fname = intent.getStringExtra("net.brirolin.quranmp3.extra.AUDIO_CACHE_FILENAME");
			// fname is the active file name at the time the download was queued, so after
			// selectFile it can differ from currentFileName.
			boolean mine = (fname != null && fname.equals(currentFileName));
			if ("net.brirolin.quranmp3.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				java.lang.String from = intent.getStringExtra("net.brirolin.quranmp3.extra.FROM_URI");
				if (from != null && from.length() > 0 && (mine || currentCache.hasItem(from))) {
					//update status to downloading
					java.lang.String path = intent.getStringExtra("net.brirolin.quranmp3.extra.TO_PATH");
					currentCache.setItemState(from, CacheItem.ItemState.DOWNLOADING);
					// Tracks the key here too, which also covers downloads that this instance did
					// not queue itself.
					trackDownload(from);
					Intent downloading = new Intent();
					downloading.setAction("net.brirolin.quranmp3.AudioCache.broadcast.DOWNLOADING");
					downloading.addCategory(Intent.CATEGORY_DEFAULT);
					downloading.putExtra("net.brirolin.quranmp3.extra.FROM_URI", from);
					downloading.putExtra("net.brirolin.quranmp3.extra.TO_PATH", path);
					localBroadcaster.sendBroadcast(downloading);
				}
			}
			if ("net.brirolin.quranmp3.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				java.lang.String from = intent.getStringExtra("net.brirolin.quranmp3.extra.FROM_URI");
				if (from != null && from.length() > 0) {
					if (mine || currentCache.hasItem(from)) {
						java.lang.String localPath = intent.getStringExtra("net.brirolin.quranmp3.extra.TO_PATH");
						// The path from the broadcast replaces the one allocated at queue time,
						// and the item is then pinned and marked DOWNLOADED.
						currentCache.setFilePath(from, localPath);
						currentCache.setItemPinned(from, true);
						currentCache.setItemState(from, CacheItem.ItemState.DOWNLOADED);
						boolean autoplay = intent.getBooleanExtra("net.brirolin.quranmp3.extra.AUTOPLAY", false);
						// Autoplay is sent before the DOWNLOADED broadcast and before the
						// foreground count drops.
						if (autoplay) {
							PendingIntent autoplayIntent = intent.getParcelableExtra("net.brirolin.quranmp3.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null) {
								try {
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException e) {
									// the autoplay target is gone; nothing to play
								}
							}
						}
						// decrement foreground count if this download affected it
						boolean fg = (mine || isActiveDownload(from));
						// The set goes back to null once its last key is removed, keeping the rule
						// that null means nothing is tracked.
						if (activeDownloads != null) { activeDownloads.remove(from); if (activeDownloads.isEmpty()) activeDownloads = null; }
						broadcastDownloaded(from, localPath);
						// Example: two queued downloads make the count 2. The first DOWNLOADED
						// brings it to 1 and keeps the notification. The second brings it to 0,
						// saves a changed cache and calls stopForeground(true), which also removes
						// the notification.
						if (fg) {
							foregroundCount--;
							if (foregroundCount <= 0) {
								foregroundCount = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					// A download tagged with another cache file is passed to AudioCacheUpdater
					// with that file's name, key and path. This also happens when the active map
					// held the key and was updated above.
					if (!mine) {
						java.lang.String to = intent.getStringExtra("net.brirolin.quranmp3.extra.TO_PATH");
						if (fname != null && !fname.isEmpty() &&
								from != null && !from.isEmpty() &&
								to != null && !to.isEmpty()) {

							// now forward to the updater as follows:
							java.lang.String destName = "net.brirolin.quranmp3.AudioCacheUpdater.action.SET_DOWNLOADED";
							Intent newintent = new Intent(destName, null, getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null)
								newintent.putExtras(intent.getExtras());
							newintent.putExtra("net.brirolin.quranmp3.extra.AUDIO_CACHE_FILENAME", fname);
							newintent.putExtra("net.brirolin.quranmp3.extra.KEY", from);
							newintent.putExtra("net.brirolin.quranmp3.extra.PATH", to);
							// Started as a foreground service, so on API 26 and later
							// AudioCacheUpdater must call startForeground promptly.
							ContextCompat.startForegroundService(AudioCacheService.this, newintent);
						}
					}

				}
			}
			// Progress only updates the notification; item states and counts stay as they are.
			if ("net.brirolin.quranmp3.FileDownloader.broadcast.PROGRESS".equals(action)) {
				java.lang.String from = intent.getStringExtra("net.brirolin.quranmp3.extra.FROM_URI");
				if (from != null && from.length() > 0 && (mine || currentCache.hasItem(from))) {
					long progress = intent.getLongExtra("net.brirolin.quranmp3.extra.PROGRESS_BYTES", 0);
					long max = intent.getLongExtra("net.brirolin.quranmp3.extra.TOTAL_BYTES", 0);
					java.lang.String path = intent.getStringExtra("net.brirolin.quranmp3.extra.TO_PATH");
					java.lang.String filename = "";
					// Shows only the last path segment, so /cache/a/surah1.mp3 becomes surah1.mp3.
					// A backslash is searched for only when the path has no slash.
					if (path != null) {
						filename = path;
						int idx = filename.lastIndexOf('/');
						if (idx < 0) idx = filename.lastIndexOf('\\');
						if (idx >= 0)
							filename = filename.substring(idx + 1);
					}

					Notification notification = getNotificationBuilder()
							.setContentText(filename)
							.setProgress((int) max, (int) progress, false)
							.build();
					// Uses the same id as startForeground, so this updates the notification
					// already shown instead of adding a second one.
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}
			else if ("net.brirolin.quranmp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
				java.lang.String from = intent.getStringExtra("net.brirolin.quranmp3.extra.FROM_URI");
				// The state is set to CANCELLED for any matching key. The foreground hold is
				// released only when the download was tagged with this file or is tracked.
				if (from != null && from.length() > 0 && (mine || currentCache.hasItem(from))) {
					//update status to cancelled
					currentCache.setItemState(from, CacheItem.ItemState.CANCELLED);
					// decrement foreground count if this cancellation affected it
					if (mine || isActiveDownload(from)) {
						if (activeDownloads != null) { activeDownloads.remove(from); if (activeDownloads.isEmpty()) activeDownloads = null; }
						foregroundCount--;
						if (foregroundCount <= 0) {
							foregroundCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			else if ("net.brirolin.quranmp3.FileDownloader.broadcast.ERROR".equals(action)) {
				java.lang.String from = intent.getStringExtra("net.brirolin.quranmp3.extra.FROM_URI");
				if (from != null && from.length() > 0 && (mine || currentCache.hasItem(from))) {
					//update status to error
					currentCache.setItemState(from, CacheItem.ItemState.ERROR);
					// A non-empty message is forwarded with the key; otherwise a bare ERROR
					// broadcast with an empty FILE extra is sent.
					java.lang.String msg = intent.getStringExtra("net.brirolin.quranmp3.extra.ERROR_MESSAGE");
					if (msg != null && msg.length() > 0) {
						broadcastErrorMessage(from, msg);
					} else {
						broadcastError();
					}
					// decrement foreground count if this error affected it
					if (mine || isActiveDownload(from)) {
						if (activeDownloads != null) { activeDownloads.remove(from); if (activeDownloads.isEmpty()) activeDownloads = null; }
						foregroundCount--;
						if (foregroundCount <= 0) {
							foregroundCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Matches saver results to the save in flight by name. Each outcome clears savingFileName and
	 * starts any pending load, but only SAVED moves lastSaveTime forward.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			java.lang.String action = intent.getAction();
			if ("net.brirolin.quranmp3.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				java.lang.String filename = intent.getStringExtra("net.brirolin.quranmp3.extra.FILENAME");
				// Results for any other name are ignored, so they neither move lastSaveTime nor
				// clear the save in flight.
				if (filename != null && filename.equals(savingFileName)) {
					// lastSaveTime takes the save's start time, not the current time, so changes
					// made while the save ran stay newer than it.
					lastSaveTime = saveStartTime;
					// broadcast the AUDIO CACHE SAVED message
					Intent intentSaved = new Intent();
					intentSaved.setAction("net.brirolin.quranmp3.AudioCache.broadcast.SAVED");
					intentSaved.addCategory(Intent.CATEGORY_DEFAULT);
					intentSaved.putExtra("net.brirolin.quranmp3.extra.FILENAME", filename);
					localBroadcaster.sendBroadcast(intentSaved);
					savingFileName = "";
					// A load queued behind the save starts only once the save has ended.
					if (pendingFileName != null && pendingFileName.length() > 0) {
						loadFile(pendingFileName);
						pendingFileName = "";
					}
				}
			} else if ("net.brirolin.quranmp3.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				java.lang.String filename = intent.getStringExtra("net.brirolin.quranmp3.extra.FILENAME");
				if (filename != null && filename.equals(savingFileName)) {
					broadcastCancelled(filename);
					savingFileName = "";
					if (pendingFileName != null && pendingFileName.length() > 0) {
						loadFile(pendingFileName);
						pendingFileName = "";
					}
				}
			} else if ("net.brirolin.quranmp3.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				java.lang.String filename = intent.getStringExtra("net.brirolin.quranmp3.extra.FILENAME");
				// On error lastSaveTime stays where it was, so hasChangedSinceSave still reports
				// the changes and the next saveIfChanged tries again.
				if (filename != null && filename.equals(savingFileName)) {
					broadcastError();
					savingFileName = "";
					if (pendingFileName != null && pendingFileName.length() > 0) {
						loadFile(pendingFileName);
						pendingFileName = "";
					}
				}
			}
		}
	}

	/**
	 * LOADED with MERGE_AND_DELETE folds another cache file into the active map and removes that
	 * file. A plain LOADED for the current file switches to the loaded map, merging the active one
	 * into it. Either way lastChangeTime is stamped, so the result is saved later.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			java.lang.String action = intent.getAction();
			if ("net.brirolin.quranmp3.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				java.lang.String filename = intent.getStringExtra("net.brirolin.quranmp3.extra.FILENAME");
				if (filename != null && filename.length() > 0) {
					boolean mergeAndDelete = intent.getBooleanExtra("net.brirolin.quranmp3.extra.MERGE_AND_DELETE", false);
					boolean result = false;
					if (mergeAndDelete) {
						// A merge never targets the active file; mergeAndDelete applies the same
						// check before sending.
						if (filename.length() > 0 && !filename.equals(currentFileName)) {
							// With no registered map under this name nothing is merged, and no
							// LOADED is broadcast.
							AudioCacheMap cache = getCacheMap(filename);
							if (cache != null) {
								if (cache != null) {
									cache.deleteListener = deleteListener;
									cache.statusListener = statusForwarder;
									if (cache != currentCache && currentCache != null) {
										// merge the states from currentCache into cache
										cache.mergeFrom(currentCache);
									}
									// The loaded map becomes active and is registered under
									// currentFileName, so from then on it is saved under the
									// active file's name instead of the merged one.
									currentCache = cache;
									registerCache(currentFileName, currentCache);
								}
								// issue the file deletion command to the file system
								File cacheFile = getFileStreamPath(filename);
								java.lang.String cacheFilePath = cacheFile.getAbsolutePath();
								if (cacheFile.exists()) {
									AsyncFileDeleter deleter = new AsyncFileDeleter(new AsyncFileDeleter.DeleteCallback() {
										@Override
										public void onResult(boolean success) {
											// the result of the deletion is ignored
										}
									});
									deleter.execute(cacheFilePath);
								}
								// The not-found mark makes later mergeAndDelete calls skip this
								// name, and removing the registry entry stops getCacheMap from
								// returning the merged map under its old name.
								markNotFound(AudioCacheService.this, filename);
								if (filename.length() > 0 && cacheRegistry != null)
									cacheRegistry.remove(filename);
								result = true;
							}
						}
					} else {
						// A plain LOADED for any name other than currentFileName is ignored, which
						// drops the result for a file deselected while it was loading.
						if (filename.equals(currentFileName)) {
							// load prev cache into current cache
							switchCache(filename, true);
							if (filename.equals(pendingFileName))
								pendingFileName = "";
							result = true;
						}
					}

					if (result) {
						// Stamping the time makes hasChangedSinceSave true, so the merged or
						// loaded map is saved at the next saveIfChanged.
						lastChangeTime = System.currentTimeMillis();
						// broadcast the AUDIO CACHE LOADED message
						broadcastLoaded(filename);
						// A merge never set loadingFileName, so it leaves the field alone and any
						// separate load still in flight stays guarded.
						if (!mergeAndDelete)
							loadingFileName = "";
					}
				}
			} else if ("net.brirolin.quranmp3.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				java.lang.String filename = intent.getStringExtra("net.brirolin.quranmp3.extra.FILENAME");
				if (filename != null && filename.equals(loadingFileName)) {
					broadcastCancelled(filename);
					loadingFileName = "";
				}
			} else if ("net.brirolin.quranmp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				java.lang.String filename = intent.getStringExtra("net.brirolin.quranmp3.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("net.brirolin.quranmp3.extra.MERGE_AND_DELETE", false);
				// For a merge, a missing file is only marked, so later merges of that name are
				// skipped; no error is broadcast.
				if (mergeAndDelete) {
					markNotFound(AudioCacheService.this, filename);
				} else {
					if (filename != null && filename.equals(loadingFileName)) {
						broadcastError();
						loadingFileName = "";
					}
				}
			} else if ("net.brirolin.quranmp3.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				java.lang.String filename = intent.getStringExtra("net.brirolin.quranmp3.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("net.brirolin.quranmp3.extra.MERGE_AND_DELETE", false);
				// Errors from a merge are ignored. Only the running load reports ERROR and clears
				// loadingFileName.
				if (!mergeAndDelete)
					if (filename != null && filename.equals(loadingFileName)) {
						broadcastError();
						loadingFileName = "";
					}
			}
		}
	}

	/**
	 * Handles AudioCacheUpdater results for downloads passed on by FileDownloaderReceiver. Only
	 * keys still tracked here lower the foreground count.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			java.lang.String action = intent.getAction();
			if ("net.brirolin.quranmp3.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				java.lang.String key = intent.getStringExtra("net.brirolin.quranmp3.extra.KEY");
				if (key != null && key.length() > 0) {
					java.lang.String path = intent.getStringExtra("net.brirolin.quranmp3.extra.PATH");
					boolean autoplay = intent.getBooleanExtra("net.brirolin.quranmp3.extra.AUTOPLAY", false);
					// Autoplay uses the AUTOPLAY and AUTOPLAY_INTENT extras carried on the
					// updater's broadcast.
					if (autoplay) {
						PendingIntent autoplayIntent = intent.getParcelableExtra("net.brirolin.quranmp3.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException e) {
								// the autoplay target is gone; nothing to play
							}
						}
					}
					// DOWNLOADED is broadcast in both branches. Only a tracked key also lowers the
					// foreground count and may end the foreground state.
					if (isActiveDownload(key)) {
						if (activeDownloads != null) { activeDownloads.remove(key); if (activeDownloads.isEmpty()) activeDownloads = null; }
						// broadcast downloaded
						broadcastDownloaded(key, path);
						// then decrement foreground count
						foregroundCount--;
						if (foregroundCount <= 0) {
							foregroundCount = 0;
							// and finally save our caches if changed
							saveIfChanged();
							stopForeground(true);
						}
					} else {
						broadcastDownloaded(key, path);
					}
				}
			} else if ("net.brirolin.quranmp3.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				java.lang.String key = intent.getStringExtra("net.brirolin.quranmp3.extra.KEY");
				// An untracked key is ignored entirely, and no CANCELLED broadcast is sent for
				// updater cancellations.
				if (key != null && key.length() > 0 && isActiveDownload(key)) {
					if (activeDownloads != null) { activeDownloads.remove(key); if (activeDownloads.isEmpty()) activeDownloads = null; }
					foregroundCount--;
					if (foregroundCount <= 0) {
						foregroundCount = 0;
						// and finally, save if necessary:
						saveIfChanged();
						stopForeground(true);
					}
				}
			} else if ("net.brirolin.quranmp3.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				java.lang.String key = intent.getStringExtra("net.brirolin.quranmp3.extra.KEY");
				// Updater errors only release the foreground hold; no ERROR broadcast is sent and
				// the item's state is not changed.
				if (key != null && key.length() > 0 && isActiveDownload(key)) {
					if (activeDownloads != null) { activeDownloads.remove(key); if (activeDownloads.isEmpty()) activeDownloads = null; }
					foregroundCount--;
					if (foregroundCount <= 0) {
						foregroundCount = 0;
						// and finally, save if necessary:
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
		}
	}
}
