/*
 * Singleton that runs eleven kinds of poem lookups against PoemDatabase through the DbWorker task
 * queue. Each public load method packs requestNo and its ids into an Object[] in a fixed order. It
 * then posts that array with its own type code, the shared BatchHandler and the caller's callback;
 * a null callback means nothing is posted. BatchHandler.execute switches on the type code, and the
 * matching handle method unboxes the array with casts in the same order, runs one PoemDatabase
 * query and passes requestNo with the result to sendResult. requestNo travels through unchanged,
 * which lets a caller match each result to its request.
 */
package com.kk.union.kkpoem.query;

import android.os.Looper;

import com.kk.union.database.DbWorker;
import com.kk.union.kkpoem.catalog.CategoryTable;
import com.kk.union.kkpoem.catalog.EntryTable;
import com.kk.union.kkpoem.catalog.KebenTable;
import com.kk.union.kkpoem.catalog.PoemAuthorRecord;
import com.kk.union.kkpoem.catalog.PoemDatabase;
import com.kk.union.kkpoem.catalog.PoemEntities;
import com.kk.union.kkpoem.catalog.RecordTable;
import com.kk.union.kkpoem.catalog.StageTable;
import com.kk.union.kkpoem.catalog.SummaryQuery;
import com.kk.union.kkpoem.catalog.TopicQuery;
import com.kk.union.util.Logger2;

import java.util.List;

/**
 * 各类古诗扩展属性查询
 */
public class PoemBatchLoader extends DbWorker {

    /**
     * Type codes carried by each posted task; execute picks the handler by them, so each must be
     * distinct, while gaps in the numbering have no effect.
     */
    private static final int TYPE_ONE_LINE = 1;
    private static final int TYPE_LINE_LIST = 2;
    private static final int TYPE_KEYWORD = 4;
    private static final int TYPE_AUTHOR_LIST = 5;
    private static final int TYPE_VARIANTS = 7;
    private static final int TYPE_TAGS = 8;
    private static final int TYPE_SECTIONS = 9;
    private static final int TYPE_LINE_AT = 10;
    private static final int TYPE_CHAPTERS = 11;
    private static final int TYPE_INDEXES = 12;
    private static final int TYPE_NOTES = 13;

    /**
     * Created lazily by getInstance and kept for the rest of the process.
     */
    private static PoemBatchLoader instance;

    /**
     * Single executor that receives every task this loader posts.
     */
    private BatchHandler handler = new BatchHandler();

