package com.kk.union.kkyingyuk.image;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.util.LruCache;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.kk.union.database.DbWorker;
import com.kk.union.kkyingyuk.dao.BookDataManager;
import com.kk.union.kkyingyuk.net.AnchorImageRequest;
import com.kk.union.util.Logger2;

import java.util.HashMap;
import java.util.LinkedList;

/**
 * Helper that loads images either from remote URLs or from the local database and caches them.
 * Multiple requests for the same key are coalesced, and responses are delivered in batches
 * on the main thread.
 *
 * <p>可以加载URL图片或者数据库中的二进制流
 *    转换成的是AnchorImageRequest.AnchorImageResult</p>
 */
public class ImageLoader {
    /** RequestQueue for dispatching ImageRequest's onto. */
    private final RequestQueue requestQueue;

    /** Runnable that delivers the batched responses, or null if none is posted. */
    private Runnable batchRunnable;

    /** The cache implementation to be used as an L1 cache before calling into volley. */
    private final MemoryCache imageCache;

    /**
     * HashMap of Cache keys -> BatchedImageRequest used to track in-flight requests so
     * that we can coalesce multiple requests to the same URL into a single network request.
     */
    private final HashMap<String, PendingRequest> inFlightRequests = new HashMap<>();

    /** HashMap of the currently pending responses (waiting to be delivered). */
    private final HashMap<String, PendingRequest> batchedRequests = new HashMap<>();

    /** Handler to the main thread. */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Gates only the Log.v traces; it changes no loading or delivery behaviour.
     */
    private static final boolean LOG_ENABLED = true;

    private static final String TAG = "ImageDatabaseLoader";

    /**
     * Constructs a new ImageLoader.
     * @param queue The RequestQueue to use for making image requests.
     * @param imageCache The cache to use as an L1 cache.
     */
    public ImageLoader(RequestQueue queue, MemoryCache imageCache) {
        this.imageCache = imageCache;
        this.requestQueue = queue;
    }

    /**
     * Callback interface for delivering the loaded or cached image.
     */
    public interface ImageListener {

        /**
         *
         * @param response
         * @param isImmediate true:请求时立即回调(缓存中的图片或尚未加载的空容器),
         *                    false:加载完成后的回调
         */
        public void onResponse(ImageContainer response, boolean isImmediate);

        /**
         * 失败时实际上是没有容器container的
         * @param error
         */
        public void onError(VolleyError error);
    }


    /**
     * Loads a page bitmap from the local database.
     */
    private class Request {
        /**
         * Set by cancel() and read in the database callback; once set, a late result is discarded
         * instead of being cached and delivered.
         */
        private boolean canceled;

        /**
         * The database read starts in this constructor, so creating a Request starts the load.
         * subRefshuId must be a decimal page number: it is parsed here and reused unchanged as the
         * cache key when the result arrives, e.g. "12" loads page 12 and is cached under "12".
         */
        public Request(String refshuId, String subRefshuId) {
            int pageNo = Integer.parseInt(subRefshuId);
            BookDataManager.getInstance().getPageBitmap(0, refshuId, pageNo, new DbWorker.ResultCallback() {
                @Override
                public void onResult(int resultCode, Object data) {
                    if (canceled) {
                        return;
                    }
                    Bitmap bitmap = (Bitmap) data;
                    if (bitmap == null) {
                        if (LOG_ENABLED) {
                            Log.v(TAG, "ImageDatabaseLoader.Request.Request(...).new OnDataAvailable() {...}.onDataBack()  =   num:" +
                                    new Throwable().getStackTrace()[0].getLineNumber());
                        }
                        deliverError(subRefshuId, new VolleyError("No bitmap for page " + subRefshuId));
                        return;
                    }
                    // The database path wraps the bitmap in the same result type the network path
                    // produces, so both share the cache and the size copy in onImageLoaded.
                    AnchorImageRequest.AnchorImageResult result = new AnchorImageRequest.AnchorImageResult();
                    result.bitmap = bitmap;
                    result.realWidth = bitmap.getWidth();
                    result.realHeight = bitmap.getHeight();
                    onImageLoaded(subRefshuId + "", result);
                }
            });
        }

        /**
         * Only stops delivery; the database read already under way is not interrupted.
         */
        public void cancel() {
            canceled = true;
        }
    }

