/*
 * Keeps a settings table of numbered rows, each with thirty text columns T1 to T30, and reads and
 * writes it through the content resolver at UnionProvider.SETTING_URI rather than through a
 * database handle. Reads go through getCachedRow, which fills one static SettingRow per row id 1
 * to 5 on first use and hands back that same object afterwards. getValue runs a single-column
 * query only when that row could not be loaded. After the provider confirms an update, setValue
 * patches the cached row in place, while updateValues drops the cached row so the next read
 * reloads it. Provider exceptions are reported through ErrorReporter and become 0, null or empty
 * results instead of being thrown.
 */
package com.kk.union.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Environment;
import android.text.TextUtils;

import com.kk.union.log.ErrorReporter;
import com.kk.union.util.Logger2;

/**
 * 配置表读写，按行缓存
 */
public class SettingDao {
    public static final String TABLE_NAME = "setting";
    /**
     * Columns are declared T1 through T30 and then _ID last, so a positional INSERT lists thirty
     * text values first and the row id as its final value.
     */
    public static final String CREATE_TABLE_SQL = "CREATE TABLE IF NOT EXISTS \"" + SettingDao.TABLE_NAME + "\"( " + "T1" + " TEXT, " + "T2" + " TEXT, " + "T3" + " TEXT, " + "T4" + " TEXT, " + "T5" + " TEXT, " + "T6" + " TEXT, " + "T7" + " TEXT, " + "T8" + " TEXT, " + "T9" + " TEXT, " + "T10" + " TEXT, " + "T11" + " TEXT, " + "T12" + " TEXT, " + "T13" + " TEXT, " + "T14" + " TEXT, " + "T15" + " TEXT, " + "T16" + " TEXT, " + "T17" + " TEXT, " + "T18" + " TEXT, " + "T19" + " TEXT, " + "T20" + " TEXT, " + "T21" + " TEXT, " + "T22" + " TEXT, " + "T23" + " TEXT, " + "T24" + " TEXT, " + "T25" + " TEXT, " + "T26" + " TEXT, " + "T27" + " TEXT, " + "T28" + " TEXT, " + "T29" + " TEXT, " + "T30" + " TEXT, " + "_ID" + " INTEGER PRIMARY KEY " + ")";
    /**
     * These are the values stored in _ID. getCachedRow caches only ids 1 to 5; any other id, ROW_6
     * included, takes its default branch and gets a fresh empty row on each call.
     */
    public static final int ROW_1 = 1;
    public static final int ROW_2 = 2;
    public static final int ROW_3 = 3;
    public static final int ROW_4 = 4;
    public static final int ROW_5 = 5;
    public static final int ROW_6 = 6;
    /**
     * Built once when the class is initialised, so T3 holds whatever getStoragePath returned at
     * that moment. By position this gives T1=2, T2=1, T3=the path, T4=0, T5=1, T6 and T7 empty, T8
     * to T10=1, T11 to T30 empty and _ID=1. Because the columns are TEXT, the numbers are stored
     * as text, so getString later yields "2" rather than an int.
     */
    public static final String INSERT_ROW_1_SQL = "INSERT INTO \"" + SettingDao.TABLE_NAME + "\" VALUES (2, 1, \"" + getStoragePath()
            + "\" , 0, 1, \"\", \"\", 1, 1, 1, \"\", \"\", \"\", \"\", \"\", \"\", \"\", \"\", \"\", \"\", \"\", \"\", \"\", \"\", \"\", \"\", \"\", \"\", \"\", \"\", 1)";
    /**
     * Rows 2 and 3 start with an empty string in every one of the thirty columns and differ only
     * in their _ID.
     */
    public static final String INSERT_ROW_2_SQL = "INSERT INTO \"" + SettingDao.TABLE_NAME + "\" VALUES (\"\", \"\", \"\", \"\", \"\", \"\", \"\", \"\", \"\", \"\", \"\", \"\", \"\", \"\", \"\", \"\", \"\", \"\", \"\", \"\", \"\", \"\", \"\", \"\", \"\", \"\", \"\", \"\", \"\", \"\", 2)";
    public static final String INSERT_ROW_3_SQL = "INSERT INTO \"" + SettingDao.TABLE_NAME + "\" VALUES (\"\", \"\", \"\", \"\", \"\", \"\", \"\", \"\", \"\", \"\", \"\", \"\", \"\", \"\", \"\", \"\", \"\", \"\", \"\", \"\", \"\", \"\", \"\", \"\", \"\", \"\", \"\", \"\", \"\", \"\", 3)";
    /**
     * By position this seeds T1=1800, T2=1, T3=2, T4=2, T5=0, T6=0 and T7=1, leaves T8 to T30
     * empty and sets _ID=4.
     */
    public static final String INSERT_ROW_4_SQL = "INSERT INTO \"" + SettingDao.TABLE_NAME + "\" VALUES (1800, 1, 2, 2, 0, 0, 1, \"\", \"\", \"\",\"\", \"\", \"\", \"\", \"\", \"\", \"\", \"\", \"\", \"\", \"\", \"\", \"\", \"\", \"\", \"\", \"\", \"\", \"\", \"\", 4)";
    private static final String COLUMN_ID = "_ID";
    private static final String COLUMN_1 = "T1";
    private static final String COLUMN_2 = "T2";
    private static final String COLUMN_3 = "T3";
    private static final String COLUMN_4 = "T4";
    private static final String COLUMN_5 = "T5";
    private static final String COLUMN_6 = "T6";
    private static final String COLUMN_7 = "T7";
    private static final String COLUMN_8 = "T8";
    private static final String COLUMN_9 = "T9";
    private static final String COLUMN_10 = "T10";
    private static final String COLUMN_11 = "T11";
    private static final String COLUMN_12 = "T12";
    private static final String COLUMN_13 = "T13";
    private static final String COLUMN_14 = "T14";
    private static final String COLUMN_15 = "T15";
    private static final String COLUMN_16 = "T16";
    private static final String COLUMN_17 = "T17";
    private static final String COLUMN_18 = "T18";
    private static final String COLUMN_19 = "T19";
    private static final String COLUMN_20 = "T20";
    private static final String COLUMN_21 = "T21";
    private static final String COLUMN_22 = "T22";
    private static final String COLUMN_23 = "T23";
    private static final String COLUMN_24 = "T24";
    private static final String COLUMN_25 = "T25";
    private static final String COLUMN_26 = "T26";
    private static final String COLUMN_27 = "T27";
    private static final String COLUMN_28 = "T28";
    private static final String COLUMN_29 = "T29";
    private static final String COLUMN_30 = "T30";
    /**
     * There is one slot per row id 1 to 5, shared by every caller in the process. Null means the
     * row is not loaded yet or the last load found nothing, and in both cases the next
     * getCachedRow call queries the provider again.
     */
    private static SettingRow cachedRow1;
    private static SettingRow cachedRow2;
    private static SettingRow cachedRow3;
    private static SettingRow cachedRow4;
    private static SettingRow cachedRow5;

