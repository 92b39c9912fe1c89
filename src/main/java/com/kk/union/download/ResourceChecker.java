/*
 * Runs a background pass that refreshes stored server information for installed resources. After a
 * random wait of 0 to 11 seconds, it checks each known dictionary and poem database. For each one
 * present it asks ResourceInfoClient using the resource name, local version and status, then
 * stores the reply through ResourceInfoUpdater. It then does the same for every study book from
 * StudyBookDao, and finally sleeps 30 seconds before returning.
 */
package com.kk.union.download;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.kk.downloader.ResourceInfoClient;
import com.kk.union.db.book.StudyBookInfo;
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
import com.kk.union.kkyingyuk.dictionary.DictionaryManager;
import com.kk.union.provider.StudyBookDao;
import com.kk.union.util.DisplayUtils;

import java.util.List;
import java.util.Random;

public class ResourceChecker {

    /**
     * Each call starts a new, independent task.
     */
    public static void startCheck(Context context) {
        CheckTask checkTask = new CheckTask(context);
        // Above API 10 the task goes to the thread pool so it does not wait behind other
        // AsyncTasks on the serial executor; older versions run execute() in parallel already.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
            checkTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            checkTask.execute();
        }
    }


    /**
     * Raw AsyncTask: parameters and result are unused, and doInBackground returns null.
     */
    private static class CheckTask extends AsyncTask {

        /**
         * Held for the whole run, including the final sleep, so whatever context is passed stays
         * referenced that long.
         */
        private Context context;

        public CheckTask(Context context) {
            this.context = context;
        }

        @Override
        protected Object doInBackground(Object[] params) {

            // Waits a whole number of seconds, 0 to 11, before the first request.
            waitRandomDelay();

            // Each fixed resource is checked only when its local database exists, and always with
            // type 102, bookType 6 and status 1.
            ZhujieDatabase zhujieDatabase = ZhujieDatabase.getInstance();
            if (zhujieDatabase.isDatabaseExists()) {
                updateResource(context,
                    "poem_zhujie", 102,
                    6, 1);
            }

            YiwenDatabase yiwenDatabase = YiwenDatabase.getInstance();
            if (yiwenDatabase.isDatabaseExists()) {
                updateResource(context,
                    "poem_yiwen", 102,
                        6, 1);
            }

            ShangxiDatabase shangxiDatabase = ShangxiDatabase.getInstance();
            if (shangxiDatabase.isDbPresent()) {
                updateResource(context,
                    "poem_shangxi", 102,
                        6, 1);
            }

            PoemDataSource poemDataSource = PoemDataSource.getInstance();
            if (poemDataSource.isDatabaseExists()) {
                updateResource(context,
                    "poem_zuozhe", 102,
                        6, 1);
            }

            PoemDatabase poemDatabase = PoemDatabase.getInstance();
            if (poemDatabase.isDatabaseFilePresent()) {
                updateResource(context,
                    "poem_full", 102,
                        6, 1);
            }

            VoiceDatabase voiceDatabase = VoiceDatabase.getInstance();
            if (voiceDatabase.databaseExists()) {
                updateResource(context,
                    "voice", 102,
                        6, 1);
            }

            MovieDatabase videoDatabase = MovieDatabase.getInstance();
            if (videoDatabase.exists()) {
                updateResource(context,
                    "movie", 102,
                    6, 1);
            }

            CharDictDatabase charDictDatabase = CharDictDatabase.getInstance();
            if (charDictDatabase.dbFileExists()) {
                updateResource(context,
                    "kkunion_zi", 102,
                    6, 1);
            }

            ShuowenDatabase shuowenDatabase = ShuowenDatabase.getInstance();
            if (shuowenDatabase.exists()) {
                updateResource(context,
                    "kkunion_shuowen", 102,
                    6, 1);
            }

            KangxiDatabase kangxiDatabase = KangxiDatabase.getInstance();
            if (kangxiDatabase.isDbExists()) {
                updateResource(context,
                    "kkunion_kangxi", 102,
                    6, 1);
            }

            FullCikuDatabase fullCikuDatabase = FullCikuDatabase.getInstance();
            if (fullCikuDatabase.isInstalled()) {
                updateResource(context,
                    "kkunion_ciku_full", 102,
                    6, 1);
            }

            CikuDatabase cikuDatabase = CikuDatabase.getInstance();
            if (cikuDatabase.isInstalled()) {
                updateResource(context,
                    "kkunion_ciku", 102,
                    6, 1);
            }

            GuhanyuDatabase guhanyuDatabase = GuhanyuDatabase.getInstance();
            if (guhanyuDatabase.isDbExists()) {
                updateResource(context,
                    "kkunion_guhanyu", 102,
                    6, 1);
            }

            XiangjieDatabase xiangjieDatabase = XiangjieDatabase.getInstance();
            if (xiangjieDatabase.databaseExists()) {
                updateResource(context,
                    "kkunion_xiangjie", 102,
                    6, 1);
            }


            DictionaryManager dictionaryManager = DictionaryManager.getInstance();
            if(dictionaryManager.isDbFileExists()) {
                updateResource(context,
                    "yingyu_dictionary", 102,
                    6, 1);
            }

            // Books use their stored types, and the status comes from DownloadManager2 with
            // bookType as its type argument, e.g. bookType 1 gives 2 and bookType 6 gives 1.
            List<StudyBookInfo> bookList = StudyBookDao.queryAll(context);
            for (StudyBookInfo studyBookInfo : bookList) {
                // Entries without a name are skipped because the query and the stored result are
                // keyed by resource name.
                if (studyBookInfo == null || TextUtils.isEmpty(studyBookInfo.resourceName)) {
                    continue;
                }
                String resourceName = studyBookInfo.resourceName;
                int resourceType = studyBookInfo.resourceType;
                int bookType = studyBookInfo.bookType;
                int compatStatus = DownloadManager2.getInstance().getResourceStatus(resourceName, bookType);
                updateResource(context, resourceName, resourceType, bookType, compatStatus);
            }

            // Holds the worker thread for another 30 seconds before the task completes.
            DisplayUtils.sleep(30 * (int) DateUtils.SECOND_IN_MILLIS);

            return null;
        }

        /**
         * The local version comes from DictResourceManager for type 102 and from DownloadManager2
         * for type 101; any other type sends 0.
         */
        private void updateResource(Context context, String resourceName, int resourceType, int bookType, int compatStatus) {
            int downloadedSize = 0;
            if (resourceType == 102) {
                downloadedSize = DictResourceManager.getInstance().getDownloadedSize(resourceName, bookType);
            } else if (resourceType == 101) {
                downloadedSize = DownloadManager2.getInstance().getDownloadedSize(resourceName, bookType);
            }

            // Example: bookType 6 with type 102 gives the kkunion product and secret; bookType 1
            // with type 101 gives yuwenbook.
            DownloadPaths.PathPair pathPair = DownloadPaths.getPathPair(bookType, resourceType);
            // The fetch result is passed straight to ResourceInfoUpdater under the same resource
            // name.
            ResourceInfoUpdater.updateResourceInfo(resourceName, ResourceInfoClient.fetch(context, pathPair.product, pathPair.secret, resourceName, downloadedSize, compatStatus));
        }

        private void waitRandomDelay() {
            // nextInt(12) yields 0 to 11, so the wait ranges from 0 to 11000 ms in one-second
            // steps.
            int delay = new Random().nextInt(12) * (int) DateUtils.SECOND_IN_MILLIS;
            DisplayUtils.sleep(delay);
        }
    }

}
