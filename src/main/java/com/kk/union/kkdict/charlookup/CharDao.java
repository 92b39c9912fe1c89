/*
 * Reads rows of the SQLite "zi" table into CharInfo objects for the dictionary's character lookup.
 * Each query method turns the caller's bit mask into a column list with buildColumns, first adding
 * the column it filters on or needs in the result. It then runs the query and copies each row
 * through readRow, which fills only the fields whose columns were selected. Errors are caught,
 * sent to ErrorReporter, and turned into an empty CharInfo or an empty (or partly filled) list,
 * and cursors are closed in finally. rawQueryCursor and execSql pass SQL straight through, and
 * execSql does not catch.
 */
package com.kk.union.kkdict.charlookup;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.kk.union.kkdict.utils.Entity;
import com.kk.union.log.ErrorReporter;
import com.kk.union.util.DisplayUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Character database access layer for the dictionary feature.
 *
 * Provides queries against the zi character table.
 */
public class CharDao {
    // Column selector flags
    public static final long FLAG_ID = 1L;
    /**
     * Each flag is a single bit that callers OR into the sign mask, and buildColumns maps each set
     * bit to one column; bits 2 and 6 have no flag, so setting them selects nothing.
     */
    public static final long FLAG_ZI = 1L << 1;
    public static final long FLAG_PY = 1L << 3;
    public static final long FLAG_ZIPIN = 1L << 4;
    public static final long FLAG_PINYIN = 1L << 5;
    public static final long FLAG_BUSHOU = 1L << 7;
    public static final long FLAG_JIEGOU = 1L << 8;
    public static final long FLAG_ZONGBIHUA = 1L << 9;
    public static final long FLAG_BUWAIBIHUA = 1L << 10;
    public static final long FLAG_MOVIE = 1L << 11;
    public static final long FLAG_CHAIZIBISHUN = 1L << 12;

    /**
     * All 64 bits are set, so buildColumns adds each of the eleven flagged columns, and bits
     * without a flag are ignored.
     */
    public static final long FLAG_ALL = 0xffffffffffffffffL;

    // Table and column names
    private static final String TABLE_NAME = "zi";
    /**
     * Several query methods compare this column with Unicode code points, so ids and characters
     * are matched by code point.
     */
    private static final String COLUMN_ID = "_id";
    private static final String COLUMN_ZI = "zi";
    private static final String COLUMN_PY = "py";
    private static final String COLUMN_ZIPIN = "zipin";
    private static final String COLUMN_PINYIN = "pinyin";
    private static final String COLUMN_WUBI = "wubi";
    private static final String COLUMN_BUSHOU = "bushou";
    private static final String COLUMN_JIEGOU = "jiegou";
    private static final String COLUMN_ZONGBIHUA = "zongbihua";
    private static final String COLUMN_BUWAIBIHUA = "buwaibihua";
    private static final String COLUMN_CHAIZIBISHUN = "chaizibishun";
    private static final String COLUMN_MOVIE = "movie";

    /**
     * Character information data holder
     */
    public static class CharInfo {
        /**
         * Fields whose columns were not selected keep Java defaults: 0 for ints, null for strings,
         * false for isMovie; readRow only turns a null into "" for columns that were selected.
         */
        public int id;
        public String character;
        /**
         * Holds the py column with its first and last characters removed, or "" when the value was
         * null or two characters or shorter.
         */
        public String pinyinCode;
        /**
         * Holds the zipin column, the value that the minimum-frequency filters compare against and
         * that several queries sort on in descending order.
         */
        public int strokeOrder;
        /**
         * Holds the pinyin column, trimmed the same way as pinyinCode.
         */
        public String pinyinList;
        public String wubiCode;
        public String radical;
        /**
         * Holds the integer jiegou column.
         */
        public int structure;
        /**
         * Holds zongbihua, which the stroke-count queries filter on.
         */
        public int totalStrokes;
        /**
         * Holds buwaibihua, the first sort key of queryByRadical.
         */
        public int outsideStrokes;
        /**
         * Holds chaizibishun, or "" when that column was selected but stored null.
         */
        public String splitStrokeSequence;
        /**
         * True only when the movie column is greater than zero.
         */
        public boolean isMovie;
    }

