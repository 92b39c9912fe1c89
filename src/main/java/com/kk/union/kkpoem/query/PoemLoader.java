/*
 * Singleton that loads poem details from PoemDataSource, either as a list for one poem id or as a
 * single poem for a name within a dynasty. Each load method packs requestNo and its arguments into
 * an Object[] and posts it with a type code to ResultHandler. ResultHandler unpacks the array in
 * the same order, queries the data source, and hands requestNo and the result to sendResult.
 * Requests with a null callback are dropped without posting.
 */
package com.kk.union.kkpoem.query;

import android.os.Looper;

import com.kk.union.database.DbWorker;
import com.kk.union.kkpoem.query.detail.PoemDataSource;
import com.kk.union.kkpoem.query.detail.PoemTable;
import com.kk.union.util.Logger2;

import java.util.List;

/**
 * 古诗详情查询.
 */
public class PoemLoader extends DbWorker {
    private static final int TYPE_BY_ID = 1;
    private static final int TYPE_BY_NAME = 2;

    private static PoemLoader instance;
    private ResultHandler handler = new ResultHandler();

    public static PoemLoader getInstance() {
        // Off the main thread this only logs; it still returns the lazily created instance.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Logger2.log("This can only call by UI Thread!");
        }
        if (instance == null) {
            instance = new PoemLoader();
        }
        return instance;
    }

    private PoemLoader() {

    }

    public void loadPoemById(int requestNo, long poemId, ResultCallback callback) {
        if (callback != null) {
            Object[] objects = {requestNo, poemId};
            post(TYPE_BY_ID, handler, objects, callback);
        }
    }

    public void loadPoemByName(int requestNo, String poemName, long dynastyId, ResultCallback callback) {
        if (callback != null) {
            // The slot order requestNo, poemName, dynastyId must match the casts in handleByName.
            Object[] objects = {requestNo, poemName, dynastyId};
            post(TYPE_BY_NAME, handler, objects, callback);
        }
    }

    private class ResultHandler implements TaskExecutor {
        @Override
        public void execute(Task task) {
            switch (task.type) {
                case TYPE_BY_ID:
                    handleById(task);
                    break;
                case TYPE_BY_NAME:
                    handleByName(task);
                    break;
                default:
                    // Unknown type codes are logged and produce no result.
                    Logger2.log(task.type);
                    break;
            }
        }

        private void handleById(Task task) {
            Object[] objects  = (Object[]) task.request;
            int requestNo = (Integer)objects[0];
            long poemId = (Long)objects[1];
            PoemDataSource dataSource = PoemDataSource.getInstance();
            // The id lookup yields a list of Poem rows, which is sent as returned.
            List<PoemTable.Poem> poems = dataSource.getPoems(poemId);
            sendResult(requestNo, task.response, poems);
        }

        private void handleByName(Task task) {
            Object[] objects  = (Object[]) task.request;
            int requestNo = (Integer)objects[0];
            String poemName = (String)objects[1];
            long dynastyId = (Long)objects[2];

            PoemDataSource dataSource = PoemDataSource.getInstance();
            // The name lookup yields a single Poem, which is sent as returned, including null.
            PoemTable.Poem poem = dataSource.getPoemByName(poemName, dynastyId);
            sendResult(requestNo, task.response, poem);
        }
    }
}
