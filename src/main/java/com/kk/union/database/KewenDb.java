/*
 * Provides asynchronous reads and one update for lesson books, lessons and notes on top of the
 * DbWorker pool. When given a callback, each public method packs its arguments into an Object
 * array and posts it under a type constant. KewenTaskHandler runs on a worker thread and switches
 * on that type. It then unpacks the array by position, queries the BookDatabase instance chosen by
 * the book type, and sends the result back tagged with the caller's resultType. The layout each
 * public method builds must match the indexes its handler reads.
 */
package com.kk.union.database;

import android.content.Context;
import android.os.Looper;

import com.kk.union.db.book.query.BookDatabase;
import com.kk.union.db.book.query.BookDao.Book;
import com.kk.union.db.book.query.NoteDao.NoteInfo;
import com.kk.union.kkyuwen.entity.Kewen;
import com.kk.union.util.Logger2;

import java.util.ArrayList;
import java.util.List;

public class KewenDb extends DbWorker {

    /**
     * These dispatch codes are stored in Task.type. They only need to be distinct within this
     * class, because every Task also carries its own executor.
     */
    private final static int TYPE_BOOK_INFO = 1;
    private final static int TYPE_UPDATE_KEWEN = 2;
    private final static int TYPE_KEWEN_LIST = 3;
    private final static int TYPE_QUERY_KEWEN = 4;
    private final static int TYPE_KEWEN_PAGE_INFO = 5;
    private final static int TYPE_KEWEN_PAGE = 6;

    private static KewenDb instance;

    private KewenTaskHandler taskHandler = new KewenTaskHandler();