    /**
     * Query character information by ID
     *
     * @param db Database instance
     * @param id Character ID
     * @param sign Column selector flags
     * @return Character info, empty info if not found
     */
    static CharInfo queryById(SQLiteDatabase db, int id, long sign) {
        // Adds the id column so the result carries the id whatever the caller asked for.
        sign = sign | FLAG_ID;

        List<String> listColumn = buildColumns(sign);
        String[] columns = listColumn.toArray(new String[]{});
        // The id is an int, so concatenation yields a plain numeric comparison such as
        // "_id=20013".
        String selection = COLUMN_ID + "=" + id;
        // Starts as an all-default CharInfo, which is returned unchanged when no row matches or
        // the query throws.
        CharInfo item = new CharInfo();
        Cursor result = null;
        try {
            result = db.query(TABLE_NAME, columns, selection, null, null, null, null);
            // Only the first row is read, even if several match.
            if (result != null && result.getCount() > 0) {
                result.moveToFirst();
                item = readRow(listColumn, result);
            }
        } catch (Exception e) {
            // Element 0 of a fresh Throwable is this method's own frame, so the report names this
            // file and the line of the new Throwable, not the place the exception came from.
            StackTraceElement stackTraceElement = new Throwable().getStackTrace()[0];
            ErrorReporter.report(stackTraceElement.getFileName() + ':' +
                    stackTraceElement.getLineNumber(), e.toString(),
                    "error_report_db1", "error_report_db1_key_dict");
        } finally {
            // Closing in finally releases the cursor on success, on an empty result and after an
            // exception alike.
            if (result != null) {
                result.close();
            }
        }
        return item;
    }

    /**
     * Query character information by ID with minimum frequency filter
     *
     * @param db Database instance
     * @param id Character ID
     * @param sign Column selector flags
     * @param zipin Minimum frequency
     * @return Character info, empty info if not found
     */
    static CharInfo queryByIdAndMinFreq(SQLiteDatabase db, int id, long sign, int zipin) {
        sign = sign | FLAG_ID;

        List<String> listColumn = buildColumns(sign);
        String[] columns = listColumn.toArray(new String[]{});
        // Both conditions must hold, so a row whose zipin is below the threshold comes back as the
        // same empty CharInfo as a missing id; for example, a zipin of 5 with a threshold of 10
        // gives an empty result.
        String selection = COLUMN_ID + "=" + id + " AND " + COLUMN_ZIPIN + " >= " + zipin;
        CharInfo item = new CharInfo();
        Cursor result = null;
        try {
            result = db.query(TABLE_NAME, columns, selection, null, null, null, null);
            if (result != null && result.getCount() > 0) {
                result.moveToFirst();
                item = readRow(listColumn, result);
            }
        } catch (Exception e) {
            StackTraceElement stackTraceElement = new Throwable().getStackTrace()[0];
            ErrorReporter.report(stackTraceElement.getFileName() + ':' +
                    stackTraceElement.getLineNumber(), e.toString(),
                    "error_report_db1", "error_report_db1_key_dict");
        } finally {
            if (result != null) {
                result.close();
            }
        }
        return item;
    }

