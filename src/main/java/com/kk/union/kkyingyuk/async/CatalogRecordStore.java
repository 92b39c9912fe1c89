/*
 * Keeps rows for watched video catalogs (catalog id, name, cover, description, last record time
 * and last watched episode) in a table behind the union content provider, and converts between
 * those rows and CatalogRecord objects. CREATE_TABLE_SQL defines the table. The static methods
 * read all rows newest first, read one row by catalog id, and update, insert or delete rows
 * matched on catalog id. The record time is stored as a decimal string in a TEXT column and parsed
 * back to a long on read. The read, update and insert methods report failures to ErrorReporter and
 * return an empty or default result, while delete lets exceptions reach the caller.
 */
package com.kk.union.kkyingyuk.async;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.kk.union.log.ErrorReporter;
import com.kk.union.provider.UnionProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds no instance state: every member is static, so callers use the class directly.
 */
public class CatalogRecordStore {

    public static final String TABLE_NAME = "yyk_video_catalog_record";

    private static final String DATABASE_NAME = "kkunion.db";
    /**
     * 整型id
     */
    private static final String COLUMN_ID = "_id";

    /**
     * 视频目录id
     */
    private static final String COLUMN_CATALOG_ID = "catalog_id";

    /**
     * 目录名称
     */
    private static final String COLUMN_NAME = "name";

    /**
     * 目录封面
     */
    private static final String COLUMN_COVER = "cover";

    /**
     * 目录描述
     */
    private static final String COLUMN_DESC = "desc";

    /**
     * 最近一次的记录时间
     */
    private static final String COLUMN_RECORD_TIME = "record_time";

    /**
     * 目录类型
     */
    private static final String COLUMN_CATALOG_TYPE = "catalog_type";

    /**
     * 最近观看的第几集
     */
    private static final String COLUMN_LAST_WATCH = "last_watch";

    /**
     * IF NOT EXISTS makes the statement harmless on an existing database. catalog_id has no UNIQUE
     * constraint, so whether a catalog ends up with one row depends on callers choosing between
     * insert and update. last_watch becomes 0 when an insert leaves it out.
     */
    public static final String CREATE_TABLE_SQL = "CREATE TABLE IF NOT EXISTS " +
            TABLE_NAME + " (" +
            COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            COLUMN_CATALOG_ID + " INTEGER, " +
            COLUMN_NAME + " TEXT, " +
            COLUMN_COVER + " TEXT, " +
            COLUMN_DESC + " TEXT, " +
            COLUMN_RECORD_TIME + " TEXT, " +
            COLUMN_CATALOG_TYPE + " INTEGER, " +
            COLUMN_LAST_WATCH + " INTEGER DEFAULT 0" +
            ")";

    /**
     * Mirrors a row without _id and catalog_type. A new instance has catalogId 0, lastWatch 0,
     * recordTime 0 and null strings, which is also what getCatalogRecord returns when no row
     * matches.
     */
    public static class CatalogRecord {
        public int catalogId;
        public String name;
        public String cover;
        public String desc;
        /**
         * Held as a long here but stored as its decimal text, so 1500 is written as "1500". Reads
         * turn missing or non-numeric text into 0.
         */
        public long recordTime;
        public int lastWatch;
    }

