/*
 * Singleton that fetches one ShangxiDatabase row, keyed by a chapter id and a poem id, through the
 * DbWorker task queue. loadSection packs requestNo and both ids into an Object[] and posts it to
 * SectionHandler. SectionHandler unpacks the values in the same order, reads the row with
 * getQueryRow, and returns it with requestNo via sendResult. A null callback skips the post.
 */
package com.kk.union.kkpoem.query;

import android.os.Looper;

import com.kk.union.database.DbWorker;
import com.kk.union.kkpoem.shangxi.ShangxiDatabase;
import com.kk.union.kkpoem.shangxi.ShangxiQuery;
import com.kk.union.util.Logger2;

public class PoemSectionLoader extends DbWorker {

    private static final int TYPE_LOAD = 1;

    private static PoemSectionLoader instance;

    private SectionHandler handler = new SectionHandler();

    public static PoemSectionLoader getInstance() {
        // Only logs when called off the main thread; the instance is still returned.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Logger2.log("This can only call by UI Thread!");
        }
        if (instance == null) {
            instance = new PoemSectionLoader();
        }
        return instance;
    }

    private PoemSectionLoader() {
    }

    public void loadSection(int requestNo, int chapterId, long poemId, ResultCallback callback) {
        if (callback != null) {
            // chapterId autoboxes to Integer and poemId to Long, matching the casts in
            // handleSection.
            Object[] objects = {requestNo, chapterId, poemId};
            post(TYPE_LOAD, handler, objects, callback);
        }
    }

    private class SectionHandler implements TaskExecutor {
        @Override
        public void execute(Task task) {
            switch (task.type) {
                case TYPE_LOAD:
                    handleSection(task);
                    break;
                default:
                    // Only TYPE_LOAD is handled; any other code is logged and gets no result.
                    Logger2.log(task.type);
                    break;
            }
        }

        private void handleSection(Task task) {
            Object[] objects = (Object[]) task.request;
            int requestNo = (Integer)objects[0];
            int chapterId = (Integer)objects[1];
            long poemId = (Long)objects[2];

            ShangxiDatabase database = ShangxiDatabase.getInstance();
            ShangxiQuery.ShangxiRow section = database.getQueryRow(chapterId, poemId);

            // The row is forwarded as returned, including null.
            sendResult(requestNo, task.response, section);
        }
    }
}
