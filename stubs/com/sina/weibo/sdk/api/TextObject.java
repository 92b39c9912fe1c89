// Stand-in for the Sina Weibo SDK (Weibo login and share), 3.x API, under the SDK's own names.
// TextObject: text of a Weibo post.
package com.sina.weibo.sdk.api;

public class TextObject extends BaseMediaObject {
    public String text;
}
