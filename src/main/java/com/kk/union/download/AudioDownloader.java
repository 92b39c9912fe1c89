/*
 * Starts downloads of audio files and answers whether one is running, present or finished; each
 * file's local name is the MD5 of its URL, under the cache's temp_audio folder. startAudioDownload
 * skips the request when FileDownloader is already running the URL or DownloadWorker reports the
 * path as downloaded. Otherwise it hands the work to FileDownloader, with a new
 * MediaDownloadBroadcaster unless the caller supplies a listener.
 */
package com.kk.union.download;

import android.content.Context;

import com.kk.downloader.DownloadWorker;
import com.kk.downloader.FileDownloader;
import com.kk.union.util.AppConfig;
import com.kk.union.util.DisplayUtils;

import java.io.File;

/**
 * 用来下载音频文件(临时文件).
 */
public class AudioDownloader {
    public AudioDownloader() {

    }

    /**
     * Same as startAudioDownload with no listener, so events go to a new MediaDownloadBroadcaster.
     */
    public void downloadAudio(Context context, String url, boolean isSerial) {
        startAudioDownload(context, url, isSerial, null);
    }

    public void startAudioDownload(Context context, String url, boolean isSerial, FileDownloader.MediaListener listener) {
        if (isAudioDownloading(url)) {
            return;
        }

        if (isAudioDownloaded(url)) {
            return;
        }

        String saveDirPath = AppConfig.getCacheDir() + "download/";
        String fileName = getAudioPath(url);
        File dir = new File(AppConfig.getCacheDir() + "temp_audio/");
        if (!dir.exists()) {
            dir.mkdirs();
        }

        DownloadOptions options = new DownloadOptions();
        options.persist = isSerial;

        // Always starts at offset 0 rather than at a stored size. The full temp_audio path from
        // getAudioPath is passed as the file name, with download/ as the save directory.
        new FileDownloader().download(context.getApplicationContext(), url, 0, saveDirPath, fileName, options, listener == null ? new MediaDownloadBroadcaster() : listener);
    }

    public static boolean isAudioDownloading(String url) {
        // Check whether the source is being downloaded.
        return FileDownloader.isRunning(url);
    }

    public static boolean isAudioFileExists(String url) {
        String filePath = getAudioPath(url);
        return new File(filePath).exists();
    }

    public static boolean isAudioDownloaded(String url) {
        return DownloadWorker.isDownloaded(getAudioPath(url));
    }

    /**
     * The same URL always maps to the same path, and the folder is created as a side effect of
     * asking.
     */
    public static String getAudioPath(String url) {
        String fileName = DisplayUtils.md5String(url);

        File dir = new File(AppConfig.getCacheDir() + "temp_audio/");
        if (!dir.exists()) {
            dir.mkdirs();
        }

        return AppConfig.getCacheDir() + "temp_audio/" + fileName;
    }
}
