/*
 * Base for resource managers that start, cancel and inspect downloads run by DownloadTaskManager
 * and deletions run by FileDeleter. startDownload validates a DownloadRequest, asks the subclass
 * hooks for local size, status and target path, and reads stored progress from DownloadTable. It
 * then builds a DownloadState and hands everything, with a ResourceDownloadBroadcaster, to a new
 * DownloadTaskManager. The static helpers read a DownloadState back from DownloadTaskManager's tag
 * for a resource name, and every manager shares one lazily created three-thread executor.
 */
package com.kk.union.download;

import android.content.Context;
import android.text.TextUtils;

import com.kk.downloader.DownloadTaskManager;
import com.kk.downloader.ExecutorFactory;
import com.kk.downloader.FileDeleter;
import com.kk.union.provider.DownloadTable;
import com.kk.union.provider.DownloadTable.DownloadInfo;
import com.kk.union.util.AppConfig;
import com.kk.union.util.Logger2;

import java.io.File;
import java.util.List;
import java.util.concurrent.Executor;

public abstract class BaseDbManager {

    /**
     * Static, so all subclasses and calls share the same executor once it exists.
     */
    private static Executor executor;

    /**
     * Per-task data kept as the DownloadTaskManager tag: the caller's overwrite choice, whether
     * the server version was newer at start, and the request's extra object.
     */
    public static class DownloadState {
        public boolean overwrite;
        public boolean updateAvailable;
        public Object extra;
    }

    /**
     * Returns whatever tag is stored for the name; the cast relies on tags being DownloadState
     * objects, as startDownload supplies.
     */
    private static DownloadState getState(String resourceName) {
        return (DownloadState) DownloadTaskManager.getTag(resourceName);
    }

    /**
     * Linear scan over every task name DownloadTaskManager knows, running or not, unlike
     * isTaskRunning.
     */
    public static boolean containsTask(String resourceName) {
        boolean contains = false;
        for (String taskName : DownloadTaskManager.getTaskNames()) {
            if (taskName.equals(resourceName)) {
                contains = true;
                break;
            }
        }
        return contains;
    }

    public static boolean isTaskRunning(String resourceName) {
        return DownloadTaskManager.isRunning(resourceName);
    }

    public void startDownload(Context context, DownloadRequest request, boolean overwrite) {
        if (request == null) {
            Logger2.logUnexpected();
            return;
        }
        if (!request.isValid()) {
            Logger2.logUnexpected();
            return;
        }
        // Returns quietly when the same resource is already running, so a repeated request does
        // not start a duplicate task.
        if (isTaskRunning(request.resourceName)) {
            return;
        }
        int downloadedSize = 0;
        int compatStatus = 0;
        // resourceType 103 uses the ByObj hooks, which also receive request.extra; every other
        // type uses the abstract per-name hooks. In both cases the hooks get bookType in their
        // resourceType parameter.
        if (request.resourceType == 103) {
            downloadedSize = getDownloadedSizeByObj(request.resourceName, request.bookType, request.extra);
            compatStatus = getResourceStatusByObj(request.resourceName, request.bookType, request.extra);
        } else {
            downloadedSize = getDownloadedSize(request.resourceName, request.bookType);
            compatStatus = getResourceStatus(request.resourceName, request.bookType);
        }

        // Stored progress for this name; its localDownloadedSize is passed to the task as
        // downloadingSize.
        DownloadInfo downloadInfo = DownloadTable.queryByResourceName(context, request.resourceName);
        int downloadingSize = downloadInfo.localDownloadedSize;

        // Working directory under the cache dir; the resource's own destination is computed
        // separately as resourcePath.
        String downloadDir = AppConfig.getCacheDir() + "download/";
        String resourcePath = "";
        if (request.resourceType == 103) {
            resourcePath = getResourcePathByObj(request.resourceName, request.bookType, request.extra);
        } else {
            resourcePath = getResourcePath(request.resourceName, request.bookType);
        }
        // Makes sure the destination's parent directory exists before the task starts.
        createParentDir(resourcePath);

        DownloadState state = new DownloadState();
        state.overwrite = overwrite;
        // Computed once at start; isUpdatePending later reports this snapshot, not a fresh check.
        state.updateAvailable = isUpdateAvailable(context, request.resourceName, request.bookType);
        state.extra = request.extra;

        // The executor is created with 3 threads on first use and handed to DownloadTaskManager
        // before every start.
        if (executor == null) {
            executor = ExecutorFactory.create(3);
        }
        DownloadTaskManager.setExecutor(executor);

        DownloadTaskManager manager = new DownloadTaskManager();
        // A fresh manager per call; later queries go through DownloadTaskManager's static methods
        // by resourceName, so this instance is not kept.
        manager.start(context.getApplicationContext(), request.product, request.secret, request.resourceName, downloadedSize, compatStatus, downloadingSize, downloadDir, resourcePath, state, new ResourceDownloadBroadcaster());
    }

