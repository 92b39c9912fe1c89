// Stand-in for the Sina Weibo SDK (Weibo login and share), 3.x API, under the SDK's own names.
// IWeiboHandler; IWeiboHandler.Response is its response handler (onResponse(response)).
package com.sina.weibo.sdk.api.share;

public class IWeiboHandler {
    public interface Response {
        void onResponse(BaseResponse response);
    }
}
