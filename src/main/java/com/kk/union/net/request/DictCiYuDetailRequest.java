/*
 * The caller supplies the full URL. jsonBeanParser maps the body onto CiYuDetail with a fresh
 * Gson, and the caller compares getStatus with -200 to tell an unknown word.
 */
package com.kk.union.net.request;

import com.android.volley.Response;
import com.google.gson.Gson;
import com.kk.union.net.BasicRequest;

/**
 * One word's online entry: reading, explanation (html, shown with style), synonyms and
 * antonyms ('#'-separated). Status -200 means the word is unknown.
 */
public class DictCiYuDetailRequest extends BasicRequest<DictCiYuDetailRequest.CiYuDetail> {

    public DictCiYuDetailRequest(String url, Response.Listener<CiYuDetail> listener,
                                 Response.ErrorListener errorListener) {
        super(url, listener, errorListener);
    }

    @Override
    protected CiYuDetail jsonBeanParser(String jsonString) {
        return new Gson().fromJson(jsonString, CiYuDetail.class);
    }

    public static class CiYuDetail {
        private int status;
        public String style;
        /**
         * If the reply has no data key, this empty Data stays, so its fields read as null rather
         * than data itself being null. An explicit null in the reply still replaces it.
         */
        public Data data = new Data();

        public int getStatus() {
            return status;
        }

        public Data getData() {
            return data;
        }
    }

    public static class Data {
        public String word;
        public String pinyin;
        public String desc;
        public String tongyici;
        public String fanyici;
    }
}
