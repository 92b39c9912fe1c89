/*
 * Reads and changes the user's study-book records through StudyBookDao on the DbWorker pool. Each
 * public method packs resultType, a Context and its own arguments into an Object array and posts
 * it. StudyBookTaskHandler switches on the type and passes the array and the callback to one
 * handle method. That method unpacks the array by index, makes one DAO call and sends back a list
 * or a boolean tagged with resultType.
 */
package com.kk.union.database;

import android.content.Context;
import android.os.Looper;

import com.kk.union.db.book.StudyBookInfo;
import com.kk.union.provider.StudyBookDao;
import com.kk.union.util.Logger2;

import java.util.List;

public class StudyBookDb extends DbWorker {

    /**
     * These dispatch codes are read only by StudyBookTaskHandler, so their values matter only
     * within this class.
     */
    private final static int TYPE_BOOK_LIST = 1;
    private final static int TYPE_ADD_BOOK = 2;
    private final static int TYPE_SET_FLAG = 3;
    private final static int TYPE_BOOK_HISTORY = 4;
    private final static int TYPE_BOOKS_BY_GRADE = 5;
    private final static int TYPE_BOOKS_BY_LEVEL = 6;

    private static StudyBookDb instance;

    private StudyBookTaskHandler taskHandler = new StudyBookTaskHandler();

    /**
     * A call off the main thread only logs an error. The thread of the first call builds the
     * instance and so owns the Handler that delivers callbacks.
     */
    public static StudyBookDb getInstance() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Logger2.reportError("This can only call by UI Thread!");
        }
        if (instance == null) {
            instance = new StudyBookDb();
        }
        return instance;
    }

    private StudyBookDb() {
    }

    /**
     * A null callback drops the request without queuing it. The same holds for the other public
     * methods.
     */
    public void getAllBooks(int resultType, Context context, ResultCallback callback) {
        if (callback != null) {
            Object[] request = new Object[]{resultType, context};
            post(TYPE_BOOK_LIST, taskHandler, request, callback);
        }
    }

    /**
     * The handler passes -1 as the level, so queryByType receives (grade, -1). getBooksByLevel
     * passes the real term instead.
     */
    public void getBooksByGrade(int resultType, Context context, int grade, ResultCallback callback) {
        if (callback != null) {
            Object[] request = new Object[]{resultType, context, grade};
            post(TYPE_BOOKS_BY_GRADE, taskHandler, request, callback);
        }
    }

    public void getBooksByLevel(int resultType, Context context, int grade, int term, ResultCallback callback) {
        if (callback != null) {
            Object[] request = new Object[]{resultType, context, grade, term};
            post(TYPE_BOOKS_BY_LEVEL, taskHandler, request, callback);
        }
    }

    /**
     * A null info also drops the request, so handleAddBook never receives a null book.
     */
    public void addBook(int resultType, Context context, StudyBookInfo info, ResultCallback callback) {
        if (callback != null && info != null) {
            Object[] request = new Object[]{resultType, context, info};
            post(TYPE_ADD_BOOK, taskHandler, request, callback);
        }
    }

    /**
     * This posts TYPE_SET_FLAG, whose handler calls deleteByBookAndType and reports its boolean.
     */
    public void setBookFlag(int resultType, Context context, int bookType, int bookId, ResultCallback callback) {
        if (callback != null) {
            Object[] request = new Object[]{resultType, context, bookType, bookId};
            post(TYPE_SET_FLAG, taskHandler, request, callback);
        }
    }

    public void getBookHistory(int resultType, Context context, int bookType, int bookId, ResultCallback callback) {
        if (callback != null) {
            Object[] request = new Object[]{resultType, context, bookType, bookId};
            post(TYPE_BOOK_HISTORY, taskHandler, request, callback);
        }
    }

    private class StudyBookTaskHandler implements TaskExecutor {

        @Override
        public void execute(Task task) {
            // Each handler receives the packed request and the callback as separate arguments,
            // taken from the Task here.
            switch (task.type) {
                case TYPE_BOOK_LIST:
                    handleGetAllBooks(task.request, task.response);
                    break;
                case TYPE_ADD_BOOK:
                    handleAddBook(task.request, task.response);
                    break;

                case TYPE_BOOK_HISTORY:
                    handleGetBookHistory(task.request, task.response);
                    break;

                case TYPE_BOOKS_BY_GRADE:
                    handleGetBooksByGrade(task.request, task.response);
                    break;

                case TYPE_BOOKS_BY_LEVEL:
                    handleGetBooksByLevel(task.request, task.response);
                    break;

                case TYPE_SET_FLAG:
                    handleSetBookFlag(task.request, task.response);
                    break;

                // For an unknown type, nothing is sent and the callback does not fire.
                default:
                    Logger2.reportUnknownType(task.type);
                    break;
            }
        }

        private void handleGetAllBooks(Object request, Object callback) {
            int resultType = (int) ((Object[]) request)[0];
            Context context = (Context) ((Object[]) request)[1];
            List<StudyBookInfo> data = StudyBookDao.queryAll(context);
            sendResult(resultType, callback, data);
        }

        private void handleGetBooksByGrade(Object request, Object callback) {
            int resultType = (int) ((Object[]) request)[0];
            Context context = (Context) ((Object[]) request)[1];
            int gradeId = (int) ((Object[]) request)[2];
            // The -1 level is what separates this grade-only query from handleGetBooksByLevel,
            // which passes levelId.
            List<StudyBookInfo> data = StudyBookDao.queryByType(context, gradeId, -1);
            sendResult(resultType, callback, data);
        }

        private void handleGetBooksByLevel(Object request, Object callback) {
            int resultType = (int) ((Object[]) request)[0];
            Context context = (Context) ((Object[]) request)[1];
            int gradeId = (int) ((Object[]) request)[2];
            int levelId = (int) ((Object[]) request)[3];
            List<StudyBookInfo> data = StudyBookDao.queryByType(context, gradeId, levelId);
            sendResult(resultType, callback, data);
        }

        private void handleAddBook(Object request, Object callback) {
            int resultType = (int) ((Object[]) request)[0];
            Context context = (Context) ((Object[]) request)[1];
            StudyBookInfo newBook = (StudyBookInfo) ((Object[]) request)[2];
            // The callback receives the boolean from insert directly.
            boolean result = StudyBookDao.insert(context, newBook);
            sendResult(resultType, callback, result);
        }

        private void handleSetBookFlag(Object request, Object callback) {
            int resultType = (int) ((Object[]) request)[0];
            Context context = (Context) ((Object[]) request)[1];
            // These slots hold the boxed ints from setBookFlag, with bookType before bookId, so
            // the Integer casts succeed.
            Integer bookType = (Integer) ((Object[]) request)[2];
            Integer bookId = (Integer) ((Object[]) request)[3];
            boolean result = StudyBookDao.deleteByBookAndType(context, bookType, bookId);
            sendResult(resultType, callback, result);
        }

        private void handleGetBookHistory(Object request, Object callback) {
            int resultType = (int) ((Object[]) request)[0];
            Context context = (Context) ((Object[]) request)[1];
            Integer bookType = (Integer) ((Object[]) request)[2];
            Integer bookId = (Integer) ((Object[]) request)[3];
            // The list from queryByBookAndType goes to the callback as returned.
            List<StudyBookInfo> result = StudyBookDao.queryByBookAndType(context, bookType, bookId);
            sendResult(resultType, callback, result);
        }
    }
}
