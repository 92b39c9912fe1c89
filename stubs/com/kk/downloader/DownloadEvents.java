// Part of the stand-in for the maker's download library com.kk.downloader (own code): the events of a
// resource download: waiting, start (with the server's info), step (percent), paused,
// cancelled, ready (file in place), finished.
package com.kk.downloader;

public class DownloadEvents {
    public interface Listener {
        void onWaiting(ResourceTasks.Task task);

        void onStart(ResourceTasks.Task task, ResourceInfos.Info info);

        void onStep(ResourceTasks.Task task, int step);

        void onPaused(ResourceTasks.Task task);

        void onCancelled(ResourceTasks.Task task);

        void onReady(ResourceTasks.Task task);

        void onFinished(ResourceTasks.Task task, boolean result);
    }
}
