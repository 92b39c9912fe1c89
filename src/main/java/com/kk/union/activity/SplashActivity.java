/*
 * Shows a splash screen, or a one-time guide screen on first launch, while bundled databases on
 * external storage are checked against numbers shipped in assets and recopied from assets where
 * missing or mismatched. onCreate posts a delayed start message to a main-thread Handler. The
 * handler builds the view and either reports missing storage or starts a background thread. That
 * thread posts progress, failure and done messages back to the same handler, which updates the
 * view. A failure sets updateFailed. A clean finish sets the static skipSplash, so later creations
 * in the same process go straight to MainActivity.
 */
package com.kk.union.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.ViewGroup;

import com.kk.union.R;
import com.kk.union.kkdict.charlookup.DictDatabase;
import com.kk.union.kkyingyuk.dao.BookDatabase;
import com.kk.union.log.ErrorReporter;
import com.kk.union.util.AppConfig;
import com.kk.union.util.DisplayUtils;
import com.kk.union.util.FileChecksum;
import com.kk.union.util.Logger2;
import com.kk.union.view.SplashGuildView;
import com.kk.union.view.SplashView;
import com.kk.union.view.StatusBarHelper;
import com.umeng.analytics.MobclickAgent;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 启动闪屏界面
 */
public class SplashActivity extends Activity {

    /**
     * Message codes for MessageHandler: codes 1 to 3 each mark a failure and pick the prompt and
     * reason shown, 4 marks copying in progress, 5 ends the update and 6 starts the splash flow.
     */
    private static final int MSG_OPEN_FAILED = 1;
    private static final int MSG_SDCARD_FULL = 2;
    private static final int MSG_UPDATE_REBOOT = 3;
    private static final int MSG_UPDATING = 4;
    private static final int MSG_UPDATE_DONE = 5;
    private static final int MSG_START_MAIN = 6;

    /**
     * Asset name of this database; it serves as a key in the refresh map and selects the matching
     * info asset when the copy is verified.
     */
    private static final String ZIDIAN_DB_FILE = "kkunion_zidian.db";
    /**
     * Asset whose text is parsed as a decimal long by readAssetCrc.
     */
    private static final String ZIDIAN_INFO_FILE = "dictZidian.info";
    /**
     * Wait before startSplashFlow runs, counted from onCreate.
     */
    private static final long DELAY_MILLIS = 300L;

    private static final String PREFS_NAME = "share";
    /**
     * Read with a default of true, so a missing key counts as a first launch.
     */
    private static final String KEY_IS_FIRST = "isFirst";

    /**
     * Static, so it outlives this activity instance for the life of the process; it is set only
     * when an update round ends with no failure.
     */
    private static boolean skipSplash = false;

    private ViewGroup contentContainer;
    private SplashView splashView;
    private SplashGuildView guildView;
    private MessageHandler mHandler;

