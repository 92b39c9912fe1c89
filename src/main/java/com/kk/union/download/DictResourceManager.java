/*
 * Dispatches on the resource name to each dictionary or poem database's own singleton. For a fixed
 * set of databases it reports whether each needs work, which version is on disk, where its file
 * lives, and a status code. Only subject 6 is handled. Any other subject, and any name outside the
 * set, is logged through Logger2.logUnknown and gets a default of false, 0, an empty path or 1.
 * Adding a resource means adding a branch to each of the four overrides of BaseDbManager.
 */
package com.kk.union.download;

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
import com.kk.union.util.AppConfig;
import com.kk.union.util.Logger2;

public class DictResourceManager extends BaseDbManager {
    /**
     * Created lazily by getInstance and then reused; the class has only the implicit default
     * constructor.
     */
    private static DictResourceManager instance;

    /**
     * getInstance is not synchronized. The first call creates the instance and later calls return
     * it.
     */
    public static DictResourceManager getInstance() {
        if (instance == null) {
            instance = new DictResourceManager();
        }
        return instance;
    }

    @Override
    public boolean isResourceReady(String resName, int subject) {
        // The result comes straight from each database's own check, whose name varies
        // (needsUpdate, needsUpgrade, needsInit, isUninitialized, isDatabaseEmpty). It stays false
        // for unknown input.
        boolean isResourceReady = false;
        if (subject == 6) {
            if (resName.equals("yingyu_dictionary")) {
                isResourceReady = DictionaryManager.getInstance().needsUpdate();
            } else if (resName.equals("kkunion_xiangjie")) {
                isResourceReady = XiangjieDatabase.getInstance().needsUpgrade();
            } else if (resName.equals("voice")) {
                isResourceReady = VoiceDatabase.getInstance().needsUpgrade();
            } else if (resName.equals("kkunion_ciku")) {
                isResourceReady = CikuDatabase.getInstance().needsInit();
            } else if (resName.equals("kkunion_guhanyu")) {
                // Guhanyu and Kangxi report through isUninitialized rather than needsInit.
                isResourceReady = GuhanyuDatabase.getInstance().isUninitialized();
            } else if (resName.equals("movie")) {
                isResourceReady = MovieDatabase.getInstance().needsInit();
            } else if (resName.equals("kkunion_ciku_full")) {
                isResourceReady = FullCikuDatabase.getInstance().needsInit();
            } else if (resName.equals("kkunion_kangxi")) {
                isResourceReady= KangxiDatabase.getInstance().isUninitialized();
            } else if (resName.equals("kkunion_shuowen")) {
                isResourceReady = ShuowenDatabase.getInstance().needsInit();
            } else if (resName.equals("kkunion_zi")) {
                // kkunion_zi reports through isDatabaseEmpty, so an empty character database
                // yields true.
                isResourceReady = CharDictDatabase.getInstance().isDatabaseEmpty();
            } else if (resName.equals("poem_zhujie")) {
                isResourceReady = ZhujieDatabase.getInstance().needsUpgrade();
            } else if (resName.equals("poem_yiwen")) {
                isResourceReady = YiwenDatabase.getInstance().needsUpgrade();
            } else if (resName.equals("poem_shangxi")) {
                isResourceReady = ShangxiDatabase.getInstance().needsUpdate();
            } else if (resName.contains("poem_zuozhe")) {
                isResourceReady = PoemDataSource.getInstance().needsUpdate();
            } else if (resName.equals("poem_full")) {
                isResourceReady = PoemDatabase.getInstance().isUpdateRequired();
            } else {
                Logger2.logUnknown();
            }
        } else {
            // Any subject other than 6 takes this branch without reading resName, so a null name
            // throws only under subject 6.
            Logger2.logUnknown();
        }

        return isResourceReady;
    }

