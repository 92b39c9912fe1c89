// Stand-in for the Sina Weibo SDK (Weibo login and share), under the shrunk names the app's
// files use.
// c: WeiboException.
package com.sina.weibo.sdk.f;

public class c extends RuntimeException {
    public c(String message) {
        super(message);
    }
}
