/*
 * Routes dictionary lookups through one shared instance. Each public query method packs a request
 * id and its arguments into an Object array, then hands that array, an operation code and the
 * callback to the inherited post method, with ResultDispatcher as executor. The dispatcher
 * switches on the code, unpacks the array by position and calls the matching DictDatabase or
 * CharDictDatabase query. It then returns the result through sendResult with the original request
 * id. Queries with a null callback are dropped without posting.
 */
package com.kk.union.kkdict.data;

import android.content.Context;
import android.os.Looper;

import com.kk.union.database.DbWorker;
import com.kk.union.kkdict.charlookup.CharDao.CharInfo;
import com.kk.union.kkdict.charlookup.CountQuery.CountRow;
import com.kk.union.kkdict.charlookup.DictDatabase;
import com.kk.union.kkdict.charlookup.MultiRadicalDao.MultiRadicalEntry;
import com.kk.union.kkdict.charlookup.PinyinDao.PinyinEntry;
import com.kk.union.kkdict.charlookup.RadicalDao.RadicalEntry;
import com.kk.union.kkdict.chardb.CharDictDatabase;
import com.kk.union.kkdict.chardb.CiziDetailTable.SentenceListItem;
import com.kk.union.kkdict.utils.KeyLayout.Selection;
import com.kk.union.kkdict.utils.PinyinTable;
import com.kk.union.kkdict.utils.PinyinTable.Section;
import com.kk.union.util.Logger2;

import java.util.ArrayList;
import java.util.List;

public class DictQueryManager extends DbWorker {
    /**
     * Operation codes carried in each Task; every code from 101 to 111 has its own case in
     * ResultDispatcher.execute, and any other code is only logged.
     */
    private static final int OP_WORD_LOOKUP = 101;
    private static final int OP_SEARCH_LIST = 102;
    private static final int OP_ITEM_BY_TIME = 103;
    private static final int OP_GROUP_LIST = 104;
    private static final int OP_ITEM_BY_INDEX = 105;
    private static final int OP_RANGE_LIST = 106;
    private static final int OP_WORD_SUGGESTIONS = 107;
    private static final int OP_PREFIX_LIST = 108;
    private static final int OP_WORD_LIST = 109;
    private static final int OP_ITEM_BY_LEVEL = 110;
    private static final int OP_SENTENCE_LIST = 111;
    /**
     * Created lazily by getInstance with no locking, relying on callers staying on the main
     * thread.
     */
    private static DictQueryManager instance;
    /**
     * The single executor passed to every post call, so every operation of this manager is
     * unpacked and answered by the same switch.
     */
    private ResultDispatcher dispatcher = new ResultDispatcher();