    public static PoemBatchLoader getInstance() {
        // Off the main thread this only logs; it still creates or returns the instance.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Logger2.log("This can only call by UI Thread!");
        }
        if (instance == null) {
            instance = new PoemBatchLoader();
        }
        return instance;
    }

    private PoemBatchLoader() {
    }

    /**
     * The array order requestNo, lineId, poemId is the order handleOneLine reads back. The int and
     * long autobox to Integer and Long, which the handler's casts rely on.
     */
    public void loadOneLine(int requestNo, int lineId, long poemId, ResultCallback callback) {
        if (callback != null) {
            Object[] objects = {requestNo, lineId, poemId};
            post(TYPE_ONE_LINE, handler, objects, callback);
        }
    }

    /**
     * Packs the words array itself, between requestNo and poemId, for handleLinesByWords.
     */
    public void loadLinesByWords(int requestNo, String[] words, long poemId, ResultCallback callback) {
        if (callback != null) {
            Object[] objects = {requestNo, words, poemId};
            post(TYPE_LINE_LIST, handler, objects, callback);
        }
    }

    /**
     * The third slot is dynastyId; handleByKeyword reads it into a local named poemId and passes
     * it as the second argument of getPoemsByTitle.
     */
    public void loadByKeyword(int requestNo, String keyword, long dynastyId, ResultCallback callback) {
        if (callback != null) {
            Object[] objects = {requestNo, keyword, dynastyId};
            post(TYPE_KEYWORD, handler, objects, callback);
        }
    }

    /**
     * Two-slot request, requestNo then poemId; loadVariants, loadTags and loadSections use the
     * same shape with their own type codes.
     */
    public void loadAuthors(int requestNo, long poemId, ResultCallback callback) {
        if (callback != null) {
            Object[] objects = {requestNo, poemId};
            post(TYPE_AUTHOR_LIST, handler, objects, callback);
        }
    }

    public void loadVariants(int requestNo, long poemId, ResultCallback callback) {
        if (callback != null) {
            Object[] objects = {requestNo, poemId};
            post(TYPE_VARIANTS, handler, objects, callback);
        }
    }

    public void loadTags(int requestNo, long poemId, ResultCallback callback) {
        if (callback != null) {
            Object[] objects = {requestNo, poemId};
            post(TYPE_TAGS, handler, objects, callback);
        }
    }

    public void loadSections(int requestNo, long poemId, ResultCallback callback) {
        if (callback != null) {
            Object[] objects = {requestNo, poemId};
            post(TYPE_SECTIONS, handler, objects, callback);
        }
    }

    /**
     * Same argument layout as loadOneLine, but routed to getNoteItem instead of getPoemItem.
     */
    public void loadLineAt(int requestNo, int lineId, long poemId, ResultCallback callback) {
        if (callback != null) {
            Object[] objects = {requestNo, lineId, poemId};
            post(TYPE_LINE_AT, handler, objects, callback);
        }
    }

    /**
     * bookId fills the id slot and reaches getLevelList.
     */
    public void loadChapters(int requestNo, long bookId, ResultCallback callback) {
        if (callback != null) {
            Object[] objects = {requestNo, bookId};
            post(TYPE_CHAPTERS, handler, objects, callback);
        }
    }

    /**
     * chapterId fills the id slot and reaches getRecordList.
     */
    public void loadIndexes(int requestNo, long chapterId, ResultCallback callback) {
        if (callback != null) {
            Object[] objects = {requestNo, chapterId};
            post(TYPE_INDEXES, handler, objects, callback);
        }
    }

    /**
     * Same shape as loadIndexes; chapterId reaches getStageList.
     */
    public void loadNotes(int requestNo, long chapterId, ResultCallback callback) {
        if (callback != null) {
            Object[] objects = {requestNo, chapterId};
            post(TYPE_NOTES, handler, objects, callback);
        }
    }

    /**
     * Turns a posted task back into a database call: each handle method unpacks task.request,
     * queries PoemDatabase, and forwards requestNo with the result through sendResult to
     * task.response.
     */
    private class BatchHandler implements TaskExecutor {
        @Override
        public void execute(Task task) {
            switch (task.type) {
                case TYPE_ONE_LINE:
                    handleOneLine(task);
                    break;
                case TYPE_LINE_LIST:
                    handleLinesByWords(task);
                    break;
                case TYPE_KEYWORD:
                    handleByKeyword(task);
                    break;
                case TYPE_AUTHOR_LIST:
                    handleAuthors(task);
                    break;
                case TYPE_VARIANTS:
                    handleVariants(task);
                    break;
                case TYPE_TAGS:
                    handleTags(task);
                    break;
                case TYPE_SECTIONS:
                    handleSections(task);
                    break;
                case TYPE_LINE_AT:
                    handleLineAt(task);
                    break;
                case TYPE_CHAPTERS:
                    handleChapters(task);
                    break;
                case TYPE_INDEXES:
                    handleIndexes(task);
                    break;
                case TYPE_NOTES:
                    handleNotes(task);
                    break;
                default:
                    // An unrecognised type is only logged; no sendResult call is made for it.
                    Logger2.log(task.type);
                    break;
            }
        }

        private void handleOneLine(Task task) {
            // Casts must mirror how the loader boxed the values, Integer for int slots and Long
            // for long slots; a mismatch throws ClassCastException.
            Object[] objects = (Object[]) task.request;
            int requestNo = (Integer)objects[0];
            int lineId = (Integer)objects[1];
            long poemId = (Long)objects[2];

            PoemDatabase database = PoemDatabase.getInstance();
            PoemEntities.PoemLine line = database.getPoemItem(lineId, poemId);

            // The query result is forwarded as returned, including null.
            sendResult(requestNo, task.response, line);
        }

        private void handleLinesByWords(Task task) {
            Object[] objects = (Object[]) task.request;
            int requestNo = (Integer)objects[0];
            String[] words = (String[])objects[1];
            long poemId = (Long)objects[2];

            PoemDatabase database = PoemDatabase.getInstance();
            List<PoemEntities.PoemLine> lines = database.getPoemItems(words, poemId);

            sendResult(requestNo, task.response, lines);
        }

        private void handleByKeyword(Task task) {
            Object[] objects = (Object[]) task.request;
            int requestNo = (Integer)objects[0];
            String keyword = (String)objects[1];
            // This slot holds the dynastyId from loadByKeyword despite the local name.
            long poemId = (Long)objects[2];

            PoemDatabase database = PoemDatabase.getInstance();
            List<PoemEntities.PoemLine> lines = database.getPoemsByTitle(keyword, poemId);

            sendResult(requestNo, task.response, lines);
        }

        private void handleAuthors(Task task) {
            Object[] objects = (Object[]) task.request;
            int requestNo = (Integer)objects[0];
            long poemId = (Long)objects[1];

            PoemDatabase database = PoemDatabase.getInstance();
            // The author request is served by getSectionList, whose rows are PoemAuthorEntry.
            List<PoemAuthorRecord.PoemAuthorEntry> entries = database.getSectionList(poemId);

            sendResult(requestNo, task.response, entries);
        }

        private void handleVariants(Task task) {
            Object[] objects = (Object[]) task.request;
            int requestNo = (Integer)objects[0];
            long poemId = (Long)objects[1];

            PoemDatabase database = PoemDatabase.getInstance();
            // Variants come from getEntryList as PoemTranslation rows.
            List<EntryTable.PoemTranslation> translations = database.getEntryList(poemId);

            sendResult(requestNo, task.response, translations);
        }

        private void handleTags(Task task) {
            Object[] objects = (Object[]) task.request;
            int requestNo = (Integer)objects[0];
            long poemId = (Long)objects[1];

            PoemDatabase database = PoemDatabase.getInstance();
            // Tags come from getCategoryList as PoemNote rows.
            List<CategoryTable.PoemNote> tags = database.getCategoryList(poemId);

            sendResult(requestNo, task.response, tags);
        }

        private void handleSections(Task task) {
            Object[] objects = (Object[]) task.request;
            int requestNo = (Integer)objects[0];
            long poemId = (Long)objects[1];

            PoemDatabase database = PoemDatabase.getInstance();
            // Sections come from getKebenList as KebenRow rows.
            List<KebenTable.KebenRow> sections = database.getKebenList(poemId);

            sendResult(requestNo, task.response, sections);
        }

        private void handleLineAt(Task task) {
            Object[] objects = (Object[]) task.request;
            int requestNo = (Integer)objects[0];
            int lineId = (Integer)objects[1];
            long poemId = (Long)objects[2];

            PoemDatabase database = PoemDatabase.getInstance();
            // Unlike handleOneLine, this reads a SummaryRow through getNoteItem for the same
            // lineId and poemId pair.
            SummaryQuery.SummaryRow line = database.getNoteItem(lineId, poemId);

            sendResult(requestNo, task.response, line);
        }

        private void handleChapters(Task task) {
            Object[] objects = (Object[]) task.request;
            int requestNo = (Integer)objects[0];
            // objects[1] holds the bookId from loadChapters here, not a poem id.
            long bookId = (Long)objects[1];

            PoemDatabase database = PoemDatabase.getInstance();
            List<TopicQuery.TopicRow> chapters = database.getLevelList(bookId);

            sendResult(requestNo, task.response, chapters);
        }

        private void handleIndexes(Task task) {
            Object[] objects = (Object[]) task.request;
            int requestNo = (Integer)objects[0];
            long chapterId = (Long)objects[1];

            PoemDatabase database = PoemDatabase.getInstance();
            // Indexes come from getRecordList keyed by chapterId.
            List<RecordTable.PoemIndex> indexes = database.getRecordList(chapterId);

            sendResult(requestNo, task.response, indexes);
        }

        private void handleNotes(Task task) {
            Object[] objects = (Object[]) task.request;
            int requestNo = (Integer)objects[0];
            long chapterId = (Long)objects[1];

            PoemDatabase database = PoemDatabase.getInstance();
            // Notes come from getStageList keyed by chapterId.
            List<StageTable.StageRow> notes = database.getStageList(chapterId);

            sendResult(requestNo, task.response, notes);
        }
    }
}