    /**
     * Returns a container at once. On a cache hit it carries the bitmap and has no listener, so it
     * is never tracked or cancelled. Otherwise the listener first gets an empty container
     * (isImmediate true) and later one result or error call. requestUrl is the cache key for both
     * sources and must be non-null, since LruCache rejects null keys. refshuId is used only when
     * isLocalDb is true; maxWidth and maxHeight only for network loads.
     */
    public ImageContainer loadImage(boolean isLocalDb, String refshuId, final String requestUrl, ImageListener imageListener, int maxWidth, int maxHeight) {
        // The maps and batchRunnable are unsynchronized; keeping every access on the main thread,
        // where the batch runnable also runs, is what keeps them consistent.
        checkMainThread();
        AnchorImageRequest.AnchorImageResult cacheResult = (AnchorImageRequest.AnchorImageResult) imageCache.getValue(requestUrl);
        ImageContainer imageContainer;
        if (cacheResult != null) {
            //缓存命中,使用缓存中的Bitmap创建一个ImageContainer
            imageContainer = new ImageContainer(cacheResult.bitmap, requestUrl, null);
            imageContainer.height = cacheResult.realHeight;
            imageContainer.width = cacheResult.realWidth;
            imageListener.onResponse(imageContainer, true);
            return imageContainer;
        }

        // A listener is attached only on this path, which is how cancelRequest and the batch tell
        // tracked containers from cache hits.
        imageContainer = new ImageContainer(null, requestUrl, imageListener);
        //直接调用回调
        imageListener.onResponse(imageContainer, true);
        //判断该图片是否正在加载中,是则把ImageContainer加入已有的请求
        PendingRequest request = inFlightRequests.get(requestUrl);
        // Coalescing: a later caller for the same key joins the existing request, so its own
        // source flag, maxWidth and maxHeight are ignored.
        if (request != null) {
            request.addContainer(imageContainer);
        } else {
            //创建request,并从本地源进行获取
            if (isLocalDb) {
                // Registered only after the Request constructor has already started the database
                // read.
                request = new PendingRequest(new Request(refshuId, requestUrl), imageContainer);
                inFlightRequests.put(requestUrl, request);
                return imageContainer;
            }
            AnchorImageRequest newRequest = new AnchorImageRequest(requestUrl,
                    new Response.Listener<AnchorImageRequest.AnchorImageResult>() {
                        @Override
                        public void onResponse(AnchorImageRequest.AnchorImageResult response) {
                            onImageLoaded(requestUrl, response); }
                    }, maxWidth, maxHeight,
                    Bitmap.Config.RGB_565, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    deliverError(requestUrl, error);
                }
            });
            requestQueue.add(newRequest);
            inFlightRequests.put(requestUrl,
                    new PendingRequest(newRequest, imageContainer));
        }
        return imageContainer;
    }

    private void deliverError(String cacheKey, VolleyError error) {
        // Removing the key means errors are not cached: the next loadImage for it starts a new
        // request. If the key is already gone because every container was cancelled, the error is
        // dropped.
        PendingRequest request = inFlightRequests.remove(cacheKey);

        if (request != null) {
            // Update the response bitmap.
            request.setError(error);

            // Send the batched response
            queueBatch(cacheKey, request);
        }
    }

    /**
     * 批量化回调响应, 把结果设置到ImageContainer后,
     * 再回调到ImageContainer的监听接口
     * @param cacheKey
     * @param request
     */
    private void queueBatch(String cacheKey, PendingRequest request) {
        // A second result for the same key before delivery replaces the first entry.
        batchedRequests.put(cacheKey, request);

        // If we don't already have a batch delivery runnable in flight, make a new one.
        // Note that this will be used to deliver responses to all callers in batchedRequests.
        if (batchRunnable == null) {
            // One runnable serves every result that arrives before it runs; afterwards it clears
            // the map and resets itself, so the next result posts a fresh one.
            batchRunnable = new Runnable() {
                @Override
                public void run() {
                    for (PendingRequest pendingRequest : batchedRequests.values()) {
                        for (ImageContainer container : pendingRequest.containers) {
                            // Containers without a listener cannot be notified; skip them.
                            if (container.listener == null) {
                                if (LOG_ENABLED) {
                                    Log.v(TAG, "ImageDatabaseLoader.batchResponse(...).new Runnable() {...}.run()  =   num:" +
                                            new Throwable().getStackTrace()[0].getLineNumber() + "  pageid:" + container.requestUrl);
                                }
                                continue;
                            }
                            if (pendingRequest.getError() == null) {
                                //这里需要回调前设为新的值
                                container.bitmap = pendingRequest.bitmap;
                                container.width = pendingRequest.width;
                                container.height = pendingRequest.height;
                                container.listener.onResponse(container, false);
                                continue ;
                            }
                            container.listener.onError(pendingRequest.getError());
                        }
                    }
                    batchedRequests.clear();
                    batchRunnable = null;
                }
            };
            // Post the runnable.
            mainHandler.post(batchRunnable);
        }
    }

    /**
     * 加载结束,将图片存入内存缓存,从PendingRequest把ImageContainer拿出.
     * 删除inFlightRequest中的PendingRequest
     * @param requestUrl
     * @param response
     */
    private void onImageLoaded(String requestUrl, Object response) {
        // Cache the image that was fetched.
        if (TextUtils.isEmpty(requestUrl) || response == null) {
            if (LOG_ENABLED) {
                if (TextUtils.isEmpty(requestUrl)) {
                    Log.v(TAG, "ImageDatabaseLoader.onGetImageSuccess()  = 1");
                }
                if (response == null) {
                    Log.v(TAG, "ImageDatabaseLoader.onGetImageSuccess()  = 2");
                }
            }
            return;
        }
        // Cached before the in-flight lookup, so a result whose containers were all cancelled
        // still fills the cache for the next loadImage. The cache must accept this response type:
        // AnchorImageCache casts to AnchorImageResult, so a plain Bitmap response would throw
        // there.
        imageCache.putValue(requestUrl, response);
        // Remove the request from the list of in-flight requests.
        PendingRequest request = inFlightRequests.remove(requestUrl);
        if (request == null) {
            if (LOG_ENABLED) {
                Log.v(TAG, "ImageDatabaseLoader.onGetImageSuccess()  = 3  " + "num:" +
                        new Throwable().getStackTrace()[0].getLineNumber());
            }
            return;
        }


        // A plain Bitmap leaves width and height at 0; only AnchorImageResult carries the real
        // size.
        if (response instanceof Bitmap) {
            request.bitmap = (Bitmap) response;
        } else if (response instanceof AnchorImageRequest.AnchorImageResult) {
            AnchorImageRequest.AnchorImageResult result = (AnchorImageRequest.AnchorImageResult) response;
            request.height = result.realHeight;
            request.width = result.realWidth;
            request.bitmap = result.bitmap;
        }
        queueBatch(requestUrl, request);
    }

    /**
     * Values must be AnchorImageResult with a non-null bitmap. Entries are sized in bytes, so
     * maxSize is a byte budget.
     */
    public static class AnchorImageCache extends MemoryCache {
        @Override
        public void putValue(String cacheKey, Object bitmap) {
            putResult(cacheKey, (AnchorImageRequest.AnchorImageResult) bitmap);
        }

        @Override
        public Object getValue(String url) {
            return getResult(url);
        }

        @Override
        protected int sizeOf(Object key, Object value) {
            return sizeOfResult((String) key, (AnchorImageRequest.AnchorImageResult) value);
        }

        public AnchorImageCache(int maxSize) {
            super(maxSize);
        }
        public AnchorImageRequest.AnchorImageResult getResult(String url) {
            return (AnchorImageRequest.AnchorImageResult) get(url);
        }
        public void putResult(String url, AnchorImageRequest.AnchorImageResult result) {
            // An empty key is only logged and the entry is still stored; a null key throws in
            // LruCache.put.
            if (TextUtils.isEmpty(url)) {
                Logger2.logError();
            }
            put(url, result);
        }

        protected int sizeOfResult(String key, AnchorImageRequest.AnchorImageResult value) {
            // Byte size of the bitmap, e.g. 480x800 in RGB_565: 960 row bytes × 800 rows =
            // 768,000.
            return value.bitmap.getRowBytes() * value.bitmap.getHeight();
        }
    }

    /**
     * Holds plain Bitmap values and, like AnchorImageCache, charges each entry its byte size
     * against maxSize.
     */
    public static class BitmapCache extends MemoryCache {

        /**
         * Returns the size of the entry in bytes.
         *
         * @param key
         * @param value
         */
        @Override
        protected int sizeOf(Object key, Object value) {
            return sizeOfBitmap((String) key, (Bitmap)value);
        }

        public BitmapCache(int maxSize) {
            super(maxSize);
        }

        protected  int sizeOfBitmap(String key, Bitmap value) {
            return value.getRowBytes() * value.getHeight();
        }
    }

    /**
     * getValue/putValue are the entry points ImageLoader uses. Subclasses choose the value type
     * and must override sizeOf, otherwise every entry counts as 1.
     */
    public abstract static class MemoryCache<T> extends LruCache<String, T> {

        public MemoryCache(int maxSize) {
            super(maxSize);
        }

        public Object getValue(String url) {
            return get(url);
        }

        public void putValue(String url, T value) {
            if (TextUtils.isEmpty(url)) {
                Logger2.logError();
            }
            put(url , value);
        }
    }


    /**
     * Container object for all of the data surrounding an image request.
     */
    public class ImageContainer {
        /**
         * The most relevant bitmap for the container. If the image was in cache, the
         * container holds that bitmap. Otherwise, it is null until the request is fulfilled.
         */
        public Bitmap bitmap;

        /** The cache key that was associated with the request */
        public final String requestUrl;

        /**
         * Null only for containers built from a cache hit; it marks that there is nothing to
         * cancel or notify.
         */
        private final ImageListener listener;

        public int width;

        public int height;

        /**
         * Constructs a BitmapContainer object.
         */
        public ImageContainer(Bitmap bitmap, String requestUrl, ImageListener listener) {
            this.bitmap = bitmap;
            this.requestUrl = requestUrl;
            this.listener = listener;
        }

        /**
         * Releases interest in the in-flight request (and cancels it if no one else is listening).
         */
        public void cancelRequest() {
            //缓存命中时没有listener,也没有需要取消的请求
            if (listener == null) {
                return;
            }

            // While loading: detach this container, and drop the key once the last one leaves so a
            // later loadImage starts a new request.
            PendingRequest request = inFlightRequests.get(requestUrl);
            if (request != null) {
                boolean canceled = request.removeContainer(this);
                if (canceled) {
                    inFlightRequests.remove(requestUrl);
                }
            } else {
                // Check to see if it is still in the batch queue. If so,
                // remove it from there.
                request = batchedRequests.get(requestUrl);
                if (request != null) {
                    request.removeContainer(this);
                    if (request.containers.size() == 0) {
                        batchedRequests.remove(requestUrl);
                    }
                }
            }
        }
    }

    /**
     * Wrapper class used to map a Request to the set of active ImageContainer
     * objects that are interested in its results.
     */
    class PendingRequest {
        /** The request being tracked */
        private final com.android.volley.Request<?> volleyRequest;
        /**
         * Volley's Request is named in full above because this inner Request class shadows it.
         * Exactly one of volleyRequest and imageRequest is set, depending on the
         * constructor.
         */
        private final Request imageRequest;
        /** The list of containers interested in the request's response */
        private final LinkedList<ImageContainer> containers = new LinkedList<>();
        public int width;
        public int height;
        private VolleyError error;
        private Bitmap bitmap;

        /**
         * Constructor for a PendingRequest used both for response forwarding and in-flight
         * request tracking.
         * @param request The request being tracked
         * @param container The ImageContainer of the person who initiated the request.
         */
        public PendingRequest(com.android.volley.Request<?> request, ImageContainer container) {
            imageRequest = null;
            volleyRequest = request;
            containers.add(container);
        }
        public PendingRequest(Request request, ImageContainer container) {
            imageRequest = request;
            volleyRequest = null;
            containers.add(container);
        }

        public void setError(VolleyError error) {
            this.error = error;
        }

        public VolleyError getError() {
            return error;
        }
        /**
         * Adds another ImageContainer to the list of those interested in the results of
         * the request.
         */
        public void addContainer(ImageContainer container) {
            containers.add(container);
        }

        /**
         * Detatches the bitmap container from the request and cancels the request if no one is
         * left listening.
         * @param container The container to remove from the list
         * @return True if the request was canceled, false otherwise.
         */
        public boolean removeContainer(ImageContainer container) {
            // Matched by identity, as ImageContainer does not override equals. Once no containers
            // remain, whichever request kind is set gets cancelled.
            containers.remove(container);
            if (containers.size() == 0) {
                if (imageRequest != null) {
                    imageRequest.cancel();
                }
                if (volleyRequest != null) {
                    volleyRequest.cancel();
                }
                return true;
            }
            return false;
        }
    }

    /**
     * Throws IllegalStateException on any thread other than the main looper's.
     */
    private void checkMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("ImageLoader must be invoked from the main thread.");
        }
    }

}
