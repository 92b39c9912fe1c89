/*
 * Requests one video's details, putting the id in the videoId query parameter; the listener gets
 * the generic BaseJsonResp for the caller to unpack.
 */
package com.kk.union.kkyingyuk.net;

import com.android.volley.Response;
import com.kk.union.kkyingyuk.bean.BaseJsonResp;
import com.kk.union.util.UrlUtil;

public class YykVideoVideoDetailRequest extends BaseJsonRequest {

    private static final String URL = "https://app.example/api/primaryVideo/get.do";

    public YykVideoVideoDetailRequest(int id, Response.Listener<BaseJsonResp> listener, Response.ErrorListener errorListener) {
        super(getUrl(id), listener, errorListener);
    }

    private static String getUrl(int id) {
        String url = URL;
        url = UrlUtil.setUrlParam(url, "videoId", String.valueOf(id));
        return url;
    }

}
