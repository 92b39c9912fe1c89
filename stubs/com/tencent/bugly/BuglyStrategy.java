// Stand-in for Tencent Bugly (crash reports): the start-up settings.
package com.tencent.bugly;

/**
 * Setters only store values and return this for chaining.
 */
public class BuglyStrategy {
    private String appChannel;
    private boolean buglyLogUpload;

    public BuglyStrategy setAppChannel(String channel) {
        this.appChannel = channel;
        return this;
    }

    public BuglyStrategy setBuglyLogUpload(boolean upload) {
        this.buglyLogUpload = upload;
        return this;
    }

    public String getAppChannel() {
        return appChannel;
    }

    public boolean isBuglyLogUpload() {
        return buglyLogUpload;
    }
}
