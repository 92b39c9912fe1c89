/*
 * Reads search history on a single DictWorker thread and returns the list to the caller's Callback
 * through AsyncBase's main handler. refreshDict packs the request id and Context into an array,
 * and loadDict unpacks them by position. The request id then comes back as the action argument of
 * onResult.
 */
package com.kk.union.kkyingyuk.async;

import android.content.Context;
import android.os.Looper;

import com.kk.union.util.Logger2;

import java.util.List;

/**
 * 异步数据库查询接口
 *
 * 1. Callback在主线程调用
 * 2. 一般只有一个查询结果，就是一个数据结构
 */
public class AsyncDictDatabase extends AsyncBase {
    private static AsyncDictDatabase instance = null;

    public static AsyncDictDatabase getInstance() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Logger2.log("This can only call by UI Thread!");
        }
        // Created lazily on the first call and kept afterwards; its worker thread starts at that
        // point.
        if (instance == null) {
            instance = new AsyncDictDatabase();
        }
        return instance;
    }

    private final static int ACTION_FETCH =  1;
    private final static int ACTION_REFRESH = 2;

    private AsyncDictDatabase() {
        // Field initialisers run before this constructor body, so worker is already built when
        // start is called.
        worker.start();
    }

    private final DictWorker worker = new DictWorker();

    public void fetchDict(int requestId, Context context, Callback callback) {
        if (callback != null) {
            Object[] arg = {requestId, context};
            worker.enqueue(ACTION_FETCH, arg, callback);
        }
    }

    public void refreshDict(int requestId, Context context, Callback callback) {
        if (callback != null) {
            Object[] arg = {requestId, context};
            worker.enqueue(ACTION_REFRESH, arg, callback);
        }
    }

    private class DictWorker extends WorkThread {

        public DictWorker() {
            super("AsyncDictDatabase WorkHandler");
        }

        @Override
        protected void handleTask(Task task) {
            switch (task.action) {
                case ACTION_FETCH:
                    break;
                case ACTION_REFRESH:
                    loadDict(task.arg, task.result);
                    break;
                default:
                    Logger2.log(task.action);
                    break;
            }
        }

        private void loadDict(Object arg, Object userData) {
            Object[] a = (Object[]) arg;
            // Indexes 0 and 1 match the array packed by refreshDict; the boxed Integer is unboxed
            // here.
            int requestId = (int) a[0];
            Context context = (Context) a[1];

            List<SearchHistory.SearchEntry> r = SearchHistory.getSearchHistory(context);

            // The Callback receives requestId, not ACTION_REFRESH, as its action.
            postResult(requestId, userData, r);
        }
    }
}
