// Stand-in for the Sina Weibo SDK (Weibo login and share), 3.x API, under the SDK's own names.
// BaseMediaObject: what a Weibo message carries.
package com.sina.weibo.sdk.api;

public abstract class BaseMediaObject {
}
