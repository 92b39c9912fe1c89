/*
 * Holds one read-only connection to the full ciku database file, kept in the same dict folder
 * under the cache directory, and serves lookups through FullCizuQuery and FullZhujieReader.
 * openDatabase runs before every lookup: it opens the file on first need, caches its version and
 * sets opened. The connection is then reused until close. A missing or unopenable file makes
 * lookups return an empty FullWord, an empty string or version 0. Fetched zhujie text passes
 * through Replacer before it is returned.
 */
package com.kk.union.kkdict.cikufull;

import android.annotation.SuppressLint;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;

import com.kk.union.database.CorruptionReporter;
import com.kk.union.log.ErrorReporter;
import com.kk.union.util.AppConfig;
import com.kk.union.util.Logger2;
import com.kk.union.kkdict.utils.Replacer;

import java.io.File;

public class FullCikuDatabase {

    public static final int DB_VERSION = 1;
    public static final int MIN_DB_VERSION = 1;

    private static FullCikuDatabase instance;
    private SQLiteDatabase database;
    private int version;
    /**
     * Set only after a successful open; while it is false, each lookup tries to open the file
     * again.
     */
    private boolean opened;

    private static final String DB_FILE_NAME = "kkunion_ciku_full.db";

    private FullCikuDatabase() {
    }

    public static FullCikuDatabase getInstance() {
        // The dict folder is created once, on first access.
        if (instance == null) {
            instance = new FullCikuDatabase();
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
        // Returns 0 when the file is missing or fails to open.
        if (!openDatabase()) {
            return 0;
        } else {
            return version;
        }
    }

    public FullCizuQuery.FullWord queryWordById(int id, long fields) {
        FullCizuQuery.FullWord word;
        if (!openDatabase()) {
            word = new FullCizuQuery.FullWord();
        } else {
            word = FullCizuQuery.queryById(database, id, fields);
            // Only words read from an open database get the replacement pass.
            word.zhujie = Replacer.applyReplacements(word.zhujie);
        }
        return word;
    }

    public FullCizuQuery.FullWord queryWordByCi(String ci, long fields) {
        FullCizuQuery.FullWord word;
        if (!openDatabase()) {
            word = new FullCizuQuery.FullWord();
        } else {
            word = FullCizuQuery.queryByCi(database, ci, fields);
            word.zhujie = Replacer.applyReplacements(word.zhujie);
        }
        return word;
    }

    public String getZhujie(int id) {
        if (!openDatabase()) {
            return "";
        } else {
            return FullZhujieReader.loadZhujie(database, id);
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
                    // SDK 15 and below use the three-argument open; newer SDKs also pass a
                    // CorruptionReporter as the error handler, which is why NewApi is suppressed.
                    if (Build.VERSION.SDK_INT <= 15) {
                        database = SQLiteDatabase.openDatabase(pathAndFile, null, SQLiteDatabase.OPEN_READONLY);
                    } else {
                        database = SQLiteDatabase.openDatabase(pathAndFile, null, SQLiteDatabase.OPEN_READONLY,
                                new CorruptionReporter());
                    }
                    // Read once and cached for getVersion.
                    version = database.getVersion();
                } catch (Exception e) {
                    StackTraceElement element = new Throwable().getStackTrace()[0];
                    ErrorReporter.report(element.getFileName() + ":" + element.getLineNumber(),
                            "" + e.toString(), "error_report_db1", "error_report_db1_key_ciku_full");
                    // The half-opened handle is dropped here; opened was never set, so the next
                    // lookup retries the open.
                    if (database != null) {
                        database.close();
                        database = null;
                    }
                    return false;
                }
                opened = true;
            }
        }
        return true;
    }

    public boolean needsInit() {
        if (!isInstalled()) {
            Logger2.print("Ciku_fullDatabase is not Exist");
            return false;
        }
        // A missing file already returned false; otherwise a stored version, or the 0 from a
        // failed open, below MIN_DB_VERSION (1) means it needs init.
        return FullCikuDatabase.getInstance().getVersion() < FullCikuDatabase.MIN_DB_VERSION;
    }
}
