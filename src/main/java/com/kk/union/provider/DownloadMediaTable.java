/*
 * Reads and writes rows of the download_media table through the app's own content provider at
 * UnionProvider.DOWNLOAD_MEDIA_URI, using the download URL as the row key for lookups and updates.
 * Each method builds its SQL selection by escaping the URL with DatabaseUtils.sqlEscapeString.
 * Each one catches every exception, reports a file:line tag with the message to ErrorReporter, and
 * returns a default (an empty info object or false) instead of throwing. DownloadMediaInfo is the
 * plain holder passed in and out. insert does not look for an existing row, so the caller decides
 * between insert and update.
 */
package com.kk.union.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.text.TextUtils;

import com.kk.union.log.ErrorReporter;
import com.kk.union.util.Logger2;

public class DownloadMediaTable {
    public static final String TABLE_NAME = "download_media";
    /**
     * The quoted table name and IF NOT EXISTS let this statement run against a database that
     * already has the table. Of these columns, this class only reads or writes the name, size,
     * URL, downloaded size and cover URL.
     */
    public static final String CREATE_TABLE_SQL = "CREATE TABLE IF NOT EXISTS " + "\"" + TABLE_NAME + "\"" + "("
            + " _id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + " resource_name TEXT,"
            + " resource_size INTEGER,"
            + " download_url TEXT,"
            + " local_downloaded_size INTEGER,"
            + " icon blob,"
            + " cover_url TEXT,"
            + " reserved_text_1 TEXT,"
            + " reserved_text_2 TEXT,"
            + " reserved_text_3 TEXT,"
            + " reserved_text_4 TEXT,"
            + " reserved_text_5 TEXT,"
            + " reserved_text_6 TEXT,"
            + " reserved_text_7 TEXT,"
            + " reserved_text_8 TEXT,"
            + " reserved_text_9 TEXT,"
            + " reserved_text_10 TEXT"
            + ")";
    private static final String COLUMN_ID = "_id";
    private static final String COLUMN_RESOURCE_NAME = "resource_name";
    private static final String COLUMN_RESOURCE_SIZE = "resource_size";
    private static final String COLUMN_DOWNLOAD_URL = "download_url";
    private static final String COLUMN_LOCAL_DOWNLOADED_SIZE = "local_downloaded_size";
    private static final String COLUMN_ICON = "icon";
    private static final String COLUMN_COVER_URL = "cover_url";
    private static final String COLUMN_RESERVED_TEXT_1 = "reserved_text_1";
    private static final String COLUMN_RESERVED_TEXT_2 = "reserved_text_2";
    private static final String COLUMN_RESERVED_TEXT_3 = "reserved_text_3";
    private static final String COLUMN_RESERVED_TEXT_4 = "reserved_text_4";
    private static final String COLUMN_RESERVED_TEXT_5 = "reserved_text_5";
    private static final String COLUMN_RESERVED_TEXT_6 = "reserved_text_6";
    private static final String COLUMN_RESERVED_TEXT_7 = "reserved_text_7";
    private static final String COLUMN_RESERVED_TEXT_8 = "reserved_text_8";
    private static final String COLUMN_RESERVED_TEXT_9 = "reserved_text_9";
    private static final String COLUMN_RESERVED_TEXT_10 = "reserved_text_10";


