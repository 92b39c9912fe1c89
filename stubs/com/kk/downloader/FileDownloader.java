// Part of the stand-in for the maker's download library com.kk.downloader (own code): downloads of
// media files by URL. download fetches the URL into saveDir (resuming from offset with Range)
// and moves it to its final path, reporting to the MediaListener on the main thread;
// download(url, listener) stops the download of url and deletes what it had fetched.
package com.kk.downloader;

import android.content.Context;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

public class FileDownloader {
    public interface MediaListener {
        void onWaiting(MediaTasks.Task task);

        void onStart(MediaTasks.Task task);

        void onStep(MediaTasks.Task task, int step);

        void onPaused(MediaTasks.Task task);

        void onCancelled(MediaTasks.Task task);

        void onReady(MediaTasks.Task task);

        void onFinished(MediaTasks.Task task, boolean result);
    }

    private static Executor executor;
    /** URL -> the partial file of its last download. */
    private static final Map<String, File> PARTIALS = new HashMap<String, File>();

    public static void setExecutor(Executor e) {
        executor = e;
    }

    /** True while url waits or downloads. */
    public static boolean isRunning(String url) {
        return DownloadQueue.get(DownloadQueue.KIND_MEDIA, url) != null;
    }

    /** URLs whose transfer has begun. */
    public static String[] getRunningNames() {
        List<String> names = DownloadQueue.names(DownloadQueue.KIND_MEDIA, true);
        return names.toArray(new String[0]);
    }

    public void download(Context context, final String url, final int offset, String saveDir,
                         final String filePath, Object options, final MediaListener listener) {
        final DownloadQueue.Job job = DownloadQueue.add(DownloadQueue.KIND_MEDIA, url, null);
        if (job == null) {
            return;
        }
        final MediaTasks.Task task = new MediaTasks.Task(url, options);
        task.downloadedSize = offset;
        final File partial = new File(saveDir, Transfer.lastSegment(url));
        synchronized (PARTIALS) {
            PARTIALS.put(url, partial);
        }
        DownloadQueue.post(new Runnable() {
            @Override
            public void run() {
                listener.onWaiting(task);
            }
        });
        DownloadQueue.orDefault(executor).execute(new Runnable() {
            @Override
            public void run() {
                Transfer.Result result = Transfer.Result.STOPPED;
                if (!job.stopped) {
                    job.started = true;
                    DownloadQueue.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onStart(task);
                        }
                    });
                    result = Transfer.fetch(url, partial, offset, new Transfer.Progress() {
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
                    if (result == Transfer.Result.DONE && !Transfer.install(partial, new File(filePath))) {
                        result = Transfer.Result.FAILED;
                    }
                }
                DownloadQueue.remove(job);
                final Transfer.Result end = result;
                DownloadQueue.post(new Runnable() {
                    @Override
                    public void run() {
                        if (end == Transfer.Result.STOPPED) {
                            if (job.isStopped() && !partial.exists()) {
                                listener.onCancelled(task);
                            } else {
                                listener.onPaused(task);
                            }
                        } else {
                            if (end == Transfer.Result.DONE) {
                                listener.onReady(task);
                            }
                            listener.onFinished(task, end == Transfer.Result.DONE);
                        }
                    }
                });
            }
        });
    }

    /** Stops the download of url (if any) and deletes its partial file. */
    public void download(final String url, final MediaListener listener) {
        DownloadQueue.Job job = DownloadQueue.get(DownloadQueue.KIND_MEDIA, url);
        final File partial;
        synchronized (PARTIALS) {
            partial = PARTIALS.remove(url);
        }
        if (job != null) {
            job.stopped = true;
        }
        DownloadQueue.orDefault(executor).execute(new Runnable() {
            @Override
            public void run() {
                if (partial != null) {
                    partial.delete();
                }
                if (isRunning(url)) {
                    return; // the running task reports onCancelled when it stops
                }
                final MediaTasks.Task task = new MediaTasks.Task(url, null);
                DownloadQueue.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onCancelled(task);
                    }
                });
            }
        });
    }
}
