/*
 * Base Volley request that adds an app parameter with value kkunion, through UrlUtil.addParam, to
 * any URL that lacks one. It sends gzip and user-agent headers, decodes the body to text and hands
 * that text to the subclass's jsonBeanParser. A non-null result goes to the success listener. A
 * null result or any exception thrown while parsing becomes a ParseError for the error listener. A
 * delivery that reaches a listener then drops both listeners through free(). execute() puts the
 * request on the shared queue that VolleyQueues already built.
 */
package com.kk.union.net;

import android.net.Uri;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.kk.union.net.queue.VolleyQueues;
import com.kk.union.util.AppConfig;
import com.kk.union.util.AppManager;
import com.kk.union.util.Logger2;
import com.kk.union.util.UrlUtil;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

public abstract class BasicRequest<T> extends Request<T> {
    private static final String TAG = "BasicRequest";
    private Map<String, String> mParams;
    private Response.Listener<T> mListener;
    private Response.ErrorListener mErrorListener;

    public BasicRequest(String url, Response.Listener<T> listener,
                        Response.ErrorListener errorListener) {
        // Method 0 is Volley's GET. Volley's own error listener is passed as null because errors
        // reach mErrorListener only through the deliverError override.
        super(0, getUrl(url), null);
        if (Logger2.isDebug()) {
            Log.d(TAG, "post GET request: " + getUrl(url));
        }
        this.mListener = listener;
        this.mErrorListener = errorListener;
    }

    public BasicRequest(int method, String url, Response.Listener<T> listener,
                        Response.ErrorListener errorListener) {
        super(method, getUrl(url), null);
        if (Logger2.isDebug()) {
            Log.d(TAG, "post method " + method + " request: " + getUrl(url));
        }
        this.mListener = listener;
        this.mErrorListener = errorListener;
    }

    public BasicRequest(int method, String url, Map<String,String> params,
                        Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(method, getUrl(url), null);
        if (Logger2.isDebug()) {
            Log.d(TAG, "post method " + method + " request: " + getUrl(url));
        }
        mParams = params;
        this.mListener = listener;
        this.mErrorListener = errorListener;
    }

    private static String getUrl(String url) {
        // Only an existing "app" query parameter skips adding the
        // parameter. A null url throws NullPointerException.
        if (Uri.parse(url).getQueryParameter("app") == null) {
            url = UrlUtil.addParam(url, "app", "kkunion");
        }
        return url;
    }

    /**
     * Returns the params passed to the constructor (may be null).
     */
    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        return mParams;
    }

    @Override
    protected void deliverResponse(T response) {
        // Both listeners are cleared only when this listener exists, so a second delivery on the
        // same object does nothing.
        if (mListener != null) {
            mListener.onResponse(response);
            free();
        }
    }

    @Override
    public void deliverError(VolleyError error) {
        // As with responses, clearing happens only after a listener was actually called.
        if (mErrorListener != null) {
            mErrorListener.onErrorResponse(error);
            free();
        }
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> requestHeaders = new HashMap<String, String>();
        // Asking for gzip lets the server compress the body, which is why parseNetworkResponse
        // checks the encoding header before decoding.
        requestHeaders.put("Accept-Encoding", "gzip");
        requestHeaders.put("User-Agent", AppConfig.userAgent);
        return requestHeaders;
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        String jsonString = null;
        // Compressed bodies are decoded by AppManager, and the charset header is not consulted.
        if (AppManager.isGzipEncoded(response.headers)){
            jsonString = AppManager.decodeBody(response);
        }else {
            try {
                jsonString = new String(response.data,
                        HttpHeaderParser.parseCharset(response.headers));
            } catch (UnsupportedEncodingException e) {
                // An unknown charset name falls back to the platform default charset.
                jsonString = new String(response.data);
            }
        }
        Response<T> jsonBean = null;
        try {
            if (Logger2.isDebug()) {
                Log.e(TAG, "resp json:" + jsonString);
            }
            T needJsonBean = jsonBeanParser(jsonString);
            // A null from the subclass parser counts as a failed parse, not as an empty success.
            if (needJsonBean == null) {
                jsonBean = Response.error(new ParseError(response));
            } else {
                // The response's own cache headers decide whether and how long Volley's cache
                // keeps this entry.
                jsonBean = Response
                        .success(needJsonBean, HttpHeaderParser.parseCacheHeaders(response));
            }
        } catch (Exception e) {
            // Any exception from the parser, including one caused by a null jsonString, ends as a
            // ParseError.
            jsonBean = Response.error(new ParseError(e));
        }

        return jsonBean;
    }

    /**
     * After this call, later deliveries on this object reach no one.
     */
    public void free() {
        this.mListener = null;
        this.mErrorListener = null;
    }

    public void execute() {
        // getExistingQueue returns null until VolleyQueues.getQueue or getDiskQueue has run, so
        // the queue must be built before any request executes.
        VolleyQueues.getExistingQueue().add(this);
    }

    /**
     * parse the jsonString
     */
    protected abstract T jsonBeanParser(String jsonString);

}
