package com.kk.union.net.request;

import com.android.volley.Response;
import com.google.gson.Gson;
import com.kk.union.net.BasicRequest;
import com.kk.union.net.login.ThirdPartyLoginRet;

/**
 * Fetches the signed-in user's profile; the reply has the login reply's shape. Never cached.
 */
public class MineInfoRequest extends BasicRequest<ThirdPartyLoginRet> {

    public MineInfoRequest(String url, Response.Listener<ThirdPartyLoginRet> listener,
                           Response.ErrorListener errorListener) {
        super(url, listener, errorListener);
        setShouldCache(false);
    }

    @Override
    protected ThirdPartyLoginRet jsonBeanParser(String jsonString) {
        return new Gson().fromJson(jsonString, ThirdPartyLoginRet.class);
    }
}
