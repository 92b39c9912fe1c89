/*
 * Runs three dictionary lookups through DbWorker with WordChineseWorker as executor: a WordEntry
 * from findWord, a ZhWordEntry from findEntry, and a flat list of words grouped by part-of-speech
 * meanings. Each public method packs the request id, its input and the book id into an Object
 * array. The worker unpacks them by position and passes the result with the request id to
 * sendResult.
 */
package com.kk.union.kkyingyuk.async;

import android.os.Looper;

import com.kk.union.database.DbWorker;
import com.kk.union.kkyingyuk.db.query.DictDatabase;
import com.kk.union.kkyingyuk.db.query.WordQuery;
import com.kk.union.kkyingyuk.db.query.ZhWordQuery;
import com.kk.union.kkyingyuk.view.WordChineseDetailView;
import com.kk.union.util.Logger2;

import java.util.ArrayList;
import java.util.List;

/**
 * 异步数据库查询接口
 */
public class AsyncWordChinese extends DbWorker {
    private static AsyncWordChinese instance = null;

    public static AsyncWordChinese getInstance() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Logger2.log("This can only call by UI Thread!");
        }
        if (instance == null) {
            instance = new AsyncWordChinese();
        }
        return instance;
    }

    private final static int ACTION_WORD_MEANING =  1;
    private final static int ACTION_WORD_SENTENCE =  2;
    private final static int ACTION_WORD_LIST =  3;


    private AsyncWordChinese() { }

    private final WordChineseWorker worker = new WordChineseWorker();

    public void fetchWordMeaning(int requestId, String word, long bookId, ResultCallback callback) {
        if (callback != null) {
            // bookId is boxed as a Long here and read back with a long cast, so the array layout
            // must stay {Integer, String, Long}.
            Object[] arg = {requestId, word, bookId};
            post(ACTION_WORD_MEANING, worker, arg, callback);
        }
    }

    public void fetchWordSentence(int requestId, String word, long bookId, ResultCallback callback) {
        if (callback != null) {
            Object[] arg = {requestId, word, bookId};
            post(ACTION_WORD_SENTENCE, worker, arg, callback);
        }
    }
    public void fetchWordList(int requestId, List<ZhWordQuery.PosMeaning> posMeanings, long bookId, ResultCallback callback) {
        if (callback != null) {
            Object[] arg = {requestId, posMeanings, bookId};
            post(ACTION_WORD_LIST, worker, arg, callback);
        }
    }

    private class WordChineseWorker implements TaskExecutor {

        @Override
        public void execute(Task task) {
            // ACTION_WORD_SENTENCE is served by loadWordChinese, which calls findEntry.
            switch (task.type) {
                case ACTION_WORD_MEANING:
                    loadWordMeaning(task);
                    break;
                case ACTION_WORD_SENTENCE:
                    loadWordChinese(task);
                    break;
                case ACTION_WORD_LIST:
                    loadWordList(task);
                    break;
                default:
                    Logger2.log(task.type);
                    break;
            }
        }

        private void loadWordList(Task task){
            Object[] a = (Object[]) task.request;
            int requestId = (int) a[0];
            List<ZhWordQuery.PosMeaning> posMeanings = (List<ZhWordQuery.PosMeaning>) a[1];
            long bookId = (long) a[2];
            // Builds one flat list: for each PosMeaning, an item of type 2 with its pos, then one
            // item of type 1 for each word found for its meanings. Two PosMeanings matching 2 and
            // 1 words give 5 items in the order 2, 1, 1, 2, 1.
            List<WordChineseDetailView.ChineseItem> list = new ArrayList<>();

            for (ZhWordQuery.PosMeaning pm : posMeanings) {
                list.add(new WordChineseDetailView.ChineseItem(2, pm.pos));
                // posMeanings must be non-null. findByWords is called once per PosMeaning, and its
                // result is iterated, so it must not return null.
                List<WordQuery.WordEntry> words = DictDatabase.getInstance().findByWords(pm.meanings, bookId);
                for (WordQuery.WordEntry entry : words) {
                    list.add(new WordChineseDetailView.ChineseItem(1, entry.word, entry.detail));
                }
            }

            sendResult(requestId, task.response, list);
        }

        /*
            id = 0，表示没有查询结果
         */
        private void loadWordChinese(Task task) {
            Object[] a = (Object[]) task.request;
            int requestId = (int) a[0];
            String word = (String) a[1];
            long bookId = (long) a[2];

            ZhWordQuery.ZhWordEntry r = DictDatabase.getInstance().findEntry(word, bookId);
            // findEntry must return an object even on a miss; for id 0 or below, the searched word
            // is copied in so the result still carries the requested word.
            if(r.id <= 0) {
                r.word = word;
            }
            sendResult(requestId, task.response, r);
        }
        /*
            id = 0，表示没有查询结果
         */
        private void loadWordMeaning(Task task) {
            Object[] a = (Object[]) task.request;
            int requestId = (int) a[0];
            String word = (String) a[1];
            long bookId = (long) a[2];
            WordQuery.WordEntry r = DictDatabase.getInstance().findWord(word, bookId);
            // Same miss handling as loadWordChinese, applied to the WordEntry from findWord.
            if(r.id <= 0) {
                r.word = word;
            }
            sendResult(requestId, task.response, r);
        }
    }
}
