/*
 * Serves queries against per-book databases through one shared instance meant for the main thread.
 * Each public getter packs the request id and its arguments into an Object[] and hands it to the
 * inherited post, along with a type code, the dispatcher and the callback. QueryDispatcher.execute
 * switches on that type, unpacks the array by position and queries BookDatabase for the named
 * database. It then passes the result, tagged with the request id, to sendResult. The array order
 * a getter builds must match the order its handler reads: most put the id second and the database
 * name last, while page bitmap, page text and sentence text put the database name second.
 */
package com.kk.union.kkyingyuk.dao;

import android.graphics.Bitmap;
import android.os.Looper;
import android.util.SparseArray;

import com.kk.union.database.DbWorker;
import com.kk.union.kkyingyuk.bean.BookWordInfo;
import com.kk.union.kkyingyuk.bean.EnglishBookInfo;
import com.kk.union.kkyingyuk.bean.PageInfo;
import com.kk.union.kkyingyuk.bean.SentenceInfo;
import com.kk.union.util.Logger2;

import java.util.List;

public class BookDataManager extends DbWorker {

    /**
     * Type codes link each posted request to its case in QueryDispatcher.execute, and they must
     * stay distinct because duplicate values would not compile as switch labels.
     */
    private static final int TYPE_PAGE_BITMAP = 1;
    private static final int TYPE_PAGE_TEXT = 2;
    private static final int TYPE_SENTENCE_TEXT = 3;
    private static final int TYPE_SENTENCES = 4;
    private static final int TYPE_BOOK_UNIT = 5;
    private static final int TYPE_BOOK_INFO = 6;
    private static final int TYPE_PAGES = 7;
    private static final int TYPE_SENTENCES_BY_IDS = 8;
    private static final int TYPE_SENTENCE = 9;
    private static final int TYPE_BOOK_WORDS = 10;
    private static final int TYPE_WORD_IDS_WITH_INFO = 11;
    private static final int TYPE_WORD_IDS = 12;



    private static BookDataManager instance;
    /**
     * The single dispatcher passed with every post; it holds no state of its own.
     */
    private final QueryDispatcher handler = new QueryDispatcher();

