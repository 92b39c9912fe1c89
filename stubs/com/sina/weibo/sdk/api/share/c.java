// Stand-in for the Sina Weibo SDK (Weibo login and share), under the shrunk names the app's
// files use.
// c: BaseResponse (errCode 0 is success).
package com.sina.weibo.sdk.api.share;

public class c {
    public String transaction;
    public int errCode;
    public String errMsg;

    @Override
    public String toString() {
        return "BaseResponse{transaction=" + transaction + ", errCode=" + errCode + ", errMsg=" + errMsg + "}";
    }
}
