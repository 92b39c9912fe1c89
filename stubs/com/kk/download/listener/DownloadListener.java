// Part of the stand-in for the maker's download library com.kk.download (own code): a plainer
// listener of a media download (start or resume, progress, pause, cancel, error, complete). It
// is a FileDownloader.MediaListener, so it can be handed to FileDownloader directly.
package com.kk.download.listener;

import com.kk.download.task.DownloadTask;
import com.kk.downloader.FileDownloader;
import com.kk.downloader.MediaTasks;

public interface DownloadListener extends FileDownloader.MediaListener {
    void onStart(DownloadTask task);

    void onPause(DownloadTask task);

    void onProgress(DownloadTask task, int progress);

    void onResume(DownloadTask task);

    void onCancel(DownloadTask task);

    void onError(DownloadTask task);

    void onComplete(DownloadTask task, boolean succeed);

    @Override
    default void onWaiting(MediaTasks.Task task) {
    }

    @Override
    default void onStart(MediaTasks.Task task) {
        DownloadTask t = task;
        if (t.downloadedSize > 0) {
            onResume(t);
        } else {
            onStart(t);
        }
    }

    @Override
    default void onStep(MediaTasks.Task task, int step) {
        DownloadTask t = task;
        onProgress(t, step);
    }

    @Override
    default void onPaused(MediaTasks.Task task) {
        DownloadTask t = task;
        onPause(t);
    }

    @Override
    default void onCancelled(MediaTasks.Task task) {
        DownloadTask t = task;
        onCancel(t);
    }

    @Override
    default void onReady(MediaTasks.Task task) {
    }

    @Override
    default void onFinished(MediaTasks.Task task, boolean result) {
        DownloadTask t = task;
        if (!result) {
            onError(t);
        }
        onComplete(t, result);
    }
}
