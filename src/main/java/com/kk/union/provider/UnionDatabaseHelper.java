/*
 * Owns the app's local SQLite database. On first creation it builds every table: a settings table
 * of thirty generic text columns with four seeded rows, the table defined by LocalRecordTable, and
 * tables for downloads, study books, search histories, video records and picture books. It then
 * exposes wrappers for insert, query, delete, update, replace and a transactional bulk insert.
 * Each wrapper opens the database on demand and catches exceptions, reporting them through
 * ErrorReporter tagged with file and line. It then returns 0 or a null cursor instead of throwing.
 * A version decrease deletes the whole file.
 */
package com.kk.union.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;

import com.kk.union.log.ErrorReporter;

public class UnionDatabaseHelper extends SQLiteOpenHelper {
    private static final String LEGACY_DATABASE_NAME = "kkunion.db";
    /**
     * File name used when the helper deletes the database in onUpgrade and onDowngrade.
     */
    public static final String DATABASE_NAME = "Union.db";

    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on an existing file; lowering it calls
     * onDowngrade, which wipes the file.
     */
    public static final int DATABASE_VERSION = 1;
    private Context mContext;
    /**
     * One builder is reused by every query call on this helper; its table is reset by setTables
     * each time.
     */
    private SQLiteQueryBuilder queryBuilder;

    /**
     * A null cursor factory selects the default cursors; the file is not opened here but lazily on
     * the first getWritableDatabase or getReadableDatabase call.
     */
    public UnionDatabaseHelper(Context context, String name,
                              int version) {
        super(context, name, null, version);
        mContext = context;
        queryBuilder = new SQLiteQueryBuilder();
    }

