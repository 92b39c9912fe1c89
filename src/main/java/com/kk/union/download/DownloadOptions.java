/*
 * Per-download flags carried in a task's options and read back by MediaDownloadBroadcaster.
 */
package com.kk.union.download;

public class DownloadOptions {
    /**
     * 指示是否支持断点续传
     */
    public boolean persist = true;

    public boolean background;

    public boolean upgrade;
}
