package com.kk.union.download;

import android.content.Context;

import com.kk.union.log.ErrorReporter;
import com.kk.union.provider.DownloadTable;

/**
 * Reports, once a day from the work service, which content packages are downloaded and at which
 * version: one value per row of the download table with a local version.
 */
public class DownloadInfoReporter {

    public static void report(Context context) {
        for (DownloadTable.DownloadInfo info : DownloadTable.queryAll(context)) {
            if (info.localDownloadVersion > 0) {
                ErrorReporter.reportValue(context, "download_info", info.resourceName,
                        String.valueOf(info.localDownloadVersion));
            }
        }
    }
}