    /**
     * Runs only when the file has no schema yet, inside the transaction SQLiteOpenHelper opens for
     * it. IF NOT EXISTS makes each CREATE harmless if the table is already present. The seeding
     * INSERTs have no such guard: a second insert with the same _ID would fail the primary-key
     * constraint.
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {

        // Columns are positional, so every INSERT VALUES list below must hold exactly thirty
        // values followed by the _ID. _ID, as INTEGER PRIMARY KEY, is the SQLite rowid.
        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS \"setting\"("
                + " T1 TEXT, T2 TEXT, T3 TEXT, T4 TEXT, T5 TEXT,"
                + " T6 TEXT, T7 TEXT, T8 TEXT, T9 TEXT, T10 TEXT,"
                + " T11 TEXT, T12 TEXT, T13 TEXT, T14 TEXT, T15 TEXT,"
                + " T16 TEXT, T17 TEXT, T18 TEXT, T19 TEXT, T20 TEXT,"
                + " T21 TEXT, T22 TEXT, T23 TEXT, T24 TEXT, T25 TEXT,"
                + " T26 TEXT, T27 TEXT, T28 TEXT, T29 TEXT, T30 TEXT,"
                + " _ID INTEGER PRIMARY KEY"
                + " )");
        sqLiteDatabase.execSQL(LocalRecordTable.createTableSql);
        // default rows of the setting table, keyed by _ID 1 (the app settings), 2, 3 and 4
        sqLiteDatabase.execSQL(SettingDao.INSERT_ROW_1_SQL);
        // Rows 2 and 3 start with all thirty columns set to the empty string.
        sqLiteDatabase.execSQL("INSERT INTO \"setting\" VALUES (\"\", \"\", \"\", \"\", \"\", \"\", \"\", \"\", \"\", \"\", \"\", \"\", \"\", \"\", \"\", \"\", \"\", \"\", \"\", \"\", \"\", \"\", \"\", \"\", \"\", \"\", \"\", \"\", \"\", \"\", 2)");
        sqLiteDatabase.execSQL("INSERT INTO \"setting\" VALUES (\"\", \"\", \"\", \"\", \"\", \"\", \"\", \"\", \"\", \"\", \"\", \"\", \"\", \"\", \"\", \"\", \"\", \"\", \"\", \"\", \"\", \"\", \"\", \"\", \"\", \"\", \"\", \"\", \"\", \"\", 3)");
        // Row 4 gives its first seven columns non-empty values, which TEXT affinity stores as
        // text, and leaves the other twenty-three empty.
        sqLiteDatabase.execSQL("INSERT INTO \"setting\" VALUES (1800, 1, 2, 2, 0, 0, 1, \"\", \"\", \"\",\"\", \"\", \"\", \"\", \"\", \"\", \"\", \"\", \"\", \"\", \"\", \"\", \"\", \"\", \"\", \"\", \"\", \"\", \"\", \"\", 4)");

        // One row per resource keeps the server-side fields (versions, url, size, md5) beside the
        // local progress fields. AUTOINCREMENT stops _id values from being reused after rows are
        // deleted.
        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS \"download\"("
                + " _id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " resource_name TEXT,"
                + " service_version INTEGER,"
                + " service_userversion TEXT,"
                + " support_version INTEGER,"
                + " update_content TEXT,"
                + " download_url TEXT,"
                + " resource_size INTEGER,"
                + " resource_md5 TEXT,"
                + " local_download_version INTEGER,"
                + " local_downloaded_size INTEGER,"
                + " unzip_status INTEGER"
                + ")");
        // icon is a BLOB, so callers store raw bytes through ContentValues.put with a byte array;
        // the ten reserved_text columns are spare TEXT columns.
        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS \"download_media\"("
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
                + ")");

        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS \"study_book\"("
                + " _id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " book_id INTEGER,"
                + " book_name TEXT,"
                + " grade_id INTEGER,"
                + " term_id INTEGER,"
                + " book_stage TEXT,"
                + " book_sequence INTEGER,"
                + " book_barcode TEXT,"
                + " press_id INTEGER,"
                + " book_cover TEXT,"
                + " book_type INTEGER,"
                + " resource_name TEXT,"
                + " resource_type INTEGER,"
                + " resource_from INTEGER,"
                + " resource_size INTEGER,"
                + " study_time TEXT"
                + ")");

        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS \"poem_search_history\"("
                + " _id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " poem_id INTEGER,"
                + " search_string TEXT,"
                + " search_type TEXT,"
                + " search_time INTEGER"
                + ")");

        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS \"dict_search_history\"("
                + " _id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " search_string TEXT,"
                + " search_type INTEGER,"
                + " search_time INTEGER"
                + ")");

        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS \"yyk_search_history\"("
                + " _id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " string TEXT,"
                + " detail TEXT,"
                + " type INTEGER,"
                + " time INTEGER"
                + ")");

        // last_watch defaults to 0 when an insert leaves it out.
        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS yyk_video_catalog_record ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " catalog_id INTEGER,"
                + " name TEXT,"
                + " cover TEXT,"
                + " desc TEXT,"
                + " record_time TEXT,"
                + " catalog_type INTEGER,"
                + " last_watch INTEGER DEFAULT 0"
                + ")");

        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS yyk_video_record ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " video_id INTEGER,"
                + " catalog_id INTEGER,"
                + " name TEXT,"
                + " cover TEXT,"
                + " title TEXT,"
                + " source TEXT,"
                + " url TEXT,"
                + " size INTEGER,"
                + " order_sequence INTEGER,"
                + " last_watch INTEGER DEFAULT 0,"
                + " record_time TEXT"
                + ")");

        // record_time here is INTEGER with default 0, unlike the TEXT record_time of the two
        // record tables above, so ordering by it compares numbers, not strings.
        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS yyk_video_history ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " video_id INTEGER,"
                + " catalog_id INTEGER,"
                + " catalog_name TEXT,"
                + " catalog_cover TEXT,"
                + " catalog_desc TEXT,"
                + " name TEXT,"
                + " cover TEXT,"
                + " title TEXT,"
                + " source TEXT,"
                + " url TEXT,"
                + " size INTEGER,"
                + " order_sequence INTEGER,"
                + " last_watch INTEGER DEFAULT 0,"
                + " record_time INTEGER DEFAULT 0"
                + ")");

        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS \"picture_book\"("
                + " _id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " picture_id INTEGER,"
                + " picture_grade TEXT,"
                + " picture_name TEXT,"
                + " picture_title TEXT,"
                + " picture_source TEXT,"
                + " picture_size INTEGER,"
                + " picture_sequence INTEGER,"
                + " display_type INTEGER,"
                + " cover TEXT,"
                + " resource TEXT,"
                + " catalog TEXT"
                + ")");

        // The four search_a to search_d columns are free TEXT columns stored next to the search
        // string and time.
        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS \"search_history\"("
                + " _id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " search_string TEXT,"
                + " search_time INTEGER,"
                + " search_a TEXT,"
                + " search_b TEXT,"
                + " search_c TEXT,"
                + " search_d TEXT"
                + ")");
    }

    /**
     * Deletes the file only when oldVersion exceeds newVersion; otherwise the existing tables are
     * kept as they are.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        if (oldVersion > newVersion) {
            mContext.deleteDatabase(DATABASE_NAME);
        }
    }

    /**
     * Overriding this replaces SQLiteOpenHelper's default, which throws on a version decrease.
     * Instead the file named DATABASE_NAME is removed, losing all stored settings and records.
     */
    @Override
    public void onDowngrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        mContext.deleteDatabase(DATABASE_NAME);
    }

    /**
     * Returns the new rowid, or -1 when SQLiteDatabase.insert reports failure. It returns 0 when
     * an exception was caught, for example if the database could not be opened. With a null
     * nullColumnHack, an empty ContentValues makes the insert fail with -1.
     */
    public long insert2(String tableName, ContentValues contentValues) {
        long nId = 0;
        try {
            nId = this.getWritableDatabase().insert(tableName, null, contentValues);
        } catch (Exception e) {
            // The top frame of a fresh Throwable is this method, so the report is tagged with this
            // file and this statement's line, not where the exception arose.
            StackTraceElement[] trace = (new Throwable()).getStackTrace();
            ErrorReporter.reportError(trace[0].getFileName() + ":" + trace[0].getLineNumber(),
                    e.toString());
        }
        return nId;
    }

    /**
     * @param table     表名
     * @param select    columns to return
     * @param where     selection clause
     * @param whereArgs selection arguments
     * @param groupBy   group by
     * @param having    having clause
     * @param orderby   order by
     * @param limit     limit clause
     * @return the cursor, or null if the query failed
     */
    public Cursor query(String table, String[] select, String where,
                        String[] whereArgs, String groupBy, String having, String orderby, String limit) {
        Cursor cursor = null;
        SQLiteDatabase db = null;
        // Opening the database sits outside the try, so a failure to open reaches the caller
        // instead of yielding a null cursor.
        db = this.getReadableDatabase();
        // The shared builder is pointed at this table before each query; the string becomes the
        // FROM clause, so a join expression also works.
        queryBuilder.setTables(table);
        try {
            cursor = queryBuilder.query(db, select, where, whereArgs, groupBy, having, orderby, limit);
        } catch (Exception e) {
            StackTraceElement[] trace = (new Throwable()).getStackTrace();
            ErrorReporter.reportError(trace[0].getFileName() + ":" + trace[0].getLineNumber(),
                    e.toString());
        }
        // The caller owns the returned cursor and must close it; it is null only when the query
        // itself threw.
        return cursor;
    }


    /**
     * Returns the number of deleted rows, or 0 when an exception was caught; a null where clause
     * deletes every row of the table.
     */
    public int delete2(String tableName, String where, String[] whereArgs) {
        int count = 0;
        try {
            count = this.getWritableDatabase().delete(tableName, where, whereArgs);

        } catch (Exception e) {
            StackTraceElement[] trace = (new Throwable()).getStackTrace();
            ErrorReporter.reportError(trace[0].getFileName() + ":" + trace[0].getLineNumber(),
                    e.toString());
        }
        return count;
    }

    /**
     * Returns the number of changed rows, or 0 on a caught exception; a null where clause updates
     * every row.
     */
    public int update2(String tableName, ContentValues values, String where, String[] whereArgs) {
        int count = 0;
        try {
            count = this.getWritableDatabase().update(tableName, values, where, whereArgs);
        } catch (Exception e) {
            StackTraceElement[] trace = (new Throwable()).getStackTrace();
            ErrorReporter.reportError(trace[0].getFileName() + ":" + trace[0].getLineNumber(),
                    e.toString());
        }
        return count;
    }

    /**
     * Runs INSERT OR REPLACE, so a row with the same primary key is deleted and inserted anew. For
     * example, replacing into setting with _ID 4 overwrites that seeded row, and any T column
     * missing from values becomes NULL. Returns the rowid, -1 on failure, or 0 on a caught
     * exception.
     */
    public long replace2(String tableName, ContentValues values) {
        long nId = 0;
        try {
            nId = this.getWritableDatabase().replace(tableName, null, values);
        } catch (Exception e) {
            StackTraceElement[] trace = (new Throwable()).getStackTrace();
            ErrorReporter.reportError(trace[0].getFileName() + ":" + trace[0].getLineNumber(),
                    e.toString());
        }
        return nId;
    }

    private boolean columnExists(SQLiteDatabase db, String table, String columnName) {
        boolean ret = false;
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT * FROM " + table + " LIMIT 0", null);
            if (null != cursor && (-1 != cursor.getColumnIndex(columnName))) {
                ret = true;
            }
        } catch (Exception e) {
            StackTraceElement[] trace = (new Throwable()).getStackTrace();
            ErrorReporter.reportError(trace[0].getFileName() + ":" + trace[0].getLineNumber(),
                    e.toString());
        } finally {
            if (null != cursor && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return ret;
    }

    /**
     * All rows go in one transaction so they commit together. When every insert succeeds it
     * returns values.length: three rows give 3, and an empty array gives 0. An insert returning -1
     * leaves the loop before setTransactionSuccessful, so the earlier rows are rolled back.
     */
    public int bulkInsert(String tableName, ContentValues[] values) {
        int numInserted = 0;
        SQLiteDatabase sqlDB = this.getWritableDatabase();

        sqlDB.beginTransaction();
        try {
            for (ContentValues cv : values) {
                long newID = sqlDB.insert(tableName, null, cv);
                if (newID < 0) {
                    // the transaction is rolled back and nothing counts as inserted
                    return numInserted;
                }
            }
            sqlDB.setTransactionSuccessful();
        } finally {
            // Runs on every path, the early return included, so the transaction is always ended.
            sqlDB.endTransaction();
        }
        return values.length;
    }
}
