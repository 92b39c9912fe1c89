/*
 * Persists picture-book entries through the content provider at UnionProvider.PICTURE_BOOK_URI,
 * turning rows of the picture_book table into PictureInfo objects and back. Reads use the shared
 * projection declared at the end of the class and look each column up by name. Entries are keyed
 * by picture_id and catalog rather than by the row's own _id. Any exception is reported through
 * ErrorReporter and turned into an empty result or false.
 */
package com.kk.union.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.kk.union.log.ErrorReporter;
import com.kk.union.net.request.PictureListRequest.PictureData.PictureInfo;

import java.util.ArrayList;
import java.util.List;

public class PictureBookTable {
    public static final String tableName = "picture_book";
    /**
     * SQLite row id, distinct from picture_id. The projection never requests it, so PictureInfo.id
     * always carries picture_id.
     */
    public static final String idColumn = "_id";
    public static final String pictureIdColumn = "picture_id";
    public static final String pictureGradeColumn = "picture_grade";
    public static final String pictureNameColumn = "picture_name";
    public static final String pictureTitleColumn = "picture_title";
    public static final String pictureSourceColumn = "picture_source";
    public static final String pictureSizeColumn = "picture_size";
    public static final String pictureSequenceColumn = "picture_sequence";
    public static final String displayTypeColumn = "display_type";
    public static final String coverColumn = "cover";
    public static final String resourceColumn = "resource";
    /**
     * Read back with getInt, and used together with picture_id as the key in deletePictureBook.
     */
    public static final String catalogColumn = "catalog";

    /**
     * IF NOT EXISTS leaves an existing table and its rows as they are. picture_id is not UNIQUE,
     * so saving one picture twice stores two rows.
     */
    public static final String createTableSql = "CREATE TABLE IF NOT EXISTS \""
            + tableName + "\"("
            + " " + idColumn + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + " " + pictureIdColumn + " INTEGER,"
            + " " + pictureGradeColumn + " TEXT,"
            + " " + pictureNameColumn + " TEXT,"
            + " " + pictureTitleColumn + " TEXT,"
            + " " + pictureSourceColumn + " TEXT,"
            + " " + pictureSizeColumn + " INTEGER,"
            + " " + pictureSequenceColumn + " INTEGER,"
            + " " + displayTypeColumn + " INTEGER,"
            + " " + coverColumn + " TEXT,"
            + " " + resourceColumn + " TEXT,"
            + " " + catalogColumn + " TEXT)";

