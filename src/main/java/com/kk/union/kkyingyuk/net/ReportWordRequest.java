/*
 * GET request to a caller-supplied URL whose reply is parsed with Gson into ReportWordResp. Parse
 * failures are reported through ErrorReporter and returned as a ParseError, and both listeners are
 * cleared after the first callback so later deliveries are ignored.
 */
package com.kk.union.kkyingyuk.net;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.kk.union.kkyingyuk.bean.request.ReportWordResp;
import com.kk.union.log.ErrorReporter;

import java.io.UnsupportedEncodingException;

/**
 * 上报单词的请求
 */
public class ReportWordRequest extends Request<ReportWordResp> {

    private Response.Listener<ReportWordResp> mListener;

    private Response.ErrorListener mErrorListener;

    public ReportWordRequest(String url,
                                  Response.Listener<ReportWordResp> listener,
                                  Response.ErrorListener errorListener) {
        // The base gets no error listener; errors reach mErrorListener through the overridden
        // deliverError.
        super(Method.GET, url, null);
        mListener = listener;
        mErrorListener = errorListener;
    }

    @Override
    protected Response<ReportWordResp> parseNetworkResponse(NetworkResponse response) {
        ReportWordResp retBean = null;
        String json = null;

        try {
            json = new String(
                    response.data, HttpHeaderParser.parseCharset(response.headers));
        } catch (UnsupportedEncodingException e) {
            // Uses the default charset when the header's charset is not supported.
            json = new String(response.data);
        }

        // Both Exception and Error are caught so that any Gson failure becomes a ParseError for
        // the error listener instead of escaping the parse.
        try {
            Gson gson = new Gson();
            retBean = gson.fromJson(
                    json,
                    ReportWordResp.class
            );
            return Response.success(retBean, HttpHeaderParser
                    .parseCacheHeaders(response));

        } catch (Exception e) {
            // The location comes from a new Throwable's top frame, so it points to this method
            // rather than to where the exception arose.
            StackTraceElement element = new Throwable().getStackTrace()[0];
            ErrorReporter.report(
                            element.getFileName() + ":" + element.getLineNumber(),
                            e.toString() + " json:" + json,
                            "error_report_view",
                            "error_gson_exception");

            return Response.error(new ParseError(e));
        } catch(Error e) {
            StackTraceElement element = new Throwable().getStackTrace()[0];
            ErrorReporter.report(
                            element.getFileName() + ":" + element.getLineNumber(),
                            e.toString() + " json:" + json,
                            "error_report_view",
                            "error_gson_exception");

            return Response.error(new ParseError(e));
        }
    }


    @Override
    protected void deliverResponse(ReportWordResp response) {
        // The listener runs only while not yet freed; free then clears both, so only the first
        // result or error reaches the caller.
        if (mListener != null) {
            mListener.onResponse(response);
            free();
        }
    }

    @Override
    public void deliverError(VolleyError error) {
        if (mErrorListener != null) {
            mErrorListener.onErrorResponse(error);
            free();
        }
    }

    private void free() {
        mListener = null;
        mErrorListener = null;
    }
}
