/*
 * Sends the character and its reading as the word and pinyin parameters. GsonRequest maps the
 * reply into YuwenDictationResp, whose toCizuInfo turns it into the item shape the local character
 * query returns.
 */
package com.kk.union.net.request;

import com.android.volley.Response;
import com.kk.union.net.netbean.YuwenDictationResp;
import com.kk.union.util.UrlUtil;

/**
 * The words (compounds with their grades) built on one character with one reading.
 */
public class YuwenDictationRequest extends GsonRequest<YuwenDictationResp> {
    private static final String URL = "https://app.example/api/yuwen/dictation/words.do";

    public YuwenDictationRequest(String character, String pinyin,
                                 Response.Listener<YuwenDictationResp> listener,
                                 Response.ErrorListener errorListener) {
        super(YuwenDictationResp.class, getUrl(character, pinyin), listener, errorListener);
    }

    private static String getUrl(String character, String pinyin) {
        // Both values are set as they are given. The pinyin narrows the lookup to one reading of
        // the character.
        String url = UrlUtil.setUrlParam(URL, "word", character);
        return UrlUtil.setUrlParam(url, "pinyin", pinyin);
    }
}