    /**
     * Returns true only when the provider reports at least one updated row. A null or empty value
     * is rejected before any provider call and returns false, so this method cannot blank a
     * column, although updateValues can. After a successful write the cached row is patched rather
     * than dropped. If the row was not cached yet, getCachedRow loads it at this point, already
     * holding the new value, and setColumn stores the same value again.
     */
    public static boolean setValue(Context cnt, int rowNo, int columnNo, String value) {
        boolean result = false;
        if(!TextUtils.isEmpty(value)) {
            String columnName = getColumnName(columnNo);
            // For a column number outside 1 to 30, getColumnName reports the error and returns an
            // empty name, and that empty name is still passed to the update.
            int ret = updateColumn(cnt, rowNo, columnName, value);
            if(ret > 0) {
                SettingDao.SettingRow row = getCachedRow(cnt, rowNo);
                if(row != null) {
                    row.setColumn(columnNo, value);
                }

                result = true;
            }
        }

        return result;
    }

    /**
     * Reads from the cached row whenever one exists, so the result is null for a column stored as
     * NULL, because readRow keeps nulls. The one-column query runs only when the row can't be
     * loaded, and that path returns an empty string for NULL, a missing row or a failure. Example:
     * after the seed inserts, getValue(cnt, 4, 1) loads row 4 once and returns "1800"; later calls
     * for row 4 skip the provider.
     */
    public static String getValue(Context cnt, int rowNo, int columnNo) {
        SettingDao.SettingRow row = getCachedRow(cnt, rowNo);
        return row != null?getColumnValue(row, columnNo):queryValue(cnt, rowNo, columnNo);
    }

