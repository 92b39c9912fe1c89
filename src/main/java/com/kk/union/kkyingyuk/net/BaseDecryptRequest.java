/*
 * Volley request base that reads the body as text (through AppManager.decodeBody when the headers
 * report gzip, otherwise with the header charset), Base64-decodes it, passes whole 16-byte blocks
 * to BlobDecoder and parses the resulting JSON with Gson into the class given at construction.
 * Decode and parse failures go to the error listener through doError instead of producing a
 * result. The request classes below extend it by supplying a URL and a target class, and some add
 * checks after this parse.
 */
package com.kk.union.kkyingyuk.net;

import android.util.Base64;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.kk.union.net.request.GsonRequest;
import com.kk.union.util.AppManager;
import com.kk.union.util.BlobDecoder;

import java.io.UnsupportedEncodingException;

/**
 * 基础的解密request
 */
public class BaseDecryptRequest<T> extends GsonRequest<T> {
        /**
         * Target type for Gson, kept because the generic T is erased at runtime.
         */
        private Class<?> mClass;
        private String mUrl;

    public BaseDecryptRequest(Class<T> theClass, int method, String url, Response.Listener<T> listener, Response.ErrorListener errorListener){
        super(theClass, method, url, listener, errorListener);
        mClass = theClass;
        mUrl = url;
    }

    public  BaseDecryptRequest(Class<T> theClass, String url, Response.Listener<T> listener, Response.ErrorListener errorListener){
            super(theClass, url, listener, errorListener);
            mClass = theClass;
            mUrl = url;
        }

     @Override
        public void deliverError(VolleyError error) {
            super.deliverError(error);
        }


        @Override
        protected Response<T> parseNetworkResponse(NetworkResponse response) {
            String json = null;
            if(AppManager.isGzipEncoded(response.headers)){
                json = AppManager.decodeBody(response);
            } else {
                 try {
                            json = new String(
                                    response.data, HttpHeaderParser.parseCharset(response.headers));
                        } catch (UnsupportedEncodingException e) {
                            // Falls back to the platform default charset when the header names one
                            // the JVM does not support.
                            json = new String(response.data);
                        }
            }

            byte[] test = Base64.decode(json.getBytes(), Base64.DEFAULT);
            int blength = test.length;
            // 只解密完整的16字节块
            int length = (blength / 16 ) * 16;
            if(length >= 16) {
                json = BlobDecoder.decode(test, length);
            }
            if(json == null) {
                doError("decrypt failed!");
                return null;
            }
            Gson gson = new Gson();

            try {
                T parsed = gson.fromJson(json,
                        (Class<T>) mClass);
                return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));

            } catch (Exception e){
                doError(e.getMessage());
                return null;
            } catch (Error e ){
                doError(e.getMessage());
                return null;
            }

        }

        /**
         * Wraps the message in a VolleyError and hands it to deliverError, so failures reach the
         * caller through the error listener.
         */
        protected void doError(String errer) {
        deliverError(new VolleyError(errer));
    }

}
