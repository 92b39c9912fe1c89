/*
 * Reads sentence rows of the catalog table from an SQLite database into SentenceInfo objects, and
 * copies a block's audio blobs out to cache files. Each query method ORs FLAG_ID into the caller's
 * flag mask and turns the mask into a column list with buildColumns. It then runs one query whose
 * WHERE clause is built by string concatenation, and maps each row through readRow, which fills
 * only the fields whose columns were selected. Exceptions raised inside each method's try block go
 * to ErrorReporter with a file:line tag, and the method returns what it has: an empty list or
 * null. The class keeps no state; every method is static and works on the database its caller
 * passes in.
 */
package com.kk.union.kkyingyuk.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.kk.union.kkyingyuk.bean.SentenceInfo;
import com.kk.union.kkyingyuk.image.UrlUtils;
import com.kk.union.log.ErrorReporter;
import com.kk.union.util.AppConfig;
import com.kk.union.util.DisplayUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Has no instance members, and its methods are package-private, so callers outside this package
 * see only the public flag constants.
 */
public class CatalogDao {

    /**
     * Table and column names of catalog rows; buildColumns and readRow both match columns by these
     * strings, so they must stay in step with the schema.
     */
    private static final String TABLE_NAME = "catalog";
    private static final String ID_COLUMN = "_id";
    private static final String BOOK_ID_COLUMN = "book_id";
    private static final String PARENT_ID_COLUMN = "parent_id";
    private static final String NAME_COLUMN = "name";
    private static final String SHORT_NAME_COLUMN = "short_name";
    private static final String PAGE_NO_COLUMN = "page_no";
    private static final String SEQUENCE_COLUMN = "sequence";
    private static final String LEVEL_COLUMN = "level";
    private static final String AUDIO_COLUMN = "audio";
    private static final String AUDIO_URI_COLUMN = "audio_uri";
    private static final String AUDIO_START_COLUMN = "audio_st";
    private static final String AUDIO_END_COLUMN = "audio_en";
    private static final String TYPE_COLUMN = "type";

    /**
     * Value of the type column that marks a sentence row; queryByBook and queryTopLevelByBook
     * filter on it, while the id and parent queries do not.
     */
    private static final int TYPE_SENTENCE = 1;

    // Bit flags selecting which catalog columns to query
    public static final long FLAG_ID = 0x01;
    public static final long FLAG_PARENT_ID = 0x02;
    public static final long FLAG_BOOK_ID = 0x04;
    public static final long FLAG_NAME = 0x08;
    public static final long FLAG_SHORT_NAME = 0x010;
    public static final long FLAG_PAGE_NO = 0x020;
    public static final long FLAG_SEQUENCE = 0x040;

    public static final long FLAG_AUDIO = 0x080;
    public static final long FLAG_AUDIO_URI = 0x100;
    public static final long FLAG_AUDIO_START = 0x200;
    public static final long FLAG_LEVEL = 0x400;
    public static final long FLAG_AUDIO_END = 0x600;

    /**
     * All 64 bits set, so every flag test in buildColumns passes and every listed column is
     * selected.
     */
    public static final long FLAG_ALL = -1;

