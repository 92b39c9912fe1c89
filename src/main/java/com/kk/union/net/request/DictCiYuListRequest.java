package com.kk.union.net.request;

import com.android.volley.Response;
import com.google.gson.Gson;
import com.kk.union.net.BasicRequest;

import java.util.List;

/**
 * The words built on a character or a word, by word type (the url says which).
 */
public class DictCiYuListRequest extends BasicRequest<DictCiYuListRequest.CizuList> {

    public DictCiYuListRequest(String url, Response.Listener<CizuList> listener,
                               Response.ErrorListener errorListener) {
        super(url, listener, errorListener);
    }

    @Override
    protected CizuList jsonBeanParser(String jsonString) {
        return new Gson().fromJson(jsonString, CizuList.class);
    }

    public static class CizuList {
        public int status;
        public String message;
        public List<String> data;
    }
}
