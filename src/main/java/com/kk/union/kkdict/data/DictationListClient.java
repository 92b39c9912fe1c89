/*
 * Serves dictation data from CharDictDatabase as DbWorker tasks: word-group search for a text with
 * a mask, one character's detail by id, and picking a subset of an existing Dictation list. Each
 * public method posts its arguments as an Object array under an op code. The handler dispatches on
 * task.type, unpacks the array by position and returns the database result through sendResult with
 * the request id. Only the filter operation takes caller data instead of a key, handing the list
 * with its size, offset, shuffle and seed values straight to pickDictationWords.
 */
package com.kk.union.kkdict.data;

import android.os.Looper;

import com.kk.union.database.DbWorker;
import com.kk.union.kkdict.chardb.CharDictDatabase;
import com.kk.union.kkdict.chardb.CiyuGroupQuery;
import com.kk.union.kkdict.chardb.DictWordDetailTable;
import com.kk.union.kkyuwen.entity.Dictation;
import com.kk.union.util.Logger2;

import java.util.ArrayList;
import java.util.List;

public class DictationListClient extends DbWorker {
    /**
     * These codes start at 101, but this client's execute is the only place shown comparing them,
     * so any distinct values work.
     */
    private static final int OP_QUERY_LIST = 101;
    private static final int OP_QUERY_BY_ID = 102;
    private static final int OP_FILTER_LIST = 103;

    private static DictationListClient instance;
    private DictationListHandler handler = new DictationListHandler();

    public static DictationListClient getInstance() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Logger2.log("This can only call by UI Thread!");
        }
        // Created once on first use and kept in the static field for all later calls.
        if (instance == null) {
            instance = new DictationListClient();
        }
        return instance;
    }

    private DictationListClient() {
    }

    public void queryDictationList(int requestId, String ci, long mask, ResultCallback callback) {
        if (callback != null) {
            final Object[] args = {requestId, ci, mask};
            post(OP_QUERY_LIST, handler, args, callback);
        }
    }

    public void filterDictationList(int requestId, ArrayList<Dictation> list, int size, int offset, boolean shuffle, long seed, ResultCallback callback) {
        if (callback != null) {
            // Six slots, boxed as Integer, ArrayList, Integer, Integer, Boolean, Long;
            // handleFilterList reads them by the same indexes, so reordering the parameters here
            // without changing it there breaks the casts.
            final Object[] args = {requestId, list, size, offset, shuffle, seed};
            post(OP_FILTER_LIST, handler, args, callback);
        }
    }

    public void queryDictationById(int requestId, int wordId, long mask, ResultCallback callback) {
        if (callback != null) {
            // Same three-slot layout as the list query, but slot 1 is an Integer id rather than a
            // String.
            final Object[] args = {requestId, wordId, mask};
            post(OP_QUERY_BY_ID, handler, args, callback);
        }
    }

    private class DictationListHandler implements TaskExecutor {
        @Override
        public void execute(Task task) {
            switch (task.type) {
                case OP_QUERY_LIST:
                    handleQueryList(task);
                    break;

                case OP_QUERY_BY_ID:
                    handleQueryById(task);
                    break;

                case OP_FILTER_LIST:
                    handleFilterList(task);
                    break;

                default:
                    Logger2.logValue(task.type);
                    break;
            }
        }

        private void handleQueryList(Task task) {
            final Object[] args = (Object[]) task.request;
            final int requestId = (Integer) args[0];
            final String ci = (String) args[1];
            final long mask = (Long) args[2];
            // The search result goes back as a List of CiyuGroupItem, passed on to sendResult
            // exactly as the database returns it.
            List<CiyuGroupQuery.CiyuGroupItem> entries = CharDictDatabase.getInstance().searchWords(ci, mask);
            sendResult(requestId, task.response, entries);
        }

        private void handleQueryById(Task task) {
            final Object[] args = (Object[]) task.request;
            final int requestId = (Integer) args[0];
            final int wordId = (Integer) args[1];
            final long mask = (Long) args[2];
            // The character detail comes from getCharDetail using the id and mask; the
            // ZhujieWysInfo object is forwarded unchanged.
            DictWordDetailTable.ZhujieWysInfo entry = CharDictDatabase.getInstance().getCharDetail(wordId, mask);
            sendResult(requestId, task.response, entry);
        }

        /**
         * The unchecked cast restores the list's element type, which was lost when the list was
         * stored in the Object array.
         */
        @SuppressWarnings("unchecked")
        private void handleFilterList(Task task) {
            final Object[] args = (Object[]) task.request;
            final int requestId = (Integer) args[0];
            final ArrayList<Dictation> list = (ArrayList<Dictation>) args[1];
            final int size = (Integer) args[2];
            final int offset = (Integer) args[3];
            final boolean shuffle = (Boolean) args[4];
            final long seed = (Long) args[5];
            // All four picking settings are forwarded unchanged to pickDictationWords, so what
            // size, offset, shuffle and seed mean is decided there.
            ArrayList<Dictation> result = CharDictDatabase.getInstance().pickDictationWords(list, size, offset, shuffle, seed);
            sendResult(requestId, task.response, result);
        }
    }
}
