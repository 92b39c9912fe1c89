/*
 * Maps rows of the study_book table to StudyBookInfo objects and back, going through the content
 * resolver at UnionProvider.STUDY_BOOK_URI rather than opening a database directly. Column names
 * and the CREATE TABLE statement are kept as constants, so the schema, the projections, the
 * selections and the ContentValues keys all use the same spelling. The three readers project the
 * same fifteen non-id columns, sort by study_time descending and copy each row field by field.
 * study_time is written as a decimal string and parsed back to a long on the way out. Every method
 * catches any exception, reports it through ErrorReporter with a file-and-line tag, and returns an
 * empty or partial list, or false, instead of throwing.
 */
package com.kk.union.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.kk.union.db.book.StudyBookInfo;
import com.kk.union.log.ErrorReporter;

import java.util.ArrayList;
import java.util.List;

public class StudyBookDao {
    /**
     * Used in createTableSql only; every query, insert and delete here reaches the table through
     * UnionProvider.STUDY_BOOK_URI, not through this name.
     */
    public static final String tableName = "study_book";

    /**
     * Public column names shared by createTableSql, each projection, each selection string and
     * each ContentValues key, so renaming one here changes the schema and every lookup together.
     */
    public static final String bookId = "book_id";
    public static final String bookName = "book_name";
    public static final String gradeId = "grade_id";
    public static final String termId = "term_id";
    public static final String bookStage = "book_stage";
    public static final String bookSequence = "book_sequence";
    public static final String bookBarcode = "book_barcode";
    public static final String pressId = "press_id";
    public static final String bookCover = "book_cover";
    public static final String bookType = "book_type";
    /**
     * These columns stay private; _id is the autoincrement key and no projection here includes it,
     * so a StudyBookInfo read here carries no row id.
     */
    private static final String idColumn = "_id";
    private static final String resourceName = "resource_name";
    private static final String resourceType = "resource_type";
    private static final String resourceFrom = "resource_from";
    private static final String resourceSize = "resource_size";
    private static final String studyTime = "study_time";

    /**
     * Only _id is a key, and nothing makes book_id plus book_type unique, so inserting the same
     * book and type twice leaves two rows. study_time is declared TEXT and holds the decimal
     * string of a long.
     */
    public static final String createTableSql =
            "CREATE TABLE IF NOT EXISTS \"" + tableName + "\"" + "( " + idColumn
                    + " INTEGER PRIMARY KEY AUTOINCREMENT, " + bookId
                    + " INTEGER, " + bookName
                    + " TEXT, " + gradeId
                    + " INTEGER, " + termId
                    + " INTEGER, " + bookStage
                    + " TEXT, " + bookSequence
                    + " INTEGER, " + bookBarcode
                    + " TEXT, " + pressId
                    + " INTEGER, " + bookCover
                    + " TEXT, " + bookType
                    + " INTEGER, " + resourceName
                    + " TEXT, " + resourceType
                    + " INTEGER, " + resourceFrom
                    + " INTEGER, " + resourceSize
                    + " INTEGER, " + studyTime
                    + " TEXT" + ")";

