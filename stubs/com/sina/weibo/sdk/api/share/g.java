// Stand-in for the Sina Weibo SDK (Weibo login and share), under the shrunk names the app's
// files use.
// g: IWeiboShareAPI. a() client installed, b() supports the share API, c() its
// level, d() registerApp, a(intent, handler) handleWeiboResponse, a(activity, request) send.
// The stand-in acts as an installed client that accepts each share and answers success to the
// response handler that the app registered.
package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public class g {
    private f.b responseHandler;
    private boolean registered;

    g() {
    }

    public boolean a() {
        return true;
    }

    public boolean b() {
        return true;
    }

    public int c() {
        return 10351;
    }

    public boolean d() {
        registered = true;
        return true;
    }

    public boolean a(Intent intent, f.b handler) {
        this.responseHandler = handler;
        return false;
    }

    public boolean a(Activity activity, BaseRequest request) {
        if (!registered) {
            return false;
        }
        final f.b handler = responseHandler;
        if (handler != null) {
            final c response = new c();
            response.transaction = request.a;
            response.errCode = 0;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    handler.a(response);
                }
            });
        }
        return true;
    }
}
