package com.kk.union.kkyingyuk.net;

import com.android.volley.Response;
import com.google.gson.Gson;
import com.kk.union.kkyingyuk.bean.BaseJsonResp;
import com.kk.union.net.CacheBasicRequest;

import java.util.Map;

public class BaseJsonRequest extends CacheBasicRequest<BaseJsonResp> {

	private static final String TAG = "BasicRequest";

	public BaseJsonRequest(String url, Response.Listener<BaseJsonResp> listener, Response.ErrorListener errorListener) {
		super(url, listener, errorListener);
	}

	public BaseJsonRequest(int method, String url, Response.Listener<BaseJsonResp> listener, Response.ErrorListener errorListener) {
		super(method, url, listener, errorListener);
	}

	public BaseJsonRequest(int method, String url, Map<String, String> params, Response.Listener<BaseJsonResp> listener, Response.ErrorListener errorListener) {
		super(method, url, params, listener, errorListener);
	}


	/**
	 * Maps the whole JSON text onto BaseJsonResp.
	 */
	@Override
	protected BaseJsonResp jsonBeanParser(String jsonData) {
		BaseJsonResp rsp = null;
		Gson gson = new Gson();
		rsp = gson.fromJson(jsonData, BaseJsonResp.class);
		return rsp;
	}

	/**
	 * A response is valid only when isRetOk() holds and it carries data or a non-empty dataList.
	 * When data is null or s() is true, dataList must be non-empty.
	 */
	@Override
	protected boolean isJsonBeanValid(BaseJsonResp rsp) {
        if (rsp == null || !rsp.isRetOk())
            return false;

        if(rsp.data == null && rsp.dataList == null) {
            return false;
        }
        else {
            if(rsp.data == null || rsp.data.s())
                if (rsp.dataList == null || rsp.dataList.isEmpty())
                    return false;
        }

        return true;
	}
}