    @Override
    public int getDownloadedSize(String resName, int subject) {
        // The value returned is the database's version number, and only when isFileDownloaded
        // holds for the name and subject. Otherwise, and for unknown names or subjects, it is 0.
        int downloadedSize = 0;
        // Each branch checks the file with the same literal it matched, so the name passed to
        // isFileDownloaded always equals resName.
        if (subject == 6) {
            if (resName.equals("yingyu_dictionary")) {
                // isFileDownloaded is inherited from BaseDbManager and is consulted before the
                // database singleton, so the singleton is not touched when the check fails.
                if (isFileDownloaded("yingyu_dictionary", subject)) {
                    // The English dictionary reports through getDbVersion and poem_full below
                    // through getDatabaseVersion; all others use getVersion.
                    downloadedSize = DictionaryManager.getInstance().getDbVersion();
                }
            } else if (resName.equals("kkunion_xiangjie")) {
                if (isFileDownloaded("kkunion_xiangjie", subject)) {
                    downloadedSize = XiangjieDatabase.getInstance().getVersion();
                }
            } else if (resName.equals("voice")) {
                if (isFileDownloaded("voice", subject)) {
                    downloadedSize = VoiceDatabase.getInstance().getVersion();
                }
            } else if (resName.equals("kkunion_ciku")) {
                if (isFileDownloaded("kkunion_ciku", subject)) {
                    downloadedSize = CikuDatabase.getInstance().getVersion();
                }
            } else if (resName.equals("kkunion_guhanyu")) {
                if (isFileDownloaded("kkunion_guhanyu", subject)) {
                    downloadedSize = GuhanyuDatabase.getInstance().getVersion();
                }
            } else if (resName.equals("movie")) {
                if (isFileDownloaded("movie", subject)) {
                    downloadedSize = MovieDatabase.getInstance().getVersion();
                }
            } else if (resName.equals("kkunion_ciku_full")) {
                if (isFileDownloaded("kkunion_ciku_full", subject)) {
                    downloadedSize = FullCikuDatabase.getInstance().getVersion();
                }
            } else if (resName.equals("kkunion_kangxi")) {
                if (isFileDownloaded("kkunion_kangxi", subject)) {
                    downloadedSize = KangxiDatabase.getInstance().getVersion();
                }
            } else if (resName.equals("kkunion_shuowen")) {
                if (isFileDownloaded("kkunion_shuowen", subject)) {
                    downloadedSize = ShuowenDatabase.getInstance().getVersion();
                }
            } else if (resName.equals("kkunion_zi")) {
                if (isFileDownloaded("kkunion_zi", subject)) {
                    downloadedSize = CharDictDatabase.getInstance().getVersion();
                }
            } else if (resName.equals("poem_zhujie")) {
                if (isFileDownloaded("poem_zhujie", subject)) {
                    downloadedSize = ZhujieDatabase.getInstance().getVersion();
                }
            } else if (resName.equals("poem_yiwen")) {
                if (isFileDownloaded("poem_yiwen", subject)) {
                    downloadedSize = YiwenDatabase.getInstance().getVersion();
                }
            } else if (resName.equals("poem_shangxi")) {
                if (isFileDownloaded("poem_shangxi", subject)) {
                    downloadedSize = ShangxiDatabase.getInstance().getVersion();
                }
            } else if (resName.equals("poem_zuozhe")) {
                if (isFileDownloaded("poem_zuozhe", subject)) {
                    downloadedSize = PoemDataSource.getInstance().getVersion();
                }
            } else if (resName.equals("poem_full")) {
                if (isFileDownloaded("poem_full", subject)) {
                    downloadedSize = PoemDatabase.getInstance().getDatabaseVersion();
                }
            } else {
                Logger2.logUnknown();
            }
        } else {
            Logger2.logUnknown();
        }

        return downloadedSize;
    }