    public static BookDataManager getInstance() {
        // Off the main thread this only logs and then carries on. The lazy creation below has no
        // locking, so calling only from the main thread is what keeps a single instance.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Logger2.error("This can only call by UI Thread!");
        }
        if (instance == null) {
            instance = new BookDataManager();
        }
        return instance;
    }

    public void getBookWords(int requestId, String bookDataBase, int unitID, long flags, ResultCallback callback) {
        // A null callback drops the request silently in this getter and in every getter down to
        // getWordIds. The page and sentence-text getters log it instead.
        if (callback != null) {
            // flags is boxed as a Long here, and onBookWords casts it back, so the parameter must
            // stay long.
            Object[] request = new Object[]{requestId, unitID, flags, bookDataBase};
            post(TYPE_BOOK_WORDS, handler, request, callback);
        }
    }


    public void getWordIdsWithInfo(int requestId, String bookDataBase, int wordId,  ResultCallback callback) {
        if (callback != null) {
            Object[] request = new Object[]{requestId, wordId,  bookDataBase};
            post(TYPE_WORD_IDS_WITH_INFO, handler, request, callback);
        }
    }

    public void getSentencesByIds(int requestId, String bookDataBase, List<Integer> sentenceIds, ResultCallback callback) {
        if (callback != null) {
            Object[] request = new Object[]{requestId, sentenceIds, bookDataBase};
            post(TYPE_SENTENCES_BY_IDS, handler, request, callback);
        }
    }

    public void getSentence(int requestId, String bookDataBase, int sentenceId, ResultCallback callback) {
        if (callback != null) {
            Object[] request = new Object[]{requestId, sentenceId, bookDataBase};
            post(TYPE_SENTENCE, handler, request, callback);
        }
    }

    public void getPages(int requestId, String bookDataBase, int unitId, ResultCallback callback) {
        if (callback != null) {
            Object[] request = new Object[]{requestId, unitId, bookDataBase};
            post(TYPE_PAGES, handler, request, callback);
        }
    }

    public void getBookUnit(int requestId, String bookDataBase, int unitId, ResultCallback callback) {
        if (callback != null) {
            Object[] request = new Object[]{requestId, unitId, bookDataBase};
            post(TYPE_BOOK_UNIT, handler, request, callback);
        }
    }

    public void getBookInfo(int requestId, String bookDataBase, int bookId, ResultCallback callback) {
        if (callback != null) {
            Object[] request = new Object[]{requestId, bookId, bookDataBase};
            post(TYPE_BOOK_INFO, handler, request, callback);
        }
    }


    /**
     * The word id goes in the second slot, which onSentences reads under the name unitId.
     */
    public void getSentences(int requestId, String bookDataBase, int wordId, ResultCallback callback) {
        if (callback != null) {
            Object[] request = new Object[]{requestId, wordId, bookDataBase};
            post(TYPE_SENTENCES, handler, request, callback);
        }
    }

    public void getWordIds(int requestId, String bookDataBase, int sentenceId, ResultCallback callback) {
        if (callback != null) {
            Object[] request = new Object[]{requestId, sentenceId, bookDataBase};
            post(TYPE_WORD_IDS, handler, request, callback);
        }
    }

    public void getPageBitmap(int requestId, String bookDataBase, int page, ResultCallback callback) {
        if (callback == null) {
            Logger2.nullArgument();
        } else {
            // The database name comes before the page number here, unlike the id-first layout of
            // the getters above, and onPageBitmap reads it in this order.
            Object[] request = new Object[]{requestId, bookDataBase, page};
            post(TYPE_PAGE_BITMAP, handler, request, callback);
        }
    }

    public void getPageText(int requestId, String bookDataBase, int page, ResultCallback callback) {
        if (callback == null) {
            Logger2.nullArgument();
        } else {
            Object[] request = new Object[]{requestId, bookDataBase, page};
            post(TYPE_PAGE_TEXT, handler, request, callback);
        }
    }

    public void getSentenceText(int requestId, String bookDataBase, int sentenceID, boolean strip, ResultCallback callback) {
        if (callback == null) {
            Logger2.nullArgument();
        } else {
            Object[] request = new Object[]{requestId, bookDataBase, sentenceID, strip};
            post(TYPE_SENTENCE_TEXT, handler, request, callback);
        }
    }

    /**
     * Same as getSentenceText with strip set to true.
     */
    public void getSentenceTextDefault(int requestId, String bookDataBase, int sentenceID, ResultCallback callback) {
        getSentenceText(requestId, bookDataBase, sentenceID, true, callback);
    }


    /**
     * Private, so instances come only from getInstance.
     */
    private BookDataManager() {
    }


    private class QueryDispatcher implements TaskExecutor {

        @Override
        public void execute(Task task) {
            // Unknown types are only logged and no sendResult is made for them.
            switch (task.type) {
                case TYPE_PAGE_TEXT:
                    onPageText(task);
                    break;
                case TYPE_SENTENCE_TEXT:
                    onSentenceText(task);
                    break;
                case TYPE_PAGE_BITMAP:
                    onPageBitmap(task);
                    break;
                case TYPE_SENTENCES:
                    onSentences(task);
                    break;
                case TYPE_BOOK_UNIT:
                    onUnit(task);
                    break;
                case TYPE_BOOK_INFO:
                    onBookInfo(task);
                    break;
                case TYPE_PAGES:
                    onPages(task);
                    break;
                case TYPE_SENTENCES_BY_IDS:
                    onSentencesByIds(task);
                    break;
                case TYPE_SENTENCE:
                    onSentence(task);
                    break;
                case TYPE_BOOK_WORDS:
                    onBookWords(task);
                    break;
                case TYPE_WORD_IDS_WITH_INFO:
                    onWordIdsWithInfo(task);
                    break;
                case TYPE_WORD_IDS:
                    onWordIds(task);
                    break;
                default:
                    Logger2.badValue(task.type);
                    break;
            }
        }

        private void onWordIds(Task task) {
            Object[] request = (Object[]) task.request;
            int requestId = (Integer) request[0];
            int sentenceId = (Integer) request[1];
            String dataBaseName = (String) request[2];

            // The list is sent as returned, null included.
            List<Integer> wordId = BookDatabase.getInstance(dataBaseName).getWordIds(sentenceId);

            sendResult(requestId, task.response, wordId);
        }

        private void onWordIdsWithInfo(Task task) {
            Object[] request = (Object[]) task.request;
            int requestId = (Integer) request[0];
            int wordId = (Integer) request[1];
            String dataBaseName = (String) request[2];


            // Looks up ids by wordId through getWordIds, then loads sentences for those ids with
            // the flag value 21L. If the id list is null, null is sent and the second query is
            // skipped.
            List<Integer> wordIds = BookDatabase.getInstance(dataBaseName).getWordIds(wordId);
            List sentenceInfos = null;
            if (wordIds != null) {
                sentenceInfos = BookDatabase.getInstance(dataBaseName).getSentencesByIds(wordIds, 21L);
            }
            sendResult(requestId, task.response, sentenceInfos);
        }

        private void onBookWords(Task task) {
            Object[] request = (Object[]) task.request;
            int requestId = (Integer) request[0];
            int unitId = (Integer) request[1];
            // The cast to Long works because getBookWords boxes its long parameter; an Integer in
            // this slot would throw ClassCastException.
            long flags = (Long) request[2];
            String dataBaseName = (String) request[3];

            List<BookWordInfo> info = BookDatabase.getInstance(dataBaseName).getBookWords(unitId, flags);
            sendResult(requestId, task.response, info);
        }

        private void onSentence(Task task) {
            Object[] request = (Object[]) task.request;
            int requestId = (Integer) request[0];
            int sentenceId = (Integer) request[1];
            String dataBaseName = (String) request[2];

            SentenceInfo sentenceInfo = BookDatabase.getInstance(dataBaseName).getSentence(sentenceId, 831L);
            sendResult(requestId, task.response, sentenceInfo);
        }

        private void onSentencesByIds(Task task) {
            Object[] request = (Object[]) task.request;
            int requestId = (Integer) request[0];
            List<Integer> sentenceIds = (List<Integer>) request[1];
            String dataBaseName = (String) request[2];

            // Results are keyed by sentence id. An empty id list yields an empty array. A repeated
            // id overwrites its earlier entry with the same lookup. A null group list is stored as
            // null.
            SparseArray<List<SentenceInfo>> sparseArray = new SparseArray<>();
            for (int id : sentenceIds) {
                // Two lookups per id: the group of sentences with one flag value, and the lead
                // sentence with another.
                List<SentenceInfo> info = BookDatabase.getInstance(dataBaseName).getSentencesFor(id, 1663L);
                SentenceInfo sentenceInfo = BookDatabase.getInstance(dataBaseName).getSentence(id, 320L);
                // Every sentence of the group shares the audio of the lead sentence
                if (info != null && sentenceInfo != null) {
                    for (SentenceInfo sentence : info) {
                        sentence.audioUri = sentenceInfo.audioUri;
                    }
                }
                sparseArray.put(id, info);
            }

            sendResult(requestId, task.response, sparseArray);
        }

        public void onUnit(Task task) {
            Object[] request = (Object[]) task.request;
            int requestId = (Integer) request[0];
            int unitId = (Integer) request[1];
            String dataBaseName = (String) request[2];
            // Sends whatever getWordInfo returns for the unit id, typed as PressDao.PressInfo2.
            PressDao.PressInfo2 unit = BookDatabase.getInstance(dataBaseName).getWordInfo(unitId);
            sendResult(requestId, task.response, unit);
        }

        private void onBookInfo(Task task) {
            Object[] request = (Object[]) task.request;
            int requestId = (Integer) request[0];
            int bookId = (Integer) request[1];
            String dataBaseName = (String) request[2];
            EnglishBookInfo pages = BookDatabase.getInstance(dataBaseName).getEnglishBook(bookId, 967L);
            sendResult(requestId, task.response, pages);
        }


        private void onSentences(Task task) {
            Object[] request = (Object[]) task.request;
            int requestId = (Integer) request[0];
            int unitId = (Integer) request[1];
            String dataBaseName = (String) request[2];
            List<SentenceInfo> sentences = BookDatabase.getInstance(dataBaseName).getSentences(unitId, 1343L);

            sendResult(requestId, task.response, sentences);
        }


        private void onPages(Task task) {
            Object[] request = (Object[]) task.request;
            int requestId = (Integer) request[0];
            int unitId = (Integer) request[1];
            String dataBaseName = (String) request[2];
            List<PageInfo> pages = BookDatabase.getInstance(dataBaseName).getPages(unitId);
            // Unlike the other handlers, a null page list sends nothing, so that request gets no
            // reply.
            if (pages != null) {
                sendResult(requestId, task.response, pages);
            }
        }

        private void onSentenceText(Task task) {
            Object[] request = (Object[]) task.request;
            int requestId = (Integer) request[0];
            String dataBaseName = (String) request[1];
            int sentenceId = (Integer) request[2];
            // strip is boxed from the boolean passed to getSentenceText, and
            // getSentenceTextDefault always sets it to true.
            boolean strip = (Boolean) request[3];
            String text = BookDatabase.getInstance(dataBaseName).getWordDetail(sentenceId, strip);
            sendResult(requestId, task.response, text);
        }

        private void onPageText(Task task) {
            Object[] request = (Object[]) task.request;
            int requestId = (Integer) request[0];
            String dataBaseName = (String) request[1];
            int page = (Integer) request[2];
            // Page text comes from getWordText, keyed by the page number.
            String text = BookDatabase.getInstance(dataBaseName).getWordText(page);
            sendResult(requestId, task.response, text);
        }

        private void onPageBitmap(Task task) {
            Object[] request = (Object[]) task.request;
            int requestId = (Integer) request[0];
            String dataBaseName = (String) request[1];
            int page = (Integer) request[2];
            // The bitmap is sent as returned, null included.
            Bitmap bitmap = BookDatabase.getInstance(dataBaseName).getPageBitmap(page);
            sendResult(requestId, task.response, bitmap);
        }
    }
}