    /**
     * Query character information by character
     *
     * @param db Database instance
     * @param character Character to query
     * @param sign Column selector flags
     * @return Character info, empty info if not found
     */
    static CharInfo queryByCharacter(SQLiteDatabase db, String character, long sign) {
        // Adds the zi column, which this method filters on.
        sign = sign | FLAG_ZI;

        List<String> listColumn = buildColumns(sign);
        String[] columns = listColumn.toArray(new String[]{});
        String selection = COLUMN_ZI + "=?";
        // The value is bound as a parameter, not concatenated; String.valueOf turns a null
        // character into the text "null", so the query then looks for that four-letter string.
        String[] selectionArgs = {String.valueOf(character)};
        CharInfo item = new CharInfo();
        Cursor result = null;
        try {
            result = db.query(TABLE_NAME, columns, selection, selectionArgs, null, null, null);
            if (result != null && result.getCount() > 0) {
                result.moveToFirst();
                item = readRow(listColumn, result);
            }
        } catch (Exception e) {
            StackTraceElement stackTraceElement = new Throwable().getStackTrace()[0];
            ErrorReporter.report(stackTraceElement.getFileName() + ':' +
                    stackTraceElement.getLineNumber(), e.toString(),
                    "error_report_db1", "error_report_db1_key_dict");
        } finally {
            if (result != null) {
                result.close();
            }
        }
        return item;
    }

    /**
     * Query characters by text
     *
     * @param db Database instance
     * @param text Text to query
     * @param sign Column selector flags
     * @return List of character info, empty list if not found
     */
    static List<CharInfo> queryByTextCodePoints(SQLiteDatabase db, String text, long sign) {
        // Starts as an empty mutable list and is replaced only once the query returns rows.
        List<CharInfo> list = emptyList();
        if (TextUtils.isEmpty(text)) {
            return list;
        }

        // Texts of 1000 or more code points return an empty list, which caps the WHERE clause at
        // 999 OR terms.
        if (text.length() <= 0 || DisplayUtils.countCodePoints(text) >= 1000) {
            return list;
        }

        sign = sign | FLAG_ZI;

        List<String> listColumn = buildColumns(sign);
        StringBuilder selectionBuilder = new StringBuilder();
        int len = text.length();
        // A supplementary character takes two chars; skipping the low surrogate and calling
        // codePointAt on the high one yields one term per character, e.g. "a𠀀" gives 97 at index
        // 0, 131072 at index 1, and index 2 is skipped.
        for (int i = 0; i < len; i++) {
            if (Character.isLowSurrogate(text.charAt(i))) {
                continue;
            }

            int codePoint = text.codePointAt(i);

            // Repeated characters add repeated terms, but SQL returns each matching row once, so
            // duplicates in the text collapse to a single CharInfo.
            selectionBuilder.append(COLUMN_ID).append("=").append(codePoint).append(" OR ");
        }

        // Drops the trailing " OR ", which is four characters, e.g. "_id=97 OR _id=131072 OR "
        // becomes "_id=97 OR _id=131072".
        String selection = selectionBuilder.substring(0, selectionBuilder.length() - 4);
        String[] columns = listColumn.toArray(new String[]{});
        Cursor result = null;
        try {
            // Rows come back by total strokes ascending, then zipin descending, not in the order
            // the characters appear in the text.
            String orderBy = COLUMN_ZONGBIHUA + " ASC, " + COLUMN_ZIPIN + " DESC";
            result = db.query(TABLE_NAME, columns, selection, null, null, null, orderBy);

            if (result != null && result.getCount() > 0) {
                result.moveToFirst();

                // The list is sized to the row count and filled in cursor order; if reading throws
                // partway, the rows already added are still returned.
                list = new ArrayList<>(result.getCount());
                do {
                    CharInfo item = readRow(listColumn, result);
                    list.add(item);
                } while (result.moveToNext());
            }
        } catch (Exception e) {
            StackTraceElement stackTraceElement = new Throwable().getStackTrace()[0];
            ErrorReporter.report(stackTraceElement.getFileName() + ':' +
                    stackTraceElement.getLineNumber(), e.toString(),
                    "error_report_db1", "error_report_db1_key_dict");
        } finally {
            if (result != null) {
                result.close();
            }
        }
        return list;
    }

