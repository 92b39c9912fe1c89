/*
 * Runs CikuDatabase word lookups, by word id or by word text, as DbWorker tasks. Both public
 * methods post an Object array of request id, key and mask under their own op code. The handler
 * switches on task.type, unpacks the key as an Integer or a String, and sends the resulting
 * CizuQuery.Word2 to sendResult with the request id.
 */
package com.kk.union.kkdict.data;

import android.os.Looper;

import com.kk.union.database.DbWorker;
import com.kk.union.kkdict.ciku.CikuDatabase;
import com.kk.union.kkdict.ciku.CizuQuery;
import com.kk.union.util.Logger2;

public class DictWordQueryClient extends DbWorker {
    private static final int OP_QUERY_BY_ID = 1;
    private static final int OP_QUERY_BY_TEXT = 2;

    private static DictWordQueryClient instance;
    private DictWordQueryHandler handler = new DictWordQueryHandler();

    public static DictWordQueryClient getInstance() {
        // Only a log line marks a call from another thread; creation and return go ahead
        // regardless.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Logger2.log("This can only call by UI Thread!");
        }
        if (instance == null) {
            instance = new DictWordQueryClient();
        }
        return instance;
    }

    private DictWordQueryClient() {
    }

    public void queryWordById(int requestId, int wordId, long mask, ResultCallback callback) {
        if (callback != null) {
            // Element order must match handleQueryById: index 0 request id, 1 word id, 2 mask,
            // each boxed by autoboxing.
            final Object[] args = {requestId, wordId, mask};
            post(OP_QUERY_BY_ID, handler, args, callback);
        }
    }

    public void queryWordByText(int requestId, String ci, long mask, ResultCallback callback) {
        if (callback != null) {
            // The text sits in slot 1, where the id variant puts an Integer; handleQueryByText
            // casts it to String, so the op code and the array layout must be posted together.
            final Object[] args = {requestId, ci, mask};
            post(OP_QUERY_BY_TEXT, handler, args, callback);
        }
    }

    private class DictWordQueryHandler implements TaskExecutor {
        @Override
        public void execute(Task task) {
            switch (task.type) {
                case OP_QUERY_BY_ID:
                    handleQueryById(task);
                    break;
                case OP_QUERY_BY_TEXT:
                    handleQueryByText(task);
                    break;
                default:
                    // An op code without a case is logged, and no result is sent.
                    Logger2.logValue(task.type);
                    break;
            }
        }

        private void handleQueryById(Task task) {
            final Object[] args = (Object[]) task.request;
            final int requestId = (Integer) args[0];
            final int wordId = (Integer) args[1];
            final long mask = (Long) args[2];
            final CizuQuery.Word2 word = CikuDatabase.getInstance().queryWordById(wordId, mask);
            sendResult(requestId, task.response, word);
        }
        private void handleQueryByText(Task task) {
            final Object[] args = (Object[]) task.request;
            final int requestId = (Integer) args[0];
            final String ci = (String) args[1];
            final long mask = (Long) args[2];
            final CizuQuery.Word2 word = CikuDatabase.getInstance().queryWordByCi(ci, mask);
            sendResult(requestId, task.response, word);
        }
    }
}
