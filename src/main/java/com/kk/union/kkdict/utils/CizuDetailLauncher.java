/*
 * Opens a detail screen for a phrase. A background task looks the phrase up in the local phrase
 * database and, if the entry has no explanation, copies one from the full database. When the
 * lookup succeeds, the UI thread opens the local detail activity. When any step fails, the task
 * publishes a progress value, and the UI thread opens the online detail activity instead. Only one
 * of the two activities is started per task, and the listener is told after it starts.
 */
package com.kk.union.kkdict.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import com.kk.union.kkdict.activity.CizuDetailActivity;
import com.kk.union.kkdict.activity.CizuOnlineDetailActivity;
import com.kk.union.kkdict.ciku.CikuDatabase;
import com.kk.union.kkdict.ciku.CizuQuery;
import com.kk.union.kkdict.cikufull.FullCikuDatabase;
import com.kk.union.kkdict.cikufull.FullCizuQuery;
import com.kk.union.util.Logger2;

import java.util.ArrayList;

/**
 * 点击词组后，打开本地或在线的词组详情页
 */
public class CizuDetailLauncher {
    /**
     * Called on the UI thread right after either activity is started, so it must be non-null
     * whenever a detail screen can open.
     */
    private OnLaunchListener listener;
    private Context context;

    public CizuDetailLauncher(Context context, OnLaunchListener listener) {
        this.listener = listener;
        this.context = context;
    }

    @SuppressLint("NewApi")
    public void openDetail(String text, int cizuType, boolean isNewWord) {
        LoadCizuTask task = new LoadCizuTask(text, cizuType, isNewWord);
        // From API 11, plain execute() runs tasks one at a time, so the thread pool is named
        // explicitly to let separate lookups run side by side.
        if (Build.VERSION.SDK_INT > 10) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            task.execute();
        }
    }


    @SuppressLint("NewApi")
    public void openDetailList(ArrayList<String> list, int index, int cizuType, boolean isNewWord) {
        // An out-of-range index only logs. No task is created, because the task constructor calls
        // list.get(index), which would throw. The listener is not called in this case.
        if (index >= 0 && index < list.size()) {
            LoadCizuTask task = new LoadCizuTask(list, index, cizuType, isNewWord);
            if (Build.VERSION.SDK_INT > 10) {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                task.execute();
            }
        } else {
            Logger2.log("index:" + index + " list.size():" + list.size());
        }
    }


    public interface OnLaunchListener {
        void onLaunched();
    }

    /**
     * Returns the local entry, or null after publishing PROGRESS_FAILED. The progress value
     * carries the online fallback onto the UI thread while the background thread is still running.
     */
    private class LoadCizuTask extends AsyncTask<Object, Integer, CizuQuery.Word2> {
        private static final int PROGRESS_FAILED = 1;

        private String word;
        private int type;
        private boolean addNewWord;


        private ArrayList<String> wordList;
        private int index;

        public LoadCizuTask(String target, int type, boolean isNewWord) {
            this.word = target;
            this.type = type;
            this.addNewWord = isNewWord;
        }


        /**
         * The list and index are kept so that whichever detail screen opens can receive them. The
         * word itself is taken from the list entry at the index.
         */
        public LoadCizuTask(ArrayList<String> wordList, int index, int type, boolean isNewWord) {
            this.word = wordList.get(index);
            this.type = type;
            this.addNewWord = isNewWord;

            this.wordList = wordList;
            this.index = index;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            handleProgress(values);
        }

        @Override
        protected CizuQuery.Word2 doInBackground(Object... params) {
            return lookupCizu(params);
        }

        @Override
        protected void onPostExecute(CizuQuery.Word2 word) {
            handleResult(word);
        }

        /**
         * 在本地词库中查询词语；查不到时通知打开在线详情页
         */
        protected CizuQuery.Word2 lookupCizu(Object... params) {
            // If the local database is not installed or not ready, the lookup falls back to online
            // without querying.
            if (!CikuDatabase.getInstance().isInstalled() || CikuDatabase.getInstance().needsInit()) {
                publishProgress(PROGRESS_FAILED);

                return null;
            }
            CizuQuery.Word2 ret = CikuDatabase.getInstance().queryWordByCi(word, 486L);

            // A missing entry or an empty word counts as "not found locally".
            if (ret == null || TextUtils.isEmpty(ret.ci)) {
                publishProgress(PROGRESS_FAILED);
                return null;
            }

            // A local entry without an explanation gets one from the full database. If that
            // database is unavailable or also lacks one, the whole lookup falls back online, even
            // though the local entry exists.
            if (TextUtils.isEmpty(ret.zhujie)
                    ) {
                if (!FullCikuDatabase.getInstance().isInstalled() || FullCikuDatabase.getInstance().needsInit()) {
                    publishProgress(PROGRESS_FAILED);
                    return null;
                }
                FullCizuQuery.FullWord tmp = FullCikuDatabase.getInstance().queryWordByCi(word, 6L);
                if (tmp == null || TextUtils.isEmpty(tmp.ci) || TextUtils.isEmpty(tmp.zhujie)) {
                    publishProgress(PROGRESS_FAILED);
                    return null;
                }
                // Only the explanation is borrowed. The pinyin, synonyms, antonyms and type still
                // come from the local entry.
                ret.zhujie = tmp.zhujie;
            }

            return ret;
        }

        /**
         * Runs on the UI thread and opens the online page for the task's own word field. Unknown
         * progress values are only logged.
         */
        protected void handleProgress(Integer... values) {
            super.onProgressUpdate(values);
            switch (values[0].intValue()) {
                case PROGRESS_FAILED:
                    openOnlineDetail(word, type);
                    listener.onLaunched();
                    break;

                default:
                    Logger2.log(values[0].intValue());
                    break;
            }
        }

        //如果数据库中有这个词语，则打开本地词组详细页面
        protected void handleResult(CizuQuery.Word2 result) {
            super.onPostExecute(result);
            // A null result means the online page was already opened from handleProgress, so
            // nothing more happens here.
            if (result != null) {
                openLocalDetail(result);
                listener.onLaunched();
            }
        }

        private void openOnlineDetail(String word, int type) {
            Intent intent = new Intent(context, CizuOnlineDetailActivity.class);
            intent.putExtra("text", word);
            intent.putExtra("cizu_type", type);
            intent.putExtra("is_add_newword", addNewWord);

            // Only the list constructor sets wordList, so a single-word launch sends no list or
            // index extras.
            if (wordList != null) {
                intent.putExtra("list", wordList);
                intent.putExtra("index", index);
            }

            context.startActivity(intent);
        }

        private void openLocalDetail(CizuQuery.Word2 word) {
            Intent intent = new Intent(context, CizuDetailActivity.class);
            intent.putExtra("text", word.ci);
            intent.putExtra("tongyici", word.tongyici);
            intent.putExtra("fanyici", word.fanyici);
            intent.putExtra("pinyin", word.pinyin);
            intent.putExtra("zhujie", word.zhujie);
            intent.putExtra("cizu_type", word.type);
            intent.putExtra("is_add_newword", addNewWord);

            if (wordList != null) {
                intent.putExtra("list", wordList);
                intent.putExtra("index", index);
            }

            context.startActivity(intent);
        }

    }/*end class LoadCizuTask*/
}
