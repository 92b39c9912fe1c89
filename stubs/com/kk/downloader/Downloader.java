// Part of the stand-in for the maker's download library com.kk.downloader (own code): downloads a
// database file to a path. The name is its URL, or else a resource name whose URL
// ResourceInfoClient gives (product kkunion). Listener calls come on the main thread.
package com.kk.downloader;

import android.content.Context;

import java.io.File;

public class Downloader {
    public interface DownloadListener {
        void onDownloadStart(String name);

        void onDownloadFinish(String name);

        /** retry: true when the server could not be reached (worth trying again later). */
        void onDownloadError(String name, boolean retry);
    }

    public static boolean isDownloading(String name) {
        return DownloadQueue.get(DownloadQueue.KIND_DB, name) != null;
    }

    public void start(final Context context, final String name, final String path,
                      final DownloadListener listener) {
        final DownloadQueue.Job job = DownloadQueue.add(DownloadQueue.KIND_DB, name, path);
        if (job == null) {
            return;
        }
        DownloadQueue.orDefault(null).execute(new Runnable() {
            @Override
            public void run() {
                job.started = true;
                DownloadQueue.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onDownloadStart(name);
                    }
                });
                String url = name;
                String md5 = null;
                if (!name.contains("://")) {
                    ResourceInfos.Info info = ResourceInfoClient.fetch(context, "kkunion", null, name, 0, 0);
                    url = info == null ? null : info.downloadUrl;
                    md5 = info == null ? null : info.resourceMd5;
                }
                boolean ok = false;
                boolean retry = true;
                if (url != null) {
                    File target = new File(path);
                    File partial = new File(path + ".download");
                    Transfer.Result result = Transfer.fetch(url, partial, partial.length(),
                            new Transfer.Progress() {
                                @Override
                                public void onProgress(long downloaded, int percent) {
                                }
                            }, job);
                    if (result == Transfer.Result.DONE) {
                        retry = false;
                        ok = Transfer.md5Matches(partial, md5) && Transfer.install(partial, target);
                    }
                }
                DownloadQueue.remove(job);
                final boolean success = ok;
                final boolean again = retry;
                DownloadQueue.post(new Runnable() {
                    @Override
                    public void run() {
                        if (success) {
                            listener.onDownloadFinish(name);
                        } else {
                            listener.onDownloadError(name, again);
                        }
                    }
                });
            }
        });
    }
}
