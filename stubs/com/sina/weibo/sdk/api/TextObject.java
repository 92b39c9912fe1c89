// Stand-in for the Sina Weibo SDK (Weibo login and share), under the shrunk names the app's
// files use.
// TextObject: text of a Weibo post (field n).
package com.sina.weibo.sdk.api;

public class TextObject extends BaseMediaObject {
    public String n;
}
