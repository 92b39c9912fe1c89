/*
 * A Volley request that decodes the body in the charset named by the response headers and maps it
 * onto mClass with Gson. On delivery it passes the result to the listener. The four-argument
 * constructor defaults to GET, and subclasses choose the URL and the target class.
 */
package com.kk.union.net.request;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;

/**
 * Maps the JSON body onto the given class with Gson. A body that is empty or cannot be mapped is
 * delivered as a ParseError.
 */
public class GsonRequest<T> extends Request<T> {
    private final Class<T> mClass;
    private Response.Listener<T> mListener;

    public GsonRequest(Class<T> theClass, int method, String url, Response.Listener<T> listener,
                       Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        mClass = theClass;
        mListener = listener;
    }

    public GsonRequest(Class<T> theClass, String url, Response.Listener<T> listener,
                       Response.ErrorListener errorListener) {
        this(theClass, Method.GET, url, listener, errorListener);
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        String json;
        try {
            // If the headers name a charset Java does not support, the catch below decodes the
            // bytes with the platform default instead.
            json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
        } catch (UnsupportedEncodingException e) {
            json = new String(response.data);
        }
        try {
            T parsed = new Gson().fromJson(json, mClass);
            if (parsed == null) {
                return Response.error(new ParseError(response));
            }
            // The response's cache headers decide how Volley caches this reply.
            return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
        } catch (Exception e) {
            // Any other mapping failure, such as malformed JSON or a type mismatch, becomes a
            // ParseError that wraps the exception.
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(T response) {
        // A null listener turns delivery into a no-op. Errors still go to the error listener
        // handed to super.
        if (mListener != null) {
            mListener.onResponse(response);
        }
    }
}
