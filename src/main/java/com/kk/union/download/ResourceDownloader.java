/*
 * Downloads media files to the cache and reports where each one stands. download skips URLs that
 * are already running or finished, reuses one shared executor, and resumes from the size stored in
 * DownloadMediaTable; MediaDownloadBroadcaster keeps that table current. The static checks look at
 * the FileDownloader running set, the MD5-named file under media/ via DownloadWorker, and a file
 * under download/ named after the URL's last segment. getDownloadState combines these into one
 * code.
 */
package com.kk.union.download;

import android.content.Context;
import android.text.TextUtils;

import com.kk.downloader.DownloadWorker;
import com.kk.downloader.ExecutorFactory;
import com.kk.downloader.FileDownloader;
import com.kk.union.provider.DownloadMediaTable;
import com.kk.union.util.AppConfig;
import com.kk.union.util.DisplayUtils;

import java.io.File;
import java.util.concurrent.Executor;

/**
 * 用于下载媒体文件.
 */
public class ResourceDownloader {
    /**
     * Shared by all instances. It is created once, on the first download, with
     * ExecutorFactory.newExecutor(3), and installed on FileDownloader before each start.
     */
    protected static Executor executor;

    public ResourceDownloader() {

    }

    public void download(Context context, String url, boolean isSerial) {
        if (isTaskRunning(url)) {
            return;
        }

        if (isFileDownloaded(url)) {
            return;
        }

        String saveDirPath = AppConfig.getCacheDir() + "download/";
        String fileName = getMediaPath(url);
        File dir = new File(AppConfig.getCacheDir() + "media/");
        if (!dir.exists()) {
            dir.mkdirs();
        }

        if (executor == null) {
            executor = ExecutorFactory.newExecutor(3);
        }
        FileDownloader.setExecutor(executor);

        DownloadOptions options = new DownloadOptions();
        options.persist = isSerial;

        // The stored size becomes the start offset; the lookup result is read without a null
        // check.
        DownloadMediaTable.DownloadMediaInfo info = DownloadMediaTable.queryByDownloadUrl(context, url);
        new FileDownloader().download(context.getApplicationContext(), url, info.localDownloadedSize, saveDirPath, fileName, options, new MediaDownloadBroadcaster());
    }

    public static void downloadMedia(String url) {
        new FileDownloader().download(url, new MediaDownloadBroadcaster());
    }

    /**
     * 判断文件的下载状态.
     * @param context context.
     * @param url 下载地址.
     * @return 返回true表示文件存在且不小于记录的大小.
     */
    public static boolean isDownloadComplete(Context context, String url) {
        boolean isDownloadComplete = false;
        DownloadMediaTable.DownloadMediaInfo info = DownloadMediaTable.queryByDownloadUrl(context, url);
        if (!TextUtils.isEmpty(info.downloadUrl)) {
            String saveDirPath = AppConfig.getCacheDir() + "download/";
            // The file name is the text after the last slash. For a URL ending in /a/b.mp3 this
            // gives download/b.mp3, and a URL with no slash uses the whole URL.
            String fileName = saveDirPath + url.substring(url.lastIndexOf("/") + 1, url.length());
            File file = new File(fileName);
            if (file.exists()) {
                long fileSize = file.length();
                // A recorded size of 0 makes any existing file count as complete.
                if (fileSize >= info.localDownloadedSize) {
                    isDownloadComplete = true;
                }
            }
        }

        return isDownloadComplete;
    }

    /**
     * 判断media文件夹中是否已存在该文件.
     * @param url 资源地址.
     * @return 存在则返回true.
     */
    public static boolean isMediaFileExists(String url) {
        String filePath = getMediaPath(url);
        return new File(filePath).exists();
    }

    /**
     * 文件是否已下载完毕.
     * @param url 下载文件地址.
     * @return 下载完毕则返回true.
     */
    public static boolean isFileDownloaded(String url) {
        return DownloadWorker.isDownloaded(getMediaPath(url));
    }

    public static void downloadFile(Context context, String url) {
        if (DownloadWorker.isDownloaded(url)) {
            return;
        }

        String savePath = getMediaPath(url);
        new DownloadWorker().download(context, url, savePath, new DeleteBroadcaster());
    }

    public static String getMediaPath(String url) {
        File dir = new File(AppConfig.getCacheDir() + "media/");
        if (!dir.exists()) {
            dir.mkdirs();
        }

        String fileName = DisplayUtils.md5String(url);
        return AppConfig.getCacheDir() + "media/" + fileName;
    }

    /**
     * 判断资源状态.
     * @param url 请求地址.
     * @return 返回资源状态.
     */
    public static int getDownloadState(String url) {
        // The first match wins, in this order: 7 if running by name, 2 if running per isRunning, 5
        // if the media file is finished, 4 if it is present, 3 if the file under download/ is
        // complete, else 1. For a URL that is not running and whose media file is reported
        // downloaded, the result is 5 even if the download/ file is also complete.
        return isDownloading(url) ? 7 : isTaskRunning(url) ? 2 : isFileDownloaded(url) ? 5 : isMediaFileExists(url) ? 4 : isDownloadComplete(AppConfig.appContext, url) ? 3 : 1;
    }

    public static boolean isDownloading(String url) {
        String[] runningUrls = FileDownloader.getRunningNames();
        // Scans every running name for an exact equals match.
        for (String runningUrl : runningUrls) {
            if (runningUrl.equals(url)) {
                return true;
            }
        }

        return false;
    }

    /**
     * 判断指定地址的文件是否正在下载中.
     * @param url 下载地址.
     * @return 返回值为true表示正在下载.
     */
    public static boolean isTaskRunning(String url) {
        return FileDownloader.isRunning(url);
    }
}
