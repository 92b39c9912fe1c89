/*
 * Lazily opens the read-only SQLite file poem_zhujie.db in the cache "dict/" directory and serves
 * per-poem text and records from it. One shared instance keeps the open handle and its schema
 * version. The first getVersion, getText or getRecord call opens the file, and so does the first
 * such call after close(). A missing or unopenable file makes those calls return 0, an empty
 * string or an empty record instead of throwing. needsUpgrade reports false for a missing file.
 */
package com.kk.union.kkpoem.zhujie;

import android.database.sqlite.SQLiteDatabase;
import android.os.Build;

import com.kk.union.database.CorruptionReporter;
import com.kk.union.log.ErrorReporter;
import com.kk.union.util.AppConfig;
import com.kk.union.util.Logger2;

import java.io.File;

public class ZhujieDatabase {
    /**
     * needsUpgrade flags any stored version under 10; for example, a file at version 9 needs an
     * upgrade.
     */
    public static final int MIN_VERSION = 10;
    /**
     * Same value as SQLiteDatabase.OPEN_READONLY, used as the open flags.
     */
    public static final int OPEN_READONLY =  1;

    private static final String DB_FILE_NAME = "poem_zhujie.db";
    
    /**
     * Created lazily without synchronization; the first getInstance call also makes sure the dict
     * directory exists.
     */
    private static ZhujieDatabase instance;
    private boolean opened;    //数据库是否已经成功被打开

    private SQLiteDatabase database;
    private int version;
    
    private ZhujieDatabase() {}
    
    public static ZhujieDatabase getInstance() {
        if (instance == null) {
            instance = new ZhujieDatabase();
            String path = AppConfig.getCacheDir() + "dict/";
            File file = new File(path);
            if (!file.exists()) {
                file.mkdirs();
            }
        }
        return instance;
    }
    
    public String getDictDir() {
        return AppConfig.getCacheDir() + "dict/";
    }

    public String getDbFileName() {
        return DB_FILE_NAME;
    }

    public boolean isDatabaseExists() {
        String filepath = getDictDir() + getDbFileName();
        File file = new File(filepath);
        return file.exists();
    }
    
    /**
     * Clearing opened forces ensureOpen to reopen the file on the next access.
     */
    public void close() {
        if (database != null) {
            database.close();
            database = null;
        }
        opened = false;
    }
    
    public int getVersion() 
    {
        if (!ensureOpen()) {
            return 0;
        }
        return version;
    }

    public boolean needsUpgrade()
    {
        boolean needs = false;

        // Absence returns false, so callers must use isDatabaseExists on their own to detect a
        // missing file.
        if (!isDatabaseExists()) {
            Logger2.print(getClass().getSimpleName() + " is not Exist");
            return needs;
        }

        ZhujieDatabase database = ZhujieDatabase.getInstance();
        // An unopenable file gives version 0, which is below MIN_VERSION and so counts as needing
        // an upgrade.
        int version  = database.getVersion();
        if (version < MIN_VERSION) {
            needs = true;
        }
        return needs;
    } 
    
    /**
     * Delegates to ZhujieTextHelper, which reads the text through StyleDao.queryCss on this
     * database.
     */
    public String getText(final int id) {
        if (!ensureOpen()) {
            return "";
        }
        return ZhujieTextHelper.getText(database, id);
    }

    public ZhujieQuery.ZhujieRecord getRecord(final int id, long columnFlags) {
        if (!ensureOpen()) {
            return new ZhujieQuery.ZhujieRecord();
        }
        return ZhujieQuery.query(database, id, columnFlags);
    }
    
    /**
     * Short-circuits to true after an earlier successful open; otherwise it checks for the file,
     * opens it and caches its version.
     */
    private boolean ensureOpen() 
    {
        boolean exist = true;
        if (!opened) {
            String filepath = getDictDir() + getDbFileName();

            File file = new File(filepath);
            if (!file.exists()) {
                return false;
            }
            
            try {
                // API 15 and below use the three-argument overload; later versions also attach a
                // CorruptionReporter as the error handler.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                    database = SQLiteDatabase.openDatabase(
                            filepath, null, OPEN_READONLY);
                } else {
                    database = SQLiteDatabase.openDatabase(
                            filepath, null, OPEN_READONLY, new CorruptionReporter());
                }
                version = database.getVersion();
            } catch (Exception e) {
                // Element 0 of a new Throwable's stack trace is this method, which supplies the
                // file and line for the report.
                StackTraceElement ste = new Throwable().getStackTrace()[0];
                ErrorReporter.report(ste.getFileName() + ":" + ste.getLineNumber(), e.toString());
                // Releases any partly opened handle, so opened stays false and the next call tries
                // again.
                close();
                return false;
            }

            opened = true;
        }
        return exist;
    }
}