    /**
     * Query characters by stroke count
     *
     * @param db Database instance
     * @param strokeCount Stroke count
     * @param minZipin Minimum frequency
     * @param sign Column selector flags
     * @return List of character info, empty list if not found
     */
    static List<CharInfo> queryByStrokeCount(SQLiteDatabase db, int strokeCount,
                                             int minZipin, long sign) {
        List<CharInfo> list = emptyList();
        // A negative stroke count returns an empty list without querying, while zero still runs
        // the query.
        if (strokeCount < 0) {
            return list;
        }

        sign = sign | FLAG_ZI;

        List<String> listColumn = buildColumns(sign);
        StringBuilder selection = new StringBuilder();
        // Produces e.g. "zongbihua=5 AND zipin >= 10", so only characters with exactly that stroke
        // count and enough zipin match.
        selection.append(COLUMN_ZONGBIHUA).append("=").append(strokeCount).append(" AND ")
                .append(COLUMN_ZIPIN).append(" >= ").append(minZipin);

        String[] columns = listColumn.toArray(new String[]{});
        Cursor result = null;
        try {
            // Groups results by radical text ascending, then by zipin descending within each
            // radical.
            String orderBy = COLUMN_BUSHOU + " ASC, " + COLUMN_ZIPIN + " DESC";
            result = db.query(TABLE_NAME, columns, selection.toString(), null, null, null, orderBy);

            if (result != null && result.getCount() > 0) {
                result.moveToFirst();

                list = new ArrayList<>(result.getCount());
                do {
                    CharInfo item = readRow(listColumn, result);
                    list.add(item);
                } while (result.moveToNext());
            }
        } catch (Exception e) {
            StackTraceElement stackTraceElement = new Throwable().getStackTrace()[0];
            ErrorReporter.report(stackTraceElement.getFileName() + ':' +
                    stackTraceElement.getLineNumber(), e.toString(),
                    "error_report_db1", "error_report_db1_key_dict");
        } finally {
            if (result != null) {
                result.close();
            }
        }
        return list;
    }

    /**
     * Query characters by minimum stroke count
     *
     * @param db Database instance
     * @param strokeCount Minimum stroke count
     * @param minZipin Minimum frequency
     * @param sign Column selector flags
     * @return List of character info, empty list if not found
     */
    static List<CharInfo> queryByMinStrokeCount(SQLiteDatabase db, int strokeCount,
                                                int minZipin, long sign) {
        List<CharInfo> list = emptyList();
        if (strokeCount < 0) {
            return list;
        }

        sign = sign | FLAG_ZI;

        List<String> listColumn = buildColumns(sign);
        StringBuilder selection = new StringBuilder();
        // Unlike queryByStrokeCount this is a lower bound, so a strokeCount of 20 returns
        // characters with 20, 21 or more strokes.
        selection.append(COLUMN_ZONGBIHUA).append(" >= ").append(strokeCount)
                .append(" AND ").append(COLUMN_ZIPIN).append(" >= ").append(minZipin);

        String[] columns = listColumn.toArray(new String[]{});
        Cursor result = null;
        try {
            String orderBy = COLUMN_BUSHOU + " ASC, " + COLUMN_ZIPIN + " DESC";
            result = db.query(TABLE_NAME, columns, selection.toString(), null, null, null, orderBy);
            if (result != null && result.getCount() > 0) {
                result.moveToFirst();
                list = new ArrayList<>(result.getCount());
                do {
                    CharInfo item = readRow(listColumn, result);
                    list.add(item);
                } while (result.moveToNext());
            }
        } catch (Exception e) {
            StackTraceElement stackTraceElement = new Throwable().getStackTrace()[0];
            ErrorReporter.report(stackTraceElement.getFileName() + ':' +
                    stackTraceElement.getLineNumber(), e.toString(),
                    "error_report_db1", "error_report_db1_key_dict");
        } finally {
            if (result != null) {
                result.close();
            }
        }
        return list;
    }

