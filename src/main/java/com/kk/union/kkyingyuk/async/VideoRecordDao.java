/*
 * Stores a per-catalog list of video records in the provider's yyk_video_record table. insert adds
 * a row on every call without looking for an existing row with the same video id; deleteByVideoId
 * removes every row for an id. queryByCatalogId returns a catalog's rows ordered by
 * order_sequence, and existsInCatalog only checks whether any row for the catalog exists.
 * record_time is kept as TEXT, so insert writes the long as a string and the reader parses it
 * back.
 */
package com.kk.union.kkyingyuk.async;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.kk.union.log.ErrorReporter;
import com.kk.union.provider.UnionProvider;

import java.util.ArrayList;
import java.util.List;

public class VideoRecordDao {

    /**
     * One row of the record table; recordTime is converted to and from its TEXT column by insert
     * and queryByCatalogId.
     */
    public static class VideoRecordEntry {
        public int videoId;
        public int catalogId;
        public String name;
        public String cover;
        public String title;
        public String source;
        public String url;
        public int size;
        public int sequence;
        public int lastWatch;
        public long recordTime;
    }

    // ====== Data layer ======
    public static final String TABLE_NAME = "yyk_video_record";
    /**
     * Same layout as the history table minus the catalog name, cover and description columns, and
     * record_time is TEXT instead of an INTEGER with a default.
     */
    public static final String CREATE_TABLE_SQL = "CREATE TABLE IF NOT EXISTS "
            + TABLE_NAME + " (" + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "video_id" + " INTEGER, "
            + "catalog_id" + " INTEGER, "
            + "name" + " TEXT, "
            + "cover" + " TEXT, "
            + "title" + " TEXT, "
            + "source" + " TEXT, "
            + "url" + " TEXT, "
            + "size" + " INTEGER, "
            + "order_sequence" + " INTEGER, "
            + "last_watch" + " INTEGER DEFAULT 0, "
            + "record_time" + " TEXT)";

    private static final String DATABASE_NAME = "kkunion.db";
    private static final String COLUMN_ID = BaseColumns._ID;
    private static final String COLUMN_VIDEO_ID = "video_id";
    private static final String COLUMN_CATALOG_ID = "catalog_id";
    private static final String COLUMN_NAME = "name";
    private static final String COLUMN_COVER = "cover";
    private static final String COLUMN_TITLE = "title";
    private static final String COLUMN_SOURCE = "source";
    private static final String COLUMN_URL = "url";
    private static final String COLUMN_SIZE = "size";
    private static final String COLUMN_ORDER_SEQUENCE = "order_sequence";
    private static final String COLUMN_LAST_WATCH = "last_watch";
    private static final String COLUMN_RECORD_TIME = "record_time";

