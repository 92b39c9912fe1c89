/*
 * Requests English videos recommended for one video and grade, sending the grade as the server's
 * grade name and the video id as resid.
 */
package com.kk.union.kkyingyuk.net;

import com.android.volley.Response;
import com.google.gson.Gson;
import com.kk.union.kkyingyuk.bean.BaseJsonResp;
import com.kk.union.net.BasicRequest;
import com.kk.union.util.GradeUtils;
import com.kk.union.util.UrlUtil;

public class YykVideoSuggestRequest extends BasicRequest<BaseJsonResp> {
    private static final String URL = "https://app.example/api/recommend/guess/eng/video.do";

    public YykVideoSuggestRequest(int grade, int videoId, Response.Listener<BaseJsonResp> listener, Response.ErrorListener errorListener) {
        super(getUrl(grade, videoId), listener, errorListener);
    }

    private static String getUrl(int grade, int videoId) {
        String url = URL;
        url = UrlUtil.setUrlParam(url, "grade", GradeUtils.getServerGradeName(grade));
        url = UrlUtil.setUrlParam(url, "resid", String.valueOf(videoId));
        return url;
    }

    /**
     * Parses the raw body text with a new Gson directly into BaseJsonResp, the type the listener
     * receives.
     */
    @Override
    protected BaseJsonResp jsonBeanParser(String json) {
        Gson gson = new Gson();
        return gson.fromJson(json, BaseJsonResp.class);
    }

}