    /**
     * Written only by MessageHandler on the main thread; it gates the back button and is passed to
     * the view when the update ends.
     */
    private boolean updateFailed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a successful update in this process, the splash is bypassed and this activity
        // closes at once.
        if (skipSplash) {
            startMainActivity();
            finish();
        } else {
            // Dark status bar icons are requested when any of these three conditions holds.
            if (AppConfig.immersiveStatusBar || DisplayUtils.isMeizuAboveKitKat() || Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                StatusBarHelper.setStatusBarDarkIcons(true, this);
                StatusBarHelper.setStatusBarDarkIconsCompat(true, this);
            }
            setContentView(R.layout.activity_splash);
            contentContainer = (ViewGroup) findViewById(R.id.content_view);
            // Created on the main thread, so its messages, including those sent from
            // DatabaseUpdateThread, are handled there.
            mHandler = new MessageHandler();
            // Deferred start: startSplashFlow needs contentContainer, which is set just above.
            mHandler.sendEmptyMessageDelayed(MSG_START_MAIN, DELAY_MILLIS);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(this.getClass().getName()); //统计页面
        ErrorReporter.onActivityResume(this);
        ErrorReporter.onEvent(this, "true_activity_resume");
        ErrorReporter.onEvent(this, "splash_resume");
        // All three branches make the same call, turning off fitsSystemWindows on the first child
        // of the content view.
        if (AppConfig.immersiveStatusBar) {
            applyFitsSystemWindows(false);
        } else if (DisplayUtils.isMeizuAboveKitKat()) {
            applyFitsSystemWindows(false);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            applyFitsSystemWindows(false);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(this.getClass().getName()); //统计页面
        ErrorReporter.onActivityPause(this);
    }

    /**
     * Any exception is swallowed, and a content view with no child is left untouched.
     */
    @TargetApi(14)
    private void applyFitsSystemWindows(boolean enable) {
        try {
            if (Build.VERSION.SDK_INT >= 14) {
                ViewGroup root = (ViewGroup) findViewById(android.R.id.content);
                if (root.getChildAt(0) != null) {
                    root.getChildAt(0).setFitsSystemWindows(enable);
                }
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onBackPressed() {
        // Back is ignored until a failure is flagged, so the user cannot leave while databases are
        // being copied.
        if (updateFailed) {
            super.onBackPressed();
        }
    }

    private void startMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    private void startSplashFlow() {
        // The flag is cleared before the guide is added, so the guide shows only once even if the
        // update then fails.
        if (isFirstLaunch(this)) {
            saveFirstLaunch(false);
            guildView = new SplashGuildView(this);
            contentContainer.addView(guildView);
        } else {
            splashView = new SplashView(this);
            contentContainer.addView(splashView);
        }
        // With no mounted card, OPEN_FAILED is queued before UPDATE_DONE; both go through the same
        // queue in order, so updateFailed is already true when UPDATE_DONE is handled.
        if (!DisplayUtils.isSdCardMounted()) {
            mHandler.sendEmptyMessage(MSG_OPEN_FAILED);
            mHandler.sendEmptyMessage(MSG_UPDATE_DONE);
            ErrorReporter.onEvent(this, "splash_update_database", "splash_key_result", Environment.getExternalStorageState());
        } else {
            new DatabaseUpdateThread().start();
        }
    }

    /**
     * Public and static so other code can read the same preference without an instance.
     */
    public static boolean isFirstLaunch(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(KEY_IS_FIRST, true);
    }

    private void saveFirstLaunch(boolean isFirst) {
        SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putBoolean(KEY_IS_FIRST, isFirst);
        // apply() writes asynchronously, so the call does not block the main thread.
        editor.apply();
    }

    /**
     * Each failure case sets updateFailed and sends its prompt and reason to whichever of the two
     * views was created.
     */
    private class MessageHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_OPEN_FAILED:
                    updateFailed = true;
                    if (guildView != null) {
                        guildView.setFailedPrompt(R.string.splash_open_failed);
                        guildView.setFailedReason(R.string.splash_sdcard_notfound);
                    } else if (splashView != null) {
                        splashView.setFailedPrompt(R.string.splash_open_failed);
                        splashView.setFailedReason(R.string.splash_sdcard_notfound);
                    }
                    break;
                case MSG_SDCARD_FULL:
                    updateFailed = true;
                    if (guildView != null) {
                        guildView.setFailedPrompt(R.string.splash_update_failed);
                        guildView.setFailedReason(R.string.splash_sdcard_full);
                    } else if (splashView != null) {
                        splashView.setFailedPrompt(R.string.splash_update_failed);
                        splashView.setFailedReason(R.string.splash_sdcard_full);
                    }
                    break;
                case MSG_UPDATE_REBOOT:
                    updateFailed = true;
                    if (guildView != null) {
                        guildView.setFailedPrompt(R.string.splash_update_failed);
                        guildView.setFailedReason(R.string.splash_sdcard_reboot);
                    } else if (splashView != null) {
                        splashView.setFailedPrompt(R.string.splash_update_failed);
                        splashView.setFailedReason(R.string.splash_sdcard_reboot);
                    }
                    break;
                // Only the splash view shows progress; the guide view gets no updating state.
                case MSG_UPDATING:
                    if (splashView != null) {
                        splashView.setIsUpdating(true);
                    }
                    break;
                case MSG_UPDATE_DONE:
                    // A failure leaves skipSplash false, so the next launch runs the checks again.
                    if (!updateFailed) {
                        skipSplash = true;
                    }
                    if (guildView != null) {
                        guildView.setUpdateComplete(updateFailed);
                    } else if (splashView != null) {
                        splashView.setIsUpdating(false);
                        splashView.setUpdateComplete(updateFailed);
                    }
                    break;
                case MSG_START_MAIN:
                    startSplashFlow();
                    break;
                default:
                    Logger2.log(msg.what);
                    break;
            }
        }
    }

    /**
     * Checks four databases in turn, collects those to refresh, copies them if any, and always
     * ends by posting UPDATE_DONE.
     */
    private class DatabaseUpdateThread extends Thread {
        @Override
        public void run() {
            super.run();
            // Pauses 500 ms before any check.
            DisplayUtils.sleep(500);
            // Maps asset file name to destination path; as a HashMap its iteration order, and so
            // the copy order, is not defined.
            Map<String, String> needRefreshDbFileNames = new HashMap<>();

            DictDatabase dictDb = DictDatabase.getInstance();
            if (dictDb.isDbExists()) {
                long crc = readAssetCrc(ZIDIAN_INFO_FILE);
                // The database size is compared with the number in the info asset. If the asset
                // cannot be read, readAssetCrc returns 0, so any non-empty file is marked for
                // refresh. The database is closed before its file is replaced.
                if (dictDb.getDbSize() != crc) {
                    dictDb.close();
                    needRefreshDbFileNames.put(ZIDIAN_DB_FILE, dictDb.getDictDirectory() + dictDb.getDbFileName());
                }
            } else {
                needRefreshDbFileNames.put(ZIDIAN_DB_FILE, dictDb.getDictDirectory() + dictDb.getDbFileName());
            }

            {
                com.kk.union.kkyingyuk.db.query.DictDatabase dictDb2 = com.kk.union.kkyingyuk.db.query.DictDatabase.getInstance();
                if (dictDb2.isDbExists()) { // 如果数据库 exists
                    long crc = readAssetCrc("yyk_dictionary.info");
                    if (dictDb2.getDbSize() != crc) {
                        dictDb2.close();
                        needRefreshDbFileNames.put("yyk_dictionary_basics.db", dictDb2.getDictDir() + dictDb2.getDbFileName());
                    }
                } else { // 如果数据库不在 update
                    needRefreshDbFileNames.put("yyk_dictionary_basics.db", dictDb2.getDictDir() + dictDb2.getDbFileName());
                }
            }

            {
                BookDatabase bookDb = BookDatabase.getInstance("yyk_inner_book");
                if (bookDb.dbFileExists()) {
                    long crc = readAssetCrc("yyk_inner_book.info");
                    if (bookDb.getDbSize() != crc) {
                        bookDb.close();
                        needRefreshDbFileNames.put("yyk_inner_book.db", bookDb.getDictDir() + bookDb.getDbFileName());
                    }
                } else {
                    needRefreshDbFileNames.put("yyk_inner_book.db", bookDb.getDictDir() + bookDb.getDbFileName());
                }
            }

            {
                com.kk.union.db.book.query.BookDatabase bookDb = com.kk.union.db.book.query.BookDatabase.getInstance((Object) "9999");
                if (bookDb.isDatabaseExist()) {
                    long crc = readAssetCrc("yuwen_9999.info");
                    if (bookDb.getFileLength() != crc) {
                        bookDb.closeDatabase();
                        needRefreshDbFileNames.put("book_9999.db", bookDb.getDictDir() + bookDb.getDbFileName());
                    }
                } else {
                    needRefreshDbFileNames.put("book_9999.db", bookDb.getDictDir() + bookDb.getDbFileName());
                }
            }

            // Failure messages from updateDatabases are queued before UPDATE_DONE, so the handler
            // has already set updateFailed when it ends the update.
            if (needRefreshDbFileNames.size() > 0) {
                mHandler.sendEmptyMessage(MSG_UPDATING);
                updateDatabases(needRefreshDbFileNames);
            }
            mHandler.sendEmptyMessage(MSG_UPDATE_DONE);
        }

        /**
         * Reads the whole asset into a buffer sized by available() and parses the text as a long;
         * an open or read error is reported and yields 0.
         */
        private long readAssetCrc(String assetFileName) {
            byte[] buffer;
            try {
                InputStream in = SplashActivity.this.getAssets().open(assetFileName);
                buffer = new byte[in.available()];
                in.read(buffer);
                in.close();
            } catch (Exception e) {
                StackTraceElement ste = new Throwable().getStackTrace()[0];
                ErrorReporter.reportError(ste.getFileName() + ":" + ste.getLineNumber(), e.toString());
                return 0L;
            }

            return Long.parseLong(new String(buffer));
        }

        private boolean updateDatabases(Map<String, String> dbFiles) {
            // Copying starts only with at least 64 MiB (67,108,864 bytes) of cache space
            // available; otherwise nothing is copied and a full-card failure is posted.
            if (DisplayUtils.getCacheAvailableSize(SplashActivity.this) >= 1024 * 1024 * 64) {
                for (String assetDbFileName : dbFiles.keySet()) {
                    String destDbFileName = dbFiles.get(assetDbFileName);
                    // The loop ends at the first file whose retry also fails, so later entries in
                    // the map are not copied on this run.
                    if (!copyAssetDatabase(assetDbFileName, destDbFileName)) {
                        // 如果读取异常，或者crc校验出错，那么再试一次
                        if (!copyAssetDatabase(assetDbFileName, destDbFileName)) {
                            // Posts the reboot failure and stops, returning false to run().
                            mHandler.sendEmptyMessage(MSG_UPDATE_REBOOT);
                            return false;
                        }
                    }
                }
                ErrorReporter.onEvent(SplashActivity.this, "splash_update_database", "splash_key_result", "splash_value_succ");
                return true;
            } else {
                mHandler.sendEmptyMessage(MSG_SDCARD_FULL);
                ErrorReporter.onEvent(SplashActivity.this, "splash_update_database", "splash_key_result", "splash_value_sdcard_full");
                return false;
            }
        }

        /**
         * Replaces destDbFileName with the asset of the same key and returns true only if the copy
         * completes and its checksum matches the info asset. Every failing path returns false, and
         * the copy and checksum paths also delete the partial file, so the retry in
         * updateDatabases starts clean.
         */
        private boolean copyAssetDatabase(String assetDbFileName, String destDbFileName) {
            File destDbFile = new File(destDbFileName);
            // 先删原来的db文件，需要时先改名
            if (destDbFile.exists()) {
                // A plain delete is tried first; if it fails, deleteFileSafely renames the file
                // and then deletes it.
                if (!destDbFile.delete() && !deleteFileSafely(destDbFile)) {
                    ErrorReporter.onEvent(SplashActivity.this, "splash_update_database", "splash_key_result", "splash_value_update_delete_error");
                    return false;
                }
            }

            // 从asset里复制出来
            BufferedInputStream input = null;
            BufferedOutputStream output = null;
            try {
                // Input is buffered at 262,144 bytes (0x00040000), output and the copy buffer at
                // 65,536 bytes (0x00010000).
                input = new BufferedInputStream(SplashActivity.this.getAssets().open(assetDbFileName), 0x00040000);
                output = new BufferedOutputStream(new FileOutputStream(destDbFile), 0x00010000);
                byte[] buffer = new byte[0x00010000];
                int len = 0;
                // read returns -1 at end of stream, which ends the loop.
                while ((len = input.read(buffer)) > 0) {
                    output.write(buffer, 0, len);
                }
                input.close();
                output.close();
            } catch (Exception e) {
                closeQuietly(input);
                closeQuietly(output);
                ErrorReporter.onEvent(SplashActivity.this, "splash_update_database", "splash_key_result", "splash_value_update_exception");
                StackTraceElement ste = new Throwable().getStackTrace()[0];
                ErrorReporter.reportError(ste.getFileName() + ":" + ste.getLineNumber(), e.toString());
                destDbFile.delete();
                return false;
            }

            // 复制后校验CRC
            long crc = FileChecksum.computeCrc32(destDbFileName);
            // Maps each asset database to its info asset using the same pairs as run(); a new
            // database needs an entry in both places.
            String infoFileName = "";
            if (assetDbFileName.equals(ZIDIAN_DB_FILE)) {
                infoFileName = ZIDIAN_INFO_FILE;
            } else if (assetDbFileName.equals("yyk_dictionary_basics.db")) {
                infoFileName = "yyk_dictionary.info";
            } else if (assetDbFileName.equals("yyk_inner_book.db")) {
                infoFileName = "yyk_inner_book.info";
            } else if (assetDbFileName.equals("book_9999.db")) {
                infoFileName = "yuwen_9999.info";
            }

            // The CRC32 computed over the copied file must equal the number parsed from the info
            // asset.
            if (crc != readAssetCrc(infoFileName)) {
                ErrorReporter.onEvent(SplashActivity.this, "splash_update_database", "splash_key_result", "splash_value_update_crc_error");
                destDbFile.delete();
                return false;
            }

            return true;
        }

        /**
         * Closes c if it is not null, ignoring any exception, so cleanup after a failed copy
         * cannot throw.
         */
        private void closeQuietly(Closeable c) {
            if (c != null) {
                try {
                    c.close();
                } catch (Exception ignored) {
                }
            }
        }

        // 先改名再删除
        public boolean deleteFileSafely(File file) {
            // The temporary name is the parent directory plus the current time in milliseconds.
            // The result is true only if both the rename and the delete succeed.
            String toBeDeleted = file.getParent() + File.separator + System.currentTimeMillis();
            File temp = new File(toBeDeleted);
            return file.renameTo(temp) && temp.delete();
        }

    }
}
