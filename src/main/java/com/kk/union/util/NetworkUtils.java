/*
 * Derives every answer from the single active NetworkInfo, so the Wi-Fi and mobile checks exclude
 * each other and other network types satisfy neither. Most public methods are aliases of
 * isNetworkAvailable, isWifiConnected or isMobileConnected.
 */
package com.kk.union.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The state of the active network.
 */
public class NetworkUtils {

    /**
     * Returns null when the service is unavailable or no network is active. Every caller treats
     * null as not connected.
     */
    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager == null ? null : manager.getActiveNetworkInfo();
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected();
    }

    public static boolean isConnected(Context context) {
        return isNetworkAvailable(context);
    }

    public static boolean isNetworkConnected(Context context) {
        return isNetworkAvailable(context);
    }

    /**
     * ConnectivityManager.TYPE_* of the connected network, -1 when none.
     */
    public static int getNetworkType(Context context) {
        NetworkInfo info = activeNetwork(context);
        // A network that is present but not connected counts as none and gives -1.
        return info != null && info.isConnected() ? info.getType() : -1;
    }

    /**
     * TelephonyManager.NETWORK_TYPE_* of a connected mobile network, -1 otherwise.
     */
    public static int getMobileNetworkType(Context context) {
        NetworkInfo info = activeNetwork(context);
        // The type check comes first because the subtype is read only for mobile networks.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE
                ? info.getSubtype() : -1;
    }

    public static boolean isWifiConnected(Context context) {
        return getNetworkType(context) == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isWifi(Context context) {
        return isWifiConnected(context);
    }

    public static boolean isWifiNetwork(Context context) {
        return isWifiConnected(context);
    }

    public static boolean isMobileConnected(Context context) {
        return getNetworkType(context) == ConnectivityManager.TYPE_MOBILE;
    }

    public static boolean isMobile(Context context) {
        return isMobileConnected(context);
    }

    public static boolean isMobileNetwork(Context context) {
        return isMobileConnected(context);
    }

    public static boolean isMobileDataConnected(Context context) {
        return isMobileConnected(context);
    }

    /**
     * Background downloads run on Wi-Fi, and on mobile data only when the user allowed it in the
     * settings.
     */
    public static boolean isDownloadAllowed(Context context) {
        // The permission to use mobile data is read from AppSettings.isAutoPlayEnabled. On mobile
        // with it off, or with no connection, the result is false.
        return isWifiConnected(context)
                || (isMobileConnected(context) && AppSettings.isAutoPlayEnabled(context));
    }
}
