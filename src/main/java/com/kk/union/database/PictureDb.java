/*
 * Queues picture-book queries and local picture-book records on the DbWorker pool and returns each
 * result to the caller's callback. Page and image queries go to the PictureDatabase instance
 * selected by product id. Listing, saving and deleting stored picture-book entries go through
 * PictureBookTable with a Context. Each public method packs its arguments into an Object array.
 * PictureTaskHandler unpacks that array by index on a worker thread and sends the result back
 * tagged with the caller's resultType.
 */
package com.kk.union.database;

import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;

import com.kk.union.activity.PictureBookActivity;
import com.kk.union.database.model.PictureDatabase;
import com.kk.union.database.model.PicturePageQuery;
import com.kk.union.database.model.PictureRecords;
import com.kk.union.net.request.PictureListRequest;
import com.kk.union.provider.PictureBookTable;
import com.kk.union.util.Logger2;

import java.util.ArrayList;
import java.util.List;

public class PictureDb extends DbWorker {

    /**
     * These dispatch codes are read only by PictureTaskHandler, so their values matter only within
     * this class.
     */
    private static final int TYPE_PICTURE_LIST = 1;
    private static final int TYPE_PICTURE_RECORD = 2;
    private static final int TYPE_BOOK_PAGES = 3;
    private static final int TYPE_CHECK_PICTURE = 4;
    private static final int TYPE_PICTURE_INFOS = 5;
    private static final int TYPE_ADD_PICTURE_INFO = 6;
    private static final int TYPE_HAS_PICTURE_INFO = 7;

    private static PictureDb instance;

    private final PictureTaskHandler taskHandler = new PictureTaskHandler();