    public static DictQueryManager getInstance() {
        // A call off the main thread is logged as an error, but the method still goes on to create
        // or return the instance.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Logger2.logError("This can only call by UI Thread!");
        }
        if (instance == null) {
            instance = new DictQueryManager();
        }
        return instance;
    }

    /**
     * Each query method follows this shape: with a null callback nothing is posted and no result
     * ever arrives; otherwise the array order must match the casts in the handler for that code,
     * or the handler throws ClassCastException.
     */
    public void queryWordDetail(int requestId, String pinyin, ResultCallback callback) {
        if (callback != null) {
            Object[] request = new Object[]{requestId, pinyin};
            post(OP_WORD_LOOKUP, dispatcher, request, callback);
        }
    }

    /**
     * limit is boxed as an Integer in slot 2, and handleSearchList reads it as strokeCount for
     * queryRadicalsByPrefix; availableFlags is boxed as Long because the parameter is a long,
     * which the handler's (Long) cast needs.
     */
    public void querySearchList(int requestId, String word, int limit, long availableFlags, ResultCallback callback) {
        if (callback != null) {
            Object[] request = new Object[]{requestId, word, limit, availableFlags};
            post(OP_SEARCH_LIST, dispatcher, request, callback);
        }
    }

    /**
     * limit lands in slot 1, which handleItemByTime reads as the stroke count passed to
     * queryRadicalById together with the flags.
     */
    public void queryItemByTime(int requestId, int limit, long availableFlags, Context context, ResultCallback callback) {
        if (callback != null) {
            Object[] request = new Object[]{requestId, limit, availableFlags, context};
            post(OP_ITEM_BY_TIME, dispatcher, request, callback);
        }
    }

    /**
     * Carries only the id; grouping the radical list into stroke sections happens in handleGroups.
     */
    public void queryGroups(int requestId, ResultCallback callback) {
        if (callback != null) {
            Object[] request = new Object[]{requestId};
            post(OP_GROUP_LIST, dispatcher, request, callback);
        }
    }

    public void queryItemByIndex(int requestId, int index, ResultCallback callback) {
        if (callback != null) {
            Object[] request = new Object[]{requestId, index};
            post(OP_ITEM_BY_INDEX, dispatcher, request, callback);
        }
    }

    /**
     * start lands in slot 1 and reaches queryCharacters as its index argument.
     */
    public void queryRangeList(int requestId, int start, int limit, long availableFlags, ResultCallback callback) {
        if (callback != null) {
            Object[] request = new Object[]{requestId, start, limit, availableFlags};
            post(OP_RANGE_LIST, dispatcher, request, callback);
        }
    }

    /**
     * The word goes to queryRadicalEntryByChar, and the reply is a single RadicalEntry.
     */
    public void querySuggestions(int requestId, String word, ResultCallback callback) {
        if (callback != null) {
            Object[] request = new Object[]{requestId, word};
            post(OP_WORD_SUGGESTIONS, dispatcher, request, callback);
        }
    }

    /**
     * The radical string reaches queryMultiRadicals through handlePrefixList, which names it word.
     */
    public void queryPrefixList(int requestId, String radical, long availableFlags, ResultCallback callback) {
        if (callback != null) {
            Object[] request = new Object[]{requestId, radical, availableFlags};
            post(OP_PREFIX_LIST, dispatcher, request, callback);
        }
    }

    /**
     * handleWordList reads this word as radical and passes it to queryRadicalsByChar.
     */
    public void queryWordList(int requestId, String word, long availableFlags, ResultCallback callback) {
        if (callback != null) {
            Object[] request = new Object[]{requestId, word, availableFlags};
            post(OP_WORD_LIST, dispatcher, request, callback);
        }
    }

    /**
     * Served by queryRadicalById, the same lookup that queryItemByTime reaches.
     */
    public void queryItemByLevel(int requestId, int strokeCount, long availableFlags, ResultCallback callback) {
        if (callback != null) {
            Object[] request = new Object[]{requestId, strokeCount, availableFlags};
            post(OP_ITEM_BY_LEVEL, dispatcher, request, callback);
        }
    }

    /**
     * The only operation answered from CharDictDatabase, through searchCharDetails, rather than
     * from DictDatabase.
     */
    public void querySentenceList(int requestId, String pinyin, long availableFlags, ResultCallback callback) {
        if (callback != null) {
            Object[] request = new Object[]{requestId, pinyin, availableFlags};
            post(OP_SENTENCE_LIST, dispatcher, request, callback);
        }
    }


    /**
     * Private, so getInstance is the only way to obtain a manager.
     */
    private DictQueryManager() {
    }

    /**
     * Executes each posted Task: task.type picks the handler, task.request holds the packed array,
     * and task.response travels with the result into sendResult.
     */
    private class ResultDispatcher implements TaskExecutor {
        @Override
        public void execute(Task task) {
            switch (task.type) {
                case OP_WORD_LOOKUP:
                    handleWordDetail(task);
                    break;
                case OP_SEARCH_LIST:
                    handleSearchList(task);
                    break;
                case OP_ITEM_BY_TIME:
                    handleItemByTime(task);
                    break;
                case OP_GROUP_LIST:
                    handleGroups(task);
                    break;
                case OP_ITEM_BY_INDEX:
                    handleItemByIndex(task);
                    break;
                case OP_RANGE_LIST:
                    handleRangeList(task);
                    break;
                case OP_WORD_SUGGESTIONS:
                    handleSuggestions(task);
                    break;
                case OP_PREFIX_LIST:
                    handlePrefixList(task);
                    break;
                case OP_WORD_LIST:
                    handleWordList(task);
                    break;
                case OP_ITEM_BY_LEVEL:
                    handleItemByLevel(task);
                    break;
                case OP_SENTENCE_LIST:
                    handleSentenceList(task);
                    break;
                default:
                    Logger2.logUnknownType(task.type);
                    break;
            }
        }

        private void handleItemByLevel(Task task) {
            // Slot 0 is always the request id; the later slots are cast in the order the matching
            // query method packed them.
            Object[] request = (Object[]) task.request;
            int requestId = (Integer) request[0];
            int strokeCount = (Integer) request[1];
            long availableFlags = (Long)request[2];
            CharInfo info = DictDatabase.getInstance().queryRadicalById(strokeCount, availableFlags);
            sendResult(requestId, task.response, info);
        }

        private void handleWordList(Task task) {
            Object[] request = (Object[]) task.request;
            int requestId = (Integer) request[0];
            String radical = (String) request[1];
            long availableFlags = (Long) request[2];
            List<CharInfo> wordList = DictDatabase.getInstance()
                    .queryRadicalsByChar(radical, availableFlags);
            sendResult(requestId, task.response, wordList);
        }

        private void handlePrefixList(Task task) {
            Object[] request = (Object[]) task.request;
            int requestId = (Integer) request[0];
            String word = (String) request[1];
            long availableFlags = (Long) request[2];
            List<MultiRadicalEntry> wordList = DictDatabase.getInstance()
                    .queryMultiRadicals(word, availableFlags);
            sendResult(requestId, task.response, wordList);
        }

        private void handleSuggestions(Task task) {
            Object[] request = (Object[]) task.request;
            int requestId = (Integer) request[0];
            String word = (String) request[1];
            RadicalEntry entry = DictDatabase.getInstance().queryRadicalEntryByChar(word);
            sendResult(requestId, task.response, entry);
        }

        private void handleWordDetail(Task task) {
            Object[] request = (Object[]) task.request;
            int requestId = (Integer) request[0];
            String word = (String) request[1];
            PinyinEntry pinyinEntry = DictDatabase.getInstance().queryPinyin(word);
            sendResult(requestId, task.response, pinyinEntry);
        }

        private void handleSearchList(Task task) {
            Object[] request = (Object[]) task.request;
            int requestId = (Integer) request[0];
            String pinyinPrefix = (String) request[1];
            int strokeCount = (Integer) request[2];
            long availableFlags = (Long) request[3];
            List<CharInfo> wordList = DictDatabase.getInstance()
                    .queryRadicalsByPrefix(pinyinPrefix, strokeCount, availableFlags);
            sendResult(requestId, task.response, wordList);
        }

        /**
         * Builds stroke-count sections from the full radical list, with each section's items
         * holding the radical strings.
         */
        private void handleGroups(Task task) {
            Object[] request = (Object[]) task.request;
            int requestId = (Integer) request[0];
            List<RadicalEntry> list = DictDatabase.getInstance().queryAllRadicals();
            List<Section> result = new ArrayList<Section>();
            Section section = null;
            int level = 0;
            // A null list falls back to the fixed PinyinTable.SECTIONS instead of an empty result.
            if (list == null) {
                result = PinyinTable.SECTIONS;
            } else {
                for (RadicalEntry entry : list) {
                    // Counts above 12 are folded to 12, writing into the returned entry objects,
                    // so all radicals with 12 or more strokes share the last section and the title
                    // index level - 1 is at most 11.
                    if (entry.strokes > 12) { // 处理 12 画及以上的字
                        entry.strokes = 12;
                    }
                    // A new section starts only when the count rises above the highest so far, so
                    // entries must arrive in ascending stroke order; e.g. strokes 1, 1, 2, 15 give
                    // section 1 with two items, section 2 with one, and section 12 (title
                    // SECTION_TITLES[11]) holding the 15-stroke radical.
                    if (entry.strokes > level) {
                        level = entry.strokes;
                        section = new Section();
                        section.index = level;
                        section.title = PinyinTable.SECTION_TITLES[level - 1];
                        result.add(section);
                    }
                    section.items.add(entry.radical);
                }
            }
            sendResult(requestId, task.response, result);
        }

        private void handleItemByIndex(Task task) {
            Object[] request = (Object[]) task.request;
            int requestId = (Integer) request[0];
            int index = (Integer) request[1];
            // The index from queryItemByIndex selects one CountRow, which is sent back as is.
            CountRow row = DictDatabase.getInstance().queryRadicalEntry(index);
            sendResult(requestId, task.response, row);
        }

        private void handleRangeList(Task task) {
            Object[] request = (Object[]) task.request;
            int requestId = (Integer) request[0];
            int index = (Integer) request[1];
            int limit = (Integer) request[2];
            long availableFlags = (Long) request[3];
            List<Selection> result = DictDatabase.getInstance()
                    .queryCharacters(index, limit, availableFlags);
            sendResult(requestId, task.response, result);
        }

        private void handleItemByTime(Task task) {
            Object[] request = (Object[]) task.request;
            int requestId = (Integer) request[0];
            int strokeCount = (Integer) request[1];
            long availableFlags = (Long) request[2];
            Context context = (Context) request[3];
            CharInfo info = DictDatabase.getInstance().queryRadicalById(strokeCount, availableFlags);
            sendResult(requestId, task.response, info);
        }

        private void handleSentenceList(Task task) {
            Object[] request = (Object[]) task.request;
            int requestId = (Integer) request[0];
            String word = (String) request[1];
            long availableFlags = (Long) request[2];
            // Slot 1 carries the pinyin given to querySentenceList, searched together with the
            // flags.
            List<SentenceListItem> result = CharDictDatabase.getInstance()
                    .searchCharDetails(word, availableFlags);
            sendResult(requestId, task.response, result);
        }
    }
}
