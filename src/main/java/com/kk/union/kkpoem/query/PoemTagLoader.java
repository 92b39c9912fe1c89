/*
 * Singleton that fetches one ZhujieDatabase record, keyed by a chapter id and a poem id, through
 * the DbWorker task queue. loadTag packs requestNo and both ids into an Object[] and posts it to
 * TagHandler. TagHandler unpacks the values in the same order, reads the record with getRecord,
 * and returns it with requestNo via sendResult. A null callback skips the post.
 */
package com.kk.union.kkpoem.query;

import android.os.Looper;

import com.kk.union.database.DbWorker;
import com.kk.union.kkpoem.zhujie.ZhujieDatabase;
import com.kk.union.kkpoem.zhujie.ZhujieQuery;
import com.kk.union.util.Logger2;

public class PoemTagLoader extends DbWorker {

    private static final int TYPE_LOAD = 1;

    private static PoemTagLoader instance;

    private TagHandler handler = new TagHandler();

    public static PoemTagLoader getInstance() {
        // Only logs when called off the main thread; the instance is still returned.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Logger2.log("This can only call by UI Thread!");
        }
        if (instance == null) {
            instance = new PoemTagLoader();
        }
        return instance;
    }

    private PoemTagLoader() {
    }

    public void loadTag(int requestNo, int chapterId, long poemId, ResultCallback callback) {
        if (callback != null) {
            // chapterId autoboxes to Integer and poemId to Long, matching the casts in handleTag.
            Object[] objects = {requestNo, chapterId, poemId};
            post(TYPE_LOAD, handler, objects, callback);
        }
    }

    private class TagHandler implements TaskExecutor {
        @Override
        public void execute(Task task) {
            switch (task.type) {
                case TYPE_LOAD:
                    handleTag(task);
                    break;
                default:
                    // Only TYPE_LOAD is handled; any other code is logged and gets no result.
                    Logger2.log(task.type);
                    break;
            }
        }

        private void handleTag(Task task) {
            Object[] objects = (Object[]) task.request;
            int requestNo = (Integer)objects[0];
            int chapterId = (Integer)objects[1];
            long poemId = (Long)objects[2];

            ZhujieDatabase database = ZhujieDatabase.getInstance();
            ZhujieQuery.ZhujieRecord section = database.getRecord(chapterId, poemId);

            // The record is forwarded as returned, including null.
            sendResult(requestNo, task.response, section);
        }
    }
}
