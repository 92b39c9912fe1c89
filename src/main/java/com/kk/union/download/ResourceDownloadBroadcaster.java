/*
 * Bridges ResourceTasks events to the DownloadTable store and to database singletons. onStart
 * records the server's resource info, onStep stores rising progress, onFinished sets the unzip
 * state, and onReady closes the cached database for the name. The waiting, start, step, pause and
 * finish events are also broadcast, with the upgrade extra taken from updateAvailable and the
 * background extra from overwrite.
 */
package com.kk.union.download;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.kk.downloader.DownloadEvents;
import com.kk.downloader.ResourceInfos;
import com.kk.downloader.ResourceTasks;
import com.kk.union.db.book.query.BookDatabase;
import com.kk.union.kkdict.a.guhanyu.GuhanyuDatabase;
import com.kk.union.kkdict.a.kangxi.KangxiDatabase;
import com.kk.union.kkdict.chardb.CharDictDatabase;
import com.kk.union.kkdict.ciku.CikuDatabase;
import com.kk.union.kkdict.cikufull.FullCikuDatabase;
import com.kk.union.kkdict.movie.MovieDatabase;
import com.kk.union.kkdict.shuowen.ShuowenDatabase;
import com.kk.union.kkdict.voice.VoiceDatabase;
import com.kk.union.kkdict.xiangjie.XiangjieDatabase;
import com.kk.union.kkpoem.catalog.PoemDatabase;
import com.kk.union.kkpoem.query.detail.PoemDataSource;
import com.kk.union.kkpoem.shangxi.ShangxiDatabase;
import com.kk.union.kkpoem.yiwen.YiwenDatabase;
import com.kk.union.kkpoem.zhujie.ZhujieDatabase;
import com.kk.union.kkyingyuk.dao.BaseDatabase;
import com.kk.union.kkyingyuk.dictionary.DictionaryManager;
import com.kk.union.provider.DownloadTable;
import com.kk.union.util.AppConfig;
import com.kk.union.util.Logger2;

/**
 * Relays resource download events as local broadcasts keyed by resource name. Each broadcast
 * carries the upgrade and background flags from the task, so task.options must be a
 * BaseDbManager.DownloadState or the casts throw ClassCastException.
 */
public class ResourceDownloadBroadcaster implements DownloadEvents.Listener {
    /**
     * Steps not above the highest seen by this instance are dropped. Step 0 is always dropped
     * because the field starts at 0.
     */
    private int maxStep;

    @Override
    public void onWaiting(ResourceTasks.Task task) {
        BaseDbManager.DownloadState extraOptions = (BaseDbManager.DownloadState) task.options;
        boolean doUpgrade = extraOptions.updateAvailable;
        // The background extra is taken from overwrite, not from a field named background.
        boolean background = extraOptions.overwrite;

        Intent intent = new Intent("com.kk.union.action.broadcast_download_waiting");
        // Receivers match on the resource name extra, which separates these broadcasts from the
        // media ones that carry param_download_media_url.
        intent.putExtra("param_download_resname", task.resourceName);
        intent.putExtra("param_download_upgrade", doUpgrade);
        intent.putExtra("param_download_background", background);
        LocalBroadcastManager.getInstance(AppConfig.appContext).sendBroadcast(intent);
    }

    @Override
    public void onStart(ResourceTasks.Task task, ResourceInfos.Info info) {
        String resName = task.resourceName;
        // Recording the info first means the row is inserted or refreshed before onStep writes
        // sizes to it by resource name. A null info leaves the table untouched.
        ResourceInfoUpdater.updateResourceInfo(resName, info);

        BaseDbManager.DownloadState extraOptions = (BaseDbManager.DownloadState) task.options;
        boolean doUpgrade = extraOptions.updateAvailable;
        boolean background = extraOptions.overwrite;

        Intent intent = new Intent("com.kk.union.action.broadcast_download_start");
        intent.putExtra("param_download_resname", resName);
        intent.putExtra("param_download_upgrade", doUpgrade);
        intent.putExtra("param_download_background", background);
        LocalBroadcastManager.getInstance(AppConfig.appContext).sendBroadcast(intent);
    }

    @Override
    public void onStep(ResourceTasks.Task task, int step) {
        if (step <= maxStep) {
            return;
        }
        maxStep = step;

        String resName = task.resourceName;
        // The stored size follows every rising step, so an interrupted download keeps its last
        // reported size in the table.
        DownloadTable.updateDownloadedSize(AppConfig.appContext, resName, task.downloadedSize);

        BaseDbManager.DownloadState extraOptions = (BaseDbManager.DownloadState) task.options;
        boolean doUpgrade = extraOptions.updateAvailable;
        boolean background = extraOptions.overwrite;

        Intent intent = new Intent("com.kk.union.action.broadcast_download_step");
        intent.putExtra("param_download_resname", resName);
        // Unlike the media step broadcast, no downloaded-size extra is sent; receivers get only
        // the step.
        intent.putExtra("param_download_step", step);
        intent.putExtra("param_download_upgrade", doUpgrade);
        intent.putExtra("param_download_background", background);
        LocalBroadcastManager.getInstance(AppConfig.appContext).sendBroadcast(intent);
    }