    /**
     * This is a lazy singleton like the other workers. The first caller's thread owns the result
     * Handler, and calls off the main thread are only logged.
     */
    public static PictureDb getInstance() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Logger2.reportError("This can only call by UI Thread!");
        }
        if (instance == null) {
            instance = new PictureDb();
        }
        return instance;
    }

    /**
     * The first three public methods drop a null-callback call silently. The later ones also
     * report it through reportInvalidCall.
     */
    public void loadPictureList(int resultType, String productId, long bookId, ResultCallback callback) {
        if (callback != null) {
            Object[] request = new Object[]{resultType, productId, bookId};
            post(TYPE_PICTURE_LIST, taskHandler, request, callback);
        }
    }

    public void loadPicture(int resultType, String productId, int imageIndex, long bookId, ResultCallback callback) {
        if (callback != null) {
            Object[] request = new Object[]{resultType, productId, imageIndex, bookId};
            post(TYPE_PICTURE_RECORD, taskHandler, request, callback);
        }
    }

    public void loadBookPages(int resultType, String productId, long bookId, ResultCallback callback) {
        if (callback != null) {
            Object[] request = new Object[]{resultType, productId, bookId};
            post(TYPE_BOOK_PAGES, taskHandler, request, callback);
        }
    }

    /**
     * The third slot holds the bookId string. handleCheckPicture reads it as the image source
     * passed to exportAudio.
     */
    public void checkPicture(int resultType, String productId, String bookId, ResultCallback callback) {
        if (callback == null) {
            Logger2.reportInvalidCall();
            return;
        }
        Object[] request = new Object[]{resultType, productId, bookId};
        post(TYPE_CHECK_PICTURE, taskHandler, request, callback);
    }

    public void loadPictureInfos(int resultType, Context context, ResultCallback callback) {
        if (callback == null) {
            Logger2.reportInvalidCall();
            return;
        }
        Object[] request = new Object[]{resultType, context};
        post(TYPE_PICTURE_INFOS, taskHandler, request, callback);
    }

    public void addPictureInfo(int resultType, Context context, PictureListRequest.PictureData.PictureInfo info, ResultCallback callback) {
        if (callback == null) {
            Logger2.reportInvalidCall();
            return;
        }
        Object[] request = new Object[]{resultType, context, info};
        post(TYPE_ADD_PICTURE_INFO, taskHandler, request, callback);
    }

    public void hasPictureInfo(int resultType, Context context, int gradeLevel, int type, ResultCallback callback) {
        if (callback == null) {
            Logger2.reportInvalidCall();
            return;
        }
        Object[] request = new Object[]{resultType, context, gradeLevel, type};
        post(TYPE_HAS_PICTURE_INFO, taskHandler, request, callback);
    }

    private PictureDb() {
    }

    private class PictureTaskHandler implements TaskExecutor {
        @Override
        public void execute(Task task) {
            switch (task.type) {
                case TYPE_PICTURE_LIST:
                    handleLoadPictureList(task);
                    break;

                case TYPE_PICTURE_RECORD:
                    handleLoadPicture(task);
                    break;

                case TYPE_BOOK_PAGES:
                    handleLoadBookPages(task);
                    break;

                case TYPE_CHECK_PICTURE:
                    handleCheckPicture(task);
                    break;
                case TYPE_PICTURE_INFOS:
                    handleLoadPictureInfos(task);
                    break;
                case TYPE_ADD_PICTURE_INFO:
                    handleAddPictureInfo(task);
                    break;
                case TYPE_HAS_PICTURE_INFO:
                    handleHasPictureInfo(task);
                    break;

                // For an unknown type, nothing is sent, so the caller's callback does not fire.
                default:
                    Logger2.reportUnknownType(task.type);
                    break;
            }
        }

        private void handleCheckPicture(Task task) {
            Object[] objects = (Object[]) task.request;
            int resultType = (Integer) objects[0];
            String productId = (String) objects[1];
            String imageSrc = (String) objects[2];
            // If the product id or the image source is empty, the method returns before
            // sendResult, so the caller receives no callback.
            if (TextUtils.isEmpty(productId) || TextUtils.isEmpty(imageSrc)) return;
            boolean result = PictureDatabase.getInstance(productId).exportAudio(imageSrc);
            sendResult(resultType, task.response, result);
        }

        private void handleLoadBookPages(Task task) {
            Object[] objects = (Object[]) task.request;
            int resultType = (Integer) objects[0];
            String productId = (String) objects[1];
            // Casting with (long) needs a boxed Long, which the long parameter of loadBookPages
            // provides.
            long bookId = (long) objects[2];

            List<PictureRecords.BookPage> list = PictureDatabase.getInstance(productId).queryRecords(bookId);
            List<PictureBookActivity.PageEntry> entryList = new ArrayList<>();
            // Each page gets a group index and its position in the list. The group index grows by
            // one whenever a page's bookId differs from the previous page's. For bookIds 3, 3, 5,
            // 3 the group indexes are 0, 0, 1, 2 and the positions are 0 to 3. Because preId
            // starts at 0, leading pages with bookId 0 keep group index -1.
            int preId = 0;
            int preEntry = -1;
            for (PictureRecords.BookPage page : list) {
                if (page.bookId != preId) {
                    ++preEntry;
                    preId = page.bookId;
                }
                PictureBookActivity.PageEntry pageEntry = new PictureBookActivity.PageEntry(page, preEntry, entryList.size());
                entryList.add(pageEntry);
            }

            sendResult(resultType, task.response, entryList);
        }

        private void handleLoadPicture(Task task) {
            Object[] objects = (Object[]) task.request;
            int resultType = (Integer) objects[0];
            String productId = (String) objects[1];
            int imageIndex = (int) objects[2];
            long bookId = (long) objects[3];

            // Fetches one page record by image index within the given book, from that product's
            // database.
            PicturePageQuery.PagePicture record = PictureDatabase.getInstance((productId)).queryPage(imageIndex, bookId);
            sendResult(resultType, task.response, record);
        }

        private void handleLoadPictureList(Task task) {
            Object[] args = (Object[]) task.request;
            int resultType = (int) args[0];
            String productId = (String) args[1];
            long bookId = (long) args[2];

            // All page pictures of the book are returned as one list, in the order queryPages
            // gives them.
            List<PicturePageQuery.PagePicture> list = PictureDatabase.getInstance(productId).queryPages(bookId);
            sendResult(resultType, task.response, list);
        }

        private void handleLoadPictureInfos(Task task) {
            Object[] objects = (Object[]) task.request;
            int resultType = (Integer) objects[0];
            Context context = (Context) objects[1];
            // Unlike the page queries, this reads through PictureBookTable with the caller's
            // Context rather than a PictureDatabase.
            List<PictureListRequest.PictureData.PictureInfo> result = PictureBookTable.getPictureBooks(context);
            sendResult(resultType, task.response, result);
        }

        private void handleAddPictureInfo(Task task) {
            Object[] objects = (Object[]) task.request;
            int resultType = (Integer) objects[0];
            Context context = (Context) objects[1];
            PictureListRequest.PictureData.PictureInfo info = (PictureListRequest.PictureData.PictureInfo) objects[2];
            // The boolean from savePictureBook goes straight to the callback.
            boolean result = PictureBookTable.savePictureBook(context, info);
            sendResult(resultType, task.response, result);
        }

        private void handleHasPictureInfo(Task task) {
            Object[] objects = (Object[]) task.request;
            int resultType = (Integer) objects[0];
            Context context = (Context) objects[1];
            int grade = (Integer) objects[2];
            int type = (Integer) objects[3];
            // The result is the boolean that deletePictureBook returns for this grade and type.
            boolean result = PictureBookTable.deletePictureBook(context, grade, type);
            sendResult(resultType, task.response, result);
        }
    }
}
