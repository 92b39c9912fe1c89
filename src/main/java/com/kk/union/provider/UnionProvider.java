/*
 * A ContentProvider under the authority com.kk.union that routes each content Uri to one SQLite
 * table and forwards the call to a shared UnionDatabaseHelper. URI_MATCHER turns an exact path
 * such as download into an integer code, and getTableName turns that code into a table name.
 * query, insert, update, delete and bulkInsert do their work only when that name is non-empty.
 * insert, update and delete call notifyChange on the request Uri afterwards; bulkInsert does not.
 * The helper is created in onCreate and held in a static field, so the other methods depend on
 * onCreate having run first.
 */
package com.kk.union.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.kk.union.util.Logger2;

public class UnionProvider extends ContentProvider {
    /**
     * BASE_URI and every matcher entry are built from this authority, which keeps the public Uri
     * constants and the matcher in step.
     */
    private static final String AUTHORITY = "com.kk.union";
    /**
     * These codes only need to be distinct and different from UriMatcher.NO_MATCH (-1);
     * getTableName maps each code to a table.
     */
    private static final int SETTING_CODE = 1;
    private static final int DOWNLOAD_CODE = 2;
    private static final int STUDY_BOOK_CODE = 3;
    private static final int POEM_SEARCH_HISTORY_CODE = 4;
    private static final int DICT_SEARCH_HISTORY_CODE = 5;
    private static final int DOWNLOAD_MEDIA_CODE = 6;
    private static final int YYK_SEARCH_HISTORY_CODE = 7;
    private static final int YYK_VIDEO_CATALOG_RECORD_CODE = 8;
    private static final int YYK_VIDEO_RECORD_CODE = 9;
    private static final int PICTURE_BOOK_CODE = 10;
    private static final int YYK_VIDEO_HISTORY_CODE = 11;
    private static final int SEARCH_HISTORY_CODE = 12;
    private static final int LOCAL_RECORD_CODE = 13;
    /**
     * Static and volatile, so all instances in the process share one helper and any thread reading
     * it sees the value assigned in onCreate.
     */
    private static volatile UnionDatabaseHelper sDatabaseHelper;
    private static final Uri BASE_URI = Uri.parse("content://" + AUTHORITY + "/");
    public static final Uri SETTING_URI = Uri.parse(BASE_URI.toString() + "setting");
    public static final Uri DOWNLOAD_URI = Uri.parse(BASE_URI.toString() + "download");
    public static final Uri STUDY_BOOK_URI = Uri.parse(BASE_URI.toString() + "study_book");
    public static final Uri PICTURE_BOOK_URI = Uri.parse(BASE_URI.toString() + "picture_book");
    public static final Uri POEM_SEARCH_HISTORY_URI = Uri.parse(BASE_URI.toString() + "poem_search_history");
    public static final Uri DICT_SEARCH_HISTORY_URI = Uri.parse(BASE_URI.toString() + "dict_search_history");
    public static final Uri LOCAL_RECORD_URI = Uri.parse(BASE_URI.toString() + "local_record");
    public static final Uri YYK_SEARCH_HISTORY_URI = Uri.parse(BASE_URI.toString() + "yyk_search_history");
    public static final Uri DOWNLOAD_MEDIA_URI = Uri.parse(BASE_URI.toString() + "download_media");
    public static final Uri YYK_VIDEO_CATALOG_RECORD_URI = Uri.parse(BASE_URI.toString() + "yyk_video_catalog_record");
    public static final Uri YYK_VIDEO_RECORD_URI = Uri.parse(BASE_URI.toString() + "yyk_video_record");
    public static final Uri YYK_VIDEO_HISTORY_URI = Uri.parse(BASE_URI.toString() + "yyk_video_history");
    public static final Uri SEARCH_HISTORY_URI = Uri.parse(BASE_URI.toString() + "search_history");

