/*
 * Resolves local version, status, file path and readiness for book and dictionary databases,
 * choosing by type (1 or 6) and by substrings of the resource name. Versions are read through the
 * two BookDatabase classes. One lazily created instance is reached through getInstance, and
 * ResourceChecker uses it for study books. Unknown combinations are logged via
 * Logger2.logUnexpected and fall back to 0, 1, an empty path or false.
 */
package com.kk.union.download;

import com.kk.union.db.book.query.BookDatabase;
import com.kk.union.util.AppConfig;
import com.kk.union.util.Logger2;

public class DownloadManager2 extends BaseDbManager {

    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static DownloadManager2 instance;

    public static DownloadManager2 getInstance() {
        if (instance == null) {
            instance = new DownloadManager2();
        }
        return instance;
    }

    @Override
    public int getDownloadedSize(String resourceName, int resourceType) {
        int size = 0;
        if (resourceType == 1) {
            // The version is read only when the database file exists; otherwise it stays 0, which
            // isUpdateAvailable treats as not downloaded.
            if (BookDatabase.getInstance((Object) resourceName).isDatabaseExist()) {
                size = BookDatabase.getInstance((Object) resourceName).refreshVersion(true);
            }
        } else if (resourceType == 6) {
            // yyk_inner_book names are accepted but keep 0 without logging; any other type 6 name
            // is logged.
            if (resourceName.contains("yingyubook_")) {
                if (com.kk.union.kkyingyuk.dao.BookDatabase.getInstance(resourceName).dbFileExists()) {
                    size = com.kk.union.kkyingyuk.dao.BookDatabase.getInstance(resourceName).getDbVersion();
                }
            } else if (resourceName.contains("yyk_inner_book")) {
                // ignore
            } else {
                Logger2.logUnexpected();
            }
        } else {
            Logger2.logUnexpected();
        }
        return size;
    }

    @Override
    public int getResourceStatus(String resourceName, int resourceType) {
        // Defaults to 1; only type 1 changes it to 2, and every type 6 name keeps 1.
        int status = 1;
        if (resourceType == 1) {
            status = 2;
        } else if (resourceType == 6) {
            if (resourceName.contains("yingyubook_")) {
                // ignore
            } else if (resourceName.contains("yyk_inner_book")) {
                // ignore
            } else {
                Logger2.logUnexpected();
            }
        } else {
            Logger2.logUnexpected();
        }
        return status;
    }

    @Override
    public String getResourcePath(String resourceName, int resourceType) {
        String resourcePath = "";
        if (resourceType == 1) {
            // Example: name book_a with type 1 gives <cache>/dict/book_a.db.
            resourcePath = AppConfig.getCacheDir() + "dict/" + resourceName + ".db";
        } else if (resourceType == 6) {
            if (resourceName.contains("yingyubook_")) {
                resourcePath = AppConfig.getCacheDir() + "dict/" + resourceName + ".db";
            } else if (resourceName.contains("picture_")) {
                resourcePath = AppConfig.getCacheDir() + "picture/" + resourceName + ".db";
            } else if (resourceName.contains("yyk_inner_book")) {
                // Every name containing yyk_inner_book maps to this same fixed file.
                resourcePath = AppConfig.getCacheDir() + "dict/yyk_inner_book.db";
            } else {
                Logger2.logUnexpected();
            }
        } else {
            Logger2.logUnexpected();
        }
        return resourcePath;
    }

    @Override
    public boolean isResourceReady(String resourceName, int resourceType) {
        boolean ready = false;
        if (resourceType == 1) {
            // For type 1 only names containing book_ are checked, and the result is the database's
            // isOutdated value.
            if (resourceName.contains("book_")) {
                ready = BookDatabase.getInstance((Object) resourceName).isOutdated();
            }
        } else if (resourceType == 6) {
            if (resourceName.contains("yingyubook_")) {
                ready = com.kk.union.kkyingyuk.dao.BookDatabase.getInstance(resourceName).needsUpgrade();
            } else if (resourceName.contains("yyk_inner_book")) {
                // ignore
            } else {
                Logger2.logUnexpected();
            }
        } else {
            Logger2.logUnexpected();
        }
        return ready;
    }
}
