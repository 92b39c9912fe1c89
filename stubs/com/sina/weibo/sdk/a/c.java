// Stand-in for the Sina Weibo SDK (Weibo login and share), under the shrunk names the app's
// files use.
// c: WeiboAuthListener, the answer to an authorization.
package com.sina.weibo.sdk.a;

import android.os.Bundle;

public interface c {
    void onComplete(Bundle values);

    void onCancel();

    void onWeiboException(com.sina.weibo.sdk.f.c e);
}
