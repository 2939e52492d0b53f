/*
 * A foreground IntentService that records one finished download in a cache file from a worker
 * thread: it updates the registered map or one loaded from disk, saves it, and broadcasts the
 * result. The autoplay extras ride along so the receiver can start playback of the new file.
 */
package net.brirolin.quranmp3;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;

/**
 * SET_DOWNLOADED: marks KEY as downloaded at PATH in the cache file AUDIO_CACHE_FILENAME (the
 * registered map when there is one, else the file on disk) the same way AudioCacheService marks
 * its own map, saves it, and broadcasts SAVED with KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT, or
 * ERROR with KEY.
 */
public class AudioCacheUpdater extends IntentService
{
    private static final String ACTION_SET_DOWNLOADED = "net.brirolin.quranmp3.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String EXTRA_KEY = "net.brirolin.quranmp3.extra.KEY";
    private static final String EXTRA_PATH = "net.brirolin.quranmp3.extra.PATH";
    private static final String EXTRA_AUTOPLAY = "net.brirolin.quranmp3.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "net.brirolin.quranmp3.extra.AUTOPLAY_INTENT";

    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Uses the saver's foreground notification helper, but with its own id.
        AudioCacheSaver.startForeground(this, R.id.audio_cache_update_notification);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override protected void onHandleIntent(Intent intent)
    {
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction()))
            return;
        String filename = intent.getStringExtra("net.brirolin.quranmp3.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        Intent broadcast = new Intent("net.brirolin.quranmp3.AudioCacheUpdater.broadcast.SAVED");
        try
        {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            // No map is registered for this file: the file's contents are edited directly, or an
            // empty map is started when there is no file yet; other load failures fall through to
            // ERROR.
            if (map == null)
            {
                try
                {
                    map = AudioCacheMap.load(this, filename);
                }
                catch (FileNotFoundException e)
                {
                    map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
            }
            // Path first, then pin, then state: the first call creates the entry, pinning keeps
            // trim() from evicting the downloaded file, and the state change may notify a listener
            // on the registered map.
            map.setFilePath(key, path);
            map.setItemPinned(key, true);
            map.setItemState(key, CacheItem.ItemState.DOWNLOADED);
            map.save(this, filename);
            broadcast.putExtra(EXTRA_PATH, path);
            broadcast.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
            // Only a successful save carries PATH and the autoplay extras.
            broadcast.putExtra(EXTRA_AUTOPLAY_INTENT, (PendingIntent) intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
        }
        catch (Exception e)
        {
            // The error path reuses the same intent, so only the action changes; KEY is added to
            // both outcomes below.
            broadcast.setAction("net.brirolin.quranmp3.AudioCacheUpdater.broadcast.ERROR");
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_KEY, key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