    /**
     * Returns every row in descending study_time order. The list is never null: it is empty when
     * the resolver returns null or no rows. If a row fails partway, for example a study_time that
     * Long.parseLong cannot read, the rows copied before it are kept and the rest are dropped.
     */
    public static List<StudyBookInfo> queryAll(Context context) {
        List<StudyBookInfo> result = new ArrayList<StudyBookInfo>();
        String[] projection = {bookId, bookName, gradeId, termId, bookStage, bookSequence, bookBarcode, pressId, bookCover,
                bookType, resourceName, resourceType, resourceFrom, resourceSize, studyTime};
        Cursor cursor = null;
        try {
            // A null selection with no arguments applies no filter, so every row is returned.
            cursor = context.getContentResolver().query(UnionProvider.STUDY_BOOK_URI, projection, null, null, studyTime + " DESC");
            if (cursor != null) {
                // The do-while reads the current row before advancing, so this count check is what
                // keeps an empty cursor from reaching the copy below.
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    // Indexes are resolved by name rather than by position in the projection, so
                    // reordering the projection array does not break the copies below.
                    int bookIdColumn = cursor.getColumnIndex(bookId);
                    int bookNameColumn = cursor.getColumnIndex(bookName);
                    int gradeIdColumn = cursor.getColumnIndex(gradeId);
                    int termIdColumn = cursor.getColumnIndex(termId);
                    int bookStageColumn = cursor.getColumnIndex(bookStage);
                    int bookSequenceColumn = cursor.getColumnIndex(bookSequence);
                    int bookBarcodeColumn = cursor.getColumnIndex(bookBarcode);
                    int pressIdColumn = cursor.getColumnIndex(pressId);
                    int bookCoverColumn = cursor.getColumnIndex(bookCover);
                    int bookTypeColumn = cursor.getColumnIndex(bookType);
                    int resourceNameColumn = cursor.getColumnIndex(resourceName);
                    int resourceTypeColumn = cursor.getColumnIndex(resourceType);
                    int resourceFromColumn = cursor.getColumnIndex(resourceFrom);
                    int resourceSizeColumn = cursor.getColumnIndex(resourceSize);
                    int studyTimeColumn = cursor.getColumnIndex(studyTime);
                    do {
                        StudyBookInfo studyBookInfo = new StudyBookInfo();
                        studyBookInfo.bookId = cursor.getInt(bookIdColumn);
                        studyBookInfo.bookName = cursor.getString(bookNameColumn);
                        studyBookInfo.gradeId = cursor.getInt(gradeIdColumn);
                        studyBookInfo.termId = cursor.getInt(termIdColumn);
                        studyBookInfo.bookStage = cursor.getString(bookStageColumn);
                        studyBookInfo.bookSequence = cursor.getInt(bookSequenceColumn);
                        studyBookInfo.bookBarcode = cursor.getString(bookBarcodeColumn);
                        studyBookInfo.pressId = cursor.getInt(pressIdColumn);
                        studyBookInfo.bookCover = cursor.getString(bookCoverColumn);
                        studyBookInfo.bookType = cursor.getInt(bookTypeColumn);
                        studyBookInfo.resourceName = cursor.getString(resourceNameColumn);
                        studyBookInfo.resourceType = cursor.getInt(resourceTypeColumn);
                        studyBookInfo.resourceFrom = cursor.getInt(resourceFromColumn);
                        studyBookInfo.resourceSize = cursor.getInt(resourceSizeColumn);
                        // A null or non-numeric stored value makes parseLong throw, which ends the
                        // loop and jumps straight to the catch block.
                        studyBookInfo.studyTime = Long.parseLong(cursor.getString(studyTimeColumn));
                        result.add(studyBookInfo);
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            // The top frame of a fresh Throwable is this method at this line, so the report tag
            // names this catch site in this file, not the line where e was thrown; e.toString()
            // supplies the exception class and message.
            StackTraceElement traceContainer = new Throwable().getStackTrace()[0];
            ErrorReporter.report(traceContainer.getFileName() + ":" + traceContainer.getLineNumber(), e.toString());
        } finally {
            // Closing in finally releases the cursor after a full read, after an empty result and
            // after an exception.
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Same copy and error handling as queryAll, but filtered on book_type and optionally capped in
     * size.
     */
    public static List<StudyBookInfo> queryByType(Context context, int type, int limit) {
        List<StudyBookInfo> result = new ArrayList<StudyBookInfo>();
        String[] projection = {bookId, bookName, gradeId, termId, bookStage, bookSequence, bookBarcode, pressId, bookCover,
                bookType, resourceName, resourceType, resourceFrom, resourceSize, studyTime};
        // type is an int, so the clause contains only digits, for example book_type=3, and no
        // selection arguments are needed.
        String selection = bookType + "=" + type;
        String sortOrder = studyTime + " DESC";
        // The cap is carried on the sort-order string: with limit 5 the argument becomes
        // "study_time DESC limit 5". A limit of zero or less leaves the result uncapped.
        if (limit > 0) {
            sortOrder += " limit " + limit;
        }
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(UnionProvider.STUDY_BOOK_URI, projection, selection, null, sortOrder);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    int bookIdColumn = cursor.getColumnIndex(bookId);
                    int bookNameColumn = cursor.getColumnIndex(bookName);
                    int gradeIdColumn = cursor.getColumnIndex(gradeId);
                    int termIdColumn = cursor.getColumnIndex(termId);
                    int bookStageColumn = cursor.getColumnIndex(bookStage);
                    int bookSequenceColumn = cursor.getColumnIndex(bookSequence);
                    int bookBarcodeColumn = cursor.getColumnIndex(bookBarcode);
                    int pressIdColumn = cursor.getColumnIndex(pressId);
                    int bookCoverColumn = cursor.getColumnIndex(bookCover);
                    int bookTypeColumn = cursor.getColumnIndex(bookType);
                    int resourceNameColumn = cursor.getColumnIndex(resourceName);
                    int resourceTypeColumn = cursor.getColumnIndex(resourceType);
                    int resourceFromColumn = cursor.getColumnIndex(resourceFrom);
                    int resourceSizeColumn = cursor.getColumnIndex(resourceSize);
                    int studyTimeColumn = cursor.getColumnIndex(studyTime);
                    do {
                        StudyBookInfo studyBookInfo = new StudyBookInfo();
                        studyBookInfo.bookId = cursor.getInt(bookIdColumn);
                        studyBookInfo.bookName = cursor.getString(bookNameColumn);
                        studyBookInfo.gradeId = cursor.getInt(gradeIdColumn);
                        studyBookInfo.termId = cursor.getInt(termIdColumn);
                        studyBookInfo.bookStage = cursor.getString(bookStageColumn);
                        studyBookInfo.bookSequence = cursor.getInt(bookSequenceColumn);
                        studyBookInfo.bookBarcode = cursor.getString(bookBarcodeColumn);
                        studyBookInfo.pressId = cursor.getInt(pressIdColumn);
                        studyBookInfo.bookCover = cursor.getString(bookCoverColumn);
                        studyBookInfo.bookType = cursor.getInt(bookTypeColumn);
                        studyBookInfo.resourceName = cursor.getString(resourceNameColumn);
                        studyBookInfo.resourceType = cursor.getInt(resourceTypeColumn);
                        studyBookInfo.resourceFrom = cursor.getInt(resourceFromColumn);
                        studyBookInfo.resourceSize = cursor.getInt(resourceSizeColumn);
                        studyBookInfo.studyTime = Long.parseLong(cursor.getString(studyTimeColumn));
                        result.add(studyBookInfo);
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            StackTraceElement traceContainer = new Throwable().getStackTrace()[0];
            ErrorReporter.report(traceContainer.getFileName() + ":" + traceContainer.getLineNumber(), e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Writes one row and returns true only when the resolver hands back a row Uri. A null bookInfo
     * returns false without touching the resolver. Repeat calls for the same book and type add
     * further rows, and queryByBookAndType then sees only the one that comes first in descending
     * study_time order.
     */
    public static boolean insert(Context context, StudyBookInfo bookInfo) {
        boolean result = false;
        if (bookInfo != null) {
            try {
                ContentResolver contentResolver = context.getContentResolver();
                ContentValues initialValues = new ContentValues();
                initialValues.put(bookId, bookInfo.bookId);
                initialValues.put(bookName, bookInfo.bookName);
                initialValues.put(gradeId, bookInfo.gradeId);
                initialValues.put(termId, bookInfo.termId);
                initialValues.put(bookStage, bookInfo.bookStage);
                initialValues.put(bookSequence, bookInfo.bookSequence);
                initialValues.put(bookBarcode, bookInfo.bookBarcode);
                initialValues.put(pressId, bookInfo.pressId);
                initialValues.put(bookCover, bookInfo.bookCover);
                initialValues.put(bookType, bookInfo.bookType);
                initialValues.put(resourceName, bookInfo.resourceName);
                initialValues.put(resourceType, bookInfo.resourceType);
                initialValues.put(resourceFrom, bookInfo.resourceFrom);
                initialValues.put(resourceSize, bookInfo.resourceSize);
                // Appending "" turns the long into its decimal string to match the TEXT column;
                // the readers turn it back with Long.parseLong.
                initialValues.put(studyTime, bookInfo.studyTime + "");
                final Uri uri = contentResolver.insert(UnionProvider.STUDY_BOOK_URI, initialValues);
                // uri will be null when an error occurs during inserting to db.
                if (uri != null) {
                    result = true;
                }
            } catch (Exception e) {
                // Reported the same way as in the readers; result stays false, so a thrown error
                // and a null Uri look the same to the caller.
                StackTraceElement traceContainer = new Throwable().getStackTrace()[0];
                ErrorReporter.report(traceContainer.getFileName() + ":" + traceContainer.getLineNumber(), e.toString());
            }
        }
        return result;
    }

    /**
     * Removes every row that matches both book_id and book_type, so duplicates left by repeated
     * inserts go together. Returns true when at least one row was deleted, and false when none
     * matched or the call threw.
     */
    public static boolean deleteByBookAndType(Context context, int bookid, int type) {
        boolean result = false;
        try {
            ContentResolver contentResolver = context.getContentResolver();
            // Both values are ints, so the clause is for example book_id=12 AND book_type=3, and
            // the selection arguments can be null because there are no placeholders.
            String whereCause = bookId + "=" + bookid + " AND " + bookType + "=" + type;
            int count = contentResolver.delete(UnionProvider.STUDY_BOOK_URI, whereCause, null);
            if (count > 0) {
                result = true;
            }
        } catch (Exception e) {
            StackTraceElement traceContainer = new Throwable().getStackTrace()[0];
            ErrorReporter.report(traceContainer.getFileName() + ":" + traceContainer.getLineNumber(), e.toString());
        }
        return result;
    }

    // Only the most recent matching row is read.
    public static List<StudyBookInfo> queryByBookAndType(Context context, int bookid, int type) {
        // Returns a list of zero or one entries: the first row for this book and type in
        // descending study_time order, or an empty list when nothing matches or the read fails.
        String[] projection = {bookId, bookName, gradeId, termId, bookStage, bookSequence, bookBarcode, pressId, bookCover,
                bookType, resourceName, resourceType, resourceFrom, resourceSize, studyTime};
        String selection = bookId + "=" + bookid + " AND " + bookType + "=" + type;
        String sortOrder = studyTime + " DESC";
        List<StudyBookInfo> result = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(UnionProvider.STUDY_BOOK_URI, projection, selection, null, sortOrder);
            if (cursor != null) {
                // There is no loop here: after moveToFirst only the first row is copied, and any
                // other matching rows are left unread until the cursor is closed.
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    int bookIdColumn = cursor.getColumnIndex(bookId);
                    int bookNameColumn = cursor.getColumnIndex(bookName);
                    int gradeIdColumn = cursor.getColumnIndex(gradeId);
                    int termIdColumn = cursor.getColumnIndex(termId);
                    int bookStageColumn = cursor.getColumnIndex(bookStage);
                    int bookSequenceColumn = cursor.getColumnIndex(bookSequence);
                    int bookBarcodeColumn = cursor.getColumnIndex(bookBarcode);
                    int pressIdColumn = cursor.getColumnIndex(pressId);
                    int bookCoverColumn = cursor.getColumnIndex(bookCover);
                    int bookTypeColumn = cursor.getColumnIndex(bookType);
                    int resourceNameColumn = cursor.getColumnIndex(resourceName);
                    int resourceTypeColumn = cursor.getColumnIndex(resourceType);
                    int resourceFromColumn = cursor.getColumnIndex(resourceFrom);
                    int resourceSizeColumn = cursor.getColumnIndex(resourceSize);
                    int studyTimeColumn = cursor.getColumnIndex(studyTime);
                    StudyBookInfo studyBookInfo = new StudyBookInfo();
                    studyBookInfo.bookId = cursor.getInt(bookIdColumn);
                    studyBookInfo.bookName = cursor.getString(bookNameColumn);
                    studyBookInfo.gradeId = cursor.getInt(gradeIdColumn);
                    studyBookInfo.termId = cursor.getInt(termIdColumn);
                    studyBookInfo.bookStage = cursor.getString(bookStageColumn);
                    studyBookInfo.bookSequence = cursor.getInt(bookSequenceColumn);
                    studyBookInfo.bookBarcode = cursor.getString(bookBarcodeColumn);
                    studyBookInfo.pressId = cursor.getInt(pressIdColumn);
                    studyBookInfo.bookCover = cursor.getString(bookCoverColumn);
                    studyBookInfo.bookType = cursor.getInt(bookTypeColumn);
                    studyBookInfo.resourceName = cursor.getString(resourceNameColumn);
                    studyBookInfo.resourceType = cursor.getInt(resourceTypeColumn);
                    studyBookInfo.resourceFrom = cursor.getInt(resourceFromColumn);
                    studyBookInfo.resourceSize = cursor.getInt(resourceSizeColumn);
                    // The add comes after this parse, so a study_time that cannot be parsed leaves
                    // the list empty rather than holding a half-filled entry.
                    studyBookInfo.studyTime = Long.parseLong(cursor.getString(studyTimeColumn));
                    result.add(studyBookInfo);
                }
            }
        } catch (Exception e) {
            // After the report the empty list is returned, so callers cannot tell a failed read
            // from a book with no stored row.
            StackTraceElement traceContainer = new Throwable().getStackTrace()[0];
            ErrorReporter.report(traceContainer.getFileName() + ":" + traceContainer.getLineNumber(), e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }
}
