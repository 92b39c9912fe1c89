/*
 * Stores and reads local recording entries through the content provider at
 * UnionProvider.LOCAL_RECORD_URI, turning rows of the local_record table into LocalRecordInfo
 * objects and back. Callers create the table with createTableSql and insert a record once its
 * audio file exists on disk. They later attach server vid and sha values by row id, and read or
 * delete rows by kewen id, time or row id. Every method catches any exception, reports it through
 * ErrorReporter and returns an empty list, false or 0 instead of throwing. Both readers close
 * their cursor in a finally block.
 */
package com.kk.union.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.kk.union.kkyuwen.entity.LocalRecordInfo;
import com.kk.union.log.ErrorReporter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds no instance state, only static helpers over the provider. A row must already exist before
 * updateVidAndSha or a delete can change anything.
 */
public class LocalRecordTable {
    private static final String logTag = "LocalRecordTable";
    public static final String tableName = "local_record";
    /**
     * SQLite row id. insertRecordAndGetId returns it, and updateVidAndSha and deleteRecordById
     * select by it.
     */
    private static final String idColumn = "_id";
    private static final String kewenIdColumn = "kewen_id";
    private static final String renameColumn = "rename";
    private static final String localFileColumn = "local_file";
    private static final String recordDurationColumn = "record_duration";
    private static final String recordTimeColumn = "record_time";
    private static final String vidValueColumn = "vid_value";
    private static final String shaValueColumn = "sha_value";

    /**
     * The table name is quoted and the statement uses IF NOT EXISTS, so running it against a
     * database that already has the table leaves that table and its rows as they are. No column is
     * NOT NULL or UNIQUE; the insert methods do the only checks.
     */
    public static final String createTableSql = "CREATE TABLE IF NOT EXISTS \"" + tableName + "\"(" +
            " " + idColumn + " INTEGER PRIMARY KEY AUTOINCREMENT," +
            " " + kewenIdColumn + " INTEGER," +
            " " + renameColumn + " TEXT," +
            " " + localFileColumn + " TEXT," +
            " " + recordDurationColumn + " INTEGER," +
            " " + recordTimeColumn + " TEXT," +
            " " + vidValueColumn + " TEXT," +
            " " + shaValueColumn + " TEXT)";