    /**
     * Returns the cached object itself, so a caller that changes its fields changes what later
     * getValue calls see for that row without touching the table. The result is null when the row
     * is missing or the query failed.
     */
    public static SettingDao.SettingRow getRow(Context cnt, int rowNo) {
        return getCachedRow(cnt, rowNo);
    }

    /**
     * Writes straight through the provider. When a row was updated, its cached copy is dropped, so
     * the next getValue or getRow loads it again from the provider. A null or empty ContentValues
     * returns 0 without a provider call.
     */
    public static int updateValues(Context context, ContentValues values, int rowId) {
        int ret = 0;
        // Null and empty inputs are only traced; the return value stays 0 and the cached row is
        // left untouched.
        if(values == null) {
            Logger2.trace();
        } else if(values.keySet().size() == 0) {
            Logger2.trace();
        } else {
            ret = updateRow(context, rowId, values);
            // Dropping the cached row instead of patching it keeps the cache correct for any mix
            // of columns in values, at the cost of a full reload on the next read.
            if(ret > 0) {
                clearCachedRow(rowId);
            }
        }

        return ret;
    }

    /**
     * Ids outside 1 to 5 match no case and change nothing, since no slot exists for them.
     */
    private static void clearCachedRow(int rowNo) {
        switch(rowNo) {
            case 1:
                cachedRow1 = null;
                break;
            case 2:
                cachedRow2 = null;
                break;
            case 3:
                cachedRow3 = null;
                break;
            case 4:
                cachedRow4 = null;
                break;
            case 5:
                cachedRow5 = null;
                break;
        }
    }

    /**
     * Loads row rowNo into its static slot on first use and returns the slot. When the query finds
     * nothing, the slot stays null and null is returned, so the next call tries again. Any other
     * id is logged and reported, then gets a new SettingRow whose id is 0 and whose columns are
     * all null; that object is not cached.
     */
    private static SettingDao.SettingRow getCachedRow(Context cnt, int rowNo) {
        SettingDao.SettingRow r = null;
        switch(rowNo) {
            case 1:
                if(cachedRow1 == null) {
                    cachedRow1 = queryRow(cnt, rowNo);
                }

                r = cachedRow1;
                break;
            case 2:
                if(cachedRow2 == null) {
                    cachedRow2 = queryRow(cnt, rowNo);
                }

                r = cachedRow2;
                break;
            case 3:
                if(cachedRow3 == null) {
                    cachedRow3 = queryRow(cnt, rowNo);
                }

                r = cachedRow3;
                break;
            case 4:
                if(cachedRow4 == null) {
                    cachedRow4 = queryRow(cnt, rowNo);
                }

                r = cachedRow4;
                break;
            case 5:
                if(cachedRow5 == null) {
                    cachedRow5 = queryRow(cnt, rowNo);
                }

                r = cachedRow5;
                break;
            default:
                Logger2.error(rowNo + ": rowNo is errer!!!");
                // Element 0 of a freshly created Throwable's stack trace is this method at this
                // line, and the report carries that file and line as its location.
                StackTraceElement ste = (new Throwable()).getStackTrace()[0];
                ErrorReporter.report(ste.getFileName() + ":" + ste.getLineNumber(), rowNo + ": rowNo is errer!!!", "error_report_provider", "error_report_provider_key_setting");
                r = new SettingDao.SettingRow();
        }

        return r;
    }

    /**
     * Wraps one column/value pair in ContentValues and reuses updateRow, so single-column writes
     * and multi-column writes share one where clause and one error path.
     */
    private static int updateColumn(Context cnt, int rowNo, String colName, String value) {
        ContentValues values = new ContentValues();
        values.put(colName, value);
        return updateRow(cnt, rowNo, values);
    }