    /**
     * NO_MATCH is what match returns for any Uri not registered below, and getTableName turns it
     * into an empty name.
     */
    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);


    static {
        // Paths are matched exactly, with no wildcards, so a Uri with an id appended, such as
        // download/5, gets NO_MATCH. For download and download_media the path here comes from
        // TABLE_NAME while the public Uri uses a literal, so the two must stay equal for those
        // Uris to match.
        URI_MATCHER.addURI(AUTHORITY, "setting", SETTING_CODE);
        URI_MATCHER.addURI(AUTHORITY, DownloadTable.TABLE_NAME, DOWNLOAD_CODE);
        URI_MATCHER.addURI(AUTHORITY, "study_book", STUDY_BOOK_CODE);
        URI_MATCHER.addURI(AUTHORITY, "poem_search_history", POEM_SEARCH_HISTORY_CODE);
        URI_MATCHER.addURI(AUTHORITY, "dict_search_history", DICT_SEARCH_HISTORY_CODE);
        URI_MATCHER.addURI(AUTHORITY, DownloadMediaTable.TABLE_NAME, DOWNLOAD_MEDIA_CODE);
        URI_MATCHER.addURI(AUTHORITY, "yyk_search_history", YYK_SEARCH_HISTORY_CODE);
        URI_MATCHER.addURI(AUTHORITY, "yyk_video_catalog_record", YYK_VIDEO_CATALOG_RECORD_CODE);
        URI_MATCHER.addURI(AUTHORITY, "yyk_video_record", YYK_VIDEO_RECORD_CODE);
        URI_MATCHER.addURI(AUTHORITY, "picture_book", PICTURE_BOOK_CODE);
        URI_MATCHER.addURI(AUTHORITY, "yyk_video_history", YYK_VIDEO_HISTORY_CODE);
        URI_MATCHER.addURI(AUTHORITY, "search_history", SEARCH_HISTORY_CODE);
        URI_MATCHER.addURI(AUTHORITY, LocalRecordTable.tableName, LOCAL_RECORD_CODE);
    }


    @Override
    public boolean onCreate() {
        // The null check keeps a helper created by an earlier instance instead of replacing it;
        // the database file is Union.db at version 1.
        if (sDatabaseHelper == null) {
            sDatabaseHelper = new UnionDatabaseHelper(getContext(), "Union.db", 1);
        }
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // A null or unknown Uri leaves the cursor null rather than throwing; DownloadTable and
        // DownloadMediaTable check for null before reading.
        Cursor cursor = null;
        if (uri != null) {
            int uriCode = URI_MATCHER.match(uri);
            String tableName = getTableName(uriCode);
            if (!TextUtils.isEmpty(tableName)) {
                cursor = sDatabaseHelper.query(tableName, projection, selection,
                        selectionArgs, null, null, sortOrder, null);
            }
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri itemUri = null;
        if (uri != null) {
            int uriCode = URI_MATCHER.match(uri);
            String tableName = getTableName(uriCode);
            if (!TextUtils.isEmpty(tableName)) {
                long rowID = sDatabaseHelper.insert2(tableName, values);
                itemUri = rowID > 0 ? ContentUris.withAppendedId(uri, rowID) : null;
                // Observers of the table Uri are notified even when the insert produced no row.
                getContext().getContentResolver().notifyChange(uri, null);
            }
        }

        return itemUri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = 0;
        if (uri != null) {
            int uriCode = URI_MATCHER.match(uri);
            String tableName = getTableName(uriCode);
            if (!TextUtils.isEmpty(tableName)) {
                // The count comes straight from the helper; DownloadTable.deleteByResourceName
                // treats any count above zero as success.
                count = sDatabaseHelper.delete2(tableName, selection, selectionArgs);
                getContext().getContentResolver().notifyChange(uri, null);
            }
        }
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = 0;
        if (uri != null) {
            int uriCode = URI_MATCHER.match(uri);
            String tableName = getTableName(uriCode);
            if (!TextUtils.isEmpty(tableName)) {
                count = sDatabaseHelper.update2(tableName, values, selection,
                        selectionArgs);
                // The notification is sent whether or not any row changed.
                getContext().getContentResolver().notifyChange(uri, null);
            }
        }
        return count;
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        int count = 0;
        if (uri != null) {
            int uriCode = URI_MATCHER.match(uri);
            String tableName = getTableName(uriCode);
            if (!TextUtils.isEmpty(tableName)) {
                count = sDatabaseHelper.bulkInsert(tableName, values);
            }
        }
        return count;
    }

    /**
     * Returns an empty string for NO_MATCH or any unlisted code after logging the code, and every
     * caller skips its work on that empty name. Adding a table takes a new code, an addURI entry
     * and a case here.
     */
    private String getTableName(int uriCode) {
        String tableName = "";
        switch (uriCode) {
            case SETTING_CODE:
                tableName = "setting";
                break;
            case DOWNLOAD_CODE:
                tableName = DownloadTable.TABLE_NAME;
                break;
            case STUDY_BOOK_CODE:
                tableName = "study_book";
                break;
            case POEM_SEARCH_HISTORY_CODE:
                tableName = "poem_search_history";
                break;
            case DICT_SEARCH_HISTORY_CODE:
                tableName = "dict_search_history";
                break;
            case DOWNLOAD_MEDIA_CODE:
                tableName = DownloadMediaTable.TABLE_NAME;
                break;
            case YYK_SEARCH_HISTORY_CODE:
                tableName = "yyk_search_history";
                break;
            case YYK_VIDEO_CATALOG_RECORD_CODE:
                tableName = "yyk_video_catalog_record";
                break;
            case YYK_VIDEO_RECORD_CODE:
                tableName = "yyk_video_record";
                break;
            case PICTURE_BOOK_CODE:
                tableName = "picture_book";
                break;
            case YYK_VIDEO_HISTORY_CODE:
                tableName = "yyk_video_history";
                break;
            case SEARCH_HISTORY_CODE:
                tableName = "search_history";
                break;
            case LOCAL_RECORD_CODE:
                tableName = LocalRecordTable.tableName;
                break;
            default:
                Logger2.logValue(uriCode);
                break;
        }
        return tableName;
    }
}