    /**
     * Returns every row, sorted by record_time descending. That column is TEXT, so the order is
     * string order and matches time order only when all stored times share one fixed-width format.
     * A null cursor, an empty table or a failure gives an empty list. A failure partway through
     * returns the rows built so far.
     */
    public static List<LocalRecordInfo> getRecords(Context context) {
        List<LocalRecordInfo> list = new ArrayList<>();
        Cursor cursor = null;
        // All eight columns are requested. The indexes below are looked up by name, so the order
        // here does not matter.
        String column[] = new String[]{idColumn, kewenIdColumn, renameColumn, localFileColumn, recordDurationColumn,
            recordTimeColumn, vidValueColumn, shaValueColumn};
        try {
            cursor = context.getContentResolver().query(UnionProvider.LOCAL_RECORD_URI, column, null, null, recordTimeColumn + " DESC");
            // The count check keeps moveToFirst and the do-while from reading an empty cursor; the
            // loop body runs once per row.
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                // Indexes are resolved once, before the loop, rather than once per row.
                int idIndex = cursor.getColumnIndex(idColumn);
                int kewenIdIndex = cursor.getColumnIndex(kewenIdColumn);
                int renameIndex = cursor.getColumnIndex(renameColumn);
                int localFileIndex = cursor.getColumnIndex(localFileColumn);
                int durationIndex = cursor.getColumnIndex(recordDurationColumn);
                int timeIndex = cursor.getColumnIndex(recordTimeColumn);
                int vidIndex = cursor.getColumnIndex(vidValueColumn);
                int shaIndex = cursor.getColumnIndex(shaValueColumn);
                do {
                    LocalRecordInfo localRecordInfo = new LocalRecordInfo();
                    localRecordInfo.id = cursor.getInt(idIndex);
                    localRecordInfo.kewenId = cursor.getInt(kewenIdIndex);
                    localRecordInfo.rename = cursor.getString(renameIndex);
                    localRecordInfo.localFile = cursor.getString(localFileIndex);
                    localRecordInfo.recordDuration = cursor.getInt(durationIndex);
                    localRecordInfo.recordTime = cursor.getString(timeIndex);
                    localRecordInfo.serverVid = cursor.getString(vidIndex);
                    localRecordInfo.serverSha = cursor.getString(shaIndex);
                    list.add(localRecordInfo);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            // The Throwable is created inside this method, so frame 0 is this catch block. The
            // report key is this file's name and the line of that construction, not the place the
            // exception came from.
            StackTraceElement element = new Throwable().getStackTrace()[0];
            ErrorReporter.report(element.getFileName() + ":" + element.getLineNumber(), e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * Same mapping and newest-first order as getRecords, limited to one kewen id. The filter is
     * built from an int, so a value such as -3 gives the clause kewen_id=-3 and matches nothing if
     * no such rows exist.
     */
    public static List<LocalRecordInfo> getRecordsByKewenId(Context context, int kewenId) {
        List<LocalRecordInfo> list = new ArrayList<>();
        Cursor cursor = null;
        String column[] = new String[]{idColumn, kewenIdColumn, renameColumn, localFileColumn, recordDurationColumn,
            recordTimeColumn, vidValueColumn, shaValueColumn};
        String selection = kewenIdColumn + "=" + kewenId;
        try {
            cursor = context.getContentResolver().query(UnionProvider.LOCAL_RECORD_URI, column, selection, null, recordTimeColumn + " DESC");
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                int idIndex = cursor.getColumnIndex(idColumn);
                int kewenIdIndex = cursor.getColumnIndex(kewenIdColumn);
                int renameIndex = cursor.getColumnIndex(renameColumn);
                int localFileIndex = cursor.getColumnIndex(localFileColumn);
                int durationIndex = cursor.getColumnIndex(recordDurationColumn);
                int timeIndex = cursor.getColumnIndex(recordTimeColumn);
                int vidIndex = cursor.getColumnIndex(vidValueColumn);
                int shaIndex = cursor.getColumnIndex(shaValueColumn);
                do {
                    LocalRecordInfo localRecordInfo = new LocalRecordInfo();
                    localRecordInfo.id = cursor.getInt(idIndex);
                    localRecordInfo.kewenId = cursor.getInt(kewenIdIndex);
                    localRecordInfo.rename = cursor.getString(renameIndex);
                    localRecordInfo.localFile = cursor.getString(localFileIndex);
                    localRecordInfo.recordDuration = cursor.getInt(durationIndex);
                    localRecordInfo.recordTime = cursor.getString(timeIndex);
                    localRecordInfo.serverVid = cursor.getString(vidIndex);
                    localRecordInfo.serverSha = cursor.getString(shaIndex);
                    list.add(localRecordInfo);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            StackTraceElement element = new Throwable().getStackTrace()[0];
            ErrorReporter.report(element.getFileName() + ":" + element.getLineNumber(), e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * Rejects the entry without calling the provider unless it is non-null, has a positive kewenId
     * and names a local file that exists right now. The id field is not written, so AUTOINCREMENT
     * assigns a new row id and saving the same entry twice makes two rows. Returns true only when
     * the provider hands back a non-null Uri.
     */
    public static boolean insertRecord(Context context, LocalRecordInfo entry) {
        boolean ret = false;
        if (entry == null || entry.kewenId <= 0 || TextUtils.isEmpty(entry.localFile) || !(new File(entry.localFile)).exists()) {
            return ret;
        }
        try {
            ContentResolver contentResolver = context.getContentResolver();
            ContentValues values = new ContentValues();
            values.put(kewenIdColumn, entry.kewenId);
            values.put(renameColumn, entry.rename);
            values.put(localFileColumn, entry.localFile);
            values.put(recordDurationColumn, entry.recordDuration);
            values.put(recordTimeColumn, entry.recordTime);
            values.put(vidValueColumn, entry.serverVid);
            values.put(shaValueColumn, entry.serverSha);
            Uri uri = contentResolver.insert(UnionProvider.LOCAL_RECORD_URI, values);
            if (uri != null) {
                ret = true;
                // Logged only on success; a failed insert is logged only through ErrorReporter if
                // it throws.
                Log.d(logTag, "add Local record ret=" + ret);
            }
        } catch (Exception e) {
            StackTraceElement element = new Throwable().getStackTrace()[0];
            ErrorReporter.report(element.getFileName() + ":" + element.getLineNumber(), e.toString());
        }
        return ret;
    }

    /**
     * Same checks and column values as insertRecord, but returns the new row id. It returns 0 on
     * rejection, a null Uri or any failure; SQLite AUTOINCREMENT ids start at 1, so 0 never names
     * a real row.
     */
    public static int insertRecordAndGetId(Context context, LocalRecordInfo entry) {
        int recordId = 0;
        if (entry == null || entry.kewenId <= 0 || TextUtils.isEmpty(entry.localFile) || !(new File(entry.localFile)).exists()) {
            return recordId;
        }
        try {
            ContentResolver contentResolver = context.getContentResolver();
            ContentValues values = new ContentValues();
            values.put(kewenIdColumn, entry.kewenId);
            values.put(renameColumn, entry.rename);
            values.put(localFileColumn, entry.localFile);
            values.put(recordDurationColumn, entry.recordDuration);
            values.put(recordTimeColumn, entry.recordTime);
            values.put(vidValueColumn, entry.serverVid);
            values.put(shaValueColumn, entry.serverSha);
            Uri uri = contentResolver.insert(UnionProvider.LOCAL_RECORD_URI, values);
            if (uri != null) {
                String url = uri.toString();
                // Takes the text after the last slash of the returned Uri; a Uri ending in /42
                // gives "42" and then 42. If that last segment is not a number, parseInt throws,
                // the catch reports it and the method returns 0.
                String id = url.substring(url.lastIndexOf("/") + 1, url.length());
                recordId = Integer.parseInt(id);
            }
        } catch (Exception e) {
            StackTraceElement element = new Throwable().getStackTrace()[0];
            ErrorReporter.report(element.getFileName() + ":" + element.getLineNumber(), e.toString());
        }
        return recordId;
    }

    /**
     * A null or empty vid returns false without touching the provider. sha is stored as given,
     * even null. Returns true when at least one row has this id; an unknown id gives 0 updated
     * rows and false.
     */
    public static boolean updateVidAndSha(Context context, int recordId, String vid, String sha) {
        int status = 0;
        if (TextUtils.isEmpty(vid)) {
            return false;
        }
        // Matches on the row id returned by insertRecordAndGetId, not on the kewen id.
        String selection = idColumn + "=" + recordId;
        ContentValues values = new ContentValues();
        values.put(vidValueColumn, vid);
        values.put(shaValueColumn, sha);
        try {
            status = context.getContentResolver().update(UnionProvider.LOCAL_RECORD_URI, values, selection, null);
        } catch (Exception e) {
            StackTraceElement element = new Throwable().getStackTrace()[0];
            ErrorReporter.report(element.getFileName() + ":" + element.getLineNumber(), e.toString());
        }
        return (status > 0);
    }

    /**
     * Deletes every row that has both this kewen id and this exact time text, so duplicates made
     * by repeated inserts all go together. Returns true if at least one row was removed.
     */
    public static boolean deleteRecordByKewenIdAndTime(Context context, int kewenId, String time) {
        boolean ret = false;
        try {
            // the time is bound as an argument so quotes in it cannot alter the statement
            String selection = kewenIdColumn + "=" + kewenId + " AND " + recordTimeColumn + "=?";
            // String.valueOf turns a null time into the text "null", so a null argument matches
            // only rows whose time is that literal text.
            int status = context.getContentResolver().delete(UnionProvider.LOCAL_RECORD_URI, selection,
                    new String[]{String.valueOf(time)});
            if (status > 0) {
                ret = true;
            }
        } catch (Exception e) {
            StackTraceElement element = new Throwable().getStackTrace()[0];
            ErrorReporter.report(element.getFileName() + ":" + element.getLineNumber(), e.toString());
        }
        return ret;
    }

    /**
     * Deletes the single row with this row id. Returns false when no row matched or the delete
     * threw.
     */
    public static boolean deleteRecordById(Context context, int recordId) {
        boolean ret = false;
        try {
            String selection = idColumn + "=" + recordId;
            int status = context.getContentResolver().delete(UnionProvider.LOCAL_RECORD_URI, selection, null);
            if (status > 0) {
                ret = true;
            }
        } catch (Exception e) {
            StackTraceElement element = new Throwable().getStackTrace()[0];
            ErrorReporter.report(element.getFileName() + ":" + element.getLineNumber(), e.toString());
        }
        return ret;
    }
}
