/*
 * Reports that one English video was played by sending its id as the id parameter to the count
 * URL, whose type is fixed to eng_video; the listener receives a BasicResp.
 */
package com.kk.union.kkyingyuk.net;

import com.android.volley.Response;
import com.kk.union.net.netbean.BasicResp;
import com.kk.union.net.request.NoResponseRequest;
import com.kk.union.util.UrlUtil;

public class YykReportVideoPlayRequest extends NoResponseRequest {

    private static final String URL = "https://app.example/api/report/count.do?type=eng_video";

    public YykReportVideoPlayRequest(int videoId, Response.Listener<BasicResp> listener, Response.ErrorListener errorListener) {
        super(getUrl(videoId), listener, errorListener);
    }

    private static String getUrl(int videoId) {
        String url = URL;
        url = UrlUtil.setUrlParam(url, "id", String.valueOf(videoId));
        return url;
    }
}
