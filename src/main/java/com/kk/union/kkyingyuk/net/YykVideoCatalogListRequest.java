/*
 * Requests the video category list for a grade band, with the category and video counts fixed in
 * the URL.
 */
package com.kk.union.kkyingyuk.net;

import com.android.volley.Response;
import com.kk.union.kkyingyuk.bean.BaseJsonResp;
import com.kk.union.util.UrlUtil;

public class YykVideoCatalogListRequest extends BaseJsonRequest {
    private static final String URL = "https://app.example/api/primaryVideo/category.do?categorySize=10000&videoSize=1";

    public YykVideoCatalogListRequest(int grade, Response.Listener<BaseJsonResp> listener, Response.ErrorListener errorListener) {
        super(getUrl(grade), listener, errorListener);
    }

    private static String getUrl(int grade) {
        String url = URL;
        // Grades of 3 or below become 3, grades 4 to 6 become 6, and higher grades pass unchanged,
        // so grade 5 sends 6 and grade 8 sends 8.
        if (grade <= 3) {
            grade = 3;
        } else if (grade > 3 && grade <= 6) {
            grade = 6;
        }
        url = UrlUtil.setUrlParam(url, "grade", String.valueOf(grade));
        return url;
    }


}
