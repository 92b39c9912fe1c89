package com.kk.union.net.queue;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.android.volley.b_2;
import com.android.volley.m;
import com.android.volley.toolbox.f;
import com.android.volley.toolbox.s;
import com.android.volley.toolbox.x;
import com.kk.union.util.Logger2;

import java.io.File;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HttpsURLConnection;

public class VolleyQueues {

    private static final int DISK_CACHE_SIZE = 32 * 1024 * 1024;
    private static final String CACHE_DIR_NAME = "volley";
    private static m requestQueue;
    private static m noCacheQueue;

    public static String getCacheDirPath(Context context) {
        return context.getCacheDir() + CACHE_DIR_NAME + File.separator;
    }

    /**
     * Returns the shared queue backed by a disk cache in the volley cache dir.
     */
    public static m getDiskQueue(Context context) {
        File rootCache = new File(getCacheDirPath(context));
        // A new f is built on every call, but getQueue ignores it once the queue exists.
        return getQueue(context, new f(rootCache, DISK_CACHE_SIZE));
    }

    public static m getQueue(Context context, b_2 cache) {
        // The first call wins. Later calls return that queue and ignore the cache argument.
        if (requestQueue != null) {
            return requestQueue;
        }
        // Installs the TLS factory process-wide, on API levels below 21 only, before the first
        // queue is built.
        if (Build.VERSION.SDK_INT < 21) {
            try {
                HttpsURLConnection.setDefaultSSLSocketFactory(new TlsSocketFactory());
            } catch (KeyManagementException e) {
            } catch (NoSuchAlgorithmException e) {
                Log.e(CACHE_DIR_NAME, "wrap ssl socket error: ", e);
            }
        }

        requestQueue = x.a(context, null, cache);
        return requestQueue;
    }

    public static m getNoCacheQueue(Context context) {
        if (noCacheQueue != null) {
            return noCacheQueue;
        }

        // A separate queue. It does not install the TLS factory itself.
        noCacheQueue = x.a(context, null, new s());
        return noCacheQueue;
    }

    /**
     * Returns null, and only logs, until getQueue or getDiskQueue has run.
     */
    public static m getExistingQueue() {
        if (requestQueue != null) {
            return requestQueue;
        } else {
            Logger2.log("RequestQueue not initialized");
            return null;
        }
    }
}
