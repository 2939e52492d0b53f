/*
 * A foreground IntentService that writes a registered cache map back to its file on a worker
 * thread and reports the outcome by local broadcast. Its startForeground helper is shared with
 * AudioCacheUpdater, which passes its own notification id.
 */
package net.brirolin.quranmp3;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Saves the map registered under FILENAME (AudioCacheService.getCacheMap) to that file and
 * broadcasts SAVED or ERROR with FILENAME. Started with startForegroundService, so every start
 * goes to the foreground at once.
 */
public class AudioCacheSaver extends IntentService
{
    private static final String EXTRA_FILENAME = "net.brirolin.quranmp3.extra.FILENAME";

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    /** Foreground notification on the "audio_cache" channel that AudioCacheService creates. */
    static void startForeground(Service service, int id)
    {
        // Each caller passes its own id, so the saver and updater notifications do not replace
        // each other; on platforms with notification channels the "audio_cache" channel has to
        // exist first.
        service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .setOnlyAlertOnce(true)
                .build());
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Called before super, which queues the intent, so the service is in the foreground before
        // any work starts and for every start.
        startForeground(this, R.id.audio_cache_save_notification);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
            return;
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = "ERROR";
        try
        {
            // With no registered map nothing is written, and ERROR is broadcast.
            if (map != null)
            {
                map.save(this, filename);
                result = "SAVED";
            }
        }
        catch (Exception e)
        {
            // reported as ERROR
        }
        Intent broadcast = new Intent("net.brirolin.quranmp3.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
