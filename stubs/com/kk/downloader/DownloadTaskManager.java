// Part of the stand-in for the maker's download library com.kk.downloader (own code): downloads of
// resources (content packages). start asks ResourceInfoClient for the download URL, fetches it
// into downloadDir (resuming from downloadingSize with Range), checks the MD5, puts the file at
// resourcePath (unpacking a .zip) and reports each step to the listener on the main thread.
// cancel stops a download and keeps what was fetched, so a later start resumes it (paused).
// Each resource name carries a tag object that outlives its task.
package com.kk.downloader;

import android.content.Context;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

public class DownloadTaskManager {
    private static Executor executor;
    private static final Map<String, Object> TAGS = new HashMap<String, Object>();

    public static void setExecutor(Executor e) {
        executor = e;
    }

    public static synchronized Object getTag(String resourceName) {
        return TAGS.get(resourceName);
    }

    public static synchronized void setTag(String resourceName, Object tag) {
        TAGS.put(resourceName, tag);
    }

    /** Resources waiting or downloading. */
    public static List<String> getTaskNames() {
        return DownloadQueue.names(DownloadQueue.KIND_RESOURCE, false);
    }

    /** Resources whose transfer has begun. */
    public static List<String> getRunningTaskNames() {
        return DownloadQueue.names(DownloadQueue.KIND_RESOURCE, true);
    }

    public static boolean isRunning(String resourceName) {
        return DownloadQueue.get(DownloadQueue.KIND_RESOURCE, resourceName) != null;
    }

    public void start(final Context context, final String product, final String secret,
                      final String resourceName, final int downloadedSize, final int compatStatus,
                      final int downloadingSize, final String downloadDir, final String resourcePath,
                      Object tag, final DownloadEvents.Listener listener) {
        final DownloadQueue.Job job = DownloadQueue.add(DownloadQueue.KIND_RESOURCE, resourceName, null);
        if (job == null) {
            return;
        }
        setTag(resourceName, tag);
        final ResourceTasks.Task task = new ResourceTasks.Task(resourceName, tag);
        task.downloadedSize = downloadingSize;
        DownloadQueue.post(new Runnable() {
            @Override
            public void run() {
                listener.onWaiting(task);
            }
        });
        DownloadQueue.orDefault(executor).execute(new Runnable() {
            @Override
            public void run() {
                if (job.stopped) {
                    finish(job, task, listener, Transfer.Result.STOPPED);
                    return;
                }
                final ResourceInfos.Info info = ResourceInfoClient.fetch(context, product, secret,
                        resourceName, downloadedSize, compatStatus);
                if (info == null) {
                    finish(job, task, listener, Transfer.Result.FAILED);
                    return;
                }
                job.started = true;
                DownloadQueue.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onStart(task, info);
                    }
                });
                File file = new File(downloadDir, Transfer.lastSegment(info.downloadUrl));
                Transfer.Result result = Transfer.fetch(info.downloadUrl, file, downloadingSize,
                        new Transfer.Progress() {
                            @Override
                            public void onProgress(long downloaded, final int percent) {
                                task.downloadedSize = (int) downloaded;
                                if (percent >= 0) {
                                    DownloadQueue.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            listener.onStep(task, percent);
                                        }
                                    });
                                }
                            }
                        }, job);
                if (result == Transfer.Result.DONE) {
                    if (!Transfer.md5Matches(file, info.resourceMd5)) {
                        file.delete();
                        result = Transfer.Result.FAILED;
                    } else if (!Transfer.install(file, new File(resourcePath))) {
                        result = Transfer.Result.FAILED;
                    }
                }
                finish(job, task, listener, result);
            }
        });
    }

    private static void finish(DownloadQueue.Job job, final ResourceTasks.Task task,
                               final DownloadEvents.Listener listener, final Transfer.Result result) {
        DownloadQueue.remove(job);
        DownloadQueue.post(new Runnable() {
            @Override
            public void run() {
                if (result == Transfer.Result.STOPPED) {
                    listener.onPaused(task);
                } else {
                    if (result == Transfer.Result.DONE) {
                        listener.onReady(task);
                    }
                    listener.onFinished(task, result == Transfer.Result.DONE);
                }
            }
        });
    }

    /** Stops the download of resourceName; the listener hears onPaused when it has stopped. */
    public void cancel(String resourceName, DownloadEvents.Listener listener) {
        DownloadQueue.Job job = DownloadQueue.get(DownloadQueue.KIND_RESOURCE, resourceName);
        if (job != null) {
            job.stopped = true;
        }
    }
}
