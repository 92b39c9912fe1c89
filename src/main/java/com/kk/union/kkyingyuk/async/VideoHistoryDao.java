/*
 * Keeps one playback-history row per video id in the provider's yyk_video_history table and reads
 * those rows back as VideoHistoryEntry objects. save asks hasVideo whether a row for the id
 * exists, then either updates it or inserts a new one; both writes build their values with
 * toContentValues. The readers getRecent, getLatest and findByCatalogId query ALL_COLUMNS, newest
 * record_time first, and turn each row into an entry with fromCursor, which reads by fixed
 * position. Each provider call catches its exceptions, reports them through ErrorReporter and
 * returns false, 0, null or an empty list instead of throwing.
 */
package com.kk.union.kkyingyuk.async;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.kk.union.kkyingyuk.bean.YykVideoItem;
import com.kk.union.log.ErrorReporter;
import com.kk.union.provider.UnionProvider;

import java.util.ArrayList;

public class VideoHistoryDao {

    /**
     * In-memory form of one history row; each field maps to the column of the same meaning, and
     * recordTime is the value the readers sort on, newest first.
     */
    public static class VideoHistoryEntry {
        public int videoId;
        public int catalogId;
        public String catalogName;
        public String catalogCover;
        public String catalogDesc;
        public String name;
        public String cover;
        public String title;
        public String source;
        public String url;
        public int size;
        public int sequence;
        public int lastWatch;
        public long recordTime;

        /**
         * Copies only the playback fields into a YykVideoItem; catalogName, catalogCover,
         * catalogDesc and recordTime are not carried over.
         */
        public YykVideoItem toYykVideoItem() {
            YykVideoItem item = new YykVideoItem();
            item.id = videoId;
            item.catalogId = catalogId;
            item.name = name;
            item.cover = cover;
            item.title = title;
            item.uri = url;
            item.size = size;
            item.source = source;
            item.sequence = sequence;
            item.mLastWatch = lastWatch;
            return item;
        }
    }

    // ====== Data layer ======
    public static final String TABLE_NAME = "yyk_video_history";
    /**
     * Schema for the history table; last_watch and record_time default to 0, and record_time is
     * INTEGER here so it sorts numerically.
     */
    public static final String CREATE_TABLE_SQL = "CREATE TABLE IF NOT EXISTS "
            + TABLE_NAME + " (" + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "video_id" + " INTEGER, "
            + "catalog_id" + " INTEGER, "
            + "catalog_name" + " TEXT, "
            + "catalog_cover" + " TEXT, "
            + "catalog_desc" + " TEXT, "
            + "name" + " TEXT, "
            + "cover" + " TEXT, "
            + "title" + " TEXT, "
            + "source" + " TEXT, "
            + "url" + " TEXT, "
            + "size" + " INTEGER, "
            + "order_sequence" + " INTEGER, "
            + "last_watch" + " INTEGER DEFAULT 0, "
            + "record_time" + " INTEGER DEFAULT 0)";

    private static final String DATABASE_NAME = "kkunion.db";
    private static final String COLUMN_ID = BaseColumns._ID;
    private static final String COLUMN_VIDEO_ID = "video_id";
    private static final String COLUMN_CATALOG_ID = "catalog_id";
    private static final String COLUMN_CATALOG_NAME = "catalog_name";
    private static final String COLUMN_CATALOG_COVER = "catalog_cover";
    private static final String COLUMN_CATALOG_DESC = "catalog_desc";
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
     * Positions of each column inside ALL_COLUMNS, used by fromCursor; changing the order of
     * ALL_COLUMNS without changing these makes fromCursor read the wrong columns.
     */
    private static final int ID_INDEX = 0;
    private static final int VIDEO_ID_INDEX = 1;
    private static final int CATALOG_ID_INDEX = 2;
    private static final int CATALOG_NAME_INDEX = 3;
    private static final int CATALOG_COVER_INDEX = 4;
    private static final int CATALOG_DESC_INDEX = 5;
    private static final int NAME_INDEX = 6;
    private static final int COVER_INDEX = 7;
    private static final int TITLE_INDEX = 8;
    private static final int SOURCE_INDEX = 9;
    private static final int URL_INDEX = 10;
    private static final int SIZE_INDEX = 11;
    private static final int ORDER_SEQUENCE_INDEX = 12;
    private static final int LAST_WATCH_INDEX = 13;
    private static final int RECORD_TIME_INDEX = 14;
    private static final int EXTRA_INDEX = 15;
    private static final String[] ALL_COLUMNS = {COLUMN_ID, COLUMN_VIDEO_ID, COLUMN_CATALOG_ID,
            COLUMN_CATALOG_NAME, COLUMN_CATALOG_COVER, COLUMN_CATALOG_DESC,
            COLUMN_NAME, COLUMN_COVER, COLUMN_TITLE,
            COLUMN_SOURCE, COLUMN_URL, COLUMN_SIZE,
            COLUMN_ORDER_SEQUENCE, COLUMN_LAST_WATCH, COLUMN_RECORD_TIME};

