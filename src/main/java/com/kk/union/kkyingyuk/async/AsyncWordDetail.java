/*
 * Looks up one word's full result through DictionaryManager.queryWord for a given book.
 * fetchWordDetail packs the request id, word and book id into an array and posts it to DbWorker
 * with WordDetailWorker as executor. The worker unpacks them by position and passes the WordResult
 * with the request id to sendResult.
 */
package com.kk.union.kkyingyuk.async;

import android.os.Looper;

import com.kk.union.database.DbWorker;
import com.kk.union.kkyingyuk.dictionary.DictionaryManager;
import com.kk.union.kkyingyuk.dictionary.WordResult;
import com.kk.union.util.Logger2;

/**
 * 单词详情异步查询
 *
 * 1. Callback在主线程调用
 * 2. 一般只有一个查询结果，就是一个数据结构
 */
public class AsyncWordDetail extends DbWorker {
    private static AsyncWordDetail instance = null;

    public static AsyncWordDetail getInstance() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Logger2.log("This can only call by UI Thread!");
        }
        if (instance == null) {
            instance = new AsyncWordDetail();
        }
        return instance;
    }

    private final static int ACTION_FETCH =  1;

    private AsyncWordDetail() { }

    private final WordDetailWorker worker = new WordDetailWorker();

    public void fetchWordDetail(int requestId, String word, long bookId, ResultCallback callback) {
        // A null callback means nothing is posted.
        if (callback != null) {
            Object[] arg = {requestId, word, bookId};
            post(ACTION_FETCH, worker, arg, callback);
        }
    }

    private class WordDetailWorker implements TaskExecutor {

        @Override
        public void execute(Task task) {
            // Types other than ACTION_FETCH are only logged.
            switch (task.type) {
                case ACTION_FETCH:
                    loadWordDetail(task);
                    break;
                default:
                    Logger2.log(task.type);
                    break;
            }
        }

        private void loadWordDetail(Task task) {
            Object[] a = (Object[]) task.request;
            int requestId = (int) a[0];
            String word = (String) a[1];
            long bookId = (long) a[2];
            WordResult r = DictionaryManager.getInstance()
                    .queryWord(word, bookId);

            // The WordResult is sent as returned, null or not; no miss handling is done here.
            sendResult(requestId, task.response, r);
        }
    }
}
