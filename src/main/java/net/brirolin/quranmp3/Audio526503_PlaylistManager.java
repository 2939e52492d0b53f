/*
 * Loads, expands and saves a playlist on an IntentService worker thread, one queued intent at a
 * time. Each step writes a PlaylistStatus both to a field and to private SharedPreferences, so
 * other components can query progress through the static status helpers. Results go out as local
 * broadcasts that carry the filename, playlist id or status name. The static currentPlaylist links
 * the actions: a load or expand sets it, and expand and save read it, so one of those or
 * setCurrentPlaylist must come first. Cancellation arrives through onStartCommand on the main
 * thread and reaches the worker through volatile fields.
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

public class Audio526503_PlaylistManager extends IntentService
{

	private static final String ACTION_LOAD_PLAYLIST    = "net.brirolin.quranmp3.Audio526503.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND_PLAYLIST  = "net.brirolin.quranmp3.Audio526503.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE_PLAYLIST    = "net.brirolin.quranmp3.Audio526503.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL           = "net.brirolin.quranmp3.Audio526503.PlaylistManager.action.CANCEL";

	/**
	 * These extra keys use a shorter prefix than getActionPrefix returns; senders and receivers
	 * must use exactly these strings.
	 */
	private static final String EXTRA_FILENAME          = "net.brirolin.quranmp3.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MS        = "net.brirolin.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String EXTRA_FILES_RES_ID      = "net.brirolin.quranmp3.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID     = "net.brirolin.quranmp3.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.brirolin.quranmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "net.brirolin.quranmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private static final String EXTRA_SAVE_AFTER_EXPANDING  = "net.brirolin.quranmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Sent through LocalBroadcastManager, so only receivers registered in this process get them.
	 */
	private static final String BROADACTION_PLAYLIST_LOADED     = "net.brirolin.quranmp3.Audio526503.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADACTION_PLAYLIST_EXPANDED   = "net.brirolin.quranmp3.Audio526503.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADACTION_PLAYLIST_SAVED      = "net.brirolin.quranmp3.Audio526503.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADACTION_PLAYLIST_NOT_LOADED = "net.brirolin.quranmp3.Audio526503.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADACTION_ERROR               = "net.brirolin.quranmp3.Audio526503.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_PLAYLIST_ID               = "net.brirolin.quranmp3.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS                    = "net.brirolin.quranmp3.PlaylistManager.extra.STATUS";

	/**
	 * Base for the expand action and source for the save action. It is written on the worker
	 * thread and through setCurrentPlaylist from callers.
	 */
	private static Playlist currentPlaylist = null;

	private static final String SHARED_PREFS_NAME = "net.brirolin.quranmp3.Audio526503.PlaylistManager";

	/**
	 * Volatile because onStartCommand and onDestroy read them on the main thread while
	 * onHandleIntent changes them on the worker thread. During a save, playlistLoader holds the
	 * saver, not a loader.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * In-memory copy of the last stored status. The broadcast helpers and onDestroy read it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set only by a cancel intent and never cleared for the life of this service instance.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

	private static final String  K_STATUS = "STATUS";

	/**
	 * Lets callers supply the playlist for a later expand or save without running a load.
	 */
	static void setCurrentPlaylist(final Playlist playlist)
	{
		currentPlaylist = playlist;
	}	// end setCurrentPlaylist(Playlist)

	static Playlist getCurrentPlaylist()
	{
		return(currentPlaylist);
	}	// end getCurrentPlaylist()

	public Audio526503_PlaylistManager()
	{
		super("Audio526503_PlaylistManager");
	}	// end ctor

	public static String getActionPrefix()
	{
		return("net.brirolin.quranmp3.Audio526503.PlaylistManager.");
	}	// end getActionPrefix()

	/**
	 * A max age of 0 turns off the freshness check in loadPlaylist. The one-day default in
	 * onHandleIntent applies only when this extra is missing.
	 */
	static Intent createLoadIntent(final Context context, final String filename)
	{
		Intent i = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio526503_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MS, 0L);

		return(i);
	}	// end createLoadIntent(Context, String)

	/**
	 * Returns UNKNOWN when nothing has been stored yet. storeStatus writes only enum names, so
	 * valueOf gets a valid constant.
	 */
	static PlaylistStatus getStoredStatus(final ContextWrapper contextWrapper)
	{
		PlaylistStatus storedStatus = PlaylistStatus.UNKNOWN;

		final SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if ((null != sharedPrefs) && sharedPrefs.contains(K_STATUS))
			storedStatus = PlaylistStatus.valueOf(sharedPrefs.getString(K_STATUS, PlaylistStatus.UNKNOWN.name()));

		return(storedStatus);
	}	// end getStoredStatus(ContextWrapper)

	static boolean isLoading(final ContextWrapper contextWrapper)
	{
		final PlaylistStatus curStatus = getStoredStatus(contextWrapper);
		// EXPANDING also counts as loading, and isSaving below counts it too, because an expand
		// can end in a save.
		return((curStatus == PlaylistStatus.LOADING) || (curStatus == PlaylistStatus.EXPANDING));
	}	// end isLoading(ContextWrapper)

	static boolean isExpanding(final ContextWrapper contextWrapper)
	{
		final PlaylistStatus curStatus = getStoredStatus(contextWrapper);
		return(curStatus == PlaylistStatus.EXPANDING);
	}	// end isExpanding(ContextWrapper)

	static boolean isSaving(final ContextWrapper contextWrapper)
	{
		final PlaylistStatus curStatus = getStoredStatus(contextWrapper);
		return((curStatus == PlaylistStatus.SAVING) || (curStatus == PlaylistStatus.EXPANDING));
	}	// end isSaving(ContextWrapper)

	/**
	 * commit writes to disk synchronously, so getStoredStatus sees the new value as soon as this
	 * returns.
	 */
	private void setStatus(final PlaylistStatus status)
	{
		this.status = status;
		storeStatus(K_STATUS, status);
	}	// end setStatus(PlaylistStatus)

	// Begin Android service and threading routines ================================================

	@Override
	public void onCreate()
	{
		super.onCreate();

		// The broadcast helpers depend on this instance; the framework runs onCreate before any
		// intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);

	}	// end onCreate()

	@Override
	public void onDestroy()
	{
		// While saving, playlistLoader wraps the save, so it is left untouched. A running or
		// pending expander is cancelled in either case.
		if (status != PlaylistStatus.SAVING)
		{
			if
					(
							(null != playlistLoader) &&
									(
											playlistLoader.isRunning() || playlistLoader.isPending()
									)
					)
				playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}

		if (null != playlistExpander)
		{
			if (playlistExpander.isRunning() || playlistExpander.isPending())
				playlistExpander.cancel();
		}

		super.onDestroy();

	}	// end onDestroy()

	/**
	 * Returns null on cancel, loader failure, stale file or exception. Cancel and loader failure
	 * leave the status at LOADING; the other outcomes set FRESH, STALE, NOT_FOUND or
	 * ERROR_LOADING.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis)
	{
		Playlist loadedPlaylist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (null != playlistLoader)
		{
			try
			{
				// Taken before the load, so time spent loading doesn't add to the age. Example: a
				// one-day max age of 86,400,000 ms and a file timestamp 90,000,000 ms old gives
				// STALE.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);

				if (playlistLoader.isCancelled() || playlistLoader.hasFailed())
					return (loadedPlaylist);                                // we cancelled the load

				final long loadedAge = now - playlistLoader.timestamp;
				if (maxAgeMillis > 0)
				{
					// maxAge is number of milliseconds to consider playlist File fresh.
					// If 0, is ignored, there is no "expiration".
					if ((loadedAge < 0) || (loadedAge > maxAgeMillis))
					{
						// if the loadedAge has a negative number, then something is wrong.
						// Maybe the system clock is set hundreds of years in the future, or
						//   some kind of fault in the File system.  Cannot handle this.
						// If the loadedAge is greater than the allowed maxAge, then
						//   it's really stale.
						setStatus(PlaylistStatus.STALE);
						return (loadedPlaylist);
					}
				}

				// Reached only after the cancel, failure and age checks pass.
				loadedPlaylist = playlistLoader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);

				// Save the successfully loaded playlist in global storage.
				AudioService.storeLoadedPlaylist(loadedPlaylist);
			}
			catch (FileNotFoundException ne)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return(loadedPlaylist);
	}	// end loadPlaylist(String, long)

	/**
	 * Both writers pass K_STATUS. The result of commit is ignored.
	 */
	private void storeStatus(final String key, final PlaylistStatus status)
	{
		final SharedPreferences sharedPrefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		if (null != sharedPrefs)
		{
			final SharedPreferences.Editor editor = sharedPrefs.edit();
			if (null != editor)
			{
				editor.putString(key, status.name());
				editor.commit();
			}	// end if
		}	// end if

	}	// end storeStatus(String, PlaylistStatus)

	/**
	 * Every outcome broadcasts: SAVED, or ERROR for bad input or an IOException. A null filename
	 * leaves the filename extra off the error broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename)
	{
		if   // Nothing to save or nowhere to save it.
		(
				(null == playlist) ||
						(null == filename) ||
						("".equals(filename))
		)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename ,null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// Reuses the playlistLoader field, which is why onDestroy checks for SAVING before
		// cancelling it.
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (null == playlistLoader)
			return;

		try
		{
			playlistLoader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		}
		catch(IOException ex)
		{
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename,null);
		}

		return;
	}	// end savePlaylist(Playlist, String)

	/**
	 * Reads the status field, so callers set the status first, as every caller here does.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (null != filename)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (null != playlistId)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		broadcastManager.sendBroadcast(intent);

	}	// end broadcastError()

	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	// Begin service interface because Service is subclass ----------------------------------------

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		// Unlike onHandleIntent, this runs at once on the main thread, so a cancel can reach work
		// already running on the worker. The cancel intent is still queued by super, and
		// onHandleIntent ignores its action.
		if (null != intent)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;

				if (null != playlistLoader)
					playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;

				if (null != playlistExpander)
					playlistExpander.cancel();

				stopSelf();
			}   // end if this is ACTION_CANCEL accompanying the Intent
		}   // end if (null != intent)

		return super.onStartCommand(intent, flags, startId);
	}   // end onStartCommand(Intent, int, int)

	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if (null != intent)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Falls back to one day only if the extra is absent.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MS, DateUtils.DAY_IN_MILLIS);

				Playlist loadedPlaylist = null;

				if ((null == filename) || ("".equals(filename)))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					loadedPlaylist = loadPlaylist(filename, maxAgeMillis);

					// Cancellation is checked before the result, so a cancelled load reports
					// CANCELLED_LOADING even if a playlist came back.
					if   // May not broadcast if loading was cancelled.
					(
							cancelled ||
									(
											(null != playlistLoader) && playlistLoader.isCancelled()
									) ||
									(
											(null != playlistExpander) && playlistExpander.isCancelled()
									)
					)            // playlistExpander should never be running at this point, but check for it anyway
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (null != loadedPlaylist)
					{
						if (null != loadedPlaylist)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADACTION_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Set before the broadcast so receivers can read it through
							// getCurrentPlaylist.
							currentPlaylist = loadedPlaylist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);

						}   // end if (null != loadedPlaylist)
					}   // end if/else (null != loadedPlaylist) and some cancelations
					else   // (null == loadedPlaylist); loading failed
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADACTION_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Carries whatever loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING, or
						// LOADING after a loader failure.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}   // end else (null != loadedPlaylist)
				}   // end if/else loadedPlaylist is null and other cases

			}   // end if this is ACTION_LOAD_PLAYLIST
			else if (ACTION_EXPAND_PLAYLIST.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Expands whatever is current, so a load or setCurrentPlaylist has to run first.
				// Otherwise ERROR_EXPANDING is broadcast with no ids.
				Playlist basePlaylist = Audio526503_PlaylistManager.currentPlaylist;
				String basePlaylistId = null;
				if (null != basePlaylist)
					basePlaylistId = basePlaylist.id;
				Playlist expandedPlaylist = null;
				if (null != basePlaylist)
				{
					// A missing extra gives id 0, which getStringArray rejects with
					// Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					// A null filename passes this test because "".equals(null) is false.
					// savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(intent.getStringExtra(EXTRA_FILENAME)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						return;
					}
					else
					{
						final Resources resources = (null != basePlaylist) ? getResources() : null;
						if (null != resources)
						{
							// The expander takes the base id and folder, copies the base's
							// metadata, and expands from four resource string arrays read in the
							// same order.
							playlistExpander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.folder);
							final String[] items = (null != playlistExpander) ? resources.getStringArray(filesResId) : null;
							final String[] titles = (null != playlistExpander) ? resources.getStringArray(titlesResId) : null;
							final String[] descriptions = (null != playlistExpander) ? resources.getStringArray(descriptionsResId) : null;
							final String[] trackTypes = (null != playlistExpander) ? resources.getStringArray(trackTypesResId) : null;
							if (null != playlistExpander)
							{
								playlistExpander.title = basePlaylist.title;
								playlistExpander.creator = basePlaylist.creator;
								playlistExpander.description = basePlaylist.description;
								playlistExpander.info = basePlaylist.info;
								expandedPlaylist = playlistExpander.expand(items, titles, descriptions, trackTypes).build();
							}
							else
								expandedPlaylist = null;
						}   // end if (null != resources)
						else
							expandedPlaylist = null;
					}   // end if/else cancelled/not cancelled

					// An expander cancelled mid-expansion wins over any result it returned.
					if ((null != playlistExpander) && playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylistId);
					}
					else if (null != expandedPlaylist)
					{
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.storeBasePlaylist(basePlaylist);
						if (null != expandedPlaylist)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADACTION_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Replaces the base, so a later expand or save acts on the expanded
							// playlist.
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}   // end if (null != expandedPlaylist)

						// Runs in the same intent, so the status moves from EXPANDED to SAVING and
						// then SAVED or ERROR_SAVING, with a second broadcast.
						if (saveAfterExpanding)
							savePlaylist(expandedPlaylist, intent.getStringExtra(EXTRA_FILENAME));

					}   // end expandedPlaylist non-null
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, basePlaylistId);
					}   // end expandedPlaylist null
				}   // end if basePlaylist not null
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}   // end if/else basePlaylist not null

			}  // end if this is Intent.ACTION_EXPAND_PLAYLIST
			else if (ACTION_SAVE_PLAYLIST.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// A null currentPlaylist or an empty filename ends in ERROR_SAVING and an error
				// broadcast.
				savePlaylist(Audio526503_PlaylistManager.currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

			}   // end if this is Intent.ACTION_SAVE_PLAYLIST

		}   // end if (null != intent)

	}   // end onHandleIntent(Intent)

}   // end class Audio526503_PlaylistManager
