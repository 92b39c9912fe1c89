/*
 * Looks up one XiangjieDatabase row by word id as a DbWorker task. querySearchById posts the
 * request id, word id and mask. The handler unpacks them in the same order, queries the database
 * and sends the XiangjieRow to sendResult with the request id.
 */
package com.kk.union.kkdict.data;

import android.os.Looper;

import com.kk.union.database.DbWorker;
import com.kk.union.kkdict.xiangjie.XiangjieDatabase;
import com.kk.union.kkdict.xiangjie.XiangjieQuery;
import com.kk.union.util.Logger2;

public class DictSearchClient extends DbWorker {
    private static final int OP_QUERY_BY_ID = 1;

    private static DictSearchClient instance;
    private DictSearchHandler handler = new DictSearchHandler();

    public static DictSearchClient getInstance() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Logger2.log("This can only call by UI Thread!");
        }
        if (instance == null) {
            instance = new DictSearchClient();
        }
        return instance;
    }

    private DictSearchClient() {
    }

    public void querySearchById(int requestId, int wordId, long mask, ResultCallback callback) {
        if (callback != null) {
            // A null callback means the call returns without posting; otherwise the three slots
            // must match the casts at indexes 0 to 2 in handleQueryById.
            final Object[] args = {requestId, wordId, mask};
            post(OP_QUERY_BY_ID, handler, args, callback);
        }
    }

    private class DictSearchHandler implements TaskExecutor {
        @Override
        public void execute(Task task) {
            switch (task.type) {
                case OP_QUERY_BY_ID:
                    handleQueryById(task);
                    break;
                default:
                    // An unknown task type is logged, and the caller receives nothing.
                    Logger2.logValue(task.type);
                    break;
            }
        }

        private void handleQueryById(Task task) {
            final Object[] args = (Object[]) task.request;
            final int requestId = (Integer) args[0];
            final int wordId = (Integer) args[1];
            final long mask = (Long) args[2];
            XiangjieQuery.XiangjieRow entry = XiangjieDatabase.getInstance().getEntryById(wordId, mask);
            sendResult(requestId, task.response, entry);
        }
    }
}
