/*
 * Volley request that turns a login response body into a ThirdPartyLoginRet. parseNetworkResponse
 * first decodes the raw bytes, using AppManager for gzip and otherwise the charset named in the
 * headers, then maps the JSON with Gson. Any mapping failure is reported through ErrorReporter
 * along with the offending JSON, and the request's error listener receives a ParseError.
 * jsonBeanParser does the same mapping for a ready string and returns null on failure.
 */
package com.kk.union.net.login;

import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.ParseError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.kk.union.log.ErrorReporter;
import com.kk.union.net.BasicRequest;
import com.kk.union.util.AppManager;
import com.kk.union.util.Logger2;

import java.io.UnsupportedEncodingException;

public class LoginThirdPartyRequest extends BasicRequest<ThirdPartyLoginRet> {

    private static final String TAG = LoginThirdPartyRequest.class.getSimpleName();

    public LoginThirdPartyRequest(String url,
                                  Response.Listener<ThirdPartyLoginRet> listener,
                                  Response.ErrorListener errorListener) {
        super(url, listener, errorListener);
        // Responses are never written to Volley's cache, so every login call reaches the server.
        setShouldCache(false);
    }

    @Override
    protected Response<ThirdPartyLoginRet> parseNetworkResponse(NetworkResponse response) {
        Response<ThirdPartyLoginRet> ret = null;
        String json = "";
        // Compressed bodies must go through AppManager.decodeBody, since reading the raw bytes as
        // text would not give the JSON.
        if (AppManager.isGzipEncoded(response.headers)) {
            json = AppManager.decodeBody(response);
        } else {
            try {
                json = new String(response.data,
                        HttpHeaderParser.parseCharset(response.headers));
            } catch (UnsupportedEncodingException e) {
                // If the platform does not know the charset named in the headers, the platform
                // default charset is used instead of failing.
                json = new String(response.data); // - 使用默认编码
            }
        }

        try {
            if(Logger2.isDebug())
                Log.e(TAG, "resp json:" + json);
            ThirdPartyLoginRet bean = new Gson().fromJson(json,
                    ThirdPartyLoginRet.class);
            // Gson returns null for an empty body, so success can be delivered with a null bean.
            ret = Response.success(bean,
                    HttpHeaderParser.parseCacheHeaders(response));
        } catch (Exception e) {
            // The first frame of a fresh Throwable is this method itself, which gives a file:line
            // tag for the report.
            StackTraceElement ste = new Throwable().getStackTrace()[0];
            ErrorReporter.report(ste.getFileName()+":"+ste.getLineNumber(), e.toString()+" json:" + json, "error_report_view", "error_gson_exception");
            ret = Response.error(new ParseError(e));
        } catch (Error e) {
            StackTraceElement ste = new Throwable().getStackTrace()[0];
            ErrorReporter.report(ste.getFileName()+":"+ste.getLineNumber(), e.toString()+" json:" + json, "error_report_view", "error_gson_exception");
            ret = Response.error(new ParseError(e));
        }
        return ret;
    }

    @Override
    protected ThirdPartyLoginRet jsonBeanParser(String json) {
        // Returns null when the JSON cannot be mapped, so callers must handle a null result.
        ThirdPartyLoginRet ret = null;
        try {
            ret = new Gson().fromJson(json,
                    ThirdPartyLoginRet.class);
        } catch (Exception e) {
            StackTraceElement ste = new Throwable().getStackTrace()[0];
            ErrorReporter.report(ste.getFileName()+":"+ste.getLineNumber(), e.toString()+" json:" + json, "error_report_view", "error_gson_exception");
        } catch (Error e) {
            StackTraceElement ste = new Throwable().getStackTrace()[0];
            ErrorReporter.report(ste.getFileName()+":"+ste.getLineNumber(), e.toString()+" json:" + json, "error_report_view", "error_gson_exception");
        }
        return ret;
    }

}
