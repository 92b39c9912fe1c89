/*
 * Runs full-dictionary word lookups, by numeric id or by word text, as tasks on the DbWorker base
 * instead of in the caller. Each public query packs its arguments into an Object array and posts
 * it with an op code, the shared handler and the callback. The handler's execute then switches on
 * task.type, unpacks task.request in the same order, queries FullCikuDatabase and passes the
 * request id and the found word to sendResult.
 */
package com.kk.union.kkdict.data;

import android.os.Looper;

import com.kk.union.database.DbWorker;
import com.kk.union.kkdict.cikufull.FullCikuDatabase;
import com.kk.union.kkdict.cikufull.FullCizuQuery;
import com.kk.union.util.Logger2;

public class DictEntryLookupClient extends DbWorker {
    private static final int OP_QUERY_BY_ID = 1;
    private static final int OP_QUERY_BY_TEXT = 2;

    /**
     * Created on the first getInstance call and reused after that; the private constructor makes
     * this the only way to get one.
     */
    private static DictEntryLookupClient instance;
    private DictEntryLookupHandler handler = new DictEntryLookupHandler();

    public static DictEntryLookupClient getInstance() {
        // A call from another thread is only logged; the method still goes on to create or return
        // the instance.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Logger2.log("This can only call by UI Thread!");
        }
        if (instance == null) {
            instance = new DictEntryLookupClient();
        }
        return instance;
    }

    private DictEntryLookupClient() {
    }

    public void queryEntryById(int requestId, int wordId, long mask, ResultCallback callback) {
        if (callback != null) {
            // A null callback means nothing is posted at all. The element order and boxed types
            // (Integer, Integer, Long) must match the casts in handleQueryById, or the handler
            // throws ClassCastException.
            final Object[] args = {requestId, wordId, mask};
            post(OP_QUERY_BY_ID, handler, args, callback);
        }
    }

    public void queryEntryByText(int requestId, String ci, long mask, ResultCallback callback){
        if (callback != null) {
            final Object[] args = {requestId, ci, mask};
            post(OP_QUERY_BY_TEXT, handler, args, callback);
        }
    }


    private class DictEntryLookupHandler implements TaskExecutor {
        @Override
        public void execute(Task task) {
            switch (task.type) {
                case OP_QUERY_BY_ID:
                    handleQueryById(task);
                    break;

                case OP_QUERY_BY_TEXT:
                    handleQueryByText(task);
                    break;

                // An op code with no case is logged, and no result is sent for it.
                default:
                    Logger2.logValue(task.type);
                    break;
            }
        }

        private void handleQueryById(Task task) {
            final Object[] args = (Object[]) task.request;
            final int requestId = (Integer) args[0];
            final int wordId = (Integer) args[1];
            final long mask = (Long) args[2];
            final FullCizuQuery.FullWord fullWord = FullCikuDatabase.getInstance().queryWordById(wordId, mask);
            sendResult(requestId, task.response, fullWord);
        }

        private void handleQueryByText(Task task) {
            final Object[] args = (Object[]) task.request;
            final int requestId = (Integer) args[0];
            final String ci = (String) args[1];
            final long mask = (Long) args[2];
            final FullCizuQuery.FullWord fullWord = FullCikuDatabase.getInstance().queryWordByCi(ci, mask);
            sendResult(requestId, task.response, fullWord);
        }
    }
}
