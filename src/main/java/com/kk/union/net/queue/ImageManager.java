/*
 * Central entry for showing images, built on two lazily created pipelines that share the
 * disk-cached queue from VolleyQueues. Plain, network and circle views go through Volley's
 * ImageLoader backed by an LruBitmapCache. loadImage and displayAnchorImage go through the
 * kkyingyuk ImageLoader held in diskCache, backed by memoryCache. All of this state is static, so
 * it is shared by every ImageManager object, and each display method creates whatever its pipeline
 * still lacks before using it. The clear, remove and put methods touch only the in-memory caches.
 */
package com.kk.union.net.queue;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.widget.ImageView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.LruBitmapCache;
import com.kk.union.kkyingyuk.image.AnchorLoader;
import com.kk.union.kkyingyuk.view.AnchorImageView;
import com.kk.union.util.AppConfig;
import com.kk.union.util.DisplayUtils;
import com.kk.union.view.CircleImageView;

import java.io.File;

public class ImageManager {
    private static ImageManager instance;

    private static RequestQueue requestQueue;
    private static ImageLoader imageLoader;
    private static LruBitmapCache bitmapCache;
    private static com.kk.union.kkyingyuk.image.ImageLoader.MemoryCache<?> memoryCache;
    private static com.kk.union.kkyingyuk.image.ImageLoader diskCache;
    
    public static ImageManager getInstance() {
        if (instance == null) {
            instance = new ImageManager();
        }

        return instance;
    }

    public void displayImage(String url, ImageView imageView, int failedImageIdRes) {
        if (requestQueue == null) {
            initRequestQueue();
        }
        // imageLoader is created only once, by whichever display method runs first, and always
        // holds bitmapCache.
        if (bitmapCache == null) {
            // Capacity is 8 * 1024 * 1024 = 8,388,608.
            bitmapCache = new LruBitmapCache(8 * 1024 * 1024);
        }
        if (imageLoader == null) {
            imageLoader = new ImageLoader(requestQueue, bitmapCache);
        }

        // The same resource serves as both the loading image and the error image.
        ImageLoader.ImageListener container = ImageLoader.getImageListener(imageView, failedImageIdRes, failedImageIdRes);
        imageLoader.get(url, container);
    }

    public void loadImage(String url, AnchorLoader anchorLoader, AnchorLoader.AnchorLoaderListener listener) {
        if (requestQueue == null) {
            initRequestQueue();
        }
        if (memoryCache == null) {
            // One eighth of the maximum heap, so a 256 MB heap gives 33,554,432.
            memoryCache = new com.kk.union.kkyingyuk.image.ImageLoader.AnchorImageCache((int) (Runtime.getRuntime().maxMemory() / 8));
        }
        if (diskCache == null) {
            diskCache = new com.kk.union.kkyingyuk.image.ImageLoader(requestQueue, memoryCache);
        }
        // A page image loaded ahead into the cache that displayAnchorImage reads.
        anchorLoader.setup(url, diskCache, listener);
    }

    public void displayAnchorImage(String avatar, int default_icon, String userid, AnchorImageView imageview,
        int defaultIcon) {
        // An empty userid, the string "0" or a null view skips everything and leaves the view as
        // it was.
        if (TextUtils.isEmpty(userid) || userid.equals("0") || imageview == null) {
            return;
        }
        if (requestQueue == null) {
            initRequestQueue();
        }
        if (memoryCache == null) {
            int cacheMaxSize = (int) (Runtime.getRuntime().maxMemory() / 8);
            memoryCache = new com.kk.union.kkyingyuk.image.ImageLoader.AnchorImageCache(cacheMaxSize);
        }
        if (diskCache == null) {
            diskCache = new com.kk.union.kkyingyuk.image.ImageLoader(requestQueue, memoryCache);
        }
        // defaultIcon goes to the view itself, while default_icon goes with the request.
        imageview.setDefaultImageResId(defaultIcon);
        imageview.setAnchorImage(avatar, default_icon, userid, diskCache);
    }

