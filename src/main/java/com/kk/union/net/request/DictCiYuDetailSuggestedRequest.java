/*
 * The caller supplies the full URL, and jsonBeanParser maps the body onto CiYuSuggested with a
 * fresh Gson. Only the status and the list of suggested words are read.
 */
package com.kk.union.net.request;

import com.android.volley.Response;
import com.google.gson.Gson;
import com.kk.union.net.BasicRequest;

import java.util.List;

/**
 * Words suggested for a word that has no online entry.
 */
public class DictCiYuDetailSuggestedRequest extends BasicRequest<DictCiYuDetailSuggestedRequest.CiYuSuggested> {

    public DictCiYuDetailSuggestedRequest(String url, Response.Listener<CiYuSuggested> listener,
                                          Response.ErrorListener errorListener) {
        super(url, listener, errorListener);
    }

    @Override
    protected CiYuSuggested jsonBeanParser(String jsonString) {
        return new Gson().fromJson(jsonString, CiYuSuggested.class);
    }

    public static class CiYuSuggested {
        private int status;
        /**
         * This stays null when the reply carries no data list.
         */
        private List<String> data;

        public int getStatus() {
            return status;
        }

        public List<String> getData() {
            return data;
        }
    }
}
