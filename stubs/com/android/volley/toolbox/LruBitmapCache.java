// Stands in for the in-memory bitmap cache that the app's Volley build carried beside
// ImageLoader (not part of Volley 1.2.1): an LRU cache of bitmaps, sized in bytes, that serves
// as ImageLoader's ImageCache.
package com.android.volley.toolbox;

import android.graphics.Bitmap;
import android.util.LruCache;

public class LruBitmapCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {

    public LruBitmapCache(int maxSizeBytes) {
        super(maxSizeBytes);
    }

    @Override
    protected int sizeOf(String key, Bitmap value) {
        return value.getRowBytes() * value.getHeight();
    }

    @Override
    public Bitmap getBitmap(String url) {
        return get(url);
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap) {
        put(url, bitmap);
    }
}