    /**
     * A call off the main thread only logs an error; the instance is still returned.
     */
    public static KewenDb getInstance() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Logger2.reportError("This can only call by UI Thread!");
        }
        // DbWorker's Handler is built when this constructor runs, so the thread of the first
        // getInstance call decides where callbacks run.
        if (instance == null) {
            instance = new KewenDb();
        }
        return instance;
    }

    /**
     * A null callback drops the request without queuing anything. The same rule holds for the
     * other public methods here.
     */
    public void getBookInfo(int resultType, int type, ResultCallback callback) {
        if (callback != null) {
            // The values are autoboxed, and the handler's casts unbox them. A different boxed type
            // in any slot would throw ClassCastException on the worker, where WorkThread logs it
            // and no callback follows.
            Object[] request = new Object[]{resultType, type};
            post(TYPE_BOOK_INFO, taskHandler, request, callback);
        }
    }

    public void updateKewen(int resultType, Kewen kewen, long studyDate, ResultCallback callback) {
        if (callback != null) {
            Object[] request = new Object[]{resultType, kewen, studyDate};
            post(TYPE_UPDATE_KEWEN, taskHandler, request, callback);
        }
    }

    public void getKewenList(int resultType, int type, int page, long studyDate, ResultCallback callback) {
        if (callback != null) {
            Object[] request = new Object[]{resultType, type, page, studyDate};
            post(TYPE_KEWEN_LIST, taskHandler, request, callback);
        }
    }

    public void queryKewen(int resultType, Context context, int bookType, int page, int gradeLevel, long studyDate, ResultCallback callback) {
        if (callback != null) {
            Object[] request = new Object[]{resultType, page, gradeLevel, studyDate, context};
            post(TYPE_QUERY_KEWEN, taskHandler, request, callback);
        }
    }

    public void getKewenPage(
            int resultType, int bookType, int page,
            int id, long studyDate,
            Context context, ResultCallback callback) {
        if (callback != null) {
            // The layout is resultType, page, id, studyDate, context, bookType. handleKewenPage
            // reads bookType from index 5 and studyDate as a Long from index 3.
            Object[] request = new Object[]{resultType, page, id, studyDate, context, bookType};
            post(TYPE_KEWEN_PAGE, taskHandler, request, callback);
        }
    }

    public void getKewenPageInfo(int resultType, int bookType, int id, long studyDate, ResultCallback callback) {
        if (callback != null) {
            Object[] request = new Object[]{resultType, id, studyDate, bookType};
            post(TYPE_KEWEN_PAGE_INFO, taskHandler, request, callback);
        }
    }

    private class KewenTaskHandler implements TaskExecutor {

        @Override
        public void execute(Task task) {
            switch (task.type) {
                case TYPE_BOOK_INFO:
                    // This handler gets the request and callback as separate arguments. The other
                    // handlers read both from the Task.
                    handleGetBookInfo(task.request, task.response);
                    break;
                case TYPE_UPDATE_KEWEN:
                    handleUpdateKewen(task);
                    break;
                case TYPE_KEWEN_LIST:
                    handleKewenList(task);
                    break;

                case TYPE_KEWEN_PAGE_INFO:
                    handleKewenPageInfo(task);
                    break;
                case TYPE_KEWEN_PAGE:
                    handleKewenPage(task);
                    break;

                default:
                    break;
            }
        }

        private void handleGetBookInfo(Object request, Object callback) {
            int resultType = (int) ((Object[]) request)[0];
            int bookType = (int) ((Object[]) request)[1];
            // -1L is passed as the second argument of loadBookWithKewens, which adds each lesson's
            // dictation words to the catalog.
            Book bookInfo = BookDatabase.getInstance(bookType).loadBookWithKewens(bookType, -1L);
            sendResult(resultType, callback, bookInfo);
        }

        private void handleUpdateKewen(Task task) {
            int resultType = (int) ((Object[]) task.request)[0];
            Kewen kewen = (Kewen) ((Object[]) task.request)[1];
            long studyDate = (long) ((Object[]) task.request)[2];
            Kewen data;
            // Type 0 returns a fresh empty Kewen without touching a database. Any other value
            // selects the BookDatabase instance for that book type, and the lesson is loaded for
            // the given study date.
            if (kewen.type == 0) {
                data = new Kewen();
            } else {
                data = BookDatabase.getInstance(kewen.type).loadKewen(kewen, studyDate);
            }
            sendResult(resultType, task.response, data);
        }

        private void handleKewenList(Task task) {
            int resultType = (int) ((Object[]) task.request)[0];
            int type = (int) ((Object[]) task.request)[1];
            int page = (int) ((Object[]) task.request)[2];
            long studyDate = (long) ((Object[]) task.request)[3];

            List infoDao;
            // As with single lessons, type 0 yields an empty list. Otherwise one page of the
            // explanation list is loaded for the study date.
            if (type == 0) {
                infoDao = new ArrayList<>();
            } else {
                infoDao = BookDatabase.getInstance(type).loadExplainList(page, studyDate);
            }
            sendResult(resultType, task.response, infoDao);
        }

        private void handleKewenPage(Task task) {
            int resultType = (int) ((Object[]) task.request)[0];
            int page = (int) ((Object[]) task.request)[1];
            int id = (int) ((Object[]) task.request)[2];
            long studyDate = (long) ((Object[]) task.request)[3];
            Context context = (Context) ((Object[]) task.request)[4];
            int bookType = (int) ((Object[]) task.request)[5];
            // The note is found by page and id in the database of the given book type.
            NoteInfo noteInfo = BookDatabase.getInstance(bookType).loadNote(page, id, studyDate);
            sendResult(resultType, task.response, noteInfo);
        }

        private void handleKewenPageInfo(Task task) {
            int resultType = (int) ((Object[]) task.request)[0];
            int id = (int) ((Object[]) task.request)[1];
            long studyDate = (long) ((Object[]) task.request)[2];
            int bookType = (int) ((Object[]) task.request)[3];
            // Unlike handleKewenPage, this looks the note up by id and study date alone, with no
            // page.
            NoteInfo noteInfo = BookDatabase.getInstance(bookType).loadNoteDetail(id, studyDate);
            sendResult(resultType, task.response, noteInfo);
        }
    }

}
