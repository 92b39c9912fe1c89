// Part of the stand-in for the maker's download library com.kk.downloader (own code): deletes a
// downloaded media file in the background (download(context, url, path, listener) removes the
// file at path); isDownloaded tells whether such a job for a URL or path is under way.
package com.kk.downloader;

import android.content.Context;

public class DownloadWorker {

    public static boolean isDownloaded(String urlOrPath) {
        return DownloadQueue.get(DownloadQueue.KIND_MEDIA_DELETE, urlOrPath) != null;
    }

    public void download(Context context, String url, String path, FileDeleter.DownloadListener listener) {
        FileDeleter.run(DownloadQueue.KIND_MEDIA_DELETE, url, path, path, listener, null);
    }
}
