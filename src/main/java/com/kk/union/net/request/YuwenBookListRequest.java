/*
 * The book-list URL is built from stage and pressId, and GsonRequest maps the reply into
 * YuwenBook: a list of books, each with its id, grade, term, cover image and size.
 */
package com.kk.union.net.request;

import com.android.volley.Response;
import com.kk.union.util.UrlUtil;

import java.util.List;

/**
 * The Chinese textbooks of one press for a school stage.
 */
public class YuwenBookListRequest extends GsonRequest<YuwenBookListRequest.YuwenBook> {
    private static final String URL = "https://app.example/api/yuwen/book/list.do";

    public YuwenBookListRequest(int stage, int pressId, Response.Listener<YuwenBook> listener,
                                Response.ErrorListener errorListener) {
        super(YuwenBook.class, getUrl(stage, pressId), listener, errorListener);
    }

    /**
     * Both parameters are sent every time, 0 included. For example, stage 1 and pressId 5 set
     * stage to 1 and pressId to 5 on the URL.
     */
    private static String getUrl(int stage, int pressId) {
        String url = UrlUtil.setUrlParam(URL, "stage", String.valueOf(stage));
        return UrlUtil.setUrlParam(url, "pressId", String.valueOf(pressId));
    }

    public static class YuwenBook {
        public int status;
        public String message;
        public List<Book> data;

        public static class Book {
            public int id;
            public int gradeId;
            public String gradeName;
            public String termName;
            public String image;
            public int size;
        }
    }
}