    /**
     * Returns the first row whose download_url equals downloadUrl. When nothing matches or the
     * query throws, it returns a fresh DownloadMediaInfo with null strings and zero sizes, so a
     * caller checks a field such as downloadUrl, not the reference, to see whether a row was
     * found.
     */
    public static DownloadMediaInfo queryByDownloadUrl(Context context, String downloadUrl) {
        DownloadMediaInfo downloadMediaInfo = new DownloadMediaInfo();
        String[] projection = {COLUMN_RESOURCE_NAME, COLUMN_RESOURCE_SIZE,
                COLUMN_LOCAL_DOWNLOADED_SIZE, COLUMN_DOWNLOAD_URL, COLUMN_COVER_URL
        };
        // String.valueOf turns a null URL into the text null, which is then matched as that text.
        // sqlEscapeString wraps the value in single quotes and doubles any quote inside it, e.g.
        // a'b becomes 'a''b', so the URL is compared as a literal.
        String select = COLUMN_DOWNLOAD_URL + " = " + DatabaseUtils.sqlEscapeString(String.valueOf(downloadUrl));
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(UnionProvider.DOWNLOAD_MEDIA_URI, projection, select, null, null);
            // The getCount check keeps moveToFirst from running on an empty result; only the first
            // row is copied even if several rows share the URL.
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                //资源名称
                int nameIndex = cursor.getColumnIndex(COLUMN_RESOURCE_NAME);
                //资源大小
                int resourceSizeIndex = cursor.getColumnIndex(COLUMN_RESOURCE_SIZE);
                //下载链接
                int downloadUrlIndex = cursor.getColumnIndex(COLUMN_DOWNLOAD_URL);
                //已下载的大小
                int localDownloadSizeIndex = cursor.getColumnIndex(COLUMN_LOCAL_DOWNLOADED_SIZE);
                int coverUrlIndex = cursor.getColumnIndex(COLUMN_COVER_URL);
                downloadMediaInfo.resourceName = cursor.getString(nameIndex);
                downloadMediaInfo.resourceSize = cursor.getInt(resourceSizeIndex);
                downloadMediaInfo.downloadUrl = cursor.getString(downloadUrlIndex);
                downloadMediaInfo.localDownloadedSize = cursor.getInt(localDownloadSizeIndex);
                downloadMediaInfo.coverUrl = cursor.getString(coverUrlIndex);
            }
        } catch (Exception e) {
            // Element 0 of a fresh Throwable's stack trace is this method at this line, which
            // gives a file:line tag that identifies the failing call in the report.
            StackTraceElement ste = new Throwable().getStackTrace()[0];
            String tip = ste.getFileName() + ":" + ste.getLineNumber();
            ErrorReporter.logError(tip, e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return downloadMediaInfo;
    }

    /**
     * Rejects a null info or an empty URL before calling the provider, because the URL is the key
     * that update and queryByDownloadUrl later select by. Returns true only when the provider
     * hands back a row Uri; UnionProvider returns null when the new row id is not positive.
     */
    public static boolean insert(Context context, DownloadMediaInfo info) {
        if (info == null || TextUtils.isEmpty(info.downloadUrl)) {
            Logger2.trace();
            return false;
        }
        boolean result = false;
        try {
            ContentResolver resolver = context.getContentResolver();
            ContentValues values = new ContentValues();
            values.put(COLUMN_RESOURCE_NAME, info.resourceName);
            values.put(COLUMN_RESOURCE_SIZE, info.resourceSize);
            values.put(COLUMN_DOWNLOAD_URL, info.downloadUrl);
            values.put(COLUMN_LOCAL_DOWNLOADED_SIZE, info.localDownloadedSize);
            values.put(COLUMN_COVER_URL, info.coverUrl);
            Uri uri = resolver.insert(UnionProvider.DOWNLOAD_MEDIA_URI, values);
            if (uri != null) {
                result = true;
            }
        } catch (Exception e) {
            StackTraceElement ste = new Throwable().getStackTrace()[0];
            String tip = ste.getFileName() + ":" + ste.getLineNumber();
            ErrorReporter.logError(tip, e.toString());
        }
        return result;
    }

    /**
     * Overwrites the five mapped columns of every row whose download_url equals info.downloadUrl,
     * writing the URL back unchanged. A false result means either that no row matched or that an
     * exception was caught and logged.
     */
    public static boolean update(Context context, DownloadMediaInfo info) {
        if (info == null || TextUtils.isEmpty(info.downloadUrl)) {
            Logger2.trace();
            return false;
        }
        boolean result = false;
        try {
            ContentResolver resolver = context.getContentResolver();
            ContentValues values = new ContentValues();
            values.put(COLUMN_RESOURCE_NAME, info.resourceName);
            values.put(COLUMN_RESOURCE_SIZE, info.resourceSize);
            values.put(COLUMN_DOWNLOAD_URL, info.downloadUrl);
            values.put(COLUMN_LOCAL_DOWNLOADED_SIZE, info.localDownloadedSize);
            values.put(COLUMN_COVER_URL, info.coverUrl);
            String select = COLUMN_DOWNLOAD_URL + " = " + DatabaseUtils.sqlEscapeString(String.valueOf(info.downloadUrl));
            int updateNum = resolver.update(UnionProvider.DOWNLOAD_MEDIA_URI, values, select, null);
            if (updateNum > 0) {
                result = true;
            }
        } catch (Exception e) {
            StackTraceElement ste = new Throwable().getStackTrace()[0];
            String tip = ste.getFileName() + ":" + ste.getLineNumber();
            ErrorReporter.logError(tip, e.toString());
        }
        return result;
    }

    /**
     * Changes only local_downloaded_size on rows matching downloadUrl and leaves the other columns
     * as stored. Unlike update, it has no empty-URL check, and a null URL becomes the text null in
     * the selection.
     */
    public static boolean updateDownloadedSize(Context context, String downloadUrl, int localDownloadedSize) {
        boolean result = false;
        try {
            ContentResolver resolver = context.getContentResolver();
            ContentValues values = new ContentValues();
            values.put(COLUMN_LOCAL_DOWNLOADED_SIZE, localDownloadedSize);
            String where = COLUMN_DOWNLOAD_URL + "= " + DatabaseUtils.sqlEscapeString(String.valueOf(downloadUrl));
            int updateNum = resolver.update(UnionProvider.DOWNLOAD_MEDIA_URI, values, where, null);
            if (updateNum > 0) {
                result = true;
            }
        } catch (Exception e) {
            StackTraceElement ste = new Throwable().getStackTrace()[0];
            String tip = ste.getFileName() + ":" + ste.getLineNumber();
            ErrorReporter.logError(tip, e.toString());
        }
        return result;
    }

    /**
     * Mutable holder for one row; equals compares only downloadUrl.
     */
    public static class DownloadMediaInfo {
        public String resourceName;
        public int resourceSize;
        public String downloadUrl;
        public int localDownloadedSize;
        public byte[] icon;
        public String coverUrl;

        @Override
        public boolean equals(Object o) {
            if (o != null && o instanceof DownloadMediaInfo) {
                DownloadMediaInfo compareObj = (DownloadMediaInfo) o;
                // An instance whose URL is null or empty is never equal to any object. Otherwise
                // it equals any DownloadMediaInfo with the same URL, whatever its other fields
                // hold.
                if (!TextUtils.isEmpty(this.downloadUrl) && this.downloadUrl.equals(compareObj.downloadUrl)) {
                    return true;
                }
            }
            return false;
        }
    }
}
