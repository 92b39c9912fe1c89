// Stand-in for the Sina Weibo SDK (Weibo login and share), under the shrunk names the app's
// files use.
// r: WeiboShareSDK; a(context, appKey) makes the share API.
package com.sina.weibo.sdk.api.share;

import android.content.Context;

public class r {
    public static g a(Context context, String appKey) {
        return new g();
    }
}
