/*
 * Singleton manager for downloading and checking picture database files, each identified by a name
 * string and an int argument. downloadFileWithOverwrite starts a Downloader for a name that is not
 * already downloading, writing to the path from getResourcePath. It picks a listener that either
 * ignores events or closes the open PictureDatabase when the file is done. getDbStatus turns the
 * task and file state from the base class into a numeric status. The path methods build a file
 * name only when the int argument is 2.
 */
package com.kk.union.download;

import android.content.Context;
import android.text.TextUtils;

import com.kk.downloader.Downloader;
import com.kk.union.database.model.PictureDatabase;
import com.kk.union.util.Logger2;

public class DbDownloadManager extends BaseDbManager {
    /**
     * Every callback here does nothing; this listener is used when the boolean argument of
     * downloadFileWithOverwrite is true.
     */
    public class DownloadCallback implements Downloader.DownloadListener {
        @Override
        public void onDownloadError(String str, boolean z) {
        }

        @Override
        public void onDownloadFinish(String str) {
        }

        @Override
        public void onDownloadStart(String str) {
        }
    }

    /**
     * Closes the picture database once its new file is in place, so the next query opens it.
     */
    public class DbDownloadListener implements Downloader.DownloadListener {
        @Override
        public void onDownloadError(String str, boolean z) {
            Logger2.log(str);
        }

        @Override
        public void onDownloadFinish(String str) {
            PictureDatabase.getInstance(str).close();
        }

        @Override
        public void onDownloadStart(String str) {
        }
    }

    private static DbDownloadManager instance = null;

    /**
     * Created on first use and kept for the life of the process.
     */
    public static DbDownloadManager getInstance() {
        if (instance == null) {
            instance = new DbDownloadManager();
        }
        return instance;
    }

    /**
     * Skips the call when that name is already downloading, so repeated requests do not start a
     * second download; with an int argument other than 2 the target path is empty.
     */
    @Override
    public void downloadFileWithOverwrite(Context context, String str, int i, boolean z) {
        if (!Downloader.isDownloading(str)) {
            String path = getResourcePath(str, i);
            Downloader downloader = new Downloader();
            if (z) {
                downloader.start(context, str, path, new DownloadCallback());
            } else {
                downloader.start(context, str, path, new DbDownloadListener());
            }
        }
    }

    /**
     * Reports the version PictureDatabase requires for that name rather than a byte count; the int
     * and object arguments are ignored.
     */
    @Override
    public int getDownloadedSizeByObj(String str, int i, Object obj) {
        return PictureDatabase.getInstance(str).getRequiredVersion(str);
    }

    @Override
    protected int getDownloadedSize(String str, int i) {
        return 0;
    }

    @Override
    public int getResourceStatusByObj(String str, int i, Object obj) {
        return 0;
    }

    // Maps the current state of the database to a status code
    public int getDbStatus(Context context, String str, int i, Object obj) {
        // Checks run in a fixed order and the first hit wins: empty name 0, queued task 7, running
        // task 2, file downloading 5. A downloaded file gives 4 when no update is needed or
        // available, and 6 otherwise. A file not yet downloaded gives 3 if it is complete and 1 if
        // not.
        if (TextUtils.isEmpty(str)) {
            return 0;
        }
        if (containsTask(str)) {
            return 7;
        }
        if (isTaskRunning(str)) {
            return 2;
        }
        if (isDownloadingFile(str)) {
            return 5;
        }
        if (getInstance().isFileDownloaded(str, i)) {
            // checkDbNeedUpdate always returns false here, so the choice between 4 and 6 rests on
            // isUpdateAvailable alone.
            if (!getInstance().checkDbNeedUpdate(str, i, obj) && !getInstance().isUpdateAvailable(context, str, i)) {
                return 4;
            }
            return 6;
        } else {
            return isFileComplete(context, str) ? 3 : 1;
        }
    }

    public boolean checkDbNeedUpdate(String str, int i, Object obj) {
        return false;
    }

    // Only the variant taking an extra argument may be used
    @Override
    protected int getResourceStatus(String str, int i) {
        // Debug builds throw so that a wrong call shows up at once; release builds get 1.
        if (Logger2.isDebug()) {
            throw new IllegalArgumentException("DOT NOT CALL THIS METHOD");
        }
        return 1;
    }

    // Only the variant taking an extra argument may be used
    @Override
    public boolean isResourceReady(String str, int i) {
        if (Logger2.isDebug()) {
            throw new IllegalArgumentException("DOT NOT CALL THIS METHOD");
        }
        return false;
    }

    @Override
    protected String getResourcePath(String str, int i) {
        // A name "m" with 2 gives the picture directory followed by "m.db"; any other value
        // returns an empty string.
        if (i == 2) {
            return PictureDatabase.getInstance(str).getPictureDir() + str + ".db";
        }
        return "";
    }

    @Override
    public String getResourcePathByObj(String str, int i, Object obj) {
        if (i == 2) {
            return PictureDatabase.getInstance(str).getPictureDir() + str + ".db";
        }
        return "";
    }
}
