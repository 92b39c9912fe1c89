package com.kk.union.net.request;

import com.android.volley.Response;
import com.google.gson.Gson;
import com.kk.union.net.CacheBasicRequest;
import com.kk.union.net.netbean.StudyImproveRecommendResp;

/**
 * A page of recommended resources of the Improve tab (English or Chinese, by the url).
 */
public class YingyuRecommendRequest extends CacheBasicRequest<StudyImproveRecommendResp> {

    public YingyuRecommendRequest(String url, Response.Listener<StudyImproveRecommendResp> listener,
                                  Response.ErrorListener errorListener) {
        super(url, listener, errorListener);
    }

    /**
     * A forced refresh skips Volley's cached copy and goes to the server.
     */
    public void setIsForceRefresh(boolean forceRefresh) {
        setShouldCache(!forceRefresh);
    }

    @Override
    protected StudyImproveRecommendResp jsonBeanParser(String jsonString) {
        return new Gson().fromJson(jsonString, StudyImproveRecommendResp.class);
    }

    @Override
    protected boolean isJsonBeanValid(StudyImproveRecommendResp resp) {
        return resp.getStatus() == 200 && resp.getData() != null;
    }
}