    /**
     * Returns the catalog's rows sorted by order_sequence ascending; the result is never null and
     * is empty when nothing matches.
     */
    public static List<VideoRecordEntry> queryByCatalogId(Context context, int catalogId) {
        String where = COLUMN_CATALOG_ID + "=" + catalogId;
        List<VideoRecordEntry> result = new ArrayList<>(0);
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(
                    UnionProvider.YYK_VIDEO_RECORD_URI,
                    new String[]{COLUMN_VIDEO_ID, COLUMN_CATALOG_ID, COLUMN_NAME, COLUMN_COVER,
                            COLUMN_TITLE, COLUMN_SOURCE, COLUMN_URL, COLUMN_SIZE, COLUMN_ORDER_SEQUENCE,
                            COLUMN_LAST_WATCH, COLUMN_RECORD_TIME},
                    where, null, COLUMN_ORDER_SEQUENCE + " ASC");
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                // Sized to the row count; if an exception is thrown inside the loop, the rows
                // already added are still returned.
                result = new ArrayList<>(cursor.getCount());
                // Indices are looked up by name once, before the loop, so the projection order
                // above does not matter to the reads.
                int videoIdIdx = cursor.getColumnIndex(COLUMN_VIDEO_ID);
                int catalogIdIndex = cursor.getColumnIndex(COLUMN_CATALOG_ID);
                int nameIdx = cursor.getColumnIndex(COLUMN_NAME);
                int coverIdx = cursor.getColumnIndex(COLUMN_COVER);
                int titleIdx = cursor.getColumnIndex(COLUMN_TITLE);
                int sourceIdx = cursor.getColumnIndex(COLUMN_SOURCE);
                int urlIdx = cursor.getColumnIndex(COLUMN_URL);
                int sizeIdx = cursor.getColumnIndex(COLUMN_SIZE);
                int sequenceIdx = cursor.getColumnIndex(COLUMN_ORDER_SEQUENCE);
                int lastWatchIdx = cursor.getColumnIndex(COLUMN_LAST_WATCH);
                int recordTimeIdx = cursor.getColumnIndex(COLUMN_RECORD_TIME);
                do {
                    VideoRecordEntry entry = new VideoRecordEntry();
                    entry.videoId = cursor.getInt(videoIdIdx);
                    entry.catalogId = cursor.getInt(catalogIdIndex);
                    entry.name = cursor.getString(nameIdx);
                    entry.cover = cursor.getString(coverIdx);
                    entry.title = cursor.getString(titleIdx);
                    entry.source = cursor.getString(sourceIdx);
                    entry.url = cursor.getString(urlIdx);
                    entry.size = cursor.getInt(sizeIdx);
                    entry.sequence = cursor.getInt(sequenceIdx);
                    entry.lastWatch = cursor.getInt(lastWatchIdx);
                    // record_time is stored as TEXT
                    try {
                        // A null or non-numeric string makes parseLong throw, which leaves
                        // recordTime at 0 for that row without dropping the row; e.g. "12345"
                        // parses to 12345.
                        entry.recordTime = Long.parseLong(cursor.getString(recordTimeIdx));
                    } catch (Exception e) {
                        entry.recordTime = 0;
                    }
                    result.add(entry);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            StackTraceElement ste = new Throwable().getStackTrace()[0];
            ErrorReporter.report(ste.getFileName() + ":" + ste.getLineNumber(), e.toString(),
                    "error_report_provider", "error_report_provider_key");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Adds a new row every time; it returns true when the provider returns a row Uri, false on
     * null or an exception.
     */
    public static boolean insert(Context context, VideoRecordEntry entry) {
        boolean result = false;
        try {
            ContentResolver resolver = context.getContentResolver();
            ContentValues values = new ContentValues();
            values.put(COLUMN_VIDEO_ID, entry.videoId);
            values.put(COLUMN_CATALOG_ID, entry.catalogId);
            values.put(COLUMN_NAME, entry.name);
            values.put(COLUMN_COVER, entry.cover);
            values.put(COLUMN_TITLE, entry.title);
            values.put(COLUMN_SOURCE, entry.source);
            values.put(COLUMN_URL, entry.url);
            values.put(COLUMN_SIZE, entry.size);
            values.put(COLUMN_ORDER_SEQUENCE, entry.sequence);
            values.put(COLUMN_LAST_WATCH, entry.lastWatch);
            // Stored as text to match the TEXT column, e.g. 12345 becomes "12345", which
            // queryByCatalogId parses back.
            values.put(COLUMN_RECORD_TIME, String.valueOf(entry.recordTime));
            Uri uri = resolver.insert(UnionProvider.YYK_VIDEO_RECORD_URI, values);
            if (uri != null) {
                result = true;
            }
        } catch (Exception e) {
            StackTraceElement ste = new Throwable().getStackTrace()[0];
            ErrorReporter.report(ste.getFileName() + ":" + ste.getLineNumber(), e.toString(),
                    "error_report_provider", "error_report_provider_key");
        }
        return result;
    }

    /**
     * Removes all rows for the video id and reports whether any were deleted; unlike the other
     * methods here it has no try/catch, so provider exceptions reach the caller.
     */
    public static boolean deleteByVideoId(Context context, int videoId) {
        ContentResolver resolver = context.getContentResolver();
        String where = COLUMN_VIDEO_ID + "=" + videoId;
        int nums = resolver.delete(UnionProvider.YYK_VIDEO_RECORD_URI, where, null);
        return (nums > 0);
    }

    /**
     * Only video_id is projected because just the row count is checked; false also covers a null
     * cursor and a failed query.
     */
    public static boolean existsInCatalog(Context context, int catalogId) {
        String[] projection = {COLUMN_VIDEO_ID};
        String where = COLUMN_CATALOG_ID + "=" + catalogId;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(
                    UnionProvider.YYK_VIDEO_RECORD_URI,
                    projection, where, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                return true;
            }
            return false;
        } catch (Exception e) {
            StackTraceElement ste = new Throwable().getStackTrace()[0];
            ErrorReporter.report(ste.getFileName() + ":" + ste.getLineNumber(), e.toString(),
                    "error_report_provider", "error_report_provider_key");
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

}
