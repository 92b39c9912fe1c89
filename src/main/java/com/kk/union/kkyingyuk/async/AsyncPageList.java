/*
 * Reads every catalog record through CatalogRecordStore for the caller. fetchPages packs the
 * request id and Context into an array and posts it to DbWorker with PageListWorker as executor.
 * loadPages then unpacks them by position and passes the list with the request id to sendResult.
 */
package com.kk.union.kkyingyuk.async;

import android.content.Context;
import android.os.Looper;

import com.kk.union.database.DbWorker;
import com.kk.union.util.Logger2;

import java.util.List;

/**
 * 从数据库获取PageList的异步接口
 */
public class AsyncPageList extends DbWorker {
    private static AsyncPageList instance = null;

    public static AsyncPageList getInstance() {
        // A call off the main thread is only logged, not refused; the single instance is created
        // lazily on the first call.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Logger2.log("This can only call by UI Thread!");
        }
        if (instance == null) {
            instance = new AsyncPageList();
        }
        return instance;
    }

    private final static int ACTION_FETCH =  1;

    private AsyncPageList() { }

    private PageListWorker worker = new PageListWorker();

    public void fetchPages(int requestId, Context context, ResultCallback callback) {
        if (callback != null) {
            Object[] arg = {requestId, context};
            post(ACTION_FETCH, worker, arg, callback);
        }
    }

    private class PageListWorker implements TaskExecutor{
        @Override
        public void execute(Task task) {
            // Any type other than ACTION_FETCH is ignored and sends no result.
            switch (task.type) {
                case ACTION_FETCH:
                    loadPages(task.request, task.response);
                    break;
                default:
                    break;
            }
        }

        private void loadPages(Object request, Object response) {
            Object[] a = (Object[]) request;
            int requestId = (int) a[0];
            Context context = (Context) a[1];

            List<CatalogRecordStore.CatalogRecord> pages = CatalogRecordStore.getCatalogRecords(context);

            sendResult(requestId, response, pages);
        }
    }
}
