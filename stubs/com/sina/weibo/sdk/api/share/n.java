// Stand-in for the Sina Weibo SDK (Weibo login and share), under the shrunk names the app's
// files use.
// n: SendMultiMessageToWeiboRequest.
package com.sina.weibo.sdk.api.share;

public class n extends BaseRequest {
    public com.sina.weibo.sdk.api.b c;
}
