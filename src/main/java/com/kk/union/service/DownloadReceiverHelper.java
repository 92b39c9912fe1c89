/*
 * Starts background file downloads on request and installs them when they finish. register creates
 * one receiver, keeps it in a static field, and subscribes it to the app's own download-request
 * action and to the system download-complete action; unregister drops it. A request broadcast
 * carries a URL, which goes to the system DownloadManager, or to the browser when the download
 * provider is switched off or rejects the URL. The receiver remembers each enqueued id. A
 * completion broadcast queries those ids, forgets the finished ones, and hands each successful
 * file to ApkInstaller.
 */
package com.kk.union.service;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.apk.install.util.ApkInstaller;
import com.kk.union.log.ErrorReporter;
import com.kk.union.util.DisplayUtils;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

/**
 * 后台下载文件的通用实现
 */
public class DownloadReceiverHelper {

    // 本地下载服务的Provider包名
    private static final String downloadProviderPackage = "com.android.providers.downloads";

    /**
     * Holds the receiver between register and unregister; calling register again points this at a
     * new receiver instance.
     */
    private static DownloadReceiver downloadReceiver;

    public static void register(Context context){
        downloadReceiver = new DownloadReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.kk.union.action_broadcast_download_file");
        // From Android 13 on, a dynamic receiver must say whether it is exported. The request
        // action is limited to the app itself, while the completion broadcast comes from the
        // system download provider, so the same receiver gets a second, exported registration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(downloadReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            IntentFilter completeFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
            context.registerReceiver(downloadReceiver, completeFilter, Context.RECEIVER_EXPORTED);
        } else {
            // Older versions have no export flag, so both actions share one filter and one
            // registration.
            filter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
            context.registerReceiver(downloadReceiver, filter);
        }
    }

    /**
     * Does nothing when no receiver is registered. Clearing the field lets a later register start
     * fresh, and the ids pending in the dropped receiver go with it.
     */
    public static void unregister(Context context){
        if (downloadReceiver != null){
            context.unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }
    }

    /**
     * 负责处理下载请求和下载完毕的广播的receiver
     */
    private static class DownloadReceiver extends BroadcastReceiver {

        /**
         * Ids returned by enqueue that have not yet been seen as successful or failed; they live
         * only as long as this receiver instance.
         */
        private Set<Long> pendingDownloadIds = new HashSet<>();

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.kk.union.action_broadcast_download_file")) {
                // 下载文件
                String url = intent.getStringExtra("param_download_url");
                if (!TextUtils.isEmpty(url)) {
                    // Starts at 0, which is COMPONENT_ENABLED_STATE_DEFAULT, so if the lookup
                    // below throws, the code still goes on to the download manager.
                    int stateCode = 0;
                    try {
                        PackageManager pm = context.getPackageManager();
                        stateCode = pm.getApplicationEnabledSetting(downloadProviderPackage);
                    } catch (Exception e) {
                        // Frame 0 of a fresh Throwable is this method at this line, so the report
                        // is keyed by file name and line number.
                        StackTraceElement element = new Throwable().getStackTrace()[0];
                        ErrorReporter.report(element.getFileName() + ":" + element.getLineNumber(), e.toString());
                    }

                    // 下载服务不是默认或启用状态
                    if (stateCode != PackageManager.COMPONENT_ENABLED_STATE_DEFAULT &&
                            stateCode != PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
                        // 打开浏览器下载链接
                        DisplayUtils.openUrlInBrowser(context, url);
                        return;
                    }

                    // 使用系统下载管理器下载
                    try {
                        DownloadManager downloadManager = (DownloadManager) context
                                .getSystemService(Context.DOWNLOAD_SERVICE);
                        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                        // Downloads may run over mobile data or Wi-Fi, but not while roaming.
                        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
                        request.setAllowedOverRoaming(false);
                        // 在系统下载界面中显示
                        request.setVisibleInDownloadsUi(true);
                        // enqueue returns the id that later completion broadcasts are matched
                        // against through the pending set.
                        long downloadId = downloadManager.enqueue(request);
                        pendingDownloadIds.add(downloadId);
                    } catch (IllegalArgumentException e) {
                        // If the request or enqueue throws IllegalArgumentException, for example
                        // for a URL the download manager does not accept, the code falls back to
                        // the browser and reports the error.
                        DisplayUtils.openUrlInBrowser(context, url);
                        StackTraceElement element = new Throwable().getStackTrace()[0];
                        ErrorReporter.report(element.getFileName() + ":" + element.getLineNumber(), e.toString());
                    }
                }
            } else if (action.equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
                // 处理本机内下载管理器（系统内置）中下载完毕
                DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                DownloadManager.Query query = new DownloadManager.Query();
                // setFilterById takes primitive longs, so the boxed set is copied into an array of
                // the same size.
                long[] ids = new long[pendingDownloadIds.size()];
                Long[] temp = pendingDownloadIds.toArray(new Long[0]);
                for (int i = 0; i < temp.length; i++) {
                    ids[i] = temp[i];
                }
                // The query covers every pending id, not only the one named in the broadcast, so a
                // single completion broadcast can settle several downloads.
                query.setFilterById(ids);
                Cursor c = null;
                try {
                    c = downloadManager.query(query);
                    if (c != null && c.getCount() > 0) {
                        c.moveToFirst();
                        int idIndex = c.getColumnIndex(DownloadManager.COLUMN_ID);
                        int statusIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                        int fileIndex = c.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME);
                        do {
                            long id = c.getLong(idIndex);
                            int status = c.getInt(statusIndex);
                            // Only terminal states leave the set; pending, running or paused
                            // downloads stay to be checked on a later broadcast.
                            if (status == DownloadManager.STATUS_SUCCESSFUL
                                    || status == DownloadManager.STATUS_FAILED) {
                                pendingDownloadIds.remove(id);
                            }
                            if (status == DownloadManager.STATUS_SUCCESSFUL) {
                                // 执行安装流程
                                String path = c.getString(fileIndex);
                                // Installs from the local file path the download manager reports
                                // for this finished download.
                                ApkInstaller.install(context, new File(path));
                            }
                        }  while (c.moveToNext());
                    }
                }catch (Exception e){
                    StackTraceElement element = new Throwable().getStackTrace()[0];
                    ErrorReporter.report(element.getFileName() + ":" + element.getLineNumber(), e.toString());
                }finally {
                    // The cursor is closed on every path, including after a reported failure.
                    if (c != null)
                        c.close();
                }
            }
        }
    }

}