    /**
     * The where clause _ID=rowNo targets a single row; for example, rowNo 4 gives "_ID=4". Returns
     * the count the resolver reports, or 0 when the call throws, after the exception has been
     * reported.
     */
    private static int updateRow(Context cnt, int rowNo, ContentValues values) {
        int ret = 0;
        String where = "_ID=" + rowNo;

        try {
            ret = cnt.getContentResolver().update(UnionProvider.SETTING_URI, values, where, null);
        } catch (Exception e) {
            StackTraceElement ste = (new Throwable()).getStackTrace()[0];
            ErrorReporter.report(ste.getFileName() + ":" + ste.getLineNumber(), e.toString(), "error_report_provider", "error_report_provider_key_setting");
        }

        return ret;
    }

    /**
     * A null projection asks for every column of the row with the given id, and the first cursor
     * row is mapped through readRow. Returns null when the resolver gives no cursor, the cursor is
     * empty or the query throws. The finally block closes the cursor on each of these paths.
     */
    private static SettingDao.SettingRow queryRow(Context cnt, int rowNo) {
        String query = "_ID=" + rowNo;
        SettingDao.SettingRow ret = null;
        Cursor cursor = null;

        try {
            cursor = cnt.getContentResolver().query(UnionProvider.SETTING_URI, null, query, null, null);
            if(cursor != null) {
                // getCount is checked before moveToFirst, so an empty result leaves ret null
                // instead of reading from a cursor with no row.
                if(cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    ret = readRow(cursor);
                }
            }
        } catch (Exception e) {
            StackTraceElement ste = (new Throwable()).getStackTrace()[0];
            ErrorReporter.report(ste.getFileName() + ":" + ste.getLineNumber(), e.toString(), "error_report_provider", "error_report_provider_key_setting");
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }

        return ret;
    }

    /**
     * Turns SQL NULL into an empty string, so queryValue never returns null.
     */
    private static String readString(String name, Cursor cursor) {
        String v = cursor.getString(cursor.getColumnIndex(name));
        return v == null?"":v;
    }

    /**
     * Copies the cursor's current row into a new SettingRow, looking each column up by name, so
     * the order of the projection doesn't matter. Unlike readString it keeps NULL as null. The
     * caller must move the cursor onto a row first.
     */
    private static SettingDao.SettingRow readRow(Cursor c) {
        SettingDao.SettingRow row = new SettingDao.SettingRow();
        row.id = c.getInt(c.getColumnIndex("_ID"));
        row.column1 = c.getString(c.getColumnIndex("T1"));
        row.column2 = c.getString(c.getColumnIndex("T2"));
        row.column3 = c.getString(c.getColumnIndex("T3"));
        row.column4 = c.getString(c.getColumnIndex("T4"));
        row.column5 = c.getString(c.getColumnIndex("T5"));
        row.column6 = c.getString(c.getColumnIndex("T6"));
        row.column7 = c.getString(c.getColumnIndex("T7"));
        row.column8 = c.getString(c.getColumnIndex("T8"));
        row.column9 = c.getString(c.getColumnIndex("T9"));
        row.column10 = c.getString(c.getColumnIndex("T10"));
        row.column11 = c.getString(c.getColumnIndex("T11"));
        row.column12 = c.getString(c.getColumnIndex("T12"));
        row.column13 = c.getString(c.getColumnIndex("T13"));
        row.column14 = c.getString(c.getColumnIndex("T14"));
        row.column15 = c.getString(c.getColumnIndex("T15"));
        row.column16 = c.getString(c.getColumnIndex("T16"));
        row.column17 = c.getString(c.getColumnIndex("T17"));
        row.column18 = c.getString(c.getColumnIndex("T18"));
        row.column19 = c.getString(c.getColumnIndex("T19"));
        row.column20 = c.getString(c.getColumnIndex("T20"));
        row.column21 = c.getString(c.getColumnIndex("T21"));
        row.column22 = c.getString(c.getColumnIndex("T22"));
        row.column23 = c.getString(c.getColumnIndex("T23"));
        row.column24 = c.getString(c.getColumnIndex("T24"));
        row.column25 = c.getString(c.getColumnIndex("T25"));
        row.column26 = c.getString(c.getColumnIndex("T26"));
        row.column27 = c.getString(c.getColumnIndex("T27"));
        row.column28 = c.getString(c.getColumnIndex("T28"));
        row.column29 = c.getString(c.getColumnIndex("T29"));
        row.column30 = c.getString(c.getColumnIndex("T30"));
        return row;
    }

