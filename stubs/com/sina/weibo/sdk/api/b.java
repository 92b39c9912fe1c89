// Stand-in for the Sina Weibo SDK (Weibo login and share), under the shrunk names the app's
// files use.
// b: WeiboMultiMessage (text a, image b).
package com.sina.weibo.sdk.api;

public class b {
    public TextObject a;
    public ImageObject b;
}
