/*
 * Requests the textbook list for a stage, grade and press name, decoded and parsed into
 * EnglishBook by the shared base request.
 */
package com.kk.union.kkyingyuk.net;

import com.android.volley.Response;
import com.kk.union.kkyingyuk.bean.EnglishBook;
import com.kk.union.util.UrlUtil;

/**
 * 英语课本的请求
 */
public class EnglishBookListRequest extends BaseDecryptRequest<EnglishBook> {
    private static final String URL = "https://english.example/api/book/list.do";       // 课本列表接口

    public EnglishBookListRequest(int stage, int grade, String pressName,
                                  Response.Listener<EnglishBook> listener,
                                  Response.ErrorListener errorListener) {
        super(EnglishBook.class, getUrl(stage, grade, pressName), listener,
                errorListener);
    }

    /**
     * 根据分组学段 和层级获得新的url
     * @param stage  阶段
     * @param grade  年级
     */
    private static String getUrl(int stage, int grade,String pressName) {
        // Each UrlUtil.setUrlParam result feeds the next call, so stage, grade and pressName are
        // applied in that order; pressName goes in as given, with no null check here.
        String newUrl = URL;
        newUrl = UrlUtil.setUrlParam(newUrl, "stage", String.valueOf(stage));
        newUrl = UrlUtil.setUrlParam(newUrl, "grade", String.valueOf(grade));
        newUrl = UrlUtil.setUrlParam(newUrl, "pressName", pressName);
        return newUrl;
    }

}