    /**
     * Maps 1 to 30 onto T1 to T30. Any other number is logged and reported, and an empty string is
     * returned.
     */
    private static String getColumnName(int columnNo) {
        String colName = "";
        switch(columnNo) {
            case 1:
                colName = "T1";
                break;
            case 2:
                colName = "T2";
                break;
            case 3:
                colName = "T3";
                break;
            case 4:
                colName = "T4";
                break;
            case 5:
                colName = "T5";
                break;
            case 6:
                colName = "T6";
                break;
            case 7:
                colName = "T7";
                break;
            case 8:
                colName = "T8";
                break;
            case 9:
                colName = "T9";
                break;
            case 10:
                colName = "T10";
                break;
            case 11:
                colName = "T11";
                break;
            case 12:
                colName = "T12";
                break;
            case 13:
                colName = "T13";
                break;
            case 14:
                colName = "T14";
                break;
            case 15:
                colName = "T15";
                break;
            case 16:
                colName = "T16";
                break;
            case 17:
                colName = "T17";
                break;
            case 18:
                colName = "T18";
                break;
            case 19:
                colName = "T19";
                break;
            case 20:
                colName = "T20";
                break;
            case 21:
                colName = "T21";
                break;
            case 22:
                colName = "T22";
                break;
            case 23:
                colName = "T23";
                break;
            case 24:
                colName = "T24";
                break;
            case 25:
                colName = "T25";
                break;
            case 26:
                colName = "T26";
                break;
            case 27:
                colName = "T27";
                break;
            case 28:
                colName = "T28";
                break;
            case 29:
                colName = "T29";
                break;
            case 30:
                colName = "T30";
                break;
            default:
                Logger2.error(columnNo + ": columnNo is errer!!!");
                StackTraceElement ste = (new Throwable()).getStackTrace()[0];
                ErrorReporter.report(ste.getFileName() + ":" + ste.getLineNumber(), columnNo + ": columnNo is errer!!!", "error_report_provider", "error_report_provider_key_setting");
        }

        return colName;
    }

    /**
     * Uses the same numbering as getColumnName. An in-range column returns the field exactly as
     * stored, null included, and an out-of-range number is reported and yields an empty string.
     */
    private static String getColumnValue(SettingDao.SettingRow row, int columnNo) {
        String colValue = "";
        switch(columnNo) {
            case 1:
                colValue = row.column1;
                break;
            case 2:
                colValue = row.column2;
                break;
            case 3:
                colValue = row.column3;
                break;
            case 4:
                colValue = row.column4;
                break;
            case 5:
                colValue = row.column5;
                break;
            case 6:
                colValue = row.column6;
                break;
            case 7:
                colValue = row.column7;
                break;
            case 8:
                colValue = row.column8;
                break;
            case 9:
                colValue = row.column9;
                break;
            case 10:
                colValue = row.column10;
                break;
            case 11:
                colValue = row.column11;
                break;
            case 12:
                colValue = row.column12;
                break;
            case 13:
                colValue = row.column13;
                break;
            case 14:
                colValue = row.column14;
                break;
            case 15:
                colValue = row.column15;
                break;
            case 16:
                colValue = row.column16;
                break;
            case 17:
                colValue = row.column17;
                break;
            case 18:
                colValue = row.column18;
                break;
            case 19:
                colValue = row.column19;
                break;
            case 20:
                colValue = row.column20;
                break;
            case 21:
                colValue = row.column21;
                break;
            case 22:
                colValue = row.column22;
                break;
            case 23:
                colValue = row.column23;
                break;
            case 24:
                colValue = row.column24;
                break;
            case 25:
                colValue = row.column25;
                break;
            case 26:
                colValue = row.column26;
                break;
            case 27:
                colValue = row.column27;
                break;
            case 28:
                colValue = row.column28;
                break;
            case 29:
                colValue = row.column29;
                break;
            case 30:
                colValue = row.column30;
                break;
            default:
                Logger2.error(columnNo + ": columnNo is errer!!!");
                StackTraceElement ste = (new Throwable()).getStackTrace()[0];
                ErrorReporter.report(ste.getFileName() + ":" + ste.getLineNumber(), columnNo + ": columnNo is errer!!!", "error_report_provider", "error_report_provider_key_setting");
        }

        return colValue;
    }