    @Override
    public void onPaused(ResourceTasks.Task task) {
        BaseDbManager.DownloadState extraOptions = (BaseDbManager.DownloadState) task.options;
        boolean doUpgrade = extraOptions.updateAvailable;
        boolean background = extraOptions.overwrite;

        Intent intent = new Intent("com.kk.union.action.broadcast_download_paused");
        intent.putExtra("param_download_resname", task.resourceName);
        intent.putExtra("param_download_result", false);
        intent.putExtra("param_download_upgrade", doUpgrade);
        intent.putExtra("param_download_background", background);
        LocalBroadcastManager.getInstance(AppConfig.appContext).sendBroadcast(intent);
    }

    @Override
    public void onCancelled(ResourceTasks.Task task) {

    }

    @Override
    public void onReady(ResourceTasks.Task task) {
        // Only the database is closed here; no broadcast is sent and the table is not changed.
        refreshResource(task.resourceName);
    }

    @Override
    public void onFinished(ResourceTasks.Task task, boolean result) {
        String resName = task.resourceName;
        if (result) {
            // Success marks the resource unzipped and keeps the stored size. Failure zeroes the
            // size and clears the unzip flag.
            DownloadTable.updateUnzipStatus(AppConfig.appContext, resName, true);
        } else {
            DownloadTable.updateDownloadedSize(AppConfig.appContext, resName, 0);
            DownloadTable.updateUnzipStatus(AppConfig.appContext, resName, false);
        }

        BaseDbManager.DownloadState extraOptions = (BaseDbManager.DownloadState) task.options;
        boolean doUpgrade = extraOptions.updateAvailable;
        boolean background = extraOptions.overwrite;

        Intent intent = new Intent("com.kk.union.action.broadcast_download_finished");
        intent.putExtra("param_download_resname", resName);
        intent.putExtra("param_download_result", result);
        intent.putExtra("param_download_upgrade", doUpgrade);
        intent.putExtra("param_download_background", background);
        LocalBroadcastManager.getInstance(AppConfig.appContext).sendBroadcast(intent);
    }

    /**
     * 刷新下载的资源
     * @param resName 资源名.
     */
    private void refreshResource(String resName) {
        // Exact names are checked first and the contains tests last. yingyubook_ is tested before
        // book_ because a name such as yingyubook_a also contains book_ and would otherwise reach
        // BookDatabase. Any other name is only logged.
        if (resName.equals("poem_zhujie")) {
            ZhujieDatabase.getInstance().close();
        } else if (resName.equals("poem_yiwen")) {
            YiwenDatabase.getInstance().close();
        } else if (resName.equals("poem_shangxi")) {
            ShangxiDatabase.getInstance().close();
        } else if (resName.equals("poem_zuozhe")) {
            PoemDataSource.getInstance().close();
        } else if (resName.equals("poem_full")) {
            // poem_full closes through closeDatabase rather than close.
            PoemDatabase.getInstance().closeDatabase();
        } else if (resName.equals("movie")) {
            MovieDatabase.getInstance().close();
        } else if (resName.equals("voice")) {
            VoiceDatabase.getInstance().close();
        } else if (resName.equals("kkunion_xiangjie")) {
            XiangjieDatabase.getInstance().close();
        } else if (resName.equals("kkunion_ciku")) {
            CikuDatabase.getInstance().close();
        } else if (resName.equals("kkunion_guhanyu")) {
            GuhanyuDatabase.getInstance().close();
        } else if (resName.equals("kkunion_ciku_full")) {
            FullCikuDatabase.getInstance().close();
        } else if (resName.equals("kkunion_kangxi")) {
            KangxiDatabase.getInstance().close();
        } else if (resName.equals("kkunion_shuowen")) {
            ShuowenDatabase.getInstance().close();
        } else if (resName.equals("kkunion_zi")) {
            CharDictDatabase.getInstance().close();
        } else if (resName.equals("yingyu_dictionary")) {
            DictionaryManager.getInstance().close();
        } else if (resName.contains("yingyubook_")) {
            // Book databases are looked up per resource name, unlike the single-instance
            // dictionaries above.
            BaseDatabase.getInstance(resName).close();
        } else if (resName.contains("book_")) {
            // The Object cast selects the getInstance overload that takes an Object.
            BookDatabase.getInstance((Object) resName).closeDatabase();
        } else {
            Logger2.log(resName);
        }
    }
}
