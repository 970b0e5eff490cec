/*
 * Static helpers over one stored application Context. init must run before isOnline or isWifi,
 * which look up the ConnectivityManager on every call and would throw a NullPointerException while
 * context is null; isExternalStorageAvailable needs no Context.
 */
package com.ixronia.Cheikh_Khalid_AlRachid;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Network and storage checks. The network checks read the ConnectivityManager of the application
 * Context handed to init, which AudioCacheService.onCreate calls; every network check runs in
 * that service or in code holding a bound instance of it. AudioCacheMap.getDirectory uses the same
 * Context.
 */
public final class NetworkUtil {

    static Context context;

    private NetworkUtil() {
    }

    public static void init(Context context) {
        // Storing the application Context means the static field never holds on to the Activity or
        // Service passed in.
        NetworkUtil.context = context.getApplicationContext();
    }

    // True when the active network is connected.
    public static boolean isOnline() {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    // True when the active network is a connected Wi-Fi network.
    public static boolean isWifi() {
        NetworkInfo info = getActiveNetworkInfo();
        // Only the active network counts, so a connected Wi-Fi link that is not the default
        // network gives false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    // True when shared external storage is mounted read-write.
    public static boolean isExternalStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private static NetworkInfo getActiveNetworkInfo() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager.getActiveNetworkInfo();
    }
}
