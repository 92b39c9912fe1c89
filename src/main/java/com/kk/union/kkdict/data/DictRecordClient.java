/*
 * Fetches one ShuowenDatabase record by word id through a DbWorker task. queryRecordById packs the
 * request id, word id and mask. The handler's handleQueryById unboxes them in that order, reads
 * the record and passes it to sendResult together with the request id, so the caller can match the
 * reply.
 */
package com.kk.union.kkdict.data;

import android.os.Looper;

import com.kk.union.database.DbWorker;
import com.kk.union.kkdict.shuowen.ShuowenDao;
import com.kk.union.kkdict.shuowen.ShuowenDatabase;
import com.kk.union.util.Logger2;

public class DictRecordClient extends DbWorker {
    private static final int OP_QUERY_BY_ID = 1;

    private static DictRecordClient instance;
    private DictRecordHandler handler = new DictRecordHandler();

    public static DictRecordClient getInstance() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Logger2.log("This can only call by UI Thread!");
        }
        if (instance == null) {
            // Built lazily on the first call and kept in the static field for every later call.
            instance = new DictRecordClient();
        }
        return instance;
    }

    private DictRecordClient() {
    }

    public void queryRecordById(int requestId, int wordId, long mask, ResultCallback callback) {
        if (callback != null) {
            final Object[] args = {requestId, wordId, mask};
            // The handler casts slot 2 to Long, so the mask must stay a long here for autoboxing
            // to produce that type.
            post(OP_QUERY_BY_ID, handler, args, callback);
        }
    }

    private class DictRecordHandler implements TaskExecutor {
        @Override
        public void execute(Task task) {
            switch (task.type) {
                case OP_QUERY_BY_ID:
                    handleQueryById(task);
                    break;
                default:
                    // Any other op code is only logged; no result is delivered.
                    Logger2.logValue(task.type);
                    break;
            }
        }

        private void handleQueryById(Task task) {
            final Object[] args = (Object[]) task.request;
            final int requestId = (Integer) args[0];
            final int wordId = (Integer) args[1];
            final long mask = (Long) args[2];
            final ShuowenDao.ShuowenRecord record = ShuowenDatabase.getInstance().getRecord(wordId, mask);
            sendResult(requestId, task.response, record);
        }

    }
}