    /**
     * 获取所有的目录记录
     *
     * @param context 操作上下文
     * @return 返回所有的目录记录
     */
    public static List<CatalogRecord> getCatalogRecords(Context context) {
        // Starts empty so callers get an empty list, never null, when there are no rows or the
        // query fails.
        List<CatalogRecord> recordList = new ArrayList<>(0);
        Cursor cursor = null;
        try {
            String[] cols = new String[]{COLUMN_CATALOG_ID, COLUMN_NAME,
                    COLUMN_COVER, COLUMN_DESC, COLUMN_RECORD_TIME, COLUMN_LAST_WATCH};
            // Rows come newest first by record_time. Because that column is TEXT, SQLite compares
            // the strings, which matches numeric order only when the values have the same number
            // of digits; for example "900" sorts above "1500".
            cursor = context.getContentResolver().query(UnionProvider.YYK_VIDEO_CATALOG_RECORD_URI,
                    cols, null, null, COLUMN_RECORD_TIME + " DESC");
            // The provider may return null, and the count check also keeps moveToFirst from
            // running on an empty result.
            if (null != cursor && cursor.getCount() > 0) {
                cursor.moveToFirst();
                recordList = new ArrayList<>(cursor.getCount());
                // Column indexes are looked up once because they are the same for every row.
                int idIndex = cursor.getColumnIndex(COLUMN_CATALOG_ID);
                int nameIndex = cursor.getColumnIndex(COLUMN_NAME);
                int coverIndex = cursor.getColumnIndex(COLUMN_COVER);
                int descIndex = cursor.getColumnIndex(COLUMN_DESC);
                int recordTimeIndex = cursor.getColumnIndex(COLUMN_RECORD_TIME);
                int lastWatchIndex = cursor.getColumnIndex(COLUMN_LAST_WATCH);
                // A do-while is used because moveToFirst already placed the cursor on the first
                // row; moveToNext returns false after the last one.
                do {
                    CatalogRecord entry = new CatalogRecord();
                    entry.catalogId = cursor.getInt(idIndex);
                    entry.name = cursor.getString(nameIndex);
                    entry.cover = cursor.getString(coverIndex);
                    entry.desc = cursor.getString(descIndex);
                    try {
                        // Long.parseLong throws for null or non-numeric text such as "" or "abc".
                        // The record then gets 0 instead of the whole row being dropped.
                        entry.recordTime = Long.parseLong(cursor.getString(recordTimeIndex));
                    } catch (Exception e) {
                        entry.recordTime = 0L;
                    }
                    entry.lastWatch = cursor.getInt(lastWatchIndex);
                    recordList.add(entry);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            // Element 0 of a fresh Throwable's stack trace is this method's own frame, so the
            // report carries this file name and the line where the Throwable was built.
            StackTraceElement[] traceElements = new Throwable().getStackTrace();
            ErrorReporter.report(traceElements[0].getFileName() + ":" + traceElements[0].getLineNumber(),
                    e.toString(), "error_report_provider", "error_report_provider_key");
        } finally {
            // Runs on success and on failure, so the cursor is closed even when reading a row
            // throws.
            if (null != cursor) {
                cursor.close();
            }
        }
        // If an exception stops the loop, the list keeps the rows already added and is returned as
        // it is.
        return recordList;
    }

    /**
     * 获取某目录的记录
     *
     * @param context   操作上下文
     * @param catalogId 目录ID
     * @return 返回该目录的记录
     */
    public static CatalogRecord getCatalogRecord(Context context, int catalogId) {
        Cursor cursor = null;
        // Created up front so that a missing row or a failed query still returns a record, with
        // catalogId 0 and null strings, rather than null.
        CatalogRecord recordEntry = new CatalogRecord();
        try {
            String[] cols = new String[]{COLUMN_CATALOG_ID, COLUMN_NAME,
                    COLUMN_COVER, COLUMN_DESC, COLUMN_RECORD_TIME, COLUMN_LAST_WATCH};
            // The id is an int, so concatenating it into the selection cannot break the SQL.
            String where = COLUMN_CATALOG_ID + "=" + catalogId;
            // No ordering is given. If several rows share the catalog id, only the first one the
            // provider returns is read.
            cursor = context.getContentResolver().query(UnionProvider.YYK_VIDEO_CATALOG_RECORD_URI,
                    cols, where, null, null);
            if (null != cursor && cursor.getCount() > 0) {
                cursor.moveToFirst();
                int idIndex = cursor.getColumnIndex(COLUMN_CATALOG_ID);
                int nameIndex = cursor.getColumnIndex(COLUMN_NAME);
                int coverIndex = cursor.getColumnIndex(COLUMN_COVER);
                int descIndex = cursor.getColumnIndex(COLUMN_DESC);
                int recordTimeIndex = cursor.getColumnIndex(COLUMN_RECORD_TIME);
                int lastWatchIndex = cursor.getColumnIndex(COLUMN_LAST_WATCH);
                recordEntry.catalogId = cursor.getInt(idIndex);
                recordEntry.name = cursor.getString(nameIndex);
                recordEntry.cover = cursor.getString(coverIndex);
                recordEntry.desc = cursor.getString(descIndex);
                try {
                    recordEntry.recordTime = Long.parseLong(cursor.getString(recordTimeIndex));
                } catch (Exception e) {
                    recordEntry.recordTime = 0L;
                }
                recordEntry.lastWatch = cursor.getInt(lastWatchIndex);
            }
        } catch (Exception e) {
            // After a failure, the returned record holds whatever fields were set before the
            // exception.
            StackTraceElement[] traceElements = new Throwable().getStackTrace();
            ErrorReporter.report(traceElements[0].getFileName() + ":" + traceElements[0].getLineNumber(),
                    e.toString(), "error_report_provider", "error_report_provider_key");
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        return recordEntry;
    }

    /**
     * 更新某目录的记录
     *
     * @param context 操作上下文
     * @param record  待更新的目录记录
     * @return 是否更新成功
     */
    public static boolean updateCatalogRecord(Context context, CatalogRecord record) {
        boolean ret = false;
        try {
            ContentResolver contentResolver = context.getContentResolver();
            // All six mapped fields are written, so fields left null or 0 in the record overwrite
            // the stored values. catalog_type is not touched.
            ContentValues values = new ContentValues();
            values.put(COLUMN_CATALOG_ID, record.catalogId);
            values.put(COLUMN_NAME, record.name);
            values.put(COLUMN_COVER, record.cover);
            values.put(COLUMN_DESC, record.desc);
            // Written as text to match the TEXT column and the Long.parseLong used on read.
            values.put(COLUMN_RECORD_TIME, String.valueOf(record.recordTime));
            values.put(COLUMN_LAST_WATCH, record.lastWatch);
            // Matches every row with this catalog id, so any duplicates are all overwritten with
            // the same values.
            String where = COLUMN_CATALOG_ID + "=" + record.catalogId;
            // Returns false both when no row has that id and when the update throws.
            ret = contentResolver.update(UnionProvider.YYK_VIDEO_CATALOG_RECORD_URI, values, where, null) > 0;
        } catch (Exception e) {
            StackTraceElement[] traceElements = new Throwable().getStackTrace();
            ErrorReporter.report(traceElements[0].getFileName() + ":" + traceElements[0].getLineNumber(),
                    e.toString(), "error_report_provider", "error_report_provider_key");
        }
        return ret;
    }

    /**
     * 插入某目录的记录
     *
     * @param context 操作上下文
     * @param record  待插入的目录记录
     * @return 是否插入成功
     */
    public static boolean insertCatalogRecord(Context context, CatalogRecord record) {
        boolean ret = false;
        try {
            ContentResolver contentResolver = context.getContentResolver();
            ContentValues values = new ContentValues();
            values.put(COLUMN_CATALOG_ID, record.catalogId);
            values.put(COLUMN_NAME, record.name);
            values.put(COLUMN_COVER, record.cover);
            values.put(COLUMN_DESC, record.desc);
            values.put(COLUMN_RECORD_TIME, String.valueOf(record.recordTime));
            values.put(COLUMN_LAST_WATCH, record.lastWatch);
            // The provider returns the new row's URI, or null when nothing was inserted. No check
            // for an existing row is made, so inserting a catalog id that is already stored adds a
            // second row with it.
            ret = contentResolver.insert(UnionProvider.YYK_VIDEO_CATALOG_RECORD_URI, values) !=
                    null;
        } catch (Exception e) {
            StackTraceElement[] traceElements = new Throwable().getStackTrace();
            ErrorReporter.report(traceElements[0].getFileName() + ":" + traceElements[0].getLineNumber(),
                    e.toString(), "error_report_provider", "error_report_provider_key");
        }
        return ret;
    }

    /**
     * 删除某目录的记录
     *
     * @param context   操作上下文
     * @param catalogId 目录ID
     * @return 是否删除成功
     */
    public static boolean deleteCatalogRecord(Context context, int catalogId) {
        // Unlike the other methods there is no try/catch here, so provider exceptions reach the
        // caller.
        ContentResolver contentResolver = context.getContentResolver();
        String where = COLUMN_CATALOG_ID + "=" + catalogId;
        // Returns true when at least one row was removed; every row with this catalog id is
        // deleted.
        return contentResolver.delete(UnionProvider.YYK_VIDEO_CATALOG_RECORD_URI, where,
                null) > 0;
    }
}
