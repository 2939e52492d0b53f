/*
 * Answers network-state questions through static methods by asking the system ConnectivityManager
 * via a stored application context; before init() every check returns false.
 */
package net.brirolin.quranmp3;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network checks without a Context argument; init() stores the application context first
 * (AndromoActivity.onCreate and AudioCacheService.onCreate call it).
 */
public final class ConnectivityUtil
{
    /** Application context, also used for the cache directory (AudioCacheMap.getCachePath). */
    static volatile Context appContext;

    private ConnectivityUtil() {}

    public static void init(Context context)
    {
        // The application context outlives any activity, so storing it statically keeps no
        // activity alive.
        appContext = context.getApplicationContext();
    }

    /** The active network is Wi-Fi: the mode in which downloaded entries keep their pin. */
    public static boolean isWifiOnly()
    {
        ConnectivityManager manager = getManager();
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        // True only for a connected Wi-Fi network; mobile data or any other transport gives false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /** A queued download may start now: a network is up. */
    public static boolean isDownloadAllowed()
    {
        // Any connected network counts here, Wi-Fi or not.
        return isNetworkAvailable();
    }

    public static boolean isNetworkAvailable()
    {
        ConnectivityManager manager = getManager();
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    private static ConnectivityManager getManager()
    {
        // Reading the volatile field once keeps the null check and the use on the same value.
        Context context = appContext;
        return context == null ? null : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }
}
