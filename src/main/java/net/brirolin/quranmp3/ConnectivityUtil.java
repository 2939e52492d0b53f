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
        appContext = context.getApplicationContext();
    }

    /** Download-over-Wi-Fi-only policy. No preference of this app sets it, so it is off. */
    public static boolean isWifiOnly()
    {
        return false;
    }

    /** A download may start now: a network is up and, under the Wi-Fi-only policy, unmetered. */
    public static boolean isDownloadAllowed()
    {
        ConnectivityManager manager = getManager();
        return isNetworkAvailable() && (!isWifiOnly() || !manager.isActiveNetworkMetered());
    }

    public static boolean isNetworkAvailable()
    {
        ConnectivityManager manager = getManager();
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    private static ConnectivityManager getManager()
    {
        Context context = appContext;
        return context == null ? null : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }
}
