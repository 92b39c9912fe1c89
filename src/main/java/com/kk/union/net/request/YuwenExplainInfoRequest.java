/*
 * Sends the lesson id as kewenId to the explain endpoint. GsonRequest maps the reply into
 * YuwenExplainInfoResp, whose entries each convert to a local explain item.
 */
package com.kk.union.net.request;

import com.android.volley.Response;
import com.kk.union.net.netbean.YuwenExplainInfoResp;
import com.kk.union.util.UrlUtil;

/**
 * The explanations (analysis pages) of one lesson.
 */
public class YuwenExplainInfoRequest extends GsonRequest<YuwenExplainInfoResp> {
    private static final String URL = "https://app.example/api/yuwen/explain/list.do";

    public YuwenExplainInfoRequest(int kewenId, Response.Listener<YuwenExplainInfoResp> listener,
                                   Response.ErrorListener errorListener) {
        super(YuwenExplainInfoResp.class, UrlUtil.setUrlParam(URL, "kewenId", String.valueOf(kewenId)),
                listener, errorListener);
    }
}
