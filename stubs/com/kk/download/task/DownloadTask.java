// Part of the stand-in for the maker's download library com.kk.download (own code): a
// download task as its listener sees it (URL, the caller's options, bytes so far).
package com.kk.download.task;

public class DownloadTask {
    public String url;
    public Object options;
    public int downloadedSize;
}
