/*
 * Turns FileDownloader media task events into local broadcasts keyed by URL. Each broadcast
 * carries the upgrade and background flags from the task's DownloadOptions, and the
 * DownloadMediaTable row for the URL is kept in step with progress. The row is created or
 * refreshed on start only when persist is set, but step and failed-finish updates are written
 * whatever persist holds. Every handler that reads options casts task.options to DownloadOptions,
 * so other option types throw ClassCastException.
 */
package com.kk.union.download;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.kk.downloader.FileDownloader;
import com.kk.downloader.MediaTasks;
import com.kk.union.provider.DownloadMediaTable;
import com.kk.union.util.AppConfig;

public class MediaDownloadBroadcaster implements FileDownloader.MediaListener {
    /**
     * Highest step sent so far by this instance. It starts at 0, so a step of 0 is never sent, and
     * it is not reset between tasks.
     */
    private int maxStep;

    @Override
    public void onWaiting(MediaTasks.Task task) {
        DownloadOptions options = (DownloadOptions)task.options;
        boolean doUpgrade = options.upgrade;
        boolean background = options.background;
        Intent intent = new Intent("com.kk.union.action.broadcast_download_media_waiting");
        intent.putExtra("param_download_media_url", task.url);
        intent.putExtra("param_download_upgrade", doUpgrade);
        intent.putExtra("param_download_background", background);
        LocalBroadcastManager.getInstance(AppConfig.appContext).sendBroadcast(intent);
    }

    @Override
    public void onStart(MediaTasks.Task task) {
        String url = task.url;
        DownloadOptions options = (DownloadOptions)task.options;
        boolean doUpgrade = options.upgrade;
        boolean background = options.background;

        if (options.persist) {
            DownloadMediaTable.DownloadMediaInfo info = new DownloadMediaTable.DownloadMediaInfo();
            info.downloadUrl = task.url;
            info.localDownloadedSize = task.downloadedSize;
            // The lookup result is dereferenced without a null check. An empty or null downloadUrl
            // means no row exists yet, so one is inserted; otherwise the existing row gets the
            // current URL and size.
            DownloadMediaTable.DownloadMediaInfo queryInfo = DownloadMediaTable.queryByDownloadUrl(AppConfig.appContext, task.url);
            if (TextUtils.isEmpty(queryInfo.downloadUrl)) {
                DownloadMediaTable.insert(AppConfig.appContext, info);
            } else {
                DownloadMediaTable.update(AppConfig.appContext, info);
            }
        }

        Intent intent = new Intent("com.kk.union.action.broadcast_download_media_start");
        intent.putExtra("param_download_media_url", url);
        intent.putExtra("param_download_upgrade", doUpgrade);
        intent.putExtra("param_download_background", background);
        LocalBroadcastManager.getInstance(AppConfig.appContext).sendBroadcast(intent);
    }

    @Override
    public void onStep(MediaTasks.Task task, int step) {
        // Only rising steps pass. If steps 10, 10, 5, 20 arrive, just 10 and 20 are written and
        // broadcast.
        if (step <= maxStep) {
            return;
        }
        maxStep = step;

        String url = task.url;
        // Progress is stored here even when persist is false.
        DownloadMediaTable.updateDownloadedSize(AppConfig.appContext, task.url, task.downloadedSize);

        DownloadOptions options = (DownloadOptions)task.options;
        boolean doUpgrade = options.upgrade;
        boolean background = options.background;

        Intent intent = new Intent("com.kk.union.action.broadcast_download_media_step");
        intent.putExtra("param_download_media_url", url);
        intent.putExtra("param_download_step", step);
        intent.putExtra("param_downloaded_size", task.downloadedSize);
        intent.putExtra("param_download_upgrade", doUpgrade);
        intent.putExtra("param_download_background", background);
        LocalBroadcastManager.getInstance(AppConfig.appContext).sendBroadcast(intent);
    }

    @Override
    public void onPaused(MediaTasks.Task task) {
        DownloadOptions options = (DownloadOptions)task.options;
        boolean doUpgrade = options.upgrade;
        boolean background = options.background;

        Intent intent = new Intent("com.kk.union.action.broadcast_download_media_paused");
        intent.putExtra("param_download_media_url", task.url);
        // A pause is reported with result false, on the same extra that onFinished uses.
        intent.putExtra("param_download_result", false);
        intent.putExtra("param_download_upgrade", doUpgrade);
        intent.putExtra("param_download_background", background);
        LocalBroadcastManager.getInstance(AppConfig.appContext).sendBroadcast(intent);
    }

    @Override
    public void onCancelled(MediaTasks.Task task) {

    }

    @Override
    public void onReady(MediaTasks.Task task) {

    }

    @Override
    public void onFinished(MediaTasks.Task task, boolean result) {
        String url = task.url;
        // A failed download zeroes the stored size, which ResourceDownloader later reads as the
        // resume offset. A success leaves the size from the last step.
        if (!result) {
            DownloadMediaTable.updateDownloadedSize(AppConfig.appContext, task.url, 0);
        }

        DownloadOptions options = (DownloadOptions)task.options;
        boolean doUpgrade = options.upgrade;
        boolean background = options.background;

        Intent intent = new Intent("com.kk.union.action.broadcast_download_media_finished");
        intent.putExtra("param_download_media_url", url);
        intent.putExtra("param_download_result", result);
        intent.putExtra("param_download_upgrade", doUpgrade);
        intent.putExtra("param_download_background", background);
        LocalBroadcastManager.getInstance(AppConfig.appContext).sendBroadcast(intent);
    }
}
