/*
 * Holds process-wide settings in static fields that other code assigns and reads: screen metrics,
 * version, status bar and feature flags, user agent and the application context. It also resolves
 * the app's cache folders on storage. getCacheDir builds and creates the cache root once and then
 * reuses it, and getTempCacheDir derives a subfolder from that root.
 */
package com.kk.union.util;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.util.Map;

public class AppConfig {
    
    public static int versionCode;

    public static String appVersion;

    /**
     * 屏幕宽度
     */
    public static int screenWidth;

    /**
     * 屏幕高度
     */
    public static int screenHeight;

    /**
     * 屏幕dpi
     */
    public static int dpi;

    public static float screenDensity;

    public static int statusBarHeight;

    /** Tag of the app's log and error records. */
    public static final String TAG = "kkunion";

    /** The screens draw under a translucent status bar. */
    public static boolean immersiveStatusBar;

    public static boolean isMiui;

    public static boolean featureFlag;

    public static Context appContext;
    
    public static String userAgent;
    
    public static Map<Integer,Integer> statusCounts;
    
    public static boolean debugEnabled = false;
    
    private static String cacheRoot;
    
    /**
     * Computes the root lazily from appContext, so appContext must be set before the first call; a
     * root dir of "/sdcard" gives "/sdcard/kkunion/". Later calls return the cached string without
     * touching the disk.
     */
    public static String getCacheDir() {
        if (TextUtils.isEmpty(cacheRoot)) {
            cacheRoot = StorageUtils.getRootDir(appContext) + "/kkunion/";
            new File(cacheRoot).mkdirs();
            File file = new File(cacheRoot + "temp_cache/");
            if (!file.exists()) {
                file.mkdirs();
            }
        }
        return cacheRoot;
    }

    /**
     * Checks the subfolder on every call, because it may have been removed after getCacheDir first
     * created it.
     */
    public static String getTempCacheDir() {
        File file = new File(getCacheDir() + "temp_cache/");
        if (!file.exists()) {
            file.mkdirs();
        }
        return getCacheDir() + "temp_cache/";
    }

}
