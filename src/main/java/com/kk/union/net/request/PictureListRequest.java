package com.kk.union.net.request;

import com.android.volley.Response;
import com.kk.union.util.UrlUtil;

import java.util.List;

/**
 * A page of picture books of one catalog (1 English, 2 Chinese) for one grade.
 */
public class PictureListRequest extends GsonRequest<PictureListRequest.PictureData> {
    private static final String URL = "https://app.example/api/picture/list.do";
    private static final int PAGE_SIZE = 20;
    private String url;

    public PictureListRequest(Response.Listener<PictureData> listener, Response.ErrorListener errorListener,
                              int gradeId, int catalog, int pageNumber) {
        super(PictureData.class, getUrl(gradeId, catalog), listener, errorListener);
        setPageInfo(pageNumber);
    }

    private static String getUrl(int gradeId, int catalog) {
        String url = UrlUtil.setUrlParam(URL, "grade", String.valueOf(gradeId));
        url = UrlUtil.setUrlParam(url, "catalog", String.valueOf(catalog));
        return UrlUtil.setUrlParam(url, "size", String.valueOf(PAGE_SIZE));
    }

    /**
     * Sets the page the request asks for (the first page is 1).
     */
    public void setPageInfo(int pageNumber) {
        url = UrlUtil.setUrlParam(super.getUrl(), "page", String.valueOf(pageNumber));
    }

    @Override
    public String getUrl() {
        return url;
    }

    public static class PictureData {
        public int status;
        public String message;
        public Data data;

        public static class Data {
            public List<PictureInfo> list;
        }

        public static class PictureInfo {
            public int id;
            public String grade;
            public String name;
            public String title;
            public String source;
            public int size;
            public int sequence;
            public int displayType;
            public String cover;
            public String resource;
            public int catalog;
        }
    }
}
