// Stand-in for the Sina Weibo SDK (Weibo login and share), under the shrunk names the app's
// files use.
// BaseMediaObject: what a Weibo message carries.
package com.sina.weibo.sdk.api;

public abstract class BaseMediaObject {
}
