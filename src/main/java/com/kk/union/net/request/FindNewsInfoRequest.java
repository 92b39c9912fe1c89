package com.kk.union.net.request;

import com.android.volley.Response;
import com.google.gson.Gson;
import com.kk.union.net.CacheBasicRequest;
import com.kk.union.net.netbean.FindInfoResp;

/**
 * A page of the Find tab's news. A page with status 200 and items is kept on disk, so a failed
 * request replays it.
 */
public class FindNewsInfoRequest extends CacheBasicRequest<FindInfoResp> {

    public FindNewsInfoRequest(String url, Response.Listener<FindInfoResp> listener,
                               Response.ErrorListener errorListener) {
        super(url, listener, errorListener);
    }

    @Override
    protected FindInfoResp jsonBeanParser(String jsonString) {
        return new Gson().fromJson(jsonString, FindInfoResp.class);
    }

    @Override
    protected boolean isJsonBeanValid(FindInfoResp resp) {
        return resp.getStatus() == 200 && resp.getData() != null && !resp.getData().isEmpty();
    }
}
