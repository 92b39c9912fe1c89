// Stand-in for the Sina Weibo SDK (Weibo login and share), under the shrunk names the app's
// files use.
// l: SendMessageToWeiboRequest.
package com.sina.weibo.sdk.api.share;

public class l extends BaseRequest {
    public com.sina.weibo.sdk.api.a_2 c;
}
