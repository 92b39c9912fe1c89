/*
 * Answers pinyin questions against VoiceDatabase as DbWorker tasks. There are three: a full row
 * lookup for one pinyin string with a mask, a yes/no check for one pinyin, and a yes/no check that
 * every string in a list is present. Each public method posts an Object array under its op code;
 * execute dispatches on that code, and the matching handle method unpacks the array and returns
 * its answer via sendResult, keyed by the request id. The two checks send a boxed Boolean; the
 * lookup sends a VoiceQuery.VoiceRow.
 */
package com.kk.union.kkdict.data;

import android.os.Looper;

import com.kk.union.database.DbWorker;
import com.kk.union.kkdict.voice.VoiceDatabase;
import com.kk.union.kkdict.voice.VoiceQuery;
import com.kk.union.util.Logger2;

import java.util.ArrayList;

public class DictWordListClient extends DbWorker {
    /**
     * Op codes only need to be distinct within this client; execute compares them against
     * task.type, and their numeric order has no effect.
     */
    private static final int OP_CHECK_LIST = 3;
    private static final int OP_QUERY_BY_TEXT = 1;
    private static final int OP_CHECK_BY_TEXT = 2;

    private static DictWordListClient instance;
    private DictWordListHandler handler = new DictWordListHandler();

    public static DictWordListClient getInstance() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Logger2.log("This can only call by UI Thread!");
        }
        if (instance == null) {
            instance = new DictWordListClient();
        }
        return instance;
    }

    private DictWordListClient() {
    }

    public void queryWordListByText(int requestId, String pinyin, long mask, ResultCallback callback) {
        if (callback != null) {
            // Three slots: Integer request id, String pinyin, Long mask, read back by
            // handleQueryByText.
            final Object[] args = {requestId, pinyin, mask};
            post(OP_QUERY_BY_TEXT, handler, args, callback);
        }
    }

    public void checkWordByText(int requestId, String pinyin, ResultCallback callback) {
        if (callback != null) {
            // No mask is packed for the single check, so this array has two elements, unlike the
            // three-element lookup array.
            final Object[] args = {requestId, pinyin};
            post(OP_CHECK_BY_TEXT, handler, args, callback);
        }
    }

    public void checkWordList(int requestId, ArrayList<String> pinyinList, ResultCallback callback) {
        if (callback != null) {
            // The list travels as element 1 of a plain Object array, which drops its generic type;
            // handleCheckList casts it back.
            final Object[] args = {requestId, pinyinList};
            post(OP_CHECK_LIST, handler, args, callback);
        }
    }


    private class DictWordListHandler implements DbWorker.TaskExecutor {
        @Override
        public void execute(Task task) {
            switch (task.type) {
                case OP_CHECK_LIST:
                    handleCheckList(task);
                    break;

                case OP_QUERY_BY_TEXT:
                    handleQueryByText(task);
                    break;

                case OP_CHECK_BY_TEXT:
                    handleCheckByText(task);
                    break;

                default:
                    // Codes outside the three ops are logged and get no result.
                    Logger2.logValue(task.type);
                    break;
            }
        }

        /**
         * The cast to ArrayList<String> cannot be checked at runtime, hence the suppression; a
         * list holding other element types would not be caught by this cast.
         */
        @SuppressWarnings("unchecked")
        private void handleCheckList(Task task) {
            final Object[] args = (Object[]) task.request;
            final int requestId = (Integer) args[0];
            final ArrayList<String> pinyinList = (ArrayList<String>) args[1];
            final boolean exist = VoiceDatabase.getInstance().containsAllPinyin(pinyinList);
            sendResult(requestId, task.response, Boolean.valueOf(exist));
        }

        private void handleQueryByText(Task task) {
            final Object[] args = (Object[]) task.request;
            final int requestId = (Integer) args[0];
            final String pinyin = (String) args[1];
            final long mask = (Long) args[2];
            final VoiceQuery.VoiceRow voiceRow = VoiceDatabase.getInstance().queryByPinyin(pinyin, mask);
            sendResult(requestId, task.response, voiceRow);
        }

        private void handleCheckByText(Task task) {
            final Object[] args = (Object[]) task.request;
            final int requestId = (Integer) args[0];
            final String pinyin = (String) args[1];
            final boolean exist = VoiceDatabase.getInstance().containsPinyin(pinyin);
            sendResult(requestId, task.response, Boolean.valueOf(exist));
        }
    }
}
