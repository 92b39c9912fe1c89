package com.kk.union.net;

import android.util.Log;

import com.android.volley.a_2;
import com.android.volley.i;
import com.android.volley.k;
import com.android.volley.l;
import com.android.volley.n;
import com.android.volley.s;
import com.android.volley.toolbox.h;
import com.kk.union.net.queue.VolleyQueues;
import com.kk.union.util.AppConfig;
import com.kk.union.util.AppManager;
import com.kk.union.util.Logger2;
import com.kk.union.util.UrlUtil;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

/**
 * Base for requests whose body is turned into T by jsonBeanParser. Each listener fires at most
 * once, because delivery calls free() and clears both listeners.
 */
public abstract class BasicRequest<T> extends l<T> {
    private static final String TAG = "BasicRequest";
    private Map<String, String> mParams;
    private n.b<T> mListener;
    private n.a_2 mErrorListener;

    public BasicRequest(String url, n.b<T> listener,
                        n.a_2 errorListener) {
        super(0, getUrl(url), null);
        if (Logger2.isDebug()) {
            Log.d(TAG, "post GET request: " + getUrl(url));
        }
        this.mListener = listener;
        this.mErrorListener = errorListener;
    }

    public BasicRequest(int method, String url, n.b<T> listener,
                        n.a_2 errorListener) {
        super(method, getUrl(url), null);
        if (Logger2.isDebug()) {
            Log.d(TAG, "post method " + method + " request: " + getUrl(url));
        }
        this.mListener = listener;
        this.mErrorListener = errorListener;
    }

    public BasicRequest(int method, String url, Map<String,String> params,
                        n.b<T> listener, n.a_2 errorListener) {
        super(method, getUrl(url), null);
        if (Logger2.isDebug()) {
            Log.d(TAG, "post method " + method + " request: " + getUrl(url));
        }
        mParams = params;
        this.mListener = listener;
        this.mErrorListener = errorListener;
    }

    private static String getUrl(String url) {
        // Any occurrence of "app" anywhere in the URL, including host or path, skips adding the
        // parameter. A null url throws NullPointerException.
        if (!url.contains("app")) {
            url = UrlUtil.addParam(url, "app", "kkunion");
        }
        return url;
    }

    /**
     * Returns the params passed to the constructor (may be null).
     */
    @Override
    protected Map<String, String> getParams() throws a_2 {
        return mParams;
    }

    @Override
    protected void deliverResponse(T response) {
        // With no listener the response is dropped. After delivery free() clears both listeners,
        // so a later deliverError on this request reports nothing.
        if (mListener != null) {
            mListener.a(response);
            free();
        }
    }

    @Override
    public void deliverError(s error) {
        if (mErrorListener != null) {
            mErrorListener.a(error);
            free();
        }
    }

    @Override
    public Map<String, String> getHeaders() throws a_2 {
        // A fresh map on every call, holding only these two headers.
        Map<String, String> requestHeaders = new HashMap<String, String>();
        requestHeaders.put("Accept-Encoding", "gzip");
        requestHeaders.put("User-Agent", AppConfig.userAgent);
        return requestHeaders;
    }

    @Override
    protected n<T> parseNetworkResponse(i response) {
        String jsonString = null;
        // Compressed bodies skip the charset lookup. Otherwise the charset comes from the response
        // headers, with the platform default used when that charset is unsupported.
        if (AppManager.isCompressed(response.c)){
            jsonString = AppManager.decompress(response);
        }else {
            try {
                jsonString = new String(response.b,
                        h.a(response.c));
            } catch (UnsupportedEncodingException e) {
                jsonString = new String(response.b);
            }
        }
        n<T> jsonBean = null;
        try {
            if (Logger2.isDebug()) {
                Log.e(TAG, "resp json:" + jsonString);
            }
            T needJsonBean = jsonBeanParser(jsonString);
            // A null from jsonBeanParser is reported as an error built from the response, not
            // delivered as a value.
            if (needJsonBean == null) {
                jsonBean = n.a(new k(response));
            } else {
                jsonBean = n
                        .a(needJsonBean, h.a(response));
            }
        } catch (Exception e) {
            // Any exception, including one thrown by jsonBeanParser, becomes an error result
            // instead of propagating.
            jsonBean = n.a(new k(e));
        }

        return jsonBean;
    }

    public void free() {
        this.mListener = null;
        this.mErrorListener = null;
    }

    /**
     * getQueue or getDiskQueue must have run first. Otherwise getExistingQueue returns null and
     * this throws NullPointerException.
     */
    public void execute() {
        VolleyQueues.getExistingQueue().a(this);
    }

    /**
     * parse the jsonString
     */
    protected abstract T jsonBeanParser(String jsonString);

}
