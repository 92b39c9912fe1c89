// Stand-in for the Sina Weibo SDK (Weibo login and share), 3.x API, under the SDK's own names.
// StatusesAPI; upload(text, bitmap, lat, lon, listener) posts a status with a picture.
// No network: it answers as the OpenAPI does for a new status (JSON that starts with
// created_at), or with an exception when the token is not valid.
package com.sina.weibo.sdk.openapi;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.net.RequestListener;

import org.json.JSONObject;

public class StatusesAPI {
    private final Oauth2AccessToken token;

    public StatusesAPI(Context context, String appKey, Oauth2AccessToken token) {
        this.token = token;
    }

    public void upload(final String status, Bitmap picture, String lat, String lon, final RequestListener listener) {
        final boolean valid = token != null && token.isSessionValid();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!valid) {
                    listener.onWeiboException(new com.sina.weibo.sdk.exception.WeiboException("invalid access token"));
                    return;
                }
                listener.onComplete("{\"created_at\":\"" + new java.util.Date() + "\",\"id\":"
                        + System.currentTimeMillis() + ",\"text\":" + JSONObject.quote(status)
                        + ",\"user\":{\"id\":" + JSONObject.quote(token.getUid()) + "}}");
            }
        });
    }
}
