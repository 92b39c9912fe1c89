/*
 * Opens a named, read-only SQLite file in the app cache's dict folder and reports whether it
 * exists, whether its stored version makes it usable, and a checksum of the file. getInstance
 * keeps one object per name, so all callers asking for the same name share one handle and one
 * cached version. Every version check goes through ensureOpen, which opens the file at most once
 * and keeps it open until close is called.
 */
package com.kk.union.kkyingyuk.dao;

import android.annotation.SuppressLint;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;

import com.kk.union.database.CorruptionReporter;
import com.kk.union.util.AppConfig;
import com.kk.union.util.FileChecksum;

import java.io.File;
import java.util.HashMap;

public class BaseDatabase {
    public static final int DB_MIN_VERSION = 1;
    public static final int DB_VERSION = 1;
    private final String name;
    private int version;
    private boolean opened;
    private SQLiteDatabase database;
    /**
     * Registry keyed by database name; getInstance adds entries and nothing here removes them, so
     * each object lives as long as the class.
     */
    private static HashMap<String, BaseDatabase> instances = new HashMap<String, BaseDatabase>();

    private BaseDatabase(String name) {
        this.name = name;
    }

    /**
     * Creates the dict folder the first time a name is requested so later file checks have a
     * parent directory; the result of mkdirs is not checked.
     */
    public static BaseDatabase getInstance(String name) {
        BaseDatabase base = instances.get(name);
        if (base == null) {
            File dir = new File(AppConfig.getCacheDir() + "dict/");
            if (!dir.exists()) {
                dir.mkdirs();
            }
            base = new BaseDatabase(name);
            instances.put(name, base);
        }
        return base;
    }

    public String getDictDir() {
        return AppConfig.getCacheDir() + "dict/";
    }

    public String getDbFileName() {
        return name + ".db";
    }

    public boolean dbFileExists() {
        String path = getDictDir() + getDbFileName();
        File file = new File(path);
        return file.exists();
    }

    public boolean isUsable() {
        // getDbVersion gives 0 when the file cannot be opened, so an existing but unreadable file
        // is not usable here and counts as needing an upgrade below.
        return dbFileExists() && getDbVersion() >= DB_MIN_VERSION;
    }

    public boolean needsUpgrade() {
        return dbFileExists() && getDbVersion() < DB_MIN_VERSION;
    }

    public void close() {
        if (database != null) {
            database.close();
            database = null;
        }
        // Clearing opened makes the next version query reopen the file and reread its version.
        opened = false;
    }

    public int getDbVersion() {
        return ensureOpen() ? version : 0;
    }

    public long getDbSize() {
        // Returns the long that FileChecksum.computeCrc32 gives for the full file path.
        return FileChecksum.computeCrc32(getDictDir() + getDbFileName());
    }

    @SuppressLint("NewApi")
    private boolean ensureOpen() {
        if (opened) {
            return true;
        }
        String path = getDictDir() + getDbFileName();
        File file = new File(path);
        if (!file.exists()) {
            return false;
        }
        try {
            if (Build.VERSION.SDK_INT <= 15) {
                database = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
            } else {
                database = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY, new CorruptionReporter());
            }
            version = database.getVersion();
            opened = true;
            return true;
        } catch (Exception ex) {
            close();
            return false;
        }
    }
}
