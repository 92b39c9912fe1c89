/*
 * The article-list URL is built from a SearchCondition plus a type and an optional keyword, and
 * GsonRequest maps the reply into ArticleRecommendResp. Both constructors go through getUrl. The
 * keyword constructor takes the type from the condition itself, while the other takes it as an
 * argument and passes no keyword.
 */
package com.kk.union.net.request;

import com.android.volley.Response;
import com.kk.union.kkyuwen.support.ArticleSearchPref.SearchCondition;
import com.kk.union.util.UrlUtil;

import java.util.ArrayList;

/**
 * A page of articles matching the search conditions: by article type, or by a keyword.
 */
public class ArticleRecommendRequest extends GsonRequest<ArticleRecommendRequest.ArticleRecommendResp> {
    private static final String URL = "https://app.example/api/article/list.do";

    public ArticleRecommendRequest(SearchCondition condition, int type, int page,
                                   Response.Listener<ArticleRecommendResp> listener,
                                   Response.ErrorListener errorListener) {
        super(ArticleRecommendResp.class, getUrl(condition, type, null, page), listener, errorListener);
    }

    public ArticleRecommendRequest(SearchCondition condition, String keyword, int page,
                                   Response.Listener<ArticleRecommendResp> listener,
                                   Response.ErrorListener errorListener) {
        super(ArticleRecommendResp.class, getUrl(condition, condition.getType(), keyword, page),
                listener, errorListener);
    }

    /**
     * Conditions left at their "any" value (grade 0, no category or the screens' 不限体裁 and 全部, a
     * negative word bound) are not sent.
     */
    private static String getUrl(SearchCondition condition, int type, String keyword, int page) {
        // condition must be non-null, since every filter below reads from it. type is sent every
        // time, 0 included, and page is set last. For example, grade 3, category 全部, min -1, max
        // 0, no keyword and page 2 put only type, grade and page into the URL.
        String url = UrlUtil.setUrlParam(URL, "type", String.valueOf(type));
        if (condition.getGrade() > 0) {
            url = UrlUtil.setUrlParam(url, "grade", String.valueOf(condition.getGrade()));
        }
        if (condition.getCategory() != null && condition.getCategory().length() > 0
                && !condition.getCategory().equals("不限体裁") && !condition.getCategory().equals("全部")) {
            url = UrlUtil.setUrlParam(url, "category", condition.getCategory());
        }
        // A min of 0 is sent as a real lower bound, but a max of 0 is not, so 0 there means no
        // upper bound.
        if (condition.getMin() >= 0) {
            url = UrlUtil.setUrlParam(url, "min", String.valueOf(condition.getMin()));
        }
        if (condition.getMax() > 0) {
            url = UrlUtil.setUrlParam(url, "max", String.valueOf(condition.getMax()));
        }
        // An empty keyword is treated the same as no keyword.
        if (keyword != null && keyword.length() > 0) {
            url = UrlUtil.setUrlParam(url, "keyword", keyword);
        }
        return UrlUtil.setUrlParam(url, "page", String.valueOf(page));
    }

    public static class ArticleRecommendResp {
        public int status;
        public String message;
        public ArrayList<ArticleRecommend> data;

        public static class ArticleRecommend {
            public int id;
            public int type;
            public String title;
            public String gradeName;
            public String category;
            public int wordCount;
            public String summary;
        }
    }
}
