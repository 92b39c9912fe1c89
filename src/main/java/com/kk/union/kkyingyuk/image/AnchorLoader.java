/*
 * Keeps at most one ImageLoader request for one URL and reports its outcome to a listener; setup
 * stores its arguments, then refresh cancels, keeps or replaces the held container.
 */
package com.kk.union.kkyingyuk.image;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.VolleyError;
import com.kk.union.kkyingyuk.image.ImageLoader;

public class AnchorLoader {
    long cacheExpiry = 0;
    int cacheSize = 0;
    private String url;
    private ImageLoader imageLoader;
    private ImageLoader.ImageContainer currentContainer;

    private AnchorLoaderListener listener;

    public AnchorLoader(Context context, int cacheSize, long cacheExpiry) {
        this.cacheExpiry = cacheExpiry;
        this.cacheSize = cacheSize;
    }
    public void setup(String url, ImageLoader loader, AnchorLoaderListener listener) {
        this.url = url;
        imageLoader = loader;
        this.listener = listener;
        refresh();
    }

    /**
     * Must run on the main thread, as loadImage checks it. An empty URL drops the held container;
     * one already on the same URL is kept, avoiding duplicate loads.
     */
    void refresh() {

        if (TextUtils.isEmpty(url)) {
            if (currentContainer != null) {
                currentContainer.cancelRequest();
                currentContainer = null;
            }

            return ;
        }

        if (currentContainer != null && currentContainer.requestUrl != null) {
            if (currentContainer.requestUrl.equals(url)) {
                return ;
            } else {
                currentContainer.cancelRequest();
            }
        }
        currentContainer = imageLoader.loadImage(false, null, url, new ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer container, boolean b) {
                // A cache miss first answers at once with a null bitmap, so onLoaded fires only on
                // a cache hit or the later batch.
                if (container.bitmap != null) {
                    listener.onLoaded();
                }
            }

            @Override
            public void onError(VolleyError error) {
                // Clearing lets a later refresh with this URL retry.
                currentContainer = null;
                listener.onError(error.toString());
            }
        }, 0, 0);
    }


    public interface AnchorLoaderListener {
        void onLoaded();
        void onError(String error);
    }
}
