/*
 * Reads and checks MovieDatabase entries by word id, running each query as a DbWorker task. Two
 * ops share one handler: OP_QUERY_BY_ID fetches the stored record using a mask, and OP_CHECK_BY_ID
 * only asks whether an entry exists for the id. Each public method posts an Object array whose
 * layout the matching handle method unpacks. Both return their answer through sendResult with the
 * caller's request id.
 */
package com.kk.union.kkdict.data;

import android.os.Looper;

import com.kk.union.database.DbWorker;
import com.kk.union.kkdict.movie.MovieDao;
import com.kk.union.kkdict.movie.MovieDatabase;
import com.kk.union.util.Logger2;

public class DictFavoriteClient extends DbWorker {
    private static final int OP_QUERY_BY_ID = 1;
    private static final int OP_CHECK_BY_ID = 2;

    private static DictFavoriteClient instance;
    private DictFavoriteHandler handler = new DictFavoriteHandler();

    public static DictFavoriteClient getInstance() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Logger2.log("This can only call by UI Thread!");
        }
        if (instance == null) {
            instance = new DictFavoriteClient();
        }
        return instance;
    }

    private DictFavoriteClient() {
    }

    public void queryFavoriteById(int requestId, int wordId, long mask, ResultCallback callback) {
        if (callback != null) {
            // Three slots, boxed as Integer, Integer, Long, matching the casts in handleQueryById.
            final Object[] args = {requestId, wordId, mask};
            post(OP_QUERY_BY_ID, handler, args, callback);
        }
    }

    public void checkFavoriteById(int requestId, int wordId, ResultCallback callback) {
        if (callback != null) {
            // This array has only two elements and no mask; handleCheckById reads indexes 0 and 1
            // only, so the two ops' arrays are not interchangeable.
            final Object[] args = {requestId, wordId};
            post(OP_CHECK_BY_ID, handler, args, callback);
        }
    }

    private class DictFavoriteHandler implements TaskExecutor {
        @Override
        public void execute(Task task) {
            switch (task.type) {
                case OP_QUERY_BY_ID:
                    handleQueryById(task);
                    break;

                case OP_CHECK_BY_ID:
                    handleCheckById(task);
                    break;

                default:
                    // An op code with no case is logged and gets no reply.
                    Logger2.logValue(task.type);
                    break;
            }
        }

        private void handleQueryById(Task task) {
            final Object[] args = (Object[]) task.request;
            final int requestId = (Integer) args[0];
            final int wordId = (Integer) args[1];
            final long mask = (Long) args[2];
            final MovieDao.MovieRecord record = MovieDatabase.getInstance().getMovie(wordId, mask);
            sendResult(requestId, task.response, record);
        }

        private void handleCheckById(Task task) {
            final Object[] args = (Object[]) task.request;
            final int requestId = (Integer) args[0];
            final int wordId = (Integer) args[1];
            final boolean checked = MovieDatabase.getInstance().hasMovie(wordId);
            // The existence flag is boxed so it can go through sendResult as an object; the
            // receiver gets a Boolean, not a record.
            sendResult(requestId, task.response, Boolean.valueOf(checked));
        }
    }
}
