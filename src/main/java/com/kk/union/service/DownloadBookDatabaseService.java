/*
 * Runs in the background and keeps a list of study books whose files are not yet downloaded,
 * starting up to three of them at a time through DownloadManager2. The list is filled
 * asynchronously from StudyBookDb and then changed by in-app local broadcasts for add, delete,
 * finished and stop. A connectivity receiver retries pending downloads whenever the network check
 * allows it. Downloads are started only in startPendingDownloads, and destroying the service
 * cancels the queued or running tasks of the listed books. Bound clients reach canDownload through
 * the binder.
 */
package com.kk.union.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.kk.downloader.DownloadQueue;
import com.kk.union.database.DbWorker;
import com.kk.union.database.StudyBookDb;
import com.kk.union.db.book.StudyBookInfo;
import com.kk.union.download.DownloadManager2;
import com.kk.union.download.DownloadPaths;
import com.kk.union.download.DownloadRequest;
import com.kk.union.util.DisplayUtils;
import com.kk.union.util.Logger2;
import com.kk.union.util.NetworkUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 后台下载学习书本数据的服务。
 * 启动时从数据库加载未下载完成的书本，并在网络可用时开始下载，最多同时下载3项。
 * */
public class DownloadBookDatabaseService extends Service implements DbWorker.ResultCallback {

    /**
     * Lets a bound client in the same process get the service instance and call canDownload
     * directly.
     */
    public class LocalBinder extends Binder {
        public DownloadBookDatabaseService getService() {
            return DownloadBookDatabaseService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder();
    }

    /**
     * Cap on downloads started together; startPendingDownloads also refuses to start anything when
     * the downloader already has this many active.
     */
    private final int maxConcurrent = 3;

    /* 接收应用内发来的广播 */
    private DownloadActionReceiver localReceiver;

    /* 监听网络变化的广播 */
    private ConnectivityReceiver connectivityReceiver;

    /* 缓存所有相关的下载项 */
    private List<StudyBookInfo> pendingBooks = new ArrayList<StudyBookInfo>();

    /**
     * The receivers are registered before the database load, so broadcasts that arrive while the
     * load runs still change the list. The load result arrives later in onResult.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        localReceiver = new DownloadActionReceiver();
        IntentFilter intentFilter1 = new IntentFilter();
        intentFilter1.addAction("com.kk.union.action_broadcast_add_study_book");
        intentFilter1.addAction("com.kk.union.action_broadcast_delete_study_book");
        intentFilter1.addAction("com.kk.union.action.broadcast_download_finished");
        intentFilter1.addAction("com.kk.union.action_broadcast_stop_book_download_service");
        LocalBroadcastManager.getInstance(this).registerReceiver(localReceiver, intentFilter1);

        connectivityReceiver = new ConnectivityReceiver();
        IntentFilter intentFilter2 = new IntentFilter();
        intentFilter2.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(connectivityReceiver, intentFilter2);

        loadStudyBooks();
    }

    /**
     * Each start request retries pending downloads when downloading is allowed; the return value
     * is the default one from Service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (NetworkUtils.isDownloadAllowed(this))
            startPendingDownloads();
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Both receivers are removed first, so no broadcast can start new downloads while the listed
     * books' tasks are being cancelled.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (localReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(
                    localReceiver);
        }
        if (connectivityReceiver != null) {
            unregisterReceiver(connectivityReceiver);
        }

        /* 关闭正在下载的下载项，或者处于等待的下载项 */
        cancelAllDownloads();
    }

    private void loadStudyBooks() {
        // Token 1001 ties the asynchronous result back to the matching case in onResult.
        StudyBookDb.getInstance().getAllBooks(1001, this, this);
    }

    /**
     * Only token 1001 is handled. Its result is taken to be a list of StudyBookInfo, and a book is
     * added only when its file is not yet downloaded.
     */
    @Override
    public void onResult(int token, Object result) {
        switch (token) {
            case 1001:
                List<StudyBookInfo> books = (List<StudyBookInfo>) result;
                if (!books.isEmpty()) {
                    for (StudyBookInfo book : books) {
                        /* 对已完成的下载项不加入 */
                        if (DownloadManager2.getInstance().isFileDownloaded(book.resourceName, book.resourceType) == false)
                            pendingBooks.add(book);
                    }
                }

                /* 开始下载需要下载的下载项 */
                if (!pendingBooks.isEmpty())
                    startPendingDownloads();
                break;
        }
    }

    /**
     * Returns true only for a resName that is in the pending list and is either already among the
     * running task names, or is not yet downloaded, not already a running task and allowed by the
     * network check. The running-names check comes before the downloaded check, so a book that is
     * still running answers true. An empty name, or a book that is not in the list, answers false.
     */
    public boolean canDownload(String resName, int resId) {
        if (TextUtils.isEmpty(resName))
            return false;

        /* 检查等待项目中是否包含此resName的项 */

        boolean hasToWait = false;

        Iterator<StudyBookInfo> iterator = pendingBooks.iterator();
        while (iterator.hasNext()) {
            StudyBookInfo book = iterator.next();
            if (resName.equals(book.resourceName)) {
                hasToWait = true;
                break;
            }
        }

        if (hasToWait == false)
            return false;

        if (DownloadManager2.getRunningTaskNames().contains(resName)) {
            return true;
        }

        if (DownloadManager2.getInstance().isFileDownloaded(resName, resId))
            return false;

        /* 已经处于等待的项不需要开启下载 */
        if (DownloadManager2.isTaskRunning(resName)) {
            return false;
        }

        return NetworkUtils.isDownloadAllowed(this);
    }

