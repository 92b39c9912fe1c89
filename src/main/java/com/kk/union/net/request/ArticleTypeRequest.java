/*
 * Stage and type go as query parameters to the types endpoint, and GsonRequest maps the reply into
 * ResourceType. Its data holds the category string unsplit.
 */
package com.kk.union.net.request;

import com.android.volley.Response;
import com.kk.union.util.UrlUtil;

/**
 * The categories of one kind of article for one school stage, as one comma-separated string.
 */
public class ArticleTypeRequest extends GsonRequest<ArticleTypeRequest.ResourceType> {
    private static final String URL = "https://app.example/api/article/types.do";

    public ArticleTypeRequest(int stage, int type, Response.Listener<ResourceType> listener,
                              Response.ErrorListener errorListener) {
        super(ResourceType.class, getUrl(stage, type), listener, errorListener);
    }

    private static String getUrl(int stage, int type) {
        String url = UrlUtil.setUrlParam(URL, "stage", String.valueOf(stage));
        return UrlUtil.setUrlParam(url, "type", String.valueOf(type));
    }

    public static class ResourceType {
        public int status;
        public String message;
        /**
         * Splitting on commas is left to the caller. If the reply has no data, this reads as null.
         */
        public String data;
    }
}
