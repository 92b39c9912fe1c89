/*
 * Stores search history entries (text, a detailed form, manual or voice type, and time) in a table
 * behind the union content provider. addSearchHistory first calls removeOldSearchHistory, which
 * drops earlier copies of the same text and type and deletes rows beyond the newest
 * MAX_HISTORY_COUNT. It then inserts the entry stamped with the current time, so a repeated search
 * moves to the top. getSearchHistory returns entries newest first by that time. Read and add
 * failures go to ErrorReporter and give empty, zero or false results, while deleteSearchHistory
 * and clearSearchHistory let exceptions propagate.
 */
package com.kk.union.kkyingyuk.async;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.kk.union.log.ErrorReporter;
import com.kk.union.provider.UnionProvider;

import java.util.ArrayList;

/**
 * 搜索历史记录操作
 */
public class SearchHistory {

    public static final String TABLE_NAME = "yyk_search_history";
    /**
     * Values for the type column. addSearchHistory accepts any int, and duplicates are matched on
     * text and type together, so the same text kept once as manual and once as voice counts as two
     * entries.
     */
    public static final int TYPE_MANUAL = 1;
    public static final int TYPE_VOICE = 2;

    private static final String COLUMN_ID = "_id"; //整形索引id
    public static final String COLUMN_STRING = "string"; //搜索历史字符串
    public static final String COLUMN_DETAIL = "detail"; // 搜索历史字符串的详细表达形式
    public static final String COLUMN_TYPE = "type"; // 手动还是语音搜索
    public static final String COLUMN_TIME = "time"; // 搜索时间

    /**
     * The table name is double-quoted in the DDL. time is an INTEGER holding
     * System.currentTimeMillis() from addSearchHistory, so ordering by it is numeric.
     */
    public static final String CREATE_TABLE_SQL = "CREATE TABLE IF NOT EXISTS \"" + TABLE_NAME +
            "\"( " +
            COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            COLUMN_STRING + " TEXT, " +
            COLUMN_DETAIL + " TEXT, " +
            COLUMN_TYPE + " INTEGER, " +
            COLUMN_TIME + " INTEGER)";

    /**
     * One history row without _id and time; type holds the stored int as it is.
     */
    public static class SearchEntry {
        public int type;
        public String text;
        public String detail;
    }

