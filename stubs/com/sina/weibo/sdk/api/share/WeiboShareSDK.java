// Stand-in for the Sina Weibo SDK (Weibo login and share), 3.x API, under the SDK's own names.
// WeiboShareSDK; createWeiboAPI(context, appKey) makes the share API.
package com.sina.weibo.sdk.api.share;

import android.content.Context;

public class WeiboShareSDK {
    public static IWeiboShareAPI createWeiboAPI(Context context, String appKey) {
        return new IWeiboShareAPI();
    }
}
