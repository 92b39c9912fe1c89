package com.kk.union.net.request;

import com.android.volley.Response;
import com.google.gson.Gson;
import com.kk.union.net.BasicRequest;
import com.kk.union.net.netbean.BasicResp;

/**
 * A request whose reply carries only status and message, such as an update or a report.
 * Never cached, so every call reaches the server.
 */
public class NoResponseRequest extends BasicRequest<BasicResp> {

    public NoResponseRequest(String url, Response.Listener<BasicResp> listener,
                             Response.ErrorListener errorListener) {
        super(url, listener, errorListener);
        setShouldCache(false);
    }

    @Override
    protected BasicResp jsonBeanParser(String jsonString) {
        return new Gson().fromJson(jsonString, BasicResp.class);
    }
}
