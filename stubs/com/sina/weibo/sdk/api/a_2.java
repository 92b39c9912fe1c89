// Stand-in for the Sina Weibo SDK (Weibo login and share), under the shrunk names the app's
// files use.
// a_2: WeiboMessage (one media object, field a).
package com.sina.weibo.sdk.api;

public class a_2 {
    public BaseMediaObject a;
}
