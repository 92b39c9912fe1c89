/*
 * Builds the request for the textbook presses of a stage. The reply is read into the nested
 * PressInfo and handed to listener or errorListener.
 */
package com.kk.union.net.request;

import com.android.volley.Response;
import com.kk.union.util.UrlUtil;

import java.util.List;

/**
 * The presses of Chinese textbooks for a school stage.
 */
public class YuwenPressListRequest extends GsonRequest<YuwenPressListRequest.PressInfo> {
    private static final String URL = "https://app.example/api/yuwen/press/list.do";

    public YuwenPressListRequest(int stage, Response.Listener<PressInfo> listener,
                                 Response.ErrorListener errorListener) {
        // The stage is sent as the only query parameter, so stage 1 gives list.do?stage=1.
        super(PressInfo.class, UrlUtil.setUrlParam(URL, "stage", String.valueOf(stage)), listener, errorListener);
    }

    /**
     * Shape of the reply: status and message as sent, and data as the list of presses, each with
     * an id and a name.
     */
    public static class PressInfo {
        public int status;
        public String message;
        public List<Press> data;

        public static class Press {
            public int id;
            public String name;
        }
    }
}
