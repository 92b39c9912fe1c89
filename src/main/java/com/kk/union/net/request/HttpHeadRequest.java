/*
 * Sends a HEAD request and passes the NetworkResponse to the listener as it is, with its status
 * code and headers, without parsing any body.
 */
package com.kk.union.net.request;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

/**
 * A HEAD request: it checks that a URL is reachable and hands on the bare response.
 */
public class HttpHeadRequest extends Request<NetworkResponse> {
    private Response.Listener<NetworkResponse> mListener;

    public HttpHeadRequest(String url, Response.Listener<NetworkResponse> listener,
                           Response.ErrorListener errorListener) {
        super(Method.HEAD, url, errorListener);
        mListener = listener;
    }

    @Override
    protected Response<NetworkResponse> parseNetworkResponse(NetworkResponse response) {
        // Every response that reaches this point is treated as success, and its cache headers
        // still govern caching.
        return Response.success(response, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(NetworkResponse response) {
        if (mListener != null) {
            mListener.onResponse(response);
        }
    }
}
