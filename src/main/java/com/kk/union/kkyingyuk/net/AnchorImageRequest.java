/*
 * Volley request that decodes a downloaded page image at a reduced size and delivers it along with
 * the image's full pixel size. parseNetworkResponse reads the bounds first, picks a power-of-two
 * sample size from mMaxWidth and mMaxHeight, decodes with that size and the requested
 * Bitmap.Config, and returns a ParseError when no bitmap results. deliverResponse then hands the
 * AnchorImageResult to the listener when one is set.
 */
package com.kk.union.kkyingyuk.net;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

/**
 * Loads a page image. The bitmap is scaled down (by a power of two) to fit maxWidth x maxHeight
 * (0 means no bound), and the result keeps the image's real size, to which the anchor
 * coordinates refer.
 */
public class AnchorImageRequest extends Request<AnchorImageRequest.AnchorImageResult> {
    private Response.Listener<AnchorImageResult> mListener;
    private final int mMaxWidth;
    private final int mMaxHeight;
    private final Bitmap.Config mConfig;

    public AnchorImageRequest(String url, Response.Listener<AnchorImageResult> listener,
                              int maxWidth, int maxHeight, Bitmap.Config config,
                              Response.ErrorListener errorListener) {
        super(Method.GET, url, errorListener);
        // 1000 ms initial timeout, up to 2 retries, with the timeout doubled by the backoff
        // multiplier 2 on each retry.
        setRetryPolicy(new DefaultRetryPolicy(1000, 2, 2f));
        mListener = listener;
        mMaxWidth = maxWidth;
        mMaxHeight = maxHeight;
        mConfig = config;
    }

    @Override
    public Priority getPriority() {
        return Priority.LOW;
    }

    @Override
    protected Response<AnchorImageResult> parseNetworkResponse(NetworkResponse response) {
        byte[] data = response.data;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The bounds-only pass allocates no pixels and only fills outWidth and outHeight.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        int width = options.outWidth;
        int height = options.outHeight;

        int sampleSize = 1;
        // Doubles while one more halving would still stay at or above a bound. Example: width 2000
        // and mMaxWidth 600: 2000/2 = 1000 ≥ 600 gives 2, then 2000/4 = 500 < 600 stops, so the
        // bitmap decodes about 1000 wide. A bound of 0 is ignored, and with both at 0 the size
        // stays 1.
        while ((mMaxWidth > 0 && width / (sampleSize * 2) >= mMaxWidth)
                || (mMaxHeight > 0 && height / (sampleSize * 2) >= mMaxHeight)) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inPreferredConfig = mConfig;
        options.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        if (bitmap == null) {
            return Response.error(new ParseError(response));
        }
        AnchorImageResult result = new AnchorImageResult();
        result.bitmap = bitmap;
        // realWidth and realHeight come from the bounds pass, before sampling, so anchor
        // coordinates given in full-image pixels still apply.
        result.realWidth = width;
        result.realHeight = height;
        return Response.success(result, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(AnchorImageResult response) {
        if (mListener != null) {
            mListener.onResponse(response);
        }
    }

    public static class AnchorImageResult {
        public Bitmap bitmap;
        public int realWidth;
        public int realHeight;
    }
}
