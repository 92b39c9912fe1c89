/*
 * Turns each FileDeleter callback into a local broadcast whose action names the stage (waiting,
 * start or finished), with the resource name always under the same extra key.
 */
package com.kk.union.download;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.kk.downloader.FileDeleter.DownloadListener;
import com.kk.union.util.AppConfig;

/**
 * Relays FileDeleter progress as local broadcasts that carry resUrl. It reads AppConfig.appContext,
 * which Application.onCreate sets.
 */
public class DeleteBroadcaster implements DownloadListener {

    /**
     * LocalBroadcastManager delivers only to receivers registered inside this app's process.
     */
    @Override
    public void onWaiting(String resUrl) {
        Intent intent = new Intent("com.kk.union.action.broadcast_delete_waiting");
        intent.putExtra("param_delete_param", resUrl);
        LocalBroadcastManager.getInstance(AppConfig.appContext).sendBroadcast(intent);
    }

    @Override
    public void onStart(String resUrl) {
        Intent intent = new Intent("com.kk.union.action.broadcast_delete_start");
        intent.putExtra("param_delete_param", resUrl);
        LocalBroadcastManager.getInstance(AppConfig.appContext).sendBroadcast(intent);
    }

    @Override
    public void onFinished(String resUrl, boolean result) {
        Intent intent = new Intent("com.kk.union.action.broadcast_delete_finished");
        intent.putExtra("param_delete_param", resUrl);
        // Only the finished broadcast carries the boolean result, under its own key.
        intent.putExtra("param_delete_result", result);
        LocalBroadcastManager.getInstance(AppConfig.appContext).sendBroadcast(intent);
    }
}
