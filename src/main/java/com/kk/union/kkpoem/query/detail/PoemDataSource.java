/*
 * Keeps one lazily opened, read-only SQLiteDatabase on poem_zuozhe.db and answers author lookups
 * through PoemTable. getInstance creates the singleton and the dict directory; ensureOpen opens
 * the file on the first data call and records its schema version, and close releases it so the
 * next call reopens. The opened flag and the database field are the shared state: each query
 * method calls ensureOpen first and returns an empty list or an empty Poem when the file is absent
 * or fails to open.
 */
package com.kk.union.kkpoem.query.detail;

import android.database.sqlite.SQLiteDatabase;
import android.os.Build;

import com.kk.union.database.CorruptionReporter;
import com.kk.union.log.ErrorReporter;
import com.kk.union.util.AppConfig;
import com.kk.union.util.Logger2;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

/**
 * Single shared accessor for the read-only author package poem_zuozhe.db in the dict directory,
 * opened on first use and kept open until close(), like ZhujieDatabase.
 */
public class PoemDataSource {
    public static final int MIN_VERSION = 1;
    public static final int OPEN_READONLY = 1;

    private static final String DB_FILE_NAME = "poem_zuozhe.db";

    private static PoemDataSource instance;
    private boolean opened;
    private SQLiteDatabase database;
    private int version;

    private PoemDataSource() {}

    public static PoemDataSource getInstance() {
        if (instance == null) {
            instance = new PoemDataSource();
            // The dict directory is created together with the first instance; later calls skip
            // this.
            File file = new File(instance.getDictDir());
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
        return new File(getDictDir() + getDbFileName()).exists();
    }

    /** the author package is downloaded */
    public boolean isDataReady() {
        return isDatabaseExists();
    }

    public void close() {
        if (database != null) {
            database.close();
            database = null;
        }
        opened = false;
    }

    public int getVersion() {
        // Gives 0 when the file is missing or cannot be opened.
        return ensureOpen() ? version : 0;
    }

    /** a missing file needs no update; an existing one below MIN_VERSION does */
    public boolean needsUpdate() {
        if (!isDatabaseExists()) {
            Logger2.print(getClass().getSimpleName() + " is not Exist");
            return false;
        }
        // A file that exists but fails to open reads as version 0, which is below MIN_VERSION 1,
        // so it also counts as needing an update.
        return getVersion() < MIN_VERSION;
    }

    /** every author row, with the columns of flags */
    public List<PoemTable.Poem> getPoems(long flags) {
        if (!ensureOpen()) {
            return new LinkedList<>();
        }
        return PoemTable.queryAll(database, flags);
    }

    /** the author of that name; an empty Poem when there is none */
    public PoemTable.Poem getPoemByName(String name, long flags) {
        if (!ensureOpen()) {
            return new PoemTable.Poem();
        }
        return PoemTable.queryByName(database, name, flags);
    }

    private boolean ensureOpen() {
        // opened turns true only after a successful open and version read, so a failure leaves it
        // false and the next call tries again.
        if (!opened) {
            String filepath = getDictDir() + getDbFileName();
            if (!new File(filepath).exists()) {
                return false;
            }
            try {
                // API 15 and below use the three-argument openDatabase; newer systems also pass a
                // CorruptionReporter as the error handler.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                    database = SQLiteDatabase.openDatabase(filepath, null, OPEN_READONLY);
                } else {
                    database = SQLiteDatabase.openDatabase(filepath, null, OPEN_READONLY, new CorruptionReporter());
                }
                // SQLiteDatabase.getVersion returns the database's user_version header value.
                version = database.getVersion();
            } catch (Exception e) {
                StackTraceElement ste = new Throwable().getStackTrace()[0];
                ErrorReporter.report(ste.getFileName() + ":" + ste.getLineNumber(), e.toString());
                // close() drops a half-opened database and resets opened, returning the object to
                // its unopened state.
                close();
                return false;
            }
            opened = true;
        }
        return true;
    }
}
