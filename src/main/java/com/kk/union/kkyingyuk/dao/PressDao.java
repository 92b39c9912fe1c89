/*
 * Reads rows of the press table into PressInfo2 objects, selecting columns by a bit mask of the
 * FLAG_ constants. Each query method turns the mask into a column list through columnsForPress,
 * runs the query, and maps every row through readPress. readPress fills only the requested fields
 * and turns null text into empty strings. Exceptions are reported through ErrorReporter and
 * produce an empty list or null instead of propagating.
 */
package com.kk.union.kkyingyuk.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.kk.union.log.ErrorReporter;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * 出版社信息数据库获取类
 */
public class PressDao {
    public static final long FLAG_ID = 1;
    public static final long FLAG_NAME = 1 << 1;
    public static final long FLAG_SHORT_NAME = 1 << 2;
    public static final long FLAG_DESCRIPTION = 1 << 3;
    public static final long FLAG_SEQUENCE = 1 << 4;
    /**
     * 0xFFFFFFFF is the int -1, which widens to a long with all bits set, so every flag test in
     * columnsForPress passes.
     */
    public static final long FLAG_ALL = 0xFFFFFFFF;

    private static final String TABLE_NAME_PRESS = "press";

    private static final String COLUMN_ID = "_id";
    private static final String COLUMN_NAME = "name";
    private static final String COLUMN_SHORT_NAME = "short_name";
    private static final String COLUMN_DESCRIPTION = "description";
    private static final String COLUMN_SEQUENCE = "sequence";

    static List<PressInfo2> queryPressesByIds(SQLiteDatabase db, List<Integer> pressIds, long flags) {
        List<PressInfo2> presses = new ArrayList<>(0);
        if (pressIds == null || pressIds.size() == 0) {
            return presses;
        }
        // Forcing the id column in keeps id filled on every result.
        flags |= FLAG_ID;
        List<String> columns = columnsForPress(flags);
        StringBuffer stringBuffer = new StringBuffer();
        for (Integer integer : pressIds) {
            stringBuffer.append(COLUMN_ID).append("=").append(integer.intValue()).append(" OR ");
        }
        // Drops the final " OR ", so ids [2, 5] give "_id=2 OR _id=5".
        String idCheckText = stringBuffer.substring(0, stringBuffer.length() - 4);
        Cursor cursor = null;
        try {
            // Grouping by short_name collapses presses that share a short name into one row; the
            // groups are then ordered by sequence.
            cursor = db.query(TABLE_NAME_PRESS, columns.toArray(new String[0]), idCheckText, null, COLUMN_SHORT_NAME, null, COLUMN_SEQUENCE + " ASC");
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                presses = new ArrayList<>(cursor.getCount());
                do {
                    PressInfo2 pressInfo = readPress(columns, cursor);
                    presses.add(pressInfo);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            StackTraceElement[] elements = (new Throwable()).getStackTrace();
            StackTraceElement element = elements[0];
            String where = element.getFileName() + ":" + element.getLineNumber();
            String error = e.toString();
            // As in the other catch blocks, the reported file and line belong to the new Throwable
            // here, not to the failed query.
            ErrorReporter.report(where, error, "error_report_db", "error_db_key_book");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return presses;
    }

    static ArrayList<PressInfo2> queryPressesByShortName(SQLiteDatabase database, String shortName, long flags) {
        ArrayList<PressInfo2> res = new ArrayList<>(0);
        // A null or empty short name returns an empty list without querying.
        if (TextUtils.isEmpty(shortName)) {
            return res;
        }
        flags |= FLAG_ID;
        List<String> columns = columnsForPress(flags);
        // The short name is bound as a ? argument rather than concatenated, so quotes in it need
        // no escaping.
        String pressWhere = COLUMN_SHORT_NAME + "= ?";
        Cursor pressCursor = null;

        try {
            pressCursor = database.query(TABLE_NAME_PRESS, columns.toArray(new String[0]), pressWhere, new String[]{shortName}, null, null, COLUMN_SEQUENCE + " ASC");

            if (pressCursor != null && pressCursor.getCount() > 0) {
                pressCursor.moveToFirst();
                res = new ArrayList<>(pressCursor.getCount());

                do {
                    PressInfo2 pressInfo = readPress(columns, pressCursor);
                    res.add(pressInfo);
                } while (pressCursor.moveToNext());
            }

        } catch (Exception e) {

            StackTraceElement[] elements = (new Throwable()).getStackTrace();
            StackTraceElement element = elements[0];
            String where = element.getFileName() + ":" + element.getLineNumber();
            String error = e.toString();
            ErrorReporter.report(where, error, "error_report_db", "error_db_key_book");

        } finally {
            if (pressCursor != null) {
                pressCursor.close();
            }
        }
        return res;
    }

    /**
     * 从本地查询press。
     */
    static PressInfo2 queryPressById(SQLiteDatabase db, int pressId) {
        // Always requests every column through FLAG_ALL. Returns null when no row matches or the
        // query throws.
        List<String> columns = columnsForPress(FLAG_ALL);
        String where = COLUMN_ID + "=" + pressId;
        PressInfo2 pressInfo = null;
        Cursor cursor = null;
        try {
            cursor = db.query(TABLE_NAME_PRESS, columns.toArray(new String[0]), where, null, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                pressInfo = readPress(columns, cursor);
            }
        } catch (Exception e) {
            StackTraceElement[] elements = (new Throwable()).getStackTrace();
            StackTraceElement element = elements[0];
            String where_ = element.getFileName() + ":" + element.getLineNumber();
            String error = e.toString();
            ErrorReporter.report(where_, error, "error_report_db", "error_db_key_book");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return pressInfo;
    }


    /**
     * Missing text values become "", so callers can use name, shortName and description without
     * null checks; unrequested fields keep Java defaults.
     */
    private static PressInfo2 readPress(List<String> columns, Cursor cursor) {
        PressInfo2 press = new PressInfo2();
        if (columns.contains(COLUMN_ID)) {
            press.id = cursor.getInt(cursor.getColumnIndex(COLUMN_ID));
        }
        if (columns.contains(COLUMN_NAME)) {
            press.name = cursor.getString(cursor.getColumnIndex(COLUMN_NAME));
            if (press.name == null) {
                press.name = "";
            }
        }
        if (columns.contains(COLUMN_SHORT_NAME)) {
            press.shortName = cursor.getString(cursor.getColumnIndex(COLUMN_SHORT_NAME));
            if (press.shortName == null) {
                press.shortName = "";
            }
        }
        if (columns.contains(COLUMN_DESCRIPTION)) {
            press.description = cursor.getString(cursor.getColumnIndex(COLUMN_DESCRIPTION));
            if (press.description == null) {
                press.description = "";
            }
        }
        return press;
    }

    private static List<String> columnsForPress(long flags) {
        // Column order has no effect, since readPress looks columns up by name.
        List<String> columns = new LinkedList<>();
        if ((flags & FLAG_ID) != 0) {
            columns.add(COLUMN_ID);
        }
        if ((flags & FLAG_NAME) != 0) {
            columns.add(COLUMN_NAME);
        }
        if ((flags & FLAG_SHORT_NAME) != 0) {
            columns.add(COLUMN_SHORT_NAME);
        }
        if ((flags & FLAG_DESCRIPTION) != 0) {
            columns.add(COLUMN_DESCRIPTION);
        }
        return columns;
    }

    /**
     * Holder for one press row, filled by readPress; fields whose columns were not requested stay
     * 0 or null.
     */
    public static class PressInfo2 {
        public int id;

        public String name;

        public String shortName;

        public String description;
    }
}
