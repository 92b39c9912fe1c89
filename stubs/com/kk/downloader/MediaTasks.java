// Part of the stand-in for the maker's download library com.kk.downloader (own code): a media (audio,
// video) download task, named by its URL.
package com.kk.downloader;

import com.kk.download.task.DownloadTask;

public class MediaTasks {
    public static class Task extends DownloadTask {
        Task(String url, Object options) {
            this.url = url;
            this.options = options;
        }
    }
}