    @Override
    public String getResourcePath(String resName, int subject) {
        // Every known name resolves to AppConfig.getCacheDir() plus dict/ plus the database's file
        // name. For voice, that is the cache folder, then dict/, then VoiceDatabase's file name.
        // Unknown input returns the empty string, not null.
        String resourcePath = "";
        if (subject == 6) {
            if (resName.equals("yingyu_dictionary")) {
                // The English dictionary's file sits in the same dict/ folder as the Chinese and
                // poem databases.
                resourcePath = AppConfig.getCacheDir() + "dict/" + DictionaryManager.getInstance().getDbFileName();
            } else if (resName.equals("kkunion_xiangjie")) {
                resourcePath = AppConfig.getCacheDir() + "dict/" + XiangjieDatabase.getInstance().getDbFileName();
            } else if (resName.equals("voice")) {
                resourcePath = AppConfig.getCacheDir() + "dict/" + VoiceDatabase.getInstance().getDbFileName();
            } else if (resName.equals("kkunion_ciku")) {
                // Both ciku resources take their name from getFileName, and poem_full below from
                // getDatabaseName, rather than getDbFileName.
                resourcePath = AppConfig.getCacheDir() + "dict/" + CikuDatabase.getInstance().getFileName();
            } else if (resName.equals("kkunion_guhanyu")) {
                resourcePath = AppConfig.getCacheDir() + "dict/" + GuhanyuDatabase.getInstance().getDbFileName();
            } else if (resName.equals("movie")) {
                resourcePath = AppConfig.getCacheDir() + "dict/" + MovieDatabase.getInstance().getDbFileName();
            } else if (resName.equals("kkunion_ciku_full")) {
                resourcePath = AppConfig.getCacheDir() + "dict/" + FullCikuDatabase.getInstance().getFileName();
            } else if (resName.equals("kkunion_kangxi")) {
                resourcePath = AppConfig.getCacheDir() + "dict/" + KangxiDatabase.getInstance().getDbFileName();
            } else if (resName.equals("kkunion_shuowen")) {
                resourcePath = AppConfig.getCacheDir() + "dict/" + ShuowenDatabase.getInstance().getDbFileName();
            } else if (resName.equals("kkunion_zi")) {
                resourcePath = AppConfig.getCacheDir() + "dict/" + CharDictDatabase.getInstance().getDbFileName();
            } else if (resName.equals("poem_zhujie")) {
                resourcePath = AppConfig.getCacheDir() + "dict/" + ZhujieDatabase.getInstance().getDbFileName();
            } else if (resName.equals("poem_yiwen")) {
                resourcePath = AppConfig.getCacheDir() + "dict/" + YiwenDatabase.getInstance().getDbFileName();
            } else if (resName.equals("poem_shangxi")) {
                resourcePath = AppConfig.getCacheDir() + "dict/" + ShangxiDatabase.getInstance().getDbFileName();
            } else if (resName.equals("poem_zuozhe")) {
                resourcePath = AppConfig.getCacheDir() + "dict/" + PoemDataSource.getInstance().getDbFileName();
            } else if (resName.equals("poem_full")) {
                resourcePath = AppConfig.getCacheDir() + "dict/" + PoemDatabase.getInstance().getDatabaseName();
            } else {
                Logger2.logUnknown();
            }
        } else {
            Logger2.logUnknown();
        }

        return resourcePath;
    }

    @Override
    public int getResourceStatus(String resName, int subject) {
        // Every path returns 1. The fifteen listed names return it at once, and any other name or
        // subject is logged first and then gets the same value.
        if (subject == 6) {
            if (resName.equals("yingyu_dictionary") || resName.equals("kkunion_xiangjie")
                    || resName.equals("voice") || resName.equals("kkunion_ciku") || resName.equals("kkunion_guhanyu")
                    || resName.equals("movie") || resName.equals("kkunion_ciku_full") || resName.equals("kkunion_kangxi")
                    || resName.equals("kkunion_shuowen") || resName.equals("kkunion_zi") || resName.equals("poem_zhujie")
                    || resName.equals("poem_yiwen") || resName.equals("poem_shangxi") || resName.equals("poem_zuozhe")
                    || resName.equals("poem_full")) {
                // Returning early only skips the log call; the value matches the fallback below.
                return 1;
            } else {
                Logger2.logUnknown();
            }
        } else {
            Logger2.logUnknown();
        }

        return 1;
    }
}