    /**
     * Cancellation is addressed by resourceName only, using a throwaway manager.
     */
    public static void cancelDownload(String resourceName) {
        DownloadTaskManager manager = new DownloadTaskManager();
        manager.cancel(resourceName, new ResourceDownloadBroadcaster());
    }

    /**
     * Base hooks for resourceType 103 return size 0, status 0 and an empty path until a subclass
     * overrides them.
     */
    protected int getDownloadedSizeByObj(String resourceName, int resourceType, Object extra) {
        return 0;
    }

    protected int getResourceStatusByObj(String resourceName, int resourceType, Object extra) {
        return 0;
    }

    protected String getResourcePathByObj(String resourceName, int resourceType, Object extra) {
        return "";
    }

    public boolean isResourceReady(String resourceName, int resourceType) {
        return false;
    }

    /**
     * Reads the updateAvailable snapshot stored when the task was started, so a DownloadState tag
     * must exist for the name.
     */
    public static boolean isUpdatePending(String resourceName) {
        DownloadState state = getState(resourceName);
        return state.updateAvailable;
    }

    /**
     * True only if something exists at the subclass's path; size and content are not checked.
     */
    public boolean isFileDownloaded(String resourceName, int resourceType) {
        String resourcePath = getResourcePath(resourceName, resourceType);
        return new File(resourcePath).exists();
    }

    /**
     * Starts a FileDeleter removal of the file at the resource path with DeleteBroadcaster
     * updates, and returns at once if a removal for this name is already in progress.
     */
    public void downloadFile(Context context, String resourceName, int resourceType) {
        if (FileDeleter.isDeleting(resourceName)) {
            return;
        }
        String resourcePath = getResourcePath(resourceName, resourceType);
        FileDeleter downloadTask = new FileDeleter();
        downloadTask.delete(context, resourceName, resourcePath, new DeleteBroadcaster());
    }

    public void downloadFileWithOverwrite(Context context, String resourceName, int resourceType, boolean overwrite) {
    }

    public static boolean isDownloadingFile(String urlName) {
        return FileDeleter.isDeleting(urlName);
    }

    /**
     * Counts a resource as complete when its DownloadTable row has a name and the file named after
     * the URL's last segment in download/ is at least localDownloadedSize bytes. Example: url
     * .../a/b.zip with localDownloadedSize 500 checks download/b.zip and passes at 500 bytes or
     * more.
     */
    public static boolean isFileComplete(Context context, String resourceName) {
        boolean good = false;
        DownloadInfo serviceInfo = DownloadTable.queryByResourceName(context, resourceName);
        if (!TextUtils.isEmpty(serviceInfo.resourceName)) {
            String downloadUrl = serviceInfo.downloadUrl;
            String downloadDir = AppConfig.getCacheDir() + "download/";
            String urlFileName = downloadUrl.substring(downloadUrl.lastIndexOf("/") + 1, downloadUrl.length());
            String localPath = downloadDir + urlFileName;
            File file = new File(localPath);
            if (file.exists()) {
                if (file.length() >= serviceInfo.localDownloadedSize) {
                    good = true;
                }
            }
        }

        return good;
    }

    /**
     * Resets overwrite on the stored state and writes it back as the tag.
     */
    public static void clearOverwriteFlag(String resourceName) {
        DownloadState state = (DownloadState) DownloadTaskManager.getTag(resourceName);
        state.overwrite = false;
        DownloadTaskManager.setTag(resourceName, state);
    }

    public static List<String> getRunningTaskNames() {
        return DownloadTaskManager.getRunningTaskNames();
    }

    public static List<String> getDownloadingFiles() {
        return FileDeleter.getDeletingNames();
    }

    /**
     * Uses getDownloadedSize as the local version, and 0 means nothing local, so no update is
     * reported. Example: local 3 and stored serviceVersion 5 gives true; equal values give false.
     */
    public boolean isUpdateAvailable(Context context, String resourceName, int resourceType) {
        boolean update = false;
        int localVersion = getDownloadedSize(resourceName, resourceType);
        if (localVersion != 0) {
            DownloadInfo serviceInfo = DownloadTable.queryByResourceName(context, resourceName);
            int serviceVersion = serviceInfo.serviceVersion;
            if (serviceVersion > localVersion) {
                update = true;
            }
        }
        return update;
    }

    /**
     * Keeps everything before the last slash, e.g. /cache/dict/a.db gives /cache/dict; mkdirs also
     * creates any missing ancestors.
     */
    private static void createParentDir(String path) {
        String dirName = path.substring(0, path.lastIndexOf("/"));
        File dirFile = new File(dirName);
        if (!dirFile.exists()) {
            dirFile.mkdirs();
        }
    }

    /**
     * Subclass hooks. Callers pass bookType as resourceType, and isUpdateAvailable reads the size
     * value as the local version.
     */
    protected abstract int getDownloadedSize(String resourceName, int resourceType);

    protected abstract int getResourceStatus(String resourceName, int resourceType);

    protected abstract String getResourcePath(String resourceName, int resourceType);

}