    /**
     * 获取当前用户存储的搜索历史的字符串
     *
     * @param context 操作上下文
     * @return 返回本地保存的所有搜索字符串
     */
    public static ArrayList<SearchEntry> getSearchHistory(Context context) {
        // An empty list is returned when the table is empty or the query fails, never null.
        ArrayList<SearchEntry> entries = new ArrayList<>(0);
        Cursor cursor = null;
        try {
            String[] cols = new String[]{COLUMN_STRING, COLUMN_TYPE, COLUMN_DETAIL};
            String order = COLUMN_TIME + " DESC";
            cursor = context.getContentResolver().query(UnionProvider.YYK_SEARCH_HISTORY_URI, cols, null, null, order);
            if (null != cursor && cursor.getCount() > 0) {
                cursor.moveToFirst();
                entries = new ArrayList<>(cursor.getCount());
                int keyWordsIndex = cursor.getColumnIndex(COLUMN_STRING);
                int typeIndex = cursor.getColumnIndex(COLUMN_TYPE);
                int detailIndex = cursor.getColumnIndex(COLUMN_DETAIL);
                // A do-while is used because moveToFirst already sits on the first row.
                do {
                    SearchEntry entry = new SearchEntry();
                    entry.text = cursor.getString(keyWordsIndex);
                    entry.type = cursor.getInt(typeIndex);
                    entry.detail = cursor.getString(detailIndex);
                    entries.add(entry);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            StackTraceElement[] traceElements = new Throwable().getStackTrace();
            ErrorReporter.report(traceElements[0].getFileName() + ":" + traceElements[0].getLineNumber(),
                    e.toString(), "error_report_provider", "error_report_provider_key");
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        return entries;
    }

    /**
     * 获取当前用户存储的搜索历史的字符串数量
     *
     * @param context 操作上下文
     * @return 返回本地保存的所有搜索字符串的数量
     */
    public static int getSearchHistoryCount(Context context) {
        int count = 0;
        Cursor cursor = null;
        try {
            // A null projection asks for all columns, but only the row count is used, and it
            // counts every stored row with no cap.
            cursor = context.getContentResolver().query(UnionProvider.YYK_SEARCH_HISTORY_URI, null,
                    null, null, null);
            if (null != cursor) {
                count = cursor.getCount();
            }
        } catch (Exception e) {
            StackTraceElement[] traceElements = new Throwable().getStackTrace();
            ErrorReporter.report(traceElements[0].getFileName() + ":" + traceElements[0].getLineNumber(),
                    e.toString(), "error_report_provider", "error_report_provider_key");
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        return count;
    }

    /**
     * 增加一项搜索历史
     *
     * @param context 操作上下文
     * @param text    待存储的搜索字符串
     * @param detail  待存储的搜索字符串的详细表达形式
     * @param type    搜索字符串的来源
     * @return 是否成功存储，该结果仅表示存储过程，不代表真正纳入历史
     */
    public static boolean addSearchHistory(Context context, String text, String detail, int type) {
        boolean ret = false;
        // Null or empty text returns false and leaves the history untouched.
        if (!TextUtils.isEmpty(text)) {
            try {
                ContentResolver contentResolver = context.getContentResolver();
                // Must run before the insert. If it ran after, the new row would be the newest
                // text and type match, so it would be found and deleted.
                removeOldSearchHistory(contentResolver, text, type);
                ContentValues values = new ContentValues();
                values.put(COLUMN_STRING, text);
                values.put(COLUMN_TYPE, type);
                values.put(COLUMN_DETAIL, detail);
                // The millisecond time goes into the INTEGER time column that getSearchHistory and
                // removeOldSearchHistory sort on.
                values.put(COLUMN_TIME, System.currentTimeMillis());
                // True only means the provider returned a row URI for this insert.
                ret = contentResolver.insert(UnionProvider.YYK_SEARCH_HISTORY_URI, values) !=
                        null;
            } catch (Exception e) {
                StackTraceElement[] traceElements = new Throwable().getStackTrace();
                ErrorReporter.report(traceElements[0].getFileName() + ":" + traceElements[0]
                                .getLineNumber(),
                        e.toString(), "error_report_provider", "error_report_provider_key");
            }
        }
        return ret;
    }

    /**
     * 删除指定的搜索历史
     *
     * @param context 操作上下文
     * @param text    待删除的搜索历史
     */
    public static void deleteSearchHistory(Context context, String text) {
        ContentResolver contentResolver = context.getContentResolver();
        // Single quotes are doubled so the literal stays valid SQL; for example it's becomes
        // 'it''s'. The match is on text alone, so rows of both types are deleted, and text must
        // not be null.
        String where = COLUMN_STRING + "='" + text.replace("'", "''") + "'";
        contentResolver.delete(UnionProvider.YYK_SEARCH_HISTORY_URI, where, null);
    }

    /**
     * 清楚所有的搜索历史
     *
     * @param context 操作上下文
     */
    public static void clearSearchHistory(Context context) {
        // A null selection deletes every row of the table.
        context.getContentResolver().delete(UnionProvider.YYK_SEARCH_HISTORY_URI,
                null, null);
    }

    /**
     * 清除旧的存储
     *
     * @param contentResolver 待操作的ContentResolver
     * @param text            待存储的字符串
     * @param type            搜索历史的来源
     */
    private static void removeOldSearchHistory(ContentResolver contentResolver, String text, int
            type) {
        Cursor cursor = null;
        try {
            // 取出历史记录
            String[] cols = new String[]{COLUMN_STRING, COLUMN_TYPE};
            // Sorting newest first makes pos count rows from the most recent one.
            String orderBy = COLUMN_TIME + " DESC";
            cursor = contentResolver.query(UnionProvider.YYK_SEARCH_HISTORY_URI, cols, null,
                    null, orderBy);
            // With nothing stored there is nothing to trim or de-duplicate.
            if (null == cursor || 0 == cursor.getCount()) {
                return;
            }
            // 分析该新添加的记录是否在历史列表之中
            ArrayList<String> tailWords = new ArrayList<>();
            ArrayList<Integer> tailTypes = new ArrayList<>();
            ArrayList<String> headWords = new ArrayList<>();
            // The 1-based rank of the current row in newest-first order.
            int pos = 0;
            cursor.moveToFirst();
            int getIndex = cursor.getColumnIndex(COLUMN_STRING);
            int typeIndex = cursor.getColumnIndex(COLUMN_TYPE);
            do {
                pos++;
                String existedKey = cursor.getString(getIndex);
                // Rows ranked after MAX_HISTORY_COUNT are collected for deletion. For example,
                // with 15 rows and a new text nothing is collected and the insert makes 16 rows;
                // the next add then deletes the 16th.
                if (pos > MAX_HISTORY_COUNT) {
                    tailWords.add(existedKey);
                    tailTypes.add(cursor.getInt(typeIndex));
                } else {
                    // Within the newest rows, only an exact text and type match is collected. A
                    // row whose text is null makes equals throw, which ends this method through
                    // the catch while addSearchHistory still inserts.
                    int type1 = cursor.getInt(typeIndex);
                    if (existedKey.equals(text) && type1 == type) {
                        headWords.add(existedKey);
                    }
                }
            } while (cursor.moveToNext());
            // 先删除末尾需删除的记录
            for (int i = 0; i < tailWords.size(); i++) {
                String word = tailWords.get(i);
                if (word.contains("'")) {
                    word = word.replace("'", "''");
                }
                // The tail delete matches on text and type, so the same text saved by the other
                // search type is kept.
                String where = COLUMN_STRING + "='" + word + "' AND " + COLUMN_TYPE + " = ?";
                contentResolver.delete(UnionProvider.YYK_SEARCH_HISTORY_URI, where,
                        new String[]{String.valueOf(tailTypes.get(i))});
            }
            // 再删除所有相同的记录
            for (String word : headWords) {
                // Every collected word equals text, so the first delete already removes all
                // matching rows and later passes delete nothing.
                if (word.contains("'")) {
                    word = word.replace("'", "''");
                }
                // type is an int, so appending it directly cannot break the SQL.
                String where = COLUMN_STRING + "='" + word + "' AND " + COLUMN_TYPE + " = " + type;
                contentResolver.delete(UnionProvider.YYK_SEARCH_HISTORY_URI, where, null);
            }
        } catch (Exception e) {
            // A failure here only stops the trimming; addSearchHistory still goes on to insert.
            StackTraceElement[] traceElements = new Throwable().getStackTrace();
            ErrorReporter.report(traceElements[0].getFileName() + ":" + traceElements[0].getLineNumber(),
                    e.toString(), "error_report_provider", "error_report_provider_key");
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
    }

    // 最多记录的历史数量
    private static final int MAX_HISTORY_COUNT = 15;
}