    public void displayNetworkImage(String url, NetworkImageView imageView, int failedImageIdRes) {
        if (requestQueue == null) {
            initRequestQueue();
        }
        if (bitmapCache == null) {
            bitmapCache = new LruBitmapCache(8 * 1024 * 1024);
        }
        if (imageLoader == null) {
            imageLoader = new ImageLoader(requestQueue, bitmapCache);
        }
        // NetworkImageView shows this resource until the URL loads through the shared imageLoader.
        imageView.setDefaultImageResId(failedImageIdRes);
        imageView.setImageUrl(url, imageLoader);
    }
    
    public void displayImageWithSize(String url, ImageView imageView, int failedImageIdRes) {
        if (requestQueue == null) {
            initRequestQueue();
        }
        if (bitmapCache == null) {
            bitmapCache = new LruBitmapCache(8 * 1024 * 1024);
        }
        if (imageLoader == null) {
            imageLoader = new ImageLoader(requestQueue, bitmapCache);
        }

        // Only a positive resource id is shown up front; 0 means no placeholder.
        if (failedImageIdRes > 0) {
            imageView.setImageResource(failedImageIdRes);
        }
        // With a default image of 0, Volley's listener changes nothing while loading, so the
        // placeholder set above stays until the bitmap or the error image arrives.
        ImageLoader.ImageListener container = ImageLoader.getImageListener(imageView, failedImageIdRes, 0);
        if (!TextUtils.isEmpty(url)) {
            // A view that is not laid out yet reports 0 width and height, which Volley treats as
            // no size limit. An empty URL requests nothing.
            imageLoader.get(url, container, imageView.getWidth(), imageView.getHeight());
        }
    }
    
    public void displayCircleImage(String url, CircleImageView imageView, int failedImageIdRes) {
        if (requestQueue == null) {
            initRequestQueue();
        }
        if (bitmapCache == null) {
            bitmapCache = new LruBitmapCache(8 * 1024 * 1024);
        }
        if (imageLoader == null) {
            imageLoader = new ImageLoader(requestQueue, bitmapCache);
        }

        imageView.setDefaultImageResId(failedImageIdRes);
        imageView.setImageUrl(url, imageLoader);
    }

    /**
     * Affects only bitmapCache, the instance imageLoader holds.
     */
    public void clearBitmapCache() {
        if (bitmapCache != null) {
            bitmapCache.evictAll();
        }
    }
    
    public void removeBitmap(String key) {
        if (bitmapCache != null) {
            bitmapCache.remove(key);
        }
    }

    public void clearMemoryCache() {
        if (memoryCache != null) {
            // Only affects the anchor pipeline's cache.
            memoryCache.evictAll();
        }
    }

    public void removeFromMemory(String url) {
        if (memoryCache != null) {
            memoryCache.remove(url);
        }
    }

    public void putBitmap(String key, Bitmap bitmap) {
        // Ignored until a Volley-pipeline display method has created bitmapCache, and also for
        // empty keys or null or recycled bitmaps.
        if (bitmapCache == null || 
                TextUtils.isEmpty(key) || bitmap == null || bitmap.isRecycled()) {
            return;
        }
        
        bitmapCache.putBitmap(key, bitmap);
    }
    
    public void displayCachedCircleImage(String url, CircleImageView imageView, int failedImageIdRes) {
        // The fallback resource is set first so it stays on a cache miss. No network request is
        // ever made here.
        imageView.setImageResource(failedImageIdRes);
        if (bitmapCache == null) return;
        
        // The URL is used as the key exactly as given, for example one stored through putBitmap.
        Bitmap bmp = bitmapCache.getBitmap(url);
        if (bmp == null || bmp.isRecycled()) return;
        
        imageView.setImageBitmap(bmp);
    }
    
    public void cancelAllRequests() {
        if (requestQueue == null) return;
        // Only clears the shared queue's Volley cache; requests already queued are not cancelled
        // here.
        if (requestQueue.getCache() != null) {
            requestQueue.getCache().clear();
        }
    }

    public long getDiskCacheSize() {
        long totalSize = 0;
        // Counts only the directory named by VolleyQueues.getCacheDirPath.
        File volleyDir = new File(VolleyQueues.getCacheDirPath(AppConfig.appContext));
        totalSize += DisplayUtils.getDirectorySize(volleyDir);
        return totalSize;
    }

    private void initRequestQueue() {
        // getDiskQueue returns the existing shared queue if there is one, so this may be a queue
        // built with a different cache.
        requestQueue = VolleyQueues.getDiskQueue(AppConfig.appContext);
    }
}
