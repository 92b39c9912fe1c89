// Stand-in for the Sina Weibo SDK (Weibo login and share), under the shrunk names the app's
// files use.
// a_2: AuthInfo (app key, redirect URL, scope).
package com.sina.weibo.sdk.a;

import android.content.Context;

public class a_2 {
    public final String appKey;
    final String redirectUrl;
    final String scope;

    public a_2(Context context, String appKey, String redirectUrl, String scope) {
        this.appKey = appKey;
        this.redirectUrl = redirectUrl;
        this.scope = scope;
    }
}
