/*
 * Reads rows of the "book" table from a SQLite database into EnglishBookInfo objects, fetching
 * only the columns the caller asks for. Each query method takes a bit mask of FIELD_ flags and ORs
 * in FIELD_ID. It turns the mask into a column list through getColumns, runs one query, and hands
 * each row to readBook, which fills only the fields whose columns were requested. Any exception
 * from querying or reading is reported through ErrorReporter and not rethrown. Single-book lookups
 * then return null and list lookups return an empty or partly filled list. Each cursor that was
 * opened is closed in a finally block.
 */
package com.kk.union.kkyingyuk.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.kk.union.kkyingyuk.bean.EnglishBookInfo;
import com.kk.union.kkyingyuk.image.UrlUtils;
import com.kk.union.log.ErrorReporter;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class BookDao {
    /**
     * Mode flags are separate bits, 1 and 2, so both can be held in one int by combining them with
     * |.
     */
    public static final int MODE_BASIC = 1;

    public static final int MODE_EXTENDED = 1 << 1;

    /**
     * Each FIELD_ flag is one bit of a long: ID=1, NAME=2, PRESS_ID=4, STAGE=8, SEQUENCE=16,
     * BARCODE=32, GRADE=64, VOLUME=128, RESOURCE=256, COVER=512. Callers combine them with | and
     * getColumns tests each one with &.
     */
    public static final long FIELD_ID = 1;

    public static final long FIELD_NAME  = FIELD_ID << 1;

    public static final long FIELD_PRESS_ID = FIELD_NAME << 1;

    public static final long FIELD_STAGE = FIELD_PRESS_ID << 1;

    public static final long FIELD_SEQUENCE = FIELD_STAGE << 1;

    public static final long FIELD_BARCODE = FIELD_SEQUENCE << 1;

    public static final long FIELD_GRADE = FIELD_BARCODE << 1;

    public static final long FIELD_VOLUME = FIELD_GRADE << 1;

    public static final long FIELD_RESOURCE = FIELD_VOLUME << 1;

    public static final long FIELD_COVER = FIELD_RESOURCE << 1;

    /**
     * All 64 bits are set, so every flag test in getColumns passes and every listed column is
     * selected.
     */
    public static final long FIELD_ALL = 0xffffffffffffffffL;

    private static final String TABLE_NAME = "book";

    /**
     * These names must match the table's schema, because both the query projection and readBook's
     * getColumnIndex lookups use them.
     */
    private static final String COLUMN_ID = "_id";
    private static final String COLUMN_PRESS_ID = "press_id";
    private static final String COLUMN_NAME = "name";
    private static final String COLUMN_STAGE = "stage";
    private static final String COLUMN_BARCODE = "barcode";
    private static final String COLUMN_SEQUENCE = "sequence";
    private static final String COLUMN_GRADE = "grade";
    private static final String COLUMN_VOLUME = "volume";
    private static final String COLUMN_RESOURCE = "resource";
    private static final String COLUMN_COVER = "cover";

    /**
     * Returns the first row whose barcode equals the argument, or null when nothing matches or the
     * query fails.
     */
    static EnglishBookInfo getBookByBarcode(SQLiteDatabase db, String barcode, long field) {
        EnglishBookInfo englishBookInfo = null;
        Cursor cursor = null;
        // FIELD_ID is always added, so even a field of 0 still selects _id and yields a book with
        // only its id set.
        List<String> columns = getColumns(FIELD_ID | field);
        String selection = COLUMN_BARCODE + "=?";
        try {
            // The barcode is bound as a ? argument rather than concatenated into the SQL.
            // String.valueOf turns a null barcode into the text "null", which is then compared as
            // a string.
            cursor = db.query(TABLE_NAME, columns.toArray(new String[0]), selection, new String[]{String.valueOf(barcode)}, null, null, null);
            // Checking getCount first ensures moveToFirst lands on a real row before readBook
            // reads from it.
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                englishBookInfo = readBook(columns, cursor);
            }
        } catch (Exception e) {
            // Frame 0 of a fresh Throwable is this method at this line, so the reported location
            // is the catch site, not where the exception was thrown.
            StackTraceElement stackTraceElement = new Throwable().getStackTrace()[0];
            ErrorReporter.report(stackTraceElement.getFileName()+":"+stackTraceElement.getLineNumber(), e.toString(), "error_report_db", "error_db_key_book");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return englishBookInfo;
    }

    /**
     * 获取数据库中的所有课本
     */
    static ArrayList<EnglishBookInfo> getAllBooks(SQLiteDatabase db, long field) {
        Cursor cursor = null;
        List<String> columns = getColumns(FIELD_ID | field);
        // Starts as an empty list so an empty table or a failed query returns an empty list rather
        // than null.
        ArrayList<EnglishBookInfo> englishBookInfoList = new ArrayList<>(0);
        try {
            cursor = db.query(TABLE_NAME, columns.toArray(new String[0]), null, null, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                // Replaced by a list presized to the row count once rows are known to exist.
                englishBookInfoList = new ArrayList<>(cursor.getCount());
                cursor.moveToFirst();
                // A do-while is used because moveToFirst has already positioned the cursor on row
                // one; moveToNext returns false after the last row and ends the loop.
                do {
                    EnglishBookInfo englishBookInfo = readBook(columns, cursor);
                    englishBookInfoList.add(englishBookInfo);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            StackTraceElement stackTraceElement = new Throwable().getStackTrace()[0];
            ErrorReporter.report(stackTraceElement.getFileName()+":"+stackTraceElement.getLineNumber(), e.toString(), "error_report_db", "error_db_key_book");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return englishBookInfoList;
    }

    /**
     * Returns the books whose _id is in eBookIds, in the order the database yields them, not the
     * order of the list.
     */
    static List<EnglishBookInfo> getBooksByIds(SQLiteDatabase db, List<Integer> eBookIds, long field) {
        List<EnglishBookInfo> englishBookInfoList = new ArrayList<>(0);
        // A null or empty list returns at once. Without this check, the OR buffer would stay empty
        // and the substring below would get a negative end index.
        if (eBookIds == null || eBookIds.size() == 0) return englishBookInfoList;
        Cursor cursor = null;
        List<String> columns = getColumns(FIELD_ID | field);
        StringBuffer orBuffer = new StringBuffer();
        // Each id is unboxed from Integer, so a null element throws NullPointerException here,
        // outside the try block.
        for (int id : eBookIds) {
            orBuffer.append(COLUMN_ID);
            orBuffer.append("=");
            orBuffer.append(id);
            orBuffer.append(" OR ");
        }
        // Strips the trailing " OR ". For ids [3, 7] the buffer "_id=3 OR _id=7 OR " becomes
        // "_id=3 OR _id=7". A repeated id only repeats a term and still matches that row once.
        String orStatement = orBuffer.substring(0, orBuffer.length() - " OR ".length());
        try {
            cursor = db.query(TABLE_NAME, columns.toArray(new String[0]), orStatement, null, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                englishBookInfoList = new ArrayList<>(cursor.getCount());
                cursor.moveToFirst();
                do {
                    EnglishBookInfo englishBookInfo = readBook(columns, cursor);
                    englishBookInfoList.add(englishBookInfo);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            StackTraceElement stackTraceElement = new Throwable().getStackTrace()[0];
            ErrorReporter.report(stackTraceElement.getFileName()+":"+stackTraceElement.getLineNumber(), e.toString(), "error_report_db", "error_db_key_book");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return englishBookInfoList;
    }
    
    /**
     * Groups by press_id, so the result holds one row per distinct press among books of that
     * grade. For example, four grade-3 books from two presses give two books, and the query does
     * not fix which book of each press is returned.
     */
    static List<EnglishBookInfo> getBooksByGrade(SQLiteDatabase db, int grade, long field) {
        Cursor cursor = null;
        List<String> columns = getColumns(FIELD_ID | field);
        // Grade is an int, so concatenating it yields a plain numeric comparison with no quoting.
        String selection = COLUMN_GRADE + "=" + grade;
        List<EnglishBookInfo> englishbookInfoList = new ArrayList<EnglishBookInfo>(0);
        try {
            cursor = db.query(TABLE_NAME, columns.toArray(new String[0]), selection, null, COLUMN_PRESS_ID, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                englishbookInfoList = new ArrayList<EnglishBookInfo>(cursor.getCount());
                cursor.moveToFirst();
                do {
                    EnglishBookInfo englishBookInfo = readBook(columns, cursor);
                    englishbookInfoList.add(englishBookInfo);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            StackTraceElement stackTraceElement = new Throwable().getStackTrace()[0];
            ErrorReporter.report(stackTraceElement.getFileName()+":"+stackTraceElement.getLineNumber(), e.toString(), "error_report_db", "error_db_key_book");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return englishbookInfoList;
    }

    /**
     * Looks up one book by primary key. It returns null when the id is absent or the query fails.
     */
    static EnglishBookInfo getBookById(SQLiteDatabase db, int id, long field) {
        EnglishBookInfo englishBookInfo = null;
        Cursor cursor = null;
        List<String> columns = getColumns(FIELD_ID | field);
        String selection = COLUMN_ID + "=" + id;
        try {
            cursor = db.query(TABLE_NAME, columns.toArray(new String[0]), selection, null, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                englishBookInfo = readBook(columns, cursor);
            }
        } catch (Exception e) {
            StackTraceElement stackTraceElement = new Throwable().getStackTrace()[0];
            ErrorReporter.report(stackTraceElement.getFileName()+":"+stackTraceElement.getLineNumber(), e.toString(), "error_report_db", "error_db_key_book");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return englishBookInfo;
    }

    /**
     * Works like getBookByBarcode but matches the resource column through a bound argument. A null
     * resource is likewise sent as the text "null".
     */
    static EnglishBookInfo getBookByResource(SQLiteDatabase db, String resource, long field) {
        EnglishBookInfo englishBookInfo = null;
        Cursor cursor = null;
        List<String> columns = getColumns(FIELD_ID | field);
        String selection = COLUMN_RESOURCE + "=?";
        try {
            cursor = db.query(TABLE_NAME, columns.toArray(new String[0]), selection, new String[]{String.valueOf(resource)}, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                englishBookInfo = readBook(columns, cursor);
            }
        } catch (Exception e) {
            StackTraceElement stackTraceElement = new Throwable().getStackTrace()[0];
            ErrorReporter.report(stackTraceElement.getFileName()+":"+stackTraceElement.getLineNumber(), e.toString(), "error_report_db", "error_db_key_book");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return englishBookInfo;
    }

    /**
     * Both conditions must hold. Rows come back ordered by sequence, smallest first, so callers
     * get the books of one grade and press in their stored order.
     */
    static ArrayList<EnglishBookInfo> getBooksByGradeAndPress(SQLiteDatabase db, int grade, int pressId, long field) {
        Cursor cursor = null;
        List<String> columns = getColumns(FIELD_ID | field);
        String selection = COLUMN_GRADE + "=" + grade + " AND " + COLUMN_PRESS_ID + "=" + pressId;
        ArrayList<EnglishBookInfo> bookInfoArray = new ArrayList<EnglishBookInfo>(0);
        try {
            // The last query argument is the ORDER BY clause; sorting is done by SQLite before
            // rows reach readBook.
            cursor = db.query(TABLE_NAME, columns.toArray(new String[0]), selection, null, null, null, COLUMN_SEQUENCE + " ASC");
            if (cursor != null && cursor.getCount() > 0) {
                bookInfoArray = new ArrayList<EnglishBookInfo>(cursor.getCount());
                cursor.moveToFirst();
                do {
                    EnglishBookInfo englishBookInfo = readBook(columns, cursor);
                    bookInfoArray.add(englishBookInfo);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            StackTraceElement stackTraceElement = new Throwable().getStackTrace()[0];
            ErrorReporter.report(stackTraceElement.getFileName()+":"+stackTraceElement.getLineNumber(), e.toString(), "error_report_db", "error_db_key_book");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return bookInfoArray;
    }

    /**
     * Returns every book of one press across all grades, also ordered by ascending sequence.
     */
    static List<EnglishBookInfo> getBooksByPress(SQLiteDatabase db, int pressId, long field) {
        Cursor cursor = null;
        List<String> columns = getColumns(FIELD_ID | field);
        String selection = COLUMN_PRESS_ID + "=" + pressId;
        List<EnglishBookInfo> englishBookInfoList = new ArrayList<EnglishBookInfo>(0);
        try {
            cursor = db.query(TABLE_NAME, columns.toArray(new String[0]), selection, null, null, null, COLUMN_SEQUENCE + " ASC");
            if (cursor != null && cursor.getCount() > 0) {
                englishBookInfoList = new ArrayList<EnglishBookInfo>(cursor.getCount());
                cursor.moveToFirst();
                do {
                    EnglishBookInfo englishBookInfo = readBook(columns, cursor);
                    englishBookInfoList.add(englishBookInfo);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            StackTraceElement stackTraceElement = new Throwable().getStackTrace()[0];
            ErrorReporter.report(stackTraceElement.getFileName()+":"+stackTraceElement.getLineNumber(), e.toString(), "error_report_db", "error_db_key_book");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return englishBookInfoList;
    }

    /**
     * Builds one book from the cursor's current row. Only columns present in the list are read;
     * other fields keep whatever EnglishBookInfo initializes them to. The cursor must already be
     * positioned on a row.
     */
    private static EnglishBookInfo readBook(List<String> columns, Cursor cursor) {
        EnglishBookInfo englishBookInfo = new EnglishBookInfo();
        if (columns.contains(COLUMN_ID)){
            // Columns are located by name through getColumnIndex, so the order of names in the
            // list does not matter.
            englishBookInfo.id = cursor.getInt(cursor.getColumnIndex(COLUMN_ID));
        }

        if (columns.contains(COLUMN_NAME)) {
            englishBookInfo.name = cursor.getString(cursor.getColumnIndex(COLUMN_NAME));
            // A SQL NULL name is stored as an empty string, so requested string fields are never
            // null after reading.
            if (englishBookInfo.name == null) englishBookInfo.name = "";
        }

        if (columns.contains(COLUMN_PRESS_ID)) {
            englishBookInfo.pressId = cursor.getInt(cursor.getColumnIndex(COLUMN_PRESS_ID));
        }

        if (columns.contains(COLUMN_STAGE)) {
            englishBookInfo.stage = cursor.getString(cursor.getColumnIndex(COLUMN_STAGE));
            if (englishBookInfo.stage == null) englishBookInfo.stage = "";
        }

        if (columns.contains(COLUMN_SEQUENCE)) {
            // The sequence column is stored in the field spelled sequnce on EnglishBookInfo.
            englishBookInfo.sequnce = cursor.getInt(cursor.getColumnIndex(COLUMN_SEQUENCE));
        }

        if (columns.contains(COLUMN_GRADE)) {
            englishBookInfo.grade = cursor.getInt(cursor.getColumnIndex(COLUMN_GRADE));
        }
        
        if (columns.contains(COLUMN_VOLUME)) {
            englishBookInfo.volume = cursor.getInt(cursor.getColumnIndex(COLUMN_VOLUME));
        }

        if (columns.contains(COLUMN_RESOURCE)) {
            englishBookInfo.resource = cursor.getString(cursor.getColumnIndex(COLUMN_RESOURCE));
            if (englishBookInfo.resource == null) englishBookInfo.resource = "";
        }

        if (columns.contains(COLUMN_COVER)) {
            englishBookInfo.cover = cursor.getString(cursor.getColumnIndex(COLUMN_COVER));
            // A NULL cover becomes "" and skips URL resolution entirely.
            if (englishBookInfo.cover == null) {
                englishBookInfo.cover = "";
            } else {
                // A non-null cover passes through resolveImageUrl and then resolveAudioUrl, the
                // second call receiving the first call's output.
                englishBookInfo.cover = UrlUtils.resolveImageUrl(englishBookInfo.cover);
                englishBookInfo.cover = UrlUtils.resolveAudioUrl(englishBookInfo.cover);
            }
        }
        return englishBookInfo;
    }

    /**
     * Maps a FIELD_ mask to column names, one per set bit, appended in a fixed order with barcode
     * last rather than in bit order. For FIELD_ID | FIELD_NAME | FIELD_COVER (1 | 2 | 512 = 515)
     * it returns [_id, name, cover].
     */
    private static List<String> getColumns(long field) {
        // The list holds at most ten names, so the linear contains checks in readBook stay cheap.
        List<String> columns = new LinkedList<String>();
        if ((FIELD_ID & field) != 0) {
            columns.add(COLUMN_ID);
        }

        if ((FIELD_NAME & field) != 0) {
            columns.add(COLUMN_NAME);
        }

        if ((FIELD_PRESS_ID & field) != 0) {
            columns.add(BookDao.COLUMN_PRESS_ID);
        }

        if ((FIELD_STAGE & field) != 0) {
            columns.add(BookDao.COLUMN_STAGE);
        }

        if ((FIELD_SEQUENCE & field) != 0) {
            columns.add(BookDao.COLUMN_SEQUENCE);
        }

        if ((BookDao.FIELD_GRADE & field) != 0) {
            columns.add(BookDao.COLUMN_GRADE);
        }

        if ((FIELD_VOLUME & field) != 0) {
            columns.add(BookDao.COLUMN_VOLUME);
        }

        if ((FIELD_RESOURCE & field) != 0) {
            columns.add(BookDao.COLUMN_RESOURCE);
        }

        if ((FIELD_COVER & field) != 0) {
            columns.add(BookDao.COLUMN_COVER);
        }

        if ((FIELD_BARCODE & field) != 0) {
            columns.add(BookDao.COLUMN_BARCODE);
        }

        return columns;
    }
}
