/*
 * Keeps one read-only SQLite connection to the ciku database file in the dict folder under the app
 * cache directory, opened lazily, and answers word lookups through it. Every public lookup first
 * calls openDatabase, which opens the file once, caches its version and sets opened. Later calls
 * reuse that connection until close resets it. When the file is absent or fails to open, lookups
 * return an empty Word2, an empty string or version 0 instead of throwing. Words fetched through
 * CizuQuery have their zhujie text passed through Replacer before being returned.
 */
package com.kk.union.kkdict.ciku;

import android.annotation.SuppressLint;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;

import com.kk.union.database.CorruptionReporter;
import com.kk.union.log.ErrorReporter;
import com.kk.union.util.AppConfig;
import com.kk.union.util.Logger2;
import com.kk.union.kkdict.utils.Replacer;

import java.io.File;

public class CikuDatabase {

    public static final int DB_VERSION = 1;
    public static final int MIN_DB_VERSION = 1;

    private static CikuDatabase instance;
    private SQLiteDatabase database;
    private int version;
    /**
     * True only after a successful open; while it is false, each lookup tries to open the file
     * again.
     */
    private boolean opened;

    private static final String DB_FILE_NAME = "kkunion_ciku.db";

    private CikuDatabase() {
    }

    public static CikuDatabase getInstance() {
        // The dict folder is created only on the first call, so later path checks point at an
        // existing directory.
        if (instance == null) {
            instance = new CikuDatabase();
            String path = AppConfig.getCacheDir() + "dict/";
            File pathFile = new File(path);
            if (!pathFile.exists()) {
                pathFile.mkdirs();
            }
        }
        return instance;
    }

    public String getDirectory() {
        return AppConfig.getCacheDir() + "dict/";
    }

    public String getFileName() {
        return DB_FILE_NAME;
    }

    public boolean isInstalled() {
        String pathAndFile = getDirectory() + DB_FILE_NAME;
        File file = new File(pathAndFile);
        return file.exists();
    }

    public void close() {
        if (database != null) {
            database.close();
            database = null;
        }
        opened = false;
    }

    public int getVersion() {
        // Returns 0 when the file is missing or cannot be opened.
        if (!openDatabase()) {
            return 0;
        } else {
            return version;
        }
    }

    public CizuQuery.Word2 queryWordById(int id, long fields) {
        CizuQuery.Word2 word;
        if (!openDatabase()) {
            word = new CizuQuery.Word2();
        } else {
            word = CizuQuery.queryById(database, id, fields);
            // Only words read from an open database get the replacement pass; the fallback Word2
            // is returned as constructed.
            word.zhujie = Replacer.applyReplacements(word.zhujie);
        }
        return word;
    }

    public CizuQuery.Word2 queryWordByCi(String ci, long fields) {
        CizuQuery.Word2 word;
        if (!openDatabase()) {
            word = new CizuQuery.Word2();
        } else {
            word = CizuQuery.queryByCi(database, ci, fields);
            word.zhujie = Replacer.applyReplacements(word.zhujie);
        }
        return word;
    }

    public String getZhujie(int id) {
        if (!openDatabase()) {
            return "";
        } else {
            return ZhujieReader.loadZhujie(database, id);
        }
    }

    @SuppressLint("NewApi")
    private boolean openDatabase() {
        if (!opened) {
            String pathAndFile = getDirectory() + DB_FILE_NAME;
            File file = new File(pathAndFile);
            if (!file.exists()) {
                return false;
            } else {
                try {
                    // SDK 15 and below use the three-argument open, while newer SDKs also pass a
                    // CorruptionReporter as the error handler, which is why NewApi is suppressed
                    // above.
                    if (Build.VERSION.SDK_INT <= 15) {
                        database = SQLiteDatabase.openDatabase(pathAndFile, null, SQLiteDatabase.OPEN_READONLY);
                    } else {
                        database = SQLiteDatabase.openDatabase(pathAndFile, null, SQLiteDatabase.OPEN_READONLY,
                                new CorruptionReporter());
                    }
                    // The version is read once here and cached, so getVersion does not query it
                    // again.
                    version = database.getVersion();
                } catch (Exception e) {
                    // Element 0 of a fresh Throwable's trace is this method, so the report names
                    // this file and line.
                    StackTraceElement element = new Throwable().getStackTrace()[0];
                    ErrorReporter.report(element.getFileName() + ":" + element.getLineNumber(),
                            "" + e.toString(), "error_report_db1", "error_report_db1_key_ciku");
                    // close also clears opened, so the next lookup retries the open.
                    close();
                    return false;
                }
                opened = true;
            }
        }
        return true;
    }

    public boolean needsInit() {
        if (!isInstalled()) {
            Logger2.print("CikuDatabase is not Exist");
            return false;
        }
        // A missing file already returned false above; for an existing file, a stored version, or
        // the 0 from a failed open, below MIN_DB_VERSION (1) gives true.
        return CikuDatabase.getInstance().getVersion() < CikuDatabase.MIN_DB_VERSION;
    }
}
