// Stand-in for the Sina Weibo SDK (Weibo login and share), 3.x API, under the SDK's own names.
// BaseResponse (errCode 0 is success).
package com.sina.weibo.sdk.api.share;

public class BaseResponse {
    public String transaction;
    public int errCode;
    public String errMsg;

    @Override
    public String toString() {
        return "BaseResponse{transaction=" + transaction + ", errCode=" + errCode + ", errMsg=" + errMsg + "}";
    }
}
