/*
 * Requests the publisher list for a stage, grade and channel, parsed into PressInfo by the shared
 * base request, and rejects replies without a press list before they reach the listener.
 */
package com.kk.union.kkyingyuk.net;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.kk.union.kkyingyuk.bean.PressInfo;
import com.kk.union.util.UrlUtil;

/**
 * 课本出版社列表的请求
 */
public class EnglishPressListRequest extends BaseDecryptRequest<PressInfo> {

    private static final String URL = "https://english.example/api/press/list.do";


    public EnglishPressListRequest(int stage, int grade, String channel,
                                   Response.Listener<PressInfo> listener,
                                   Response.ErrorListener errorListener) {
        super(PressInfo.class, getUrl(stage, grade,channel), listener, errorListener);
    }

    /**
     * 根据分组学段 和层级获得新的url
     * @param stage  阶段
     * @param grade  年级
     */
    private static String getUrl(int stage, int grade,String channel) {
        String newUrl = URL;
        newUrl = UrlUtil.setUrlParam(newUrl, "stage", String.valueOf(stage));
        newUrl = UrlUtil.setUrlParam(newUrl, "grade", String.valueOf(grade));
        newUrl = UrlUtil.setUrlParam(newUrl, "channel", channel);
        return newUrl;
    }

    @Override
    protected void deliverResponse(PressInfo response) {
        // A reply missing the data object or its presss list is turned into a VolleyError, so the
        // success listener only sees a PressInfo with a non-null press list.
        if( response ==null || response.data == null|| response.data.presss== null){
            deliverError(new VolleyError("parse data error!"));
            return;
        }
        super.deliverResponse(response);
    }
}
