package com.kk.union.net.request;

import com.android.volley.Response;
import com.google.gson.Gson;
import com.kk.union.net.CacheBasicRequest;
import com.kk.union.net.netbean.PoemDetailRet;

/**
 * One poem's detail from the server. A reply with status 200 and data is kept on disk and replayed
 * when a later request fails.
 */
public class PoemDetailInfoRequest extends CacheBasicRequest<PoemDetailRet> {

    public PoemDetailInfoRequest(String url, Response.Listener<PoemDetailRet> listener,
                                 Response.ErrorListener errorListener) {
        super(url, listener, errorListener);
    }

    @Override
    protected PoemDetailRet jsonBeanParser(String jsonString) {
        return new Gson().fromJson(jsonString, PoemDetailRet.class);
    }

    @Override
    protected boolean isJsonBeanValid(PoemDetailRet ret) {
        return ret.getStatus() == 200 && ret.getData() != null;
    }
}
