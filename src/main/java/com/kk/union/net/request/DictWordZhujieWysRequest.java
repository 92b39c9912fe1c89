package com.kk.union.net.request;

import com.android.volley.Response;
import com.kk.union.net.netbean.DictWordZhujieWysRet;

/**
 * A character's notes (zhujie) and etymology (wys) from the server; the caller adds w, fontSize
 * and sign to url.
 */
public class DictWordZhujieWysRequest extends GsonRequest<DictWordZhujieWysRet> {
    public static final String url = "https://dict.example/api/word/zhujieWys.do";

    public DictWordZhujieWysRequest(String url, Response.Listener<DictWordZhujieWysRet> listener,
                                    Response.ErrorListener errorListener) {
        super(DictWordZhujieWysRet.class, url, listener, errorListener);
    }
}
