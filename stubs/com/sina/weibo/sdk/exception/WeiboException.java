// Stand-in for the Sina Weibo SDK (Weibo login and share), 3.x API, under the SDK's own names.
// WeiboException.
package com.sina.weibo.sdk.exception;

public class WeiboException extends RuntimeException {
    public WeiboException(String message) {
        super(message);
    }
}