    /**
     * getValue uses this uncached path when the row could not be loaded. It projects only the one
     * column; for example, column 3 of row 1 asks for T3 where _ID=1. The result is not stored in
     * any cache slot.
     */
    private static String queryValue(Context cnt, int rowNo, int columnNo) {
        String colName = getColumnName(columnNo);
        String query = "_ID=" + rowNo;
        String ret = "";
        Cursor cursor = null;

        try {
            cursor = cnt.getContentResolver().query(UnionProvider.SETTING_URI, new String[]{colName}, query, null, null);
            if(cursor != null) {
                // An empty cursor keeps the empty-string default, the same value a query exception
                // gives.
                if(cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    ret = readString(colName, cursor);
                }
            }
        } catch (Exception e) {
            StackTraceElement ste = (new Throwable()).getStackTrace()[0];
            ErrorReporter.report(ste.getFileName() + ":" + ste.getLineNumber(), e.toString(), "error_report_provider", "error_report_provider_key_setting");
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }

        return ret;
    }

    /**
     * Called while the static INSERT_ROW_1_SQL is initialised, so it runs when this class is first
     * loaded.
     */
    private static String getStoragePath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /**
     * Holds one table row: id mirrors _ID and each columnN mirrors TN. Instances kept in the
     * static slots are shared by every caller, and getRow returns them directly.
     */
    public static class SettingRow {
        public int id;
        public String column1;
        public String column2;
        public String column3;
        public String column4;
        public String column5;
        public String column6;
        public String column7;
        public String column8;
        public String column9;
        public String column10;
        public String column11;
        public String column12;
        public String column13;
        public String column14;
        public String column15;
        public String column16;
        public String column17;
        public String column18;
        public String column19;
        public String column20;
        public String column21;
        public String column22;
        public String column23;
        public String column24;
        public String column25;
        public String column26;
        public String column27;
        public String column28;
        public String column29;
        public String column30;

        /**
         * Uses the same 1 to 30 numbering as getColumnValue. An out-of-range number changes no
         * field and is logged and reported instead.
         */
        public void setColumn(int columnNo, String value) {
            switch(columnNo) {
                case 1:
                    this.column1 = value;
                    break;
                case 2:
                    this.column2 = value;
                    break;
                case 3:
                    this.column3 = value;
                    break;
                case 4:
                    this.column4 = value;
                    break;
                case 5:
                    this.column5 = value;
                    break;
                case 6:
                    this.column6 = value;
                    break;
                case 7:
                    this.column7 = value;
                    break;
                case 8:
                    this.column8 = value;
                    break;
                case 9:
                    this.column9 = value;
                    break;
                case 10:
                    this.column10 = value;
                    break;
                case 11:
                    this.column11 = value;
                    break;
                case 12:
                    this.column12 = value;
                    break;
                case 13:
                    this.column13 = value;
                    break;
                case 14:
                    this.column14 = value;
                    break;
                case 15:
                    this.column15 = value;
                    break;
                case 16:
                    this.column16 = value;
                    break;
                case 17:
                    this.column17 = value;
                    break;
                case 18:
                    this.column18 = value;
                    break;
                case 19:
                    this.column19 = value;
                    break;
                case 20:
                    this.column20 = value;
                    break;
                case 21:
                    this.column21 = value;
                    break;
                case 22:
                    this.column22 = value;
                    break;
                case 23:
                    this.column23 = value;
                    break;
                case 24:
                    this.column24 = value;
                    break;
                case 25:
                    this.column25 = value;
                    break;
                case 26:
                    this.column26 = value;
                    break;
                case 27:
                    this.column27 = value;
                    break;
                case 28:
                    this.column28 = value;
                    break;
                case 29:
                    this.column29 = value;
                    break;
                case 30:
                    this.column30 = value;
                    break;
                default:
                    Logger2.error(columnNo + ": columnNo is errer!!!");
                    StackTraceElement ste = (new Throwable()).getStackTrace()[0];
                    ErrorReporter.report(ste.getFileName() + ":" + ste.getLineNumber(), columnNo + ": columnNo is errer!!!", "error_report_provider", "error_report_provider_key_setting");
            }

        }
    }
}
