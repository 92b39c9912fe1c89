// Stand-in for the Sina Weibo SDK (Weibo login and share), under the shrunk names the app's
// files use.
// e: StatusesAPI; a(text, bitmap, lat, lon, listener) posts a status with a picture.
// No network: it answers as the OpenAPI does for a new status (JSON that starts with
// created_at), or with an exception when the token is not valid.
package com.sina.weibo.sdk.g;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.a.b;
import com.sina.weibo.sdk.net.d;

import org.json.JSONObject;

public class e {
    private final b token;

    public e(Context context, String appKey, b token) {
        this.token = token;
    }

    public void a(final String status, Bitmap picture, String lat, String lon, final d listener) {
        final boolean valid = token != null && token.a();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!valid) {
                    listener.a(new com.sina.weibo.sdk.f.c("invalid access token"));
                    return;
                }
                listener.a("{\"created_at\":\"" + new java.util.Date() + "\",\"id\":"
                        + System.currentTimeMillis() + ",\"text\":" + JSONObject.quote(status)
                        + ",\"user\":{\"id\":" + JSONObject.quote(token.c()) + "}}");
            }
        });
    }
}
