/*
 * Requests one video category and its videos by category id, then merges the two parts of the JSON
 * response into one YykVideoCatalog. The base request yields a BaseJsonResp, which callers pass to
 * getVideoCatalogDetail.
 */
package com.kk.union.kkyingyuk.net;

import com.android.volley.Response;
import com.kk.union.kkyingyuk.bean.BaseJsonResp;
import com.kk.union.kkyingyuk.bean.YykVideoCatalog;
import com.kk.union.kkyingyuk.bean.YykVideoItem;
import com.kk.union.util.UrlUtil;

import java.util.ArrayList;

public class YykVideoCatalogDetailRequest extends BaseJsonRequest {

    private static final String URL = "https://app.example/api/primaryVideo/listByCategory.do?getCategoryInfo=1";

    public YykVideoCatalogDetailRequest(int id, Response.Listener<BaseJsonResp> listener, Response.ErrorListener errorListener) {
        super(getUrl(id), listener, errorListener);
    }

    private static String getUrl(int id) {
        String url = URL;
        url = UrlUtil.setUrlParam(url, "categoryId", String.valueOf(id));
        return url;
    }

    /**
     * Returns null when the response carries no data; otherwise it returns the category with the
     * list attached as its videos.
     */
    public static YykVideoCatalog getVideoCatalogDetail(BaseJsonResp resp) {
        CatalogInternal data = resp.getData(CatalogInternal.class);
        YykVideoCatalog category = null;
        if (data != null) {
            category = data.category;
            category.videos = data.list;
        }
        return category;
    }


    /**
     * Matches the data payload's two parts: the category object and the video list.
     */
    private class CatalogInternal {
        YykVideoCatalog category;
        ArrayList<YykVideoItem> list;
    }
}
