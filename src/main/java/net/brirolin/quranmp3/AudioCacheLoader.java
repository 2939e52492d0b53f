/*
 * An IntentService worker that loads one cache file per intent on its background thread and
 * announces the outcome with a local broadcast whose action ends in the result name.
 */
package net.brirolin.quranmp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;

/**
 * Reads a cache file into a new AudioCacheMap, registers it with AudioCacheService under the file
 * name, then broadcasts LOADED (or FILE_NOT_FOUND / ERROR). FILENAME and MERGE_AND_DELETE are
 * echoed back.
 */
public class AudioCacheLoader extends IntentService
{
    private static final String EXTRA_FILENAME = "net.brirolin.quranmp3.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "net.brirolin.quranmp3.extra.MERGE_AND_DELETE";

    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override protected void onHandleIntent(Intent intent)
    {
        // onHandleIntent may receive null; nothing is loaded or broadcast then.
        if (intent == null)
            return;
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        try
        {
            // A failed load registers nothing, so getCacheMap keeps whatever map was registered
            // before.
            AudioCacheMap map = AudioCacheMap.load(this, filename);
            // Registered before the broadcast: the receiver fetches it with getCacheMap(filename).
            AudioCacheService.registerCache(filename, map);
            result = "LOADED";
        }
        catch (FileNotFoundException e)
        {
            // FileNotFoundException is an IOException, so it has to be caught before the general
            // handler to keep its own result.
            result = "FILE_NOT_FOUND";
        }
        catch (Exception e)
        {
            result = "ERROR";
        }
        // Example: a missing file gives the action
        // net.brirolin.quranmp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND.
        Intent broadcast = new Intent("net.brirolin.quranmp3.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        // MERGE_AND_DELETE is only passed through for the receiver; this service does not act on
        // it.
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