    /**
     * Returns the book's sentence rows in ascending sequence order; for bookId 12 the clause reads
     * book_id=12 AND type = 1. The list is empty, never null, when nothing matches or the query
     * throws.
     */
    static List<SentenceInfo> queryByBook(SQLiteDatabase db, int bookId, long flags) {
        // The id column is always read, whatever the caller asked for.
        flags |= FLAG_ID;
        List<String> cols = buildColumns(flags);
        String select = BOOK_ID_COLUMN + "=" + bookId + " AND " + TYPE_COLUMN + " = " + TYPE_SENTENCE;
        Cursor cursor = null;
        List<SentenceInfo> results = new ArrayList<SentenceInfo>(0);
        try {
            cursor = db.query(TABLE_NAME, cols.toArray(new String[0]), select, null, null, null, SEQUENCE_COLUMN + " ASC");
            // The do-while reads the current row before advancing, so it relies on this count
            // check to know moveToFirst landed on a row.
            if (cursor != null && cursor.getCount() > 0) {
                results = new ArrayList<SentenceInfo>(cursor.getCount());
                cursor.moveToFirst();
                do {
                    results.add(readRow(cols, cursor));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            // Element 0 of a fresh stack trace is this method at this line, so the tag names the
            // place where the error was caught.
            StackTraceElement postion = new Throwable().getStackTrace()[0];
            String tag = postion.getFileName() + ":" + postion.getLineNumber();
            ErrorReporter.reportError(tag, e.toString(), "error_report_db", "error_db_key_book");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return results;
    }

    /**
     * Same as queryByBook, with level = 1 added to the clause.
     */
    static List<SentenceInfo> queryTopLevelByBook(SQLiteDatabase db, int bookId, long flags) {
        flags |= FLAG_ID;
        List<String> cols = buildColumns(flags);
        String select = BOOK_ID_COLUMN + "=" + bookId + " AND " + TYPE_COLUMN + " = " + TYPE_SENTENCE + " AND " + LEVEL_COLUMN + " = 1";
        Cursor cursor = null;
        List<SentenceInfo> results = new ArrayList<SentenceInfo>(0);
        try {
            cursor = db.query(TABLE_NAME, cols.toArray(new String[0]), select, null, null, null, SEQUENCE_COLUMN + " ASC");
            if (cursor != null && cursor.getCount() > 0) {
                results = new ArrayList<SentenceInfo>(cursor.getCount());
                cursor.moveToFirst();
                do {
                    results.add(readRow(cols, cursor));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            StackTraceElement postion = new Throwable().getStackTrace()[0];
            String tag = postion.getFileName() + ":" + postion.getLineNumber();
            ErrorReporter.reportError(tag, e.toString(), "error_report_db", "error_db_key_book");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return results;
    }

    /**
     * Fetches rows whose _id is in ids, ordered by sequence rather than by the order of ids; ids
     * with no row are simply absent, and a repeated id still yields one row. Null or empty ids
     * return an empty list without touching the database.
     */
    static List<SentenceInfo> queryByIds(SQLiteDatabase db, List<Integer> ids, long flags) {
        List<SentenceInfo> results = new ArrayList<SentenceInfo>(0);
        if (ids == null || ids.size() == 0) {
            return results;
        }
        flags |= FLAG_ID;
        List<String> cols = buildColumns(flags);
        StringBuffer select = new StringBuffer();
        int size = ids.size();
        // For ids [3, 7] the loop builds "_id=3 OR _id=7 OR ", and the substring drops the final "
        // OR ". A null element fails on unboxing here, before the try, so that exception reaches
        // the caller.
        for (int i = 0; i < size; i++) {
            int id = ids.get(i);
            select.append(ID_COLUMN).append("=").append(id).append(" OR ");
        }
        String selections = select.substring(0, select.length() - " OR ".length());

        Cursor cursor = null;
        try {
            cursor = db.query(TABLE_NAME, cols.toArray(new String[0]), selections, null, null, null, SEQUENCE_COLUMN + " ASC");
            if (cursor != null && cursor.getCount() > 0) {
                results = new ArrayList<SentenceInfo>(cursor.getCount());
                cursor.moveToFirst();
                do {
                    results.add(readRow(cols, cursor));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            StackTraceElement postion = new Throwable().getStackTrace()[0];
            String tag = postion.getFileName() + ":" + postion.getLineNumber();
            ErrorReporter.reportError(tag, e.toString(), "error_report_db", "error_db_key_book");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return results;
    }

    /**
     * Returns the children of parentId by sequence; unlike the book queries it does not filter on
     * type, so rows of any type come back.
     */
    static List<SentenceInfo> queryByParent(SQLiteDatabase db, int parentId, long flags) {
        flags |= FLAG_ID;
        List<String> cols = buildColumns(flags);
        String select = PARENT_ID_COLUMN + "=" + parentId;
        Cursor cursor = null;
        List<SentenceInfo> results = new ArrayList<SentenceInfo>(0);
        try {
            cursor = db.query(TABLE_NAME, cols.toArray(new String[0]), select, null, null, null, SEQUENCE_COLUMN + " ASC");
            if (cursor != null && cursor.getCount() > 0) {
                results = new ArrayList<SentenceInfo>(cursor.getCount());
                cursor.moveToFirst();
                do {
                    results.add(readRow(cols, cursor));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            StackTraceElement postion = new Throwable().getStackTrace()[0];
            String tag = postion.getFileName() + ":" + postion.getLineNumber();
            ErrorReporter.reportError(tag, e.toString(), "error_report_db", "error_db_key_book");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return results;
    }

    /**
     * Returns the row with this id, or null when none exists or the query throws.
     */
    static SentenceInfo queryById(SQLiteDatabase db, int id, long flags) {
        flags |= FLAG_ID;
        List<String> cols = buildColumns(flags);
        String select = ID_COLUMN + "=" + id;
        Cursor cursor = null;
        try {
            cursor = db.query(TABLE_NAME, cols.toArray(new String[0]), select, null, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                return readRow(cols, cursor);
            }
        } catch (Exception e) {
            StackTraceElement postion = new Throwable().getStackTrace()[0];
            String tag = postion.getFileName() + ":" + postion.getLineNumber();
            ErrorReporter.reportError(tag, e.toString(), "error_report_db", "error_db_key_book");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    // Writes the audio blobs of a block into a temp file (replacing an earlier copy) and returns its path
    static String cacheAudio(SQLiteDatabase db, int blockId) {
        // Each row is written to temp_audio/ under the file name derived from its uri. When
        // several rows map to the same name, the bytes are appended after those of the earlier
        // rows; a file left by an earlier call is written anew. The path of the last row written
        // is returned, and null when the block has no rows or anything throws.
        String select = "block_id=" + blockId;
        Cursor cursor = null;
        Set<String> written = new HashSet<String>();
        try {
            // The query has no ORDER BY, so the row order, and with it which path is returned
            // last, is whatever the database yields.
            cursor = db.query("block_audio", new String[]{"uri", "audio"}, select, null, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                String tempFilePath;
                cursor.moveToFirst();
                do {
                    String qualifiedUrl = cursor.getString(cursor.getColumnIndex("uri"));
                    // Every row with a null uri maps to the same file name, so the audio of all
                    // such rows is concatenated into one file.
                    if (qualifiedUrl == null) qualifiedUrl = "";
                    else qualifiedUrl = UrlUtils.resolveAudioUrl(qualifiedUrl);

                    // A null blob makes the ByteArrayInputStream constructor throw, which ends the
                    // loop and makes the method return null.
                    byte[] audio = cursor.getBlob(cursor.getColumnIndex("audio"));
                    tempFilePath = AppConfig.getCacheDir() + "temp_audio/";
                    File file = new File(tempFilePath);
                    // mkdirs runs before each row's write and its result is not checked; a
                    // directory that cannot be created surfaces as an exception from the stream
                    // constructor.
                    if (!file.exists()) {
                        file.mkdirs();
                    }
                    tempFilePath = tempFilePath + DisplayUtils.md5String(qualifiedUrl);
                    InputStream is = new ByteArrayInputStream(audio);
                    FileOutputStream fos = null;
                    RandomAccessFile raf = null;

                    byte[] buffer = new byte[32 * 1024];
                    int readLength = -1;
                    // The first row for a name writes the file from the start. A later row of the
                    // same name appends at the end.
                    long offset = written.add(tempFilePath) ? 0 : new File(tempFilePath).length();
                    try {
                    // If a name was seen before but its file is still empty, offset is 0 and
                    // FileOutputStream rewrites it, which gives the same bytes as appending.
                    if (offset == 0) {
                        fos = new FileOutputStream(tempFilePath);
                        while ((readLength = is.read(buffer)) != -1) {
                            fos.write(buffer, 0, readLength);
                        }
                        fos.flush();
                        fos.close();
                    } else {
                        raf = new RandomAccessFile(new File(tempFilePath), "rw");
                        raf.seek(offset);
                        while ((readLength = is.read(buffer)) != -1) {
                            raf.write(buffer, 0, readLength);
                        }
                        raf.close();
                    }
                    } finally {
                        if (fos != null) {
                            fos.close();
                        }
                        if (raf != null) {
                            raf.close();
                        }
                    }
                    is.close();
                } while (cursor.moveToNext());
                return tempFilePath;
            }
        } catch (Exception e) {
            StackTraceElement postion = new Throwable().getStackTrace()[0];
            String tag = postion.getFileName() + ":" + postion.getLineNumber();
            // Unlike the query methods, this report adds the database path to the message.
            ErrorReporter.reportError(tag, e.toString() + " database:" + db.getPath(), "error_report_db", "error_db_key_book");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Builds one SentenceInfo from the cursor's current row, setting only fields whose column name
     * is in cols; unselected fields keep whatever SentenceInfo starts with. Selected text columns
     * that are NULL become empty strings, so they never reach callers as null.
     */
    private static SentenceInfo readRow(List<String> cols, Cursor cursor) {
        SentenceInfo info = new SentenceInfo();
        if (cols.contains(ID_COLUMN)) {
            info.id = cursor.getInt(cursor.getColumnIndex(ID_COLUMN));
        }
        if (cols.contains(BOOK_ID_COLUMN)) {
            info.bookId = cursor.getInt(cursor.getColumnIndex(BOOK_ID_COLUMN));
        }
        if (cols.contains(PARENT_ID_COLUMN)) {
            info.parentId = cursor.getInt(cursor.getColumnIndex(PARENT_ID_COLUMN));
        }
        if (cols.contains(NAME_COLUMN)) {
            info.name = cursor.getString(cursor.getColumnIndex(NAME_COLUMN));
            if (info.name == null) {
                info.name = "";
            }
        }
        if (cols.contains(SHORT_NAME_COLUMN)) {
            info.simpleName = cursor.getString(cursor.getColumnIndex(SHORT_NAME_COLUMN));
            if (info.simpleName == null) {
                info.simpleName = "";
            }
        }
        if (cols.contains(PAGE_NO_COLUMN)) {
            info.pageNo = cursor.getString(cursor.getColumnIndex(PAGE_NO_COLUMN));
            if (info.pageNo == null) {
                info.pageNo = "";
            }
        }
        if (cols.contains(LEVEL_COLUMN)) {
            info.level = cursor.getInt(cursor.getColumnIndex(LEVEL_COLUMN));
        }
        if (cols.contains(AUDIO_COLUMN)) {
            // The blob is stored as read, without the null-to-empty step the text columns get.
            info.audio = cursor.getBlob(cursor.getColumnIndex(AUDIO_COLUMN));
        }
        if (cols.contains(AUDIO_URI_COLUMN)) {
            info.audioUri = cursor.getString(cursor.getColumnIndex(AUDIO_URI_COLUMN));
            if (info.audioUri == null) {
                info.audioUri = "";
            } else {
                // The uri goes through resolveAudioUrl and then resolveImageUrl, in that order,
                // each taking the previous result.
                info.audioUri = UrlUtils.resolveAudioUrl(info.audioUri);
                info.audioUri = UrlUtils.resolveImageUrl(info.audioUri);
            }
        }
        if (cols.contains(AUDIO_START_COLUMN)) {
            info.audioSt = cursor.getInt(cursor.getColumnIndex(AUDIO_START_COLUMN));
        }
        if (cols.contains(AUDIO_END_COLUMN)) {
            info.audioEn = cursor.getInt(cursor.getColumnIndex(AUDIO_END_COLUMN));
        }
        if (cols.contains(SEQUENCE_COLUMN)) {
            info.sequence = cursor.getInt(cursor.getColumnIndex(SEQUENCE_COLUMN));
        }
        return info;
    }

    /**
     * Maps a flag mask to column names; a column is added when the mask shares any bit with its
     * flag constant. readRow looks columns up by name, so the order of this list does not matter
     * to it.
     */
    private static List<String> buildColumns(long flags) {
        List<String> cols = new LinkedList<String>();
        if ((flags & FLAG_ID) != 0) {
            cols.add(ID_COLUMN);
        }
        if ((flags & FLAG_BOOK_ID) != 0) {
            cols.add(BOOK_ID_COLUMN);
        }
        if ((flags & FLAG_PARENT_ID) != 0) {
            cols.add(PARENT_ID_COLUMN);
        }
        if ((flags & FLAG_NAME) != 0) {
            cols.add(NAME_COLUMN);
        }
        if ((flags & FLAG_SHORT_NAME) != 0) {
            cols.add(SHORT_NAME_COLUMN);
        }
        if ((flags & FLAG_PAGE_NO) != 0) {
            cols.add(PAGE_NO_COLUMN);
        }
        if ((flags & FLAG_AUDIO) != 0) {
            cols.add(AUDIO_COLUMN);
        }
        if ((flags & FLAG_AUDIO_URI) != 0) {
            cols.add(AUDIO_URI_COLUMN);
        }
        if ((flags & FLAG_AUDIO_START) != 0) {
            cols.add(AUDIO_START_COLUMN);
        }
        if ((flags & FLAG_AUDIO_END) != 0) {
            cols.add(AUDIO_END_COLUMN);
        }
        if ((flags & FLAG_SEQUENCE) != 0) {
            cols.add(SEQUENCE_COLUMN);
        }
        if ((flags & FLAG_LEVEL) != 0) {
            cols.add(LEVEL_COLUMN);
        }
        return cols;
    }

}