    /**
     * Returns all rows ordered by picture_id descending. picture_id is an INTEGER column, so this
     * is numeric order: 12 before 9. A null cursor, no rows or a failure gives an empty list, and
     * a failure partway through returns the rows built so far.
     */
    public static List<PictureInfo> getPictureBooks(Context context) {
        List<PictureInfo> list = new ArrayList<>();
        Cursor cursor = null;
        try {
            // projection is a static final field, initialised before any static method can run, so
            // its place at the bottom of the class does not matter.
            cursor = context.getContentResolver().query(UnionProvider.PICTURE_BOOK_URI, projection, null, null, pictureIdColumn + " DESC");
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                int pictureIdIndex = cursor.getColumnIndex(pictureIdColumn);
                int gradeIndex = cursor.getColumnIndex(pictureGradeColumn);
                int fileNameIndex = cursor.getColumnIndex(pictureNameColumn);
                int titleIndex = cursor.getColumnIndex(pictureTitleColumn);
                int sourceIndex = cursor.getColumnIndex(pictureSourceColumn);
                int sizeIndex = cursor.getColumnIndex(pictureSizeColumn);
                int sequenceIndex = cursor.getColumnIndex(pictureSequenceColumn);
                int displayTypeIndex = cursor.getColumnIndex(displayTypeColumn);
                int coverIndex = cursor.getColumnIndex(coverColumn);
                int resourceIndex = cursor.getColumnIndex(resourceColumn);
                int catalogIndex = cursor.getColumnIndex(catalogColumn);
                do {
                    PictureInfo info = new PictureInfo();
                    // PictureInfo.id is filled from picture_id; the row id is never read.
                    info.id = cursor.getInt(pictureIdIndex);
                    info.grade = cursor.getString(gradeIndex);
                    info.name = cursor.getString(fileNameIndex);
                    info.title = cursor.getString(titleIndex);
                    info.source = cursor.getString(sourceIndex);
                    info.size = cursor.getInt(sizeIndex);
                    info.sequence = cursor.getInt(sequenceIndex);
                    info.displayType = cursor.getInt(displayTypeIndex);
                    info.cover = cursor.getString(coverIndex);
                    info.resource = cursor.getString(resourceIndex);
                    info.catalog = cursor.getInt(catalogIndex);
                    list.add(info);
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
     * Never returns null. When nothing matches or the query fails, the result is a new PictureInfo
     * with default field values, so callers must check its fields rather than test for null. With
     * no sort order given, if several rows share the picture_id, whichever row the cursor returns
     * first is used.
     */
    public static PictureInfo getPictureBook(Context context, int pictureId) {
        PictureInfo info = new PictureInfo();
        Cursor cursor = null;
        try {
            String selection = pictureIdColumn + "=" + pictureId;
            cursor = context.getContentResolver().query(UnionProvider.PICTURE_BOOK_URI, projection, selection, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                // Only the first row is mapped; no loop is needed because a single entry is
                // returned.
                cursor.moveToFirst();
                int pictureIdIndex = cursor.getColumnIndex(pictureIdColumn);
                int gradeIndex = cursor.getColumnIndex(pictureGradeColumn);
                int fileNameIndex = cursor.getColumnIndex(pictureNameColumn);
                int titleIndex = cursor.getColumnIndex(pictureTitleColumn);
                int sourceIndex = cursor.getColumnIndex(pictureSourceColumn);
                int sizeIndex = cursor.getColumnIndex(pictureSizeColumn);
                int sequenceIndex = cursor.getColumnIndex(pictureSequenceColumn);
                int displayTypeIndex = cursor.getColumnIndex(displayTypeColumn);
                int coverIndex = cursor.getColumnIndex(coverColumn);
                int resourceIndex = cursor.getColumnIndex(resourceColumn);
                int catalogIndex = cursor.getColumnIndex(catalogColumn);
                info.id = cursor.getInt(pictureIdIndex);
                info.grade = cursor.getString(gradeIndex);
                info.name = cursor.getString(fileNameIndex);
                info.title = cursor.getString(titleIndex);
                info.source = cursor.getString(sourceIndex);
                info.size = cursor.getInt(sizeIndex);
                info.sequence = cursor.getInt(sequenceIndex);
                info.displayType = cursor.getInt(displayTypeIndex);
                info.cover = cursor.getString(coverIndex);
                info.resource = cursor.getString(resourceIndex);
                info.catalog = cursor.getInt(catalogIndex);
            }
        } catch (Exception e) {
            StackTraceElement element = new Throwable().getStackTrace()[0];
            ErrorReporter.report(element.getFileName() + ":" + element.getLineNumber(), e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return info;
    }

    /**
     * Always inserts a new row and never updates one, so calling it again for a saved picture adds
     * a duplicate. A null info returns false without a provider call; otherwise true means the
     * provider returned a non-null Uri.
     */
    public static boolean savePictureBook(Context context, PictureInfo info) {
        if (info == null) {
            return false;
        }
        boolean ret = false;
        try {
            ContentResolver contentResolver = context.getContentResolver();
            ContentValues values = new ContentValues();
            values.put(pictureIdColumn, info.id);
            values.put(pictureGradeColumn, info.grade);
            values.put(pictureNameColumn, info.name);
            values.put(pictureTitleColumn, info.title);
            values.put(pictureSourceColumn, info.source);
            values.put(pictureSizeColumn, info.size);
            values.put(pictureSequenceColumn, info.sequence);
            values.put(displayTypeColumn, info.displayType);
            values.put(coverColumn, info.cover);
            values.put(resourceColumn, info.resource);
            values.put(catalogColumn, info.catalog);
            Uri uri = contentResolver.insert(UnionProvider.PICTURE_BOOK_URI, values);
            if (uri != null) {
                ret = true;
            }
        } catch (Exception ex) {
            StackTraceElement element = new Throwable().getStackTrace()[0];
            ErrorReporter.report(element.getFileName() + ":" + element.getLineNumber(), ex.toString());
        }
        return ret;
    }

    /**
     * Removes every row whose picture_id and catalog both match; pictureId 7 with catalog 2 gives
     * the clause picture_id=7 AND catalog=2. Returns true if at least one row was deleted, and
     * false for no match or a failure.
     */
    public static boolean deletePictureBook(Context context, int pictureId, int catalog) {
        boolean ret = false;
        try {
            ContentResolver contentResolver = context.getContentResolver();
            String selection = pictureIdColumn + "=" + pictureId + " AND " + catalogColumn + "=" + catalog;
            int status = contentResolver.delete(UnionProvider.PICTURE_BOOK_URI, selection, null);
            if (status > 0) {
                ret = true;
            }
        } catch (Exception ex) {
            StackTraceElement element = new Throwable().getStackTrace()[0];
            ErrorReporter.report(element.getFileName() + ":" + element.getLineNumber(), ex.toString());
        }
        return ret;
    }

    /**
     * Columns requested by both readers; _id is left out. Any column a reader looks up must appear
     * here, or getColumnIndex returns -1 and reading that index throws into the catch.
     */
    private static final String[] projection = new String[]{
            pictureIdColumn, pictureGradeColumn, pictureNameColumn, pictureTitleColumn, pictureSourceColumn, pictureSizeColumn,
            pictureSequenceColumn, displayTypeColumn, coverColumn, resourceColumn, catalogColumn};
}
