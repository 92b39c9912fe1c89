/*
 * Sends the book id as the bookId parameter to the catalog endpoint. GsonRequest maps the reply
 * into YuwenCatagoryResp, which holds the book's details and one entry per lesson.
 */
package com.kk.union.net.request;

import com.android.volley.Response;
import com.kk.union.net.netbean.YuwenCatagoryResp;
import com.kk.union.util.UrlUtil;

/**
 * A Chinese textbook with its catalog of lessons.
 */
public class YuwenCatagoryRequest extends GsonRequest<YuwenCatagoryResp> {
    private static final String URL = "https://app.example/api/yuwen/book/catalog.do";

    public YuwenCatagoryRequest(int bookId, Response.Listener<YuwenCatagoryResp> listener,
                                Response.ErrorListener errorListener) {
        super(YuwenCatagoryResp.class, UrlUtil.setUrlParam(URL, "bookId", String.valueOf(bookId)),
                listener, errorListener);
    }
}
