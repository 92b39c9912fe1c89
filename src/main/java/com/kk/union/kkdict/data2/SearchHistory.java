/*
 * Keeps the dictionary search history in the dict_search_history table through the provider at
 * UnionProvider.DICT_SEARCH_HISTORY_URI, read newest first by search_time. addHistory calls
 * trimHistory before inserting; trimHistory deletes rows past the 20 newest and any row with the
 * same text and type, so a repeated search moves to the top instead of appearing twice.
 * getHistoryList, getHistoryCount, addHistory and trimHistory catch every exception and report it,
 * falling back to an empty list, 0, false or no change. removeHistory and clearHistory let
 * exceptions propagate.
 */
package com.kk.union.kkdict.data2;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.kk.union.log.ErrorReporter;
import com.kk.union.provider.UnionProvider;

import java.util.ArrayList;

/**
 * 词典搜索历史
 */
public class SearchHistory {
    public static final String TABLE_NAME = "dict_search_history";

    public static final String COLUMN_SEARCH_STRING = "search_string"; //查询串
    public static final String COLUMN_SEARCH_TYPE = "search_type"; //查询类型
    public static final String COLUMN_SEARCH_TIME = "search_time"; //查询时间
    private static final String COLUMN_ID = "_id";

    public static final int TYPE_1 = 1;
    public static final int TYPE_2 = 2;
    public static final int TYPE_3 = 3;
    public static final int TYPE_4 = 4;

    public static final int TYPE_6 = 6;

    //历史记录保留的最大数量
    private static final int MAX_HISTORY_COUNT = 20;
    /**
     * Schema: an autoincrement _id plus the search text, its type code and the search time, which
     * addHistory stores in milliseconds.
     */
    public static final String CREATE_TABLE_SQL = "CREATE TABLE IF NOT EXISTS \""
            + TABLE_NAME
            + "\"( _id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + COLUMN_SEARCH_STRING + " TEXT, "
            + COLUMN_SEARCH_TYPE + " INTEGER, "
            + COLUMN_SEARCH_TIME + " INTEGER)";

    /**
     * One history row as read back: the search string and its type code.
     */
    public static class HistoryItem {
        public String text; // 查询串
        public int type; //查询类型
    }

    /**
     * 获取历史记录列表
     */
    public static ArrayList<HistoryItem> getHistoryList(Context context) {
        // Stays empty when the cursor is null or has no rows, or when the query throws.
        ArrayList<HistoryItem> historyItems = new ArrayList<HistoryItem>(0);
        Cursor cursor = null;
        String[] columns = new String[] { COLUMN_SEARCH_STRING, COLUMN_SEARCH_TYPE };
        try {
            cursor = context.getContentResolver().query(UnionProvider.DICT_SEARCH_HISTORY_URI, columns, null, null, COLUMN_SEARCH_TIME + " DESC");
            // Rows arrive in descending search_time order, so index 0 of the result is the latest
            // search.
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                int textIndex = cursor.getColumnIndex(COLUMN_SEARCH_STRING);
                int typeIndex = cursor.getColumnIndex(COLUMN_SEARCH_TYPE);
                historyItems = new ArrayList<HistoryItem>(cursor.getCount());
                do {
                    String text = cursor.getString(textIndex);
                    int type = cursor.getInt(typeIndex);
                    HistoryItem item = new HistoryItem();
                    item.text = text;
                    item.type = type;
                    historyItems.add(item);
                } while(cursor.moveToNext());
            }
        } catch (Exception e) {
            StackTraceElement caller = new Throwable().getStackTrace()[0];
            ErrorReporter.reportError(caller.getFileName() + ":" + caller.getLineNumber(), e.toString(), "error_report_provider", "error_report_provider_key");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return historyItems;
    }

    /**
     * 获取历史记录总数
     */
    public static int getHistoryCount(Context context) {
        // Counts rows by querying with no projection and no selection; stays 0 on a null cursor or
        // a failure.
        int count = 0;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(UnionProvider.DICT_SEARCH_HISTORY_URI, null, null, null, null);
            if (cursor != null) {
                count = cursor.getCount();
            }
        } catch (Exception e) {
            StackTraceElement caller = new Throwable().getStackTrace()[0];
            ErrorReporter.reportError(caller.getFileName() + ":" + caller.getLineNumber(), e.toString(), "error_report_provider", "error_report_provider_key");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return count;
    }

