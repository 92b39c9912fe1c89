/*
 * Offers three database jobs on video records. Each is sent through DbWorker.post with
 * ListFilterWorker as executor and an Object array of arguments. execute picks the job by
 * task.type, and each job unpacks the array by position, works through VideoRecordDao and
 * CatalogRecordStore, and passes its list with the request id to sendResult. One job reads a
 * catalog's records. One deletes records by id and removes the catalog once it is empty. One makes
 * sure a catalog exists before inserting records into it.
 */
package com.kk.union.kkyingyuk.async;

import android.content.Context;
import android.os.Looper;

import com.kk.union.database.DbWorker;
import com.kk.union.util.Logger2;

import java.util.ArrayList;
import java.util.List;

/**
 * 视频记录的异步数据库接口
 */
public class AsyncListFilter extends DbWorker {
    private static AsyncListFilter instance = null;

    public static AsyncListFilter getInstance() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Logger2.log("This can only call by UI Thread!");
        }
        if (instance == null) {
            instance = new AsyncListFilter();
        }
        return instance;
    }

    private final static int ACTION_FETCH_ONE =  1;
    private final static int ACTION_FETCH_IDS =  2;
    private final static int ACTION_FETCH_PAGES =  3;

    private AsyncListFilter() { }

    private ListFilterWorker worker = new ListFilterWorker();

    @SuppressWarnings("unchecked")
    public void fetchFilteredOne(int requestId, Context context, int catalogId, ResultCallback callback) {
        // Each public method here drops the request when callback is null, so nothing is posted or
        // reported.
        if (callback != null) {
            Object[] arg = {requestId, context, catalogId};
            post(ACTION_FETCH_ONE, worker, arg, callback);
        }
    }

    public void fetchFilteredIds(int requestId, Context context, List<Integer> ids, int catalogId, ResultCallback callback) {
        if (callback != null) {
            Object[] arg = {requestId, context, ids, catalogId};
            post(ACTION_FETCH_IDS, worker, arg, callback);
        }
    }

    public void fetchFilteredPages(int requestId, Context context, List<VideoRecordDao.VideoRecordEntry> entries, CatalogRecordStore.CatalogRecord catalogRecord, ResultCallback callback) {
        if (callback != null) {
            Object[] arg = {requestId, context, entries, catalogRecord};
            post(ACTION_FETCH_PAGES, worker, arg, callback);
        }
    }

    private class ListFilterWorker implements TaskExecutor{
        @Override
        public void execute(Task task) {
            // Unknown types fall to the default branch and produce no result.
            switch (task.type) {
                case ACTION_FETCH_ONE:
                    loadFilteredList(task.request, task.response);
                    break;
                case ACTION_FETCH_IDS:{
                    filterIds(task.request, task.response);
                    break;
                }
                case ACTION_FETCH_PAGES: {
                    filterPages(task.request, task.response);
                    break;
                }
                default:
                    break;
            }
        }

        private void loadFilteredList(Object request, Object response) {
            Object[] a = (Object[]) request;
            int requestId = (int) a[0];
            Context context = (Context) a[1];
            int catalogId = (int) a[2];

            // Sends whatever queryByCatalogId returns, with no further filtering.
            List<VideoRecordDao.VideoRecordEntry> r = VideoRecordDao.queryByCatalogId(context, catalogId);

            sendResult(requestId, response, r);
        }

        private void filterIds(Object request, Object response) {
            Object[] a = (Object[]) request;
            int reqId = (int) a[0];
            Context context = (Context) a[1];
            List<Integer> ids = (List<Integer>) a[2];
            int catalogId = (int) a[3];

            List<Integer> fIds = new ArrayList<>();
            // ids must be non-null. Only ids whose delete returns true are reported: for ids [3,
            // 5, 7] where 5 fails, the result is [3, 7].
            for (int i = 0; i < ids.size(); i++) {
                int id = ids.get(i);
                if (VideoRecordDao.deleteByVideoId(context, id)) {
                    fIds.add(id);
                }
            }
            //看删除之后，目录下是否还有视频。没有就删除该目录
            if (!VideoRecordDao.existsInCatalog(context, catalogId)) {
                CatalogRecordStore.deleteCatalogRecord(context, catalogId);
            }

            sendResult(reqId, response, fIds);
        }

        @SuppressWarnings("unchecked")
        private void filterPages(Object request, Object response) {
            Object[] a = (Object[]) request;
            int reqId = (int) a[0];
            Context context = (Context) a[1];
            List<VideoRecordDao.VideoRecordEntry> items = (List<VideoRecordDao.VideoRecordEntry>) a[2];
            List<VideoRecordDao.VideoRecordEntry> fItems = new ArrayList<>();
            // catalogRecord must be non-null, since its catalogId is read right away.
            CatalogRecordStore.CatalogRecord catalog = (CatalogRecordStore.CatalogRecord) a[3];

            boolean exists = true;
            CatalogRecordStore.CatalogRecord cr = CatalogRecordStore.getCatalogRecord(context, catalog.catalogId);
            // A stored record with catalogId 0 or less counts as absent, so the passed catalog is
            // inserted.
            if (cr == null || cr.catalogId <= 0) {
                exists =false;
            }

            if (!exists) {
                exists = CatalogRecordStore.insertCatalogRecord(context, catalog);
            }

            // If that insert also fails, no entries are written and an empty list is sent.
            if (exists) {
                for (VideoRecordDao.VideoRecordEntry entry : items) {
                    // Only entries whose insert returns true are reported back, in input order.
                    if (VideoRecordDao.insert(context, entry)) {
                        fItems.add(entry);
                    }
                }
            }

            sendResult(reqId, response, fItems);
        }
    }
}
