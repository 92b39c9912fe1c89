// Stand-in for the Sina Weibo SDK (Weibo login and share), under the shrunk names the app's
// files use.
// b: Oauth2AccessToken. a(Bundle) parses one; a() is "session valid"; c()/d()/e()/f() are
// uid, token, refresh token and expiry time (ms); b(uid), c(token), a(expiry) set them.
package com.sina.weibo.sdk.a;

import android.os.Bundle;
import android.text.TextUtils;

public class b {
    private String uid = "";
    private String token = "";
    private String refreshToken = "";
    private long expiresTime;

    public static b a(Bundle values) {
        b t = new b();
        if (values != null) {
            t.uid = values.getString("uid", "");
            t.token = values.getString("access_token", "");
            t.refreshToken = values.getString("refresh_token", "");
            String expiresIn = values.getString("expires_in");
            if (!TextUtils.isEmpty(expiresIn)) {
                try {
                    long seconds = Long.parseLong(expiresIn);
                    if (seconds > 0) {
                        t.expiresTime = System.currentTimeMillis() + seconds * 1000;
                    }
                } catch (NumberFormatException e) {
                    t.expiresTime = 0;
                }
            }
        }
        return t;
    }

    public boolean a() {
        return !TextUtils.isEmpty(token) && expiresTime > System.currentTimeMillis();
    }

    public String c() {
        return uid;
    }

    public String d() {
        return token;
    }

    public String e() {
        return refreshToken;
    }

    public long f() {
        return expiresTime;
    }

    public void b(String uid) {
        this.uid = uid;
    }

    public void c(String token) {
        this.token = token;
    }

    public void a(long expiresTime) {
        this.expiresTime = expiresTime;
    }
}
