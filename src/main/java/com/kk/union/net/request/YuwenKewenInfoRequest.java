/*
 * Builds the request for one lesson's details. The reply is read as YuwenKewenInfoResp and handed
 * to listener or errorListener.
 */
package com.kk.union.net.request;

import com.android.volley.Response;
import com.kk.union.net.netbean.YuwenKewenInfoResp;
import com.kk.union.util.UrlUtil;

/**
 * One lesson of a Chinese textbook, by its server id.
 */
public class YuwenKewenInfoRequest extends GsonRequest<YuwenKewenInfoResp> {
    private static final String URL = "https://app.example/api/yuwen/kewen/get.do";

    public YuwenKewenInfoRequest(int serverId, Response.Listener<YuwenKewenInfoResp> listener,
                                 Response.ErrorListener errorListener) {
        // The constant URL has no "?", so setUrlParam only appends one. For example, serverId 57
        // gives get.do?id=57.
        super(YuwenKewenInfoResp.class, UrlUtil.setUrlParam(URL, "id", String.valueOf(serverId)),
                listener, errorListener);
    }
}
