package com.kk.union.net.request;

import com.android.volley.Response;
import com.google.gson.Gson;
import com.kk.union.net.CacheBasicRequest;
import com.kk.union.net.netbean.PoemSearchRet;

/**
 * A remote poem search. A reply with status 200 and data is kept on disk and replayed
 * when a later request fails.
 */
public class PoemSearchRequest extends CacheBasicRequest<PoemSearchRet> {

    public PoemSearchRequest(String url, Response.Listener<PoemSearchRet> listener,
                             Response.ErrorListener errorListener) {
        super(url, listener, errorListener);
    }

    @Override
    protected PoemSearchRet jsonBeanParser(String jsonString) {
        return new Gson().fromJson(jsonString, PoemSearchRet.class);
    }

    @Override
    protected boolean isJsonBeanValid(PoemSearchRet ret) {
        return ret.getStatus() == 200 && ret.getData() != null;
    }
}