    private static final String[] VIDEO_ID_COLUMNS = {COLUMN_VIDEO_ID};

    /**
     * Upsert keyed on videoId. If hasVideo fails with an exception it returns false, so save falls
     * through to insert.
     */
    public static boolean save(Context context, VideoHistoryEntry entry) {
        if (hasVideo(context, entry.videoId)) {
            return update(context, entry);
        }
        return insert(context, entry);
    }

    public static boolean hasVideo(Context context, int videoId) {
        // videoId is an int, so it is concatenated straight into the selection with no selection
        // arguments.
        String where = COLUMN_VIDEO_ID + "=" + videoId;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(
                    UnionProvider.YYK_VIDEO_HISTORY_URI, VIDEO_ID_COLUMNS, where, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                return true;
            }
            return false;
        } catch (Exception e) {
            // Frame 0 of a fresh Throwable is this method at this line, so the report names the
            // catch block's location rather than where the exception was thrown; the same pattern
            // repeats in every catch below.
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

    /**
     * Rewrites every column of each row with the entry's videoId; it returns true only when at
     * least one row changed and false when none matched or the call threw.
     */
    private static boolean update(Context context, VideoHistoryEntry entry) {
        boolean result = false;
        String where = COLUMN_VIDEO_ID + "=" + entry.videoId;
        try {
            ContentResolver resolver = context.getContentResolver();
            ContentValues values = toContentValues(entry);
            int nums = resolver.update(UnionProvider.YYK_VIDEO_HISTORY_URI, values, where, null);
            if (nums > 0) {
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
     * Succeeds when the provider hands back a row Uri; a null Uri or an exception yields false.
     */
    private static boolean insert(Context context, VideoHistoryEntry entry) {
        boolean result = false;
        try {
            ContentResolver resolver = context.getContentResolver();
            ContentValues values = toContentValues(entry);
            Uri uri = resolver.insert(UnionProvider.YYK_VIDEO_HISTORY_URI, values);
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
     * Passes no selection, so every history row is targeted; the provider's deleted-row count is
     * returned, or 0 on failure.
     */
    public static int deleteAll(Context context) {
        try {
            return context.getContentResolver().delete(UnionProvider.YYK_VIDEO_HISTORY_URI, null, null);
        } catch (Exception e) {
            StackTraceElement ste = new Throwable().getStackTrace()[0];
            ErrorReporter.report(ste.getFileName() + ":" + ste.getLineNumber(), e.toString(),
                    "error_report_provider", "error_report_provider_key");
            return 0;
        }
    }

    /**
     * Returns up to count entries, newest record_time first; the list is never null and is empty
     * when nothing matches or the query fails.
     */
    public static ArrayList<VideoHistoryEntry> getRecent(Context context, int count) {
        ArrayList<VideoHistoryEntry> entries = new ArrayList<>();
        // A count of 0 or below means effectively all rows, capped at 99999.
        if (count <= 0) {
            count = 99999;
        }
        // The LIMIT is appended to the sort-order string, e.g. count 5 gives "record_time desc
        // limit 5", so it only takes effect if the provider puts sortOrder into the SQL ORDER BY
        // clause.
        String sortOrder = COLUMN_RECORD_TIME + " desc limit " + count;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(
                    UnionProvider.YYK_VIDEO_HISTORY_URI, ALL_COLUMNS, null, null, sortOrder);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    entries.add(fromCursor(cursor));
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
        return entries;
    }

    /**
     * Asks getRecent for one row and returns it, or null when the table is empty or the query
     * failed.
     */
    public static VideoHistoryEntry getLatest(Context context) {
        final ArrayList<VideoHistoryEntry> arrayList = getRecent(context, 1);
        if (!arrayList.isEmpty()) {
            final VideoHistoryEntry ret = arrayList.get(0);
            arrayList.clear();
            return ret;
        }
        return null;
    }

    /**
     * Returns the most recently recorded entry whose catalog_id matches, or null when there is
     * none or the query throws.
     */
    public static VideoHistoryEntry findByCatalogId(Context context, int catalogId) {
        String where = COLUMN_CATALOG_ID + "=" + catalogId;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(
                    UnionProvider.YYK_VIDEO_HISTORY_URI,
                    ALL_COLUMNS, where, null, COLUMN_RECORD_TIME + " desc limit 1");
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                return fromCursor(cursor);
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
        return null;
    }

    public static final int NEAR_THRESHOLD = 1000;

    /**
     * True when the two values differ by less than NEAR_THRESHOLD, e.g. 5000 and 5999 (difference
     * 999) are close, 5000 and 6000 are not.
     */
    public static boolean isClose(int src, int target) {
        return Math.abs(target - src) < NEAR_THRESHOLD;
    }

    public static final int LARGE_ID_THRESHOLD = 10000;
    /**
     * Strictly greater: 10000 gives false, 10001 gives true.
     */
    public static boolean isOverThreshold(int src) {
        return src > LARGE_ID_THRESHOLD;
    }

    /**
     * Puts all fourteen data columns, null strings included, so an update overwrites every stored
     * field of the row rather than only the non-null ones.
     */
    private static ContentValues toContentValues(VideoHistoryEntry entry) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_VIDEO_ID, entry.videoId);
        values.put(COLUMN_CATALOG_ID, entry.catalogId);
        values.put(COLUMN_CATALOG_NAME, entry.catalogName);
        values.put(COLUMN_CATALOG_COVER, entry.catalogCover);
        values.put(COLUMN_CATALOG_DESC, entry.catalogDesc);
        values.put(COLUMN_NAME, entry.name);
        values.put(COLUMN_COVER, entry.cover);
        values.put(COLUMN_TITLE, entry.title);
        values.put(COLUMN_SOURCE, entry.source);
        values.put(COLUMN_URL, entry.url);
        values.put(COLUMN_SIZE, entry.size);
        values.put(COLUMN_ORDER_SEQUENCE, entry.sequence);
        values.put(COLUMN_LAST_WATCH, entry.lastWatch);
        values.put(COLUMN_RECORD_TIME, entry.recordTime);
        return values;
    }

    // Reads by position; the cursor must be queried with ALL_COLUMNS.
    private static VideoHistoryEntry fromCursor(Cursor cursor) {
        // If a column read throws, the entry is still returned with the fields read so far and
        // defaults (0 or null) for the rest.
        VideoHistoryEntry entry = new VideoHistoryEntry();
        try {
            entry.videoId = cursor.getInt(VIDEO_ID_INDEX);
            entry.catalogId = cursor.getInt(CATALOG_ID_INDEX);
            entry.catalogName = cursor.getString(CATALOG_NAME_INDEX);
            entry.catalogCover = cursor.getString(CATALOG_COVER_INDEX);
            entry.catalogDesc = cursor.getString(CATALOG_DESC_INDEX);
            entry.name = cursor.getString(NAME_INDEX);
            entry.cover = cursor.getString(COVER_INDEX);
            entry.title = cursor.getString(TITLE_INDEX);
            entry.source = cursor.getString(SOURCE_INDEX);
            entry.url = cursor.getString(URL_INDEX);
            entry.size = cursor.getInt(SIZE_INDEX);
            entry.sequence = cursor.getInt(ORDER_SEQUENCE_INDEX);
            entry.lastWatch = cursor.getInt(LAST_WATCH_INDEX);
            // getLong because record_time is an INTEGER column holding a long; getInt could
            // truncate it.
            entry.recordTime = cursor.getLong(RECORD_TIME_INDEX);
        } catch (Exception e) {
            StackTraceElement ste = new Throwable().getStackTrace()[0];
            ErrorReporter.report(ste.getFileName() + ":" + ste.getLineNumber(), e.toString(),
                    "error_report_provider", "error_report_provider_key");
        }
        return entry;
    }
}
