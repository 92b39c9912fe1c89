/*
 * Handles video-history work through VideoHistoryDao: reading a catalog's recent entries, reading
 * the latest entry, saving an entry and deleting all entries. Each public method packs its
 * arguments into an Object array and posts it with the request id itself as the task type. execute
 * picks the job by matching that id against fixed values, so the caller selects the job through
 * the id it passes.
 */
package com.kk.union.kkyingyuk.async;

import android.content.Context;
import android.os.Looper;

import com.kk.union.database.DbWorker;
import com.kk.union.util.Logger2;

import java.util.ArrayList;

/**
 * 视频观看记录的异步数据库接口
 *
 * 任务类型即请求id
 */
public class AsyncVideoCatalog extends DbWorker {
    private static AsyncVideoCatalog instance = null;

    public static AsyncVideoCatalog getInstance() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Logger2.log("This can only call by UI Thread!");
        }
        if (instance == null) {
            instance = new AsyncVideoCatalog();
        }
        return instance;
    }

    private AsyncVideoCatalog() { }

    private VideoCatalogWorker worker = new VideoCatalogWorker();

    @SuppressWarnings("unchecked")
    public void fetchCatalogs(int requestId, Context context, int catalogId, ResultCallback callback) {
        // There is no null check on callback here; the request is posted as given.
        Object[] arg = {requestId, context, catalogId};
        // Reaches loadCatalogs only with id 30050, which reads catalogId from index 2 of this
        // array.
        post(requestId, worker, arg, callback);
    }

    @SuppressWarnings("unchecked")
    public void fetchCatalog(int requestId, Context context, ResultCallback callback) {
        Object[] arg = {requestId, context};
        // The id picks the handler: 30051 or 30053 read only indexes 0 and 1 of this array, while
        // 30050 or 30052 would read a missing index 2.
        post(requestId, worker, arg, callback);
    }

    @SuppressWarnings("unchecked")
    public void fetchVideoCheck(int requestId, Context context, VideoHistoryDao.VideoHistoryEntry entry, ResultCallback callback) {
        Object[] arg = {requestId, context, entry};
        // Reaches checkVideo only with id 30052, which saves entry and sends back the boolean from
        // save.
        post(requestId, worker, arg, callback);
    }

    @SuppressWarnings("unchecked")
    public void fetchVideoCount(int requestId, Context context, ResultCallback callback) {
        Object[] arg = {requestId, context};
        // Reaches countVideos only with id 30053, which calls deleteAll and sends back the int it
        // returns.
        post(requestId, worker, arg, callback);
    }


    private class VideoCatalogWorker implements TaskExecutor {

        @Override
        public void execute(Task task) {
            // There is no default branch: any other id does nothing and sends no result.
            switch (task.type) {
                case 30050:
                    loadCatalogs(task.request, task.response);
                    break;
                case 30051:
                    loadCatalog(task.request, task.response);
                    break;
                case 30052:
                    checkVideo(task.request, task.response);
                    break;
                case 30053:
                    countVideos(task.request, task.response);
                    break;
            }
        }

        private void loadCatalogs(Object request, Object response) {
            Object[] a = (Object[]) request;
            int requestId = (int) a[0];
            Context context = (Context) a[1];
            int catalogId = (int) a[2];
            ArrayList<VideoHistoryDao.VideoHistoryEntry> r = VideoHistoryDao.getRecent(context, catalogId);
            sendResult(requestId, response, r);
        }

        private void loadCatalog(Object request, Object response) {
            Object[] a = (Object[]) request;
            int requestId = (int) a[0];
            Context context = (Context) a[1];

            VideoHistoryDao.VideoHistoryEntry entry = VideoHistoryDao.getLatest(context);
            sendResult(requestId, response, entry);
        }

        private void checkVideo(Object request, Object response) {
            Object[] a = (Object[]) request;
            int requestId = (int) a[0];
            Context context = (Context) a[1];
            VideoHistoryDao.VideoHistoryEntry  entry = (VideoHistoryDao
                    .VideoHistoryEntry) a[2];

            boolean flag = VideoHistoryDao.save(context, entry);
            sendResult(requestId, response, flag);
        }

        private void countVideos(Object request, Object response) {
            Object[] a = (Object[]) request;
            int requestId = (int) a[0];
            Context context = (Context) a[1];

            // The result is the number returned by deleteAll, not a separate count query.
            int count = VideoHistoryDao.deleteAll(context);
            sendResult(requestId, response, count);
        }
    }
}