    /**
     * Query characters by references
     *
     * @param db Database instance
     * @param list Reference list
     * @param sign Column selector flags
     * @return List of character info, empty list if not found
     */
    static List<CharInfo> queryByRefs(SQLiteDatabase db, List<Entity.Record> list, long sign) {
        // A null or empty list returns a fresh empty list without querying, so the trailing " OR "
        // trim below never runs on an empty builder.
        if (list == null || list.size() == 0) {
            return emptyList();
        }

        sign = sign | FLAG_ZI;

        List<String> listColumn = buildColumns(sign);
        StringBuilder selectionBuilder = new StringBuilder();
        int len = list.size();
        for (int i = 0; i < len; i++) {
            Entity.Record item = list.get(i);
            // Each record's index is used directly as the _id to match.
            int id = item.index;

            selectionBuilder.append(COLUMN_ID).append("=").append(id).append(" OR ");
        }

        String selection = selectionBuilder.substring(0, selectionBuilder.length() - 4);
        String[] columns = listColumn.toArray(new String[]{});
        List<CharInfo> result = emptyList();
        Cursor cursor = null;
        try {
            // There is no ORDER BY, so the rows are not tied to the order of the input list, and
            // records sharing an index give one row.
            cursor = db.query(TABLE_NAME, columns, selection, null, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();

                result = new ArrayList<>(cursor.getCount());
                do {
                    CharInfo item = readRow(listColumn, cursor);
                    result.add(item);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            StackTraceElement stackTraceElement = new Throwable().getStackTrace()[0];
            ErrorReporter.report(stackTraceElement.getFileName() + ':' +
                    stackTraceElement.getLineNumber(), e.toString(),
                    "error_report_db1", "error_report_db1_key_dict");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Query characters by list of characters
     *
     * @param db Database instance
     * @param list List of characters
     * @param sign Column selector flags
     * @return List of character info, empty list if not found
     */
    static List<CharInfo> queryByCharacters(SQLiteDatabase db, List<String> list, long sign) {
        List<CharInfo> retList = emptyList();
        // A null or empty list returns an empty list without querying.
        if (list == null || list.size() <= 0) {
            return retList;
        }

        sign = sign | FLAG_ZI;

        List<String> listColumn = buildColumns(sign);
        StringBuilder selectionBuilder = new StringBuilder();
        int len = list.size();
        for (int i = 0; i < len; i++) {
            String str = list.get(i);

            // Only the first code point of each string is used, so "ab" matches only the row for
            // "a".
            selectionBuilder.append(COLUMN_ID).append("=").append(DisplayUtils.getFirstCodePoint(str)).append(" OR ");
        }

        String selection = selectionBuilder.substring(0, selectionBuilder.length() - 4);
        String[] columns = listColumn.toArray(new String[]{});
        Cursor cursor = null;
        try {
            // Orders by zipin descending, then total strokes ascending, not by the order of the
            // input list.
            String orderBy = COLUMN_ZIPIN + " DESC, " + COLUMN_ZONGBIHUA + " ASC";
            cursor = db.query(TABLE_NAME, columns, selection, null, null, null, orderBy);

            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();

                retList = new ArrayList<>(cursor.getCount());
                do {
                    CharInfo item = readRow(listColumn, cursor);
                    retList.add(item);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            StackTraceElement stackTraceElement = new Throwable().getStackTrace()[0];
            ErrorReporter.report(stackTraceElement.getFileName() + ':' +
                    stackTraceElement.getLineNumber(), e.toString(),
                    "error_report_db1", "error_report_db1_key_dict");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return retList;
    }

    /**
     * Query characters by pinyin syllable
     *
     * @param db Database instance
     * @param pinyin Pinyin syllable
     * @param minZipin Minimum frequency
     * @param sign Column selector flags
     * @return List of character info, empty list if not found
     */
    static List<CharInfo> queryByPinyinSyllable(SQLiteDatabase db, String pinyin,
                                                int minZipin, long sign) {
        // Adds the py column so pinyinCode is filled for every result.
        sign = sign | FLAG_PY;

        List<String> listColumn = buildColumns(sign);
        String[] columns = listColumn.toArray(new String[]{});
        String selection = COLUMN_PY + " LIKE ? AND " + COLUMN_ZIPIN
                + " >= " + minZipin;
        // The pattern "%#ba#%" matches only where the syllable sits between two '#' characters, so
        // a py value of "#ma#ba#" matches "ba" while "#bai#" does not; SQLite's LIKE ignores ASCII
        // case by default.
        String[] selectionArgs = {"%#" + pinyin + "#%"};
        List<CharInfo> result = emptyList();
        Cursor cursor = null;
        try {
            String orderBy = COLUMN_ZIPIN + " DESC, " + COLUMN_ZONGBIHUA + " ASC";
            cursor = db.query(TABLE_NAME, columns, selection, selectionArgs, null, null, orderBy);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                result = new ArrayList<>(cursor.getCount());
                do {
                    CharInfo item = readRow(listColumn, cursor);
                    result.add(item);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            StackTraceElement stackTraceElement = new Throwable().getStackTrace()[0];
            ErrorReporter.report(stackTraceElement.getFileName() + ':' +
                    stackTraceElement.getLineNumber(), e.toString(),
                    "error_report_db1", "error_report_db1_key_dict");
        } finally {
            if (cursor!= null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Query characters by radical
     *
     * @param db Database instance
     * @param radical Radical
     * @param minZipin Minimum frequency
     * @param sign Column selector flags
     * @return List of character info, empty list if not found
     */
    static List<CharInfo> queryByRadical(SQLiteDatabase db, String radical, int minZipin, long sign) {
        // Adds the bushou column, which this method filters on.
        sign = sign | FLAG_BUSHOU;

        List<String> listColumn = buildColumns(sign);
        String[] columns = listColumn.toArray(new String[]{});

        List<CharInfo> result = emptyList();
        String selection = COLUMN_BUSHOU + "=? AND " + COLUMN_ZIPIN + " >= " + minZipin;
        // The radical is bound as a parameter, while minZipin is concatenated as a number; a null
        // radical becomes the text "null".
        String[] selectionArgs = {String.valueOf(radical)};
        Cursor cursor = null;
        try {
            // Sorts by strokes outside the radical first, so all characters with 2 such strokes
            // come before those with 3; zipin descending and then total strokes break ties.
            String orderBy = COLUMN_BUWAIBIHUA + " ASC, " + COLUMN_ZIPIN + " DESC, " + COLUMN_ZONGBIHUA + " ASC";
            cursor = db.query(TABLE_NAME, columns, selection, selectionArgs, null, null, orderBy);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();

                result = new ArrayList<>(cursor.getCount());
                do {
                    CharInfo item = readRow(listColumn, cursor);
                    result.add(item);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            StackTraceElement stackTraceElement = new Throwable().getStackTrace()[0];
            ErrorReporter.report(stackTraceElement.getFileName() + ':' +
                    stackTraceElement.getLineNumber(), e.toString(),
                    "error_report_db1", "error_report_db1_key_dict");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Query related characters by pinyin
     *
     * @param db Database instance
     * @param id Character ID
     * @param pinyin Pinyin
     * @param num Number of related characters
     * @param sign Column selector flags
     * @return List of character info, empty list if not found
     */
    static List<CharInfo> queryRelatedByPinyin(SQLiteDatabase db, int id, String pinyin, int num, long sign) {
        List<CharInfo> result;
        // Adds the id column even though the filter uses pinyin, so each returned character
        // carries its id.
        sign = sign | FLAG_ID;

        List<String> listColumn = buildColumns(sign);
        String[] columns = listColumn.toArray(new String[]{});

        result = emptyList();

        // Matches the pinyin column, not py, with the same '#'-wrapped pattern, and "<>" drops the
        // row with the given id so the character never lists itself.
        String selection = COLUMN_PINYIN + " like ? and " + COLUMN_ID + " <> " + id;
        String[] selectionArgs = {"%#" + pinyin + "#%"};
        // "0, num" means offset 0 and at most num rows, so with num 5 only the five highest-zipin
        // matches return; SQLite treats a negative limit as no limit.
        String limit = "0, " + num;
        Cursor cursor = null;
        try {
            String orderBy = COLUMN_ZIPIN + " DESC, " + COLUMN_ZONGBIHUA + " ASC";
            cursor = db.query(TABLE_NAME, columns, selection, selectionArgs, null, null, orderBy, limit);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();

                result = new ArrayList<>(cursor.getCount());
                do {
                    CharInfo item = readRow(listColumn, cursor);
                    result.add(item);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            StackTraceElement stackTraceElement = new Throwable().getStackTrace()[0];
            ErrorReporter.report(stackTraceElement.getFileName() + ':' +
                    stackTraceElement.getLineNumber(), e.toString(),
                    "error_report_db1", "error_report_db1_key_dict");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Returns the open cursor, which the caller must close; on an exception it reports the error
     * and returns null.
     */
    static Cursor rawQueryCursor(SQLiteDatabase mDb, String sql, String[] selectionArgs) {
        Cursor cursor = null;
        try {
            cursor = mDb.rawQuery(sql, selectionArgs);
        } catch (Exception e) {
            StackTraceElement stackTraceElement = new Throwable().getStackTrace()[0];
            ErrorReporter.report(stackTraceElement.getFileName() + ':' +
                    stackTraceElement.getLineNumber(), e.toString(),
                    "error_report_db1", "error_report_db1_key_dict");
        }
        return cursor;
    }

    /**
     * Unlike the other methods this does not catch, so an exception from execSQL reaches the
     * caller.
     */
    static void execSql(SQLiteDatabase mDb, String sql) {
        mDb.execSQL(sql);
    }

    /**
     * Each call returns a new ArrayList, so a caller may add to the result without affecting other
     * results.
     */
    private static List<CharInfo> emptyList() {
        return new ArrayList<>(0);
    }

    /**
     * Reads the cursor's current row without moving it, checking listColumn rather than the flags,
     * so only the selected columns are read and the rest keep defaults.
     */
    private static CharInfo readRow(List<String> listColumn, Cursor result) {
        CharInfo item = new CharInfo();

        if (listColumn.contains(COLUMN_ID)) {
            // Columns are found by name, so their order in listColumn does not matter.
            item.id = result.getInt(result.getColumnIndex(COLUMN_ID));
        }
        if (listColumn.contains(COLUMN_ZI)) {
            item.character = result.getString(result.getColumnIndex(COLUMN_ZI));
            // A null zi value becomes "", so a selected character field is never null.
            if (item.character == null) {
                item.character = "";
            }
        }
        if (listColumn.contains(COLUMN_PY)) {
            item.pinyinCode = result.getString(result.getColumnIndex(COLUMN_PY));

            // Strips one character from each end, e.g. "#ma#" becomes "ma"; null, "" or a value of
            // two characters or fewer such as "##" becomes "".
            if (!TextUtils.isEmpty(item.pinyinCode) && item.pinyinCode.length() > 2) {
                item.pinyinCode = item.pinyinCode.substring(1, item.pinyinCode.length() - 1);
            } else {
                item.pinyinCode = "";
            }
        }
        if (listColumn.contains(COLUMN_ZIPIN)) {
            // The zipin column is stored in strokeOrder.
            item.strokeOrder = result.getInt(result.getColumnIndex(COLUMN_ZIPIN));
        }
        if (listColumn.contains(COLUMN_PINYIN)) {
            item.pinyinList = result.getString(result.getColumnIndex(COLUMN_PINYIN));

            // Same trimming as for py, e.g. "#ma#ba#" becomes "ma#ba".
            if (!TextUtils.isEmpty(item.pinyinList) && item.pinyinList.length() > 2) {
                item.pinyinList = item.pinyinList.substring(1, item.pinyinList.length() - 1);
            } else {
                item.pinyinList = "";
            }
        }
        if (listColumn.contains(COLUMN_WUBI)) {
            item.wubiCode = result.getString(result.getColumnIndex(COLUMN_WUBI));

            if (item.wubiCode == null) {
                item.wubiCode = "";
            }
        }
        if (listColumn.contains(COLUMN_BUSHOU)) {
            item.radical = result.getString(result.getColumnIndex(COLUMN_BUSHOU));

            // A null radical becomes "".
            if (item.radical == null) {
                item.radical = "";
            }
        }
        if (listColumn.contains(COLUMN_JIEGOU)) {
            item.structure = result.getInt(result.getColumnIndex(COLUMN_JIEGOU));
        }
        if (listColumn.contains(COLUMN_ZONGBIHUA)) {
            item.totalStrokes = result.getInt(result.getColumnIndex(COLUMN_ZONGBIHUA));
        }
        if (listColumn.contains(COLUMN_BUWAIBIHUA)) {
            item.outsideStrokes = result.getInt(result.getColumnIndex(COLUMN_BUWAIBIHUA));
        }
        if (listColumn.contains(COLUMN_CHAIZIBISHUN)) {
            item.splitStrokeSequence = result.getString(result.getColumnIndex(COLUMN_CHAIZIBISHUN));
            if (item.splitStrokeSequence == null) {
                item.splitStrokeSequence = "";
            }
        }
        if (listColumn.contains(COLUMN_MOVIE)) {
            int tmp = result.getInt(result.getColumnIndex(COLUMN_MOVIE));
            // Any positive value counts as true; zero or a negative value gives false.
            if (tmp > 0) {
                item.isMovie = true;
            } else {
                item.isMovie = false;
            }
        }

        return item;
    }

    /**
     * Builds the column list in a fixed order whatever the order of flags, e.g. sign = FLAG_ZI |
     * FLAG_ZONGBIHUA (2 | 512 = 514) gives ["zi", "zongbihua"]. The same list is handed to
     * readRow, so the query and the row reader always agree on which fields to fill.
     */
    private static List<String> buildColumns(long sign) {
        List<String> listColumn = new LinkedList<>();
        if ((sign & FLAG_ID) != 0) {
            listColumn.add(COLUMN_ID);
        }
        if ((sign & FLAG_ZI) != 0) {
            listColumn.add(COLUMN_ZI);
        }
        if ((sign & FLAG_PY) != 0) {
            listColumn.add(COLUMN_PY);
        }
        if ((sign & FLAG_ZIPIN) != 0) {
            listColumn.add(COLUMN_ZIPIN);
        }
        if ((sign & FLAG_PINYIN) != 0) {
            listColumn.add(COLUMN_PINYIN);
        }
        if ((sign & FLAG_BUSHOU) != 0) {
            listColumn.add(COLUMN_BUSHOU);
        }
        if ((sign & FLAG_JIEGOU) != 0) {
            listColumn.add(COLUMN_JIEGOU);
        }
        if ((sign & FLAG_ZONGBIHUA) != 0) {
            listColumn.add(COLUMN_ZONGBIHUA);
        }
        if ((sign & FLAG_BUWAIBIHUA) != 0) {
            listColumn.add(COLUMN_BUWAIBIHUA);
        }
        if ((sign & FLAG_CHAIZIBISHUN) != 0) {
            listColumn.add(COLUMN_CHAIZIBISHUN);
        }
        if ((sign & FLAG_MOVIE) != 0) {
            listColumn.add(COLUMN_MOVIE);
        }
        return listColumn;
    }
}
