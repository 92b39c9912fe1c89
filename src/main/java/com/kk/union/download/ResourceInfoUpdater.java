/*
 * Writes server resource info into the DownloadTable row named by the resource;
 * ResourceDownloadBroadcaster.onStart calls it when a download begins. A missing row is inserted
 * with size 0 and unzip off, and an existing row is refreshed.
 */
package com.kk.union.download;

import android.text.TextUtils;

import com.kk.downloader.ResourceInfos;
import com.kk.union.provider.DownloadTable;
import com.kk.union.util.AppConfig;

public class ResourceInfoUpdater {
    /**
     * 更新数据库信息.
     * @param resName 资源名.
     * @param info 资源信息.
     */
    public static void updateResourceInfo(String resName, ResourceInfos.Info info) {
        // A null info is a no-op, so no row is created.
        if (info == null) {
            return;
        }

        DownloadTable.DownloadInfo downloadInfo = DownloadTable.queryByResourceName(AppConfig.appContext, resName);
        // The lookup is dereferenced without a null check; an empty resource name marks a row that
        // was not found.
        if (TextUtils.isEmpty(downloadInfo.resourceName)) {
            downloadInfo.resourceName = info.resourceName;
            downloadInfo.serviceVersion = info.serviceVersion;
            downloadInfo.serviceUserversion = info.serviceUserversion;
            downloadInfo.supportVersion = info.supportVersion;
            downloadInfo.updateContent = info.updateContent;
            downloadInfo.downloadUrl = info.downloadUrl;
            downloadInfo.resourceSize = info.resourceSize;
            downloadInfo.resourceMd5 = info.resourceMd5;
            // A new row records the server version as the local download version, so a later
            // refresh with the same server version keeps its progress.
            downloadInfo.localDownloadVersion = info.serviceVersion;
            downloadInfo.localDownloadedSize = 0;
            downloadInfo.unzipStatus = false;
            DownloadTable.insert(AppConfig.appContext, downloadInfo);
        } else {
            // An existing row is overwritten only while BaseDbManager does not report the resource
            // as running. Otherwise its stored progress is kept. Overwriting resets the size
            // to 0 and the unzip flag to false only when the server version differs from the local one.
            if (!BaseDbManager.isTaskRunning(resName)) {
                // String.valueOf compares the two versions as text, so a null version compares as
                // the text null. For local 3 and server 4 the texts differ and progress is reset.
                boolean versionChanged = !String.valueOf(downloadInfo.localDownloadVersion)
                        .equals(String.valueOf(info.serviceVersion));
                downloadInfo.resourceName = info.resourceName;
                downloadInfo.serviceVersion = info.serviceVersion;
                downloadInfo.serviceUserversion = info.serviceUserversion;
                downloadInfo.supportVersion = info.supportVersion;
                downloadInfo.updateContent = info.updateContent;
                downloadInfo.downloadUrl = info.downloadUrl;
                downloadInfo.resourceSize = info.resourceSize;
                downloadInfo.resourceMd5 = info.resourceMd5;
                downloadInfo.localDownloadVersion = info.serviceVersion;
                if (versionChanged) {
                    downloadInfo.localDownloadedSize = 0;
                    downloadInfo.unzipStatus = false;
                }
                // The row is located by the resName argument, while its stored name is replaced
                // with info.resourceName.
                DownloadTable.update(AppConfig.appContext, resName, downloadInfo);
            }
        }
    }
}