    /**
     * 添加历史记录
     */
    public static boolean addHistory(Context context, String text, int type) {
        // Null or empty text returns false before any provider call.
        if (TextUtils.isEmpty(text)) return false;

        boolean result = false;
        try {
            ContentResolver contentResolver = context.getContentResolver();
            // Trimming runs first, so right after an insert the table holds at most 21 rows: the
            // 20 kept plus the new one, or fewer when a duplicate was removed.
            trimHistory(contentResolver, text, type);
            ContentValues values = new ContentValues();
            values.put(COLUMN_SEARCH_STRING, text);
            values.put(COLUMN_SEARCH_TYPE, type);
            values.put(COLUMN_SEARCH_TIME, System.currentTimeMillis());
            // True only when the provider returns a URI for the inserted row.
            result = contentResolver.insert(UnionProvider.DICT_SEARCH_HISTORY_URI, values) != null;
        } catch (Exception e) {
            StackTraceElement caller = new Throwable().getStackTrace()[0];
            ErrorReporter.reportError(caller.getFileName() + ":" + caller.getLineNumber(), e.toString(), "error_report_provider", "error_report_provider_key");
        }
        return result;
    }

    /**
     * 移除历史记录
     */
    public static void removeHistory(Context context, String text) {
        // Deletes every row with this text, whatever its type; text must not be null.
        ContentResolver resolver = context.getContentResolver();
        // Single quotes are doubled so the text stays one SQL string literal, e.g. it's becomes
        // 'it''s'.
        if (text.contains("'")) {
            text = text.replace("'", "''");
        }
        String where = COLUMN_SEARCH_STRING + "='" + text + "'";
        resolver.delete(UnionProvider.DICT_SEARCH_HISTORY_URI, where, null);
    }

    /**
     * 清空历史记录
     */
    public static void clearHistory(Context context) {
        ContentResolver resolver = context.getContentResolver();
        // A null selection deletes every row in the table.
        resolver.delete(UnionProvider.DICT_SEARCH_HISTORY_URI, null, null);
    }

    /**
     * 移除超过上限的历史记录及与添加项相同的记录
     * @param text 添加的查询串
     * @param type 添加的查询类型
     */
    private static void trimHistory(ContentResolver resolver, String text, int type) {
        Cursor cursor = null;
        String[] columns = new String[] { COLUMN_ID, COLUMN_SEARCH_STRING, COLUMN_SEARCH_TYPE };
        try {
            cursor = resolver.query(UnionProvider.DICT_SEARCH_HISTORY_URI, columns, null, null, COLUMN_SEARCH_TIME + " DESC");
            // Nothing to trim on a null cursor or an empty table.
            if (cursor == null || cursor.getCount() == 0) return;
            ArrayList<String> historyList = new ArrayList<String>();
            ArrayList<String> sameHistoryList = new ArrayList<String>();
            cursor.moveToFirst();
            int textIndex = cursor.getColumnIndex(COLUMN_SEARCH_STRING);
            int typeIndex = cursor.getColumnIndex(COLUMN_SEARCH_TYPE);
            int idIndex = cursor.getColumnIndex(COLUMN_ID);
            // count is the row's 1-based rank in newest-first order. Ranks above 20, such as the
            // 21st and 22nd newest rows, are collected by id for deletion, while ranks 1 to 20 are
            // checked for a match on both text and type.
            int count = 0;
            do {
                count++;
                String itemText = cursor.getString(textIndex);
                if (count > MAX_HISTORY_COUNT) {
                    historyList.add(cursor.getString(idIndex));
                } else {
                    int itemType = cursor.getInt(typeIndex);
                    if (itemText.equals(text) && itemType == type) {
                        sameHistoryList.add(itemText);
                    }
                }
            } while (cursor.moveToNext());

            for (String item : historyList) {
                // Deletion matches on the row id, so only the overflow row itself is removed.
                resolver.delete(UnionProvider.DICT_SEARCH_HISTORY_URI, COLUMN_ID + "=?", new String[] { item });
            }
            for (String item : sameHistoryList) {
                if(item.contains("'")) {
                    item = item.replace("'", "''");
                }
                // Each match deletes every row with the same text and type, with quotes doubled as
                // in removeHistory; if the same row was matched more than once, the repeat delete
                // finds nothing left.
                String where = COLUMN_SEARCH_STRING + "='" + item + "' AND " + COLUMN_SEARCH_TYPE + " = " + type;
                resolver.delete(UnionProvider.DICT_SEARCH_HISTORY_URI, where, null);
            }

        } catch (Exception e) {
            StackTraceElement caller = new Throwable().getStackTrace()[0];
            ErrorReporter.reportError(caller.getFileName() + ":" + caller.getLineNumber(), e.toString(), "error_report_provider", "error_report_provider_key");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
