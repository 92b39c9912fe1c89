// Part of the stand-in for the maker's download library com.kk.downloader (own code): deletes a
// downloaded resource file (or folder) in the background, one job per resource name,
// reporting to its listener on the main thread.
package com.kk.downloader;

import android.content.Context;

import java.io.File;
import java.util.List;
import java.util.concurrent.Executor;

public class FileDeleter {
    public interface DownloadListener {
        void onWaiting(String name);

        void onStart(String name);

        void onFinished(String name, boolean result);
    }

    public static boolean isDeleting(String name) {
        return DownloadQueue.get(DownloadQueue.KIND_DELETE, name) != null;
    }

    public static List<String> getDeletingNames() {
        return DownloadQueue.names(DownloadQueue.KIND_DELETE, false);
    }

    public void delete(Context context, String name, String path, DownloadListener listener) {
        run(DownloadQueue.KIND_DELETE, name, null, path, listener, null);
    }

    static void run(String kind, final String name, String alias, final String path,
                    final DownloadListener listener, Executor executor) {
        final DownloadQueue.Job job = DownloadQueue.add(kind, name, alias);
        if (job == null) {
            return;
        }
        DownloadQueue.post(new Runnable() {
            @Override
            public void run() {
                listener.onWaiting(name);
            }
        });
        DownloadQueue.orDefault(executor).execute(new Runnable() {
            @Override
            public void run() {
                job.started = true;
                DownloadQueue.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onStart(name);
                    }
                });
                final boolean ok = Transfer.deleteAll(new File(path));
                DownloadQueue.remove(job);
                DownloadQueue.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFinished(name, ok);
                    }
                });
            }
        });
    }
}
