// Stand-in for the Sina Weibo SDK (Weibo login and share), 3.x API, under the SDK's own names.
// IWeiboShareAPI: isWeiboAppInstalled(), isWeiboAppSupportAPI(), getWeiboAppSupportAPI() (the
// client's API level), registerApp(), handleWeiboResponse(intent, handler), sendRequest(activity,
// request). The stand-in acts as an installed client that accepts each share and answers success
// to the response handler that the app registered.
package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public class IWeiboShareAPI {
    private IWeiboHandler.Response responseHandler;
    private boolean registered;

    IWeiboShareAPI() {
    }

    public boolean isWeiboAppInstalled() {
        return true;
    }

    public boolean isWeiboAppSupportAPI() {
        return true;
    }

    public int getWeiboAppSupportAPI() {
        return 10351;
    }

    public boolean registerApp() {
        registered = true;
        return true;
    }

    public boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response handler) {
        this.responseHandler = handler;
        return false;
    }

    public boolean sendRequest(Activity activity, BaseRequest request) {
        if (!registered) {
            return false;
        }
        final IWeiboHandler.Response handler = responseHandler;
        if (handler != null) {
            final BaseResponse response = new BaseResponse();
            response.transaction = request.transaction;
            response.errCode = 0;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    handler.onResponse(response);
                }
            });
        }
        return true;
    }
}
