// Stand-in for the Sina Weibo SDK (Weibo login and share), under the shrunk names the app's
// files use.
// BaseRequest: a share request (transaction id a).
package com.sina.weibo.sdk.api.share;

public abstract class BaseRequest {
    public String a;
}
