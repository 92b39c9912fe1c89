/*
 * Holds two process-wide Volley queues: a cached one created by the first getQueue or getDiskQueue
 * call, and a cache-free one from getNoCacheQueue. Both use a BasicNetwork over HurlStack with a
 * HostRewriter, and each is started as soon as it is built. Only getQueue installs the TLS socket
 * factory, so the order of the first calls decides when that takes effect.
 */
package com.kk.union.net.queue;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.android.volley.Cache;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;
import com.kk.union.util.Logger2;

import java.io.File;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HttpsURLConnection;

public class VolleyQueues {

    /**
     * 32 * 1024 * 1024 = 33,554,432 bytes for DiskBasedCache.
     */
    private static final int DISK_CACHE_SIZE = 32 * 1024 * 1024;
    private static final String CACHE_DIR_NAME = "volley";
    private static RequestQueue requestQueue;
    private static RequestQueue noCacheQueue;

    public static String getCacheDirPath(Context context) {
        // Gives the app cache directory followed by volley and a trailing separator.
        return context.getCacheDir() + File.separator + CACHE_DIR_NAME + File.separator;
    }

    /**
     * Returns the shared queue backed by a disk cache in the volley cache dir.
     */
    public static RequestQueue getDiskQueue(Context context) {
        File rootCache = new File(getCacheDirPath(context));
        // A new DiskBasedCache is built on every call, but getQueue ignores it once the queue exists.
        return getQueue(context, new DiskBasedCache(rootCache, DISK_CACHE_SIZE));
    }

    public static RequestQueue getQueue(Context context, Cache cache) {
        // The cache argument matters only on the first call; later calls return the first queue
        // whatever they pass.
        if (requestQueue != null) {
            return requestQueue;
        }
        // Below API 21 this replaces the default factory for every HttpsURLConnection in the
        // process, not just Volley's.
        if (Build.VERSION.SDK_INT < 21) {
            try {
                HttpsURLConnection.setDefaultSSLSocketFactory(new TlsSocketFactory());
            } catch (KeyManagementException e) {
            } catch (NoSuchAlgorithmException e) {
                Log.e(CACHE_DIR_NAME, "wrap ssl socket error: ", e);
            }
        }

        requestQueue = newRequestQueue(cache);
        return requestQueue;
    }

    public static RequestQueue getNoCacheQueue(Context context) {
        if (noCacheQueue != null) {
            return noCacheQueue;
        }

        noCacheQueue = newRequestQueue(new NoCache());
        return noCacheQueue;
    }

    private static RequestQueue newRequestQueue(Cache cache) {
        // HurlStack passes each URL through the HostRewriter before connecting. start() launches
        // Volley's dispatcher threads, and without it queued requests never run.
        RequestQueue queue = new RequestQueue(cache, new BasicNetwork(new HurlStack(new HostRewriter())));
        queue.start();
        return queue;
    }

    public static RequestQueue getExistingQueue() {
        // Logs and returns null until getQueue or getDiskQueue has run.
        if (requestQueue != null) {
            return requestQueue;
        } else {
            Logger2.log("RequestQueue not initialized");
            return null;
        }
    }
}