    /**
     * 应用内部删除单项执行后，通知后台下载项删除。
     *
     * */
    private void removeBook(String resName) {
        // Cancels the book's task when it is queued or running, then drops the first entry with
        // that name. The loop breaks right after the remove, so the shifted indexes are never
        // read.
        if (TextUtils.isEmpty(resName))
            return;

        int size = pendingBooks.size();
        for (int index=0; index < size; index++) {
            StudyBookInfo book = pendingBooks.get(index);

            if (resName.equals(book.resourceName)) {
                /* 如果删除的项是正在下载或者正在等待时，都取消下载 */
                if (DownloadManager2.containsTask(resName) || DownloadManager2.isTaskRunning(resName)) {
                    DownloadManager2.cancelDownload(resName);
                }

                pendingBooks.remove(index);
                break;
            }
        }
    }

    /**
     * 下载完成以后，把下载项从后台列表中删除。
     *
     * */
    private void removeFinishedBook(String resName) {
        // Uses the same lookup as removeBook but does not cancel, since the download has already
        // ended.
        if (TextUtils.isEmpty(resName))
            return;

        int size = pendingBooks.size();
        for (int index=0; index < size; index++) {
            StudyBookInfo book = pendingBooks.get(index);

            if (resName.equals(book.resourceName)) {
                pendingBooks.remove(index);
                break;
            }
        }
    }

    private class ConnectivityReceiver extends BroadcastReceiver {

        /**
         * Any connectivity change retries pending downloads once NetworkUtils allows downloading.
         * When the check fails, nothing happens here and running downloads are left alone.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)
                    && NetworkUtils.isDownloadAllowed(context)) {
                startPendingDownloads();
            }
        }
    }

    private class DownloadActionReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // An add needs a StudyBookInfo parcel under "param_study_book" and is skipped if an
            // equal book is already listed; the retry runs even when the parcel is missing.
            // Finished removes the book and fills the freed slot. Stop cancels the listed tasks
            // and calls stopSelf, after which onDestroy unregisters the receivers and cancels
            // again.
            String action = intent.getAction();

            if (action.equals("com.kk.union.action_broadcast_add_study_book")) {
                /* 由应用内发来的消息必须是有效的下载项才有效 */
                StudyBookInfo book = intent
                        .getParcelableExtra("param_study_book");
                if (book != null) {
                    if (!pendingBooks.contains(book)) {
                        pendingBooks.add(book);
                    }
                }

                if (NetworkUtils.isDownloadAllowed(context)) {
                    startPendingDownloads();
                }
            } else if (action.equals("com.kk.union.action_broadcast_delete_study_book")) {
                String resName = intent.getStringExtra("param_download_resname");
                if (!TextUtils.isEmpty(resName)) {
                    removeBook(resName);
                }
            } else if (action.equals("com.kk.union.action.broadcast_download_finished")) {
                String resName = intent.getStringExtra("param_download_resname");
                if (!TextUtils.isEmpty(resName)) {
                    removeFinishedBook(resName);
                }
                if (NetworkUtils.isDownloadAllowed(context)) {
                    startPendingDownloads();
                }
            } else if (action.equals("com.kk.union.action_broadcast_stop_book_download_service")) {
                cancelAllDownloads();
                stopSelf();
            }
        }

    }

    /**
     * 挨个打开等待中的下载项下载，最多同时下载3项。
     *
     * */
    private void startPendingDownloads() {
        if (DownloadQueue.getActiveDownloads().size() >= maxConcurrent
                || NetworkUtils.isDownloadAllowed(this) == false)
            return;

        int size = pendingBooks.size();
        // Counts only the requests started in this call; the loop ends once three have been
        // started.
        int active = 0;

        for (int index=0; index < size; index++) {
            StudyBookInfo book = pendingBooks.get(index);

            if (book == null) continue;

            /* 已完成、正在下载或等待中的项，以及网络不可用时，不需要启动下载。 */
            if (DownloadManager2.getInstance().isFileDownloaded(book.resourceName, book.resourceType) || DownloadManager2.containsTask(book.resourceName)
                    || DownloadManager2.isTaskRunning(book.resourceName) || NetworkUtils.isDownloadAllowed(this) == false)
                continue;

            // Free external storage is checked again for each book. With 31,457,280 bytes (30 MiB)
            // or less free, the book is only logged and skipped, and the loop moves on to the next
            // one.
            long freeBytes = DisplayUtils.getExternalAvailableSize();
            if (freeBytes <= 30*1024*1024) {
                Logger2.log("SD card *NOT* enough size");
                continue;
            }

            DownloadRequest request = new DownloadRequest();
            request.resourceName = book.resourceName;
            // 101 for every shelf book, as the samples' stageId has it (StudyBookSubjectActivity);
            // book.bookType is the shelf (1 English, 2 Yuwen); the product follows book.resourceType.
            request.resourceType = 101;
            request.bookType = book.resourceType;
            // Product and secret are derived from bookType and resourceType, not from resName.
            DownloadPaths.PathPair pair = DownloadPaths.getPathPair(request.bookType, request.resourceType);
            request.product = pair.product;
            request.secret = pair.secret;
            DownloadManager2.getInstance().startDownload(getApplicationContext(), request, true);

            active++;

            if (active >= maxConcurrent)
                break;
        }
    }

    /**
     * Cancels each listed book whose task is queued or running, but leaves the list itself
     * unchanged.
     */
    private void cancelAllDownloads() {
        int size = pendingBooks.size();
        for (int index=0; index < size; index++) {
            StudyBookInfo book = pendingBooks.get(index);
            if (book != null && (DownloadManager2.containsTask(book.resourceName)
                    || DownloadManager2.isTaskRunning(book.resourceName)) ) {
                DownloadManager2.cancelDownload(book.resourceName);
            }
        }
    }

}
