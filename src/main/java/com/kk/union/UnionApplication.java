/*
 * Sets up process-wide state when the app process starts. onCreate first fills the AppConfig
 * statics, then installs the debug crash handler and leak watcher, the blob decoder and the error
 * reporter. Only the main process warms the disk request queue, gets the AccountManager and
 * registers Umeng push, while the MiPush step and its logger run in every process. About a second
 * later a main-looper Handler runs the delayed step, which starts WorkService in the main process
 * and initializes Bugly everywhere. The account listener methods delegate to the AccountManager,
 * so they need the main process, where it is assigned.
 */
package com.kk.union;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.multidex.MultiDex;
import android.util.Log;

import com.kk.union.log.CrashHandler;
import com.kk.union.log.ErrorReporter;
import com.kk.union.net.queue.VolleyQueues;
import com.kk.union.push.PushClickHandler;
import com.kk.union.push.PushMessageHandler;
import com.kk.union.service.WorkService;
import com.kk.union.util.AccountManager;
import com.kk.union.util.AccountManager.AccountListener;
import com.kk.union.util.AppConfig;
import com.kk.union.util.AppSettings;
import com.kk.union.util.BlobDecoder;
import com.kk.union.util.DisplayUtils;
import com.kk.union.util.Logger2;
import com.squareup.leakcanary.LeakCanary;
import com.squareup.leakcanary.RefWatcher;
import com.tencent.bugly.Bugly;
import com.tencent.bugly.BuglyStrategy;
import com.umeng.message.IUmengRegisterCallback;
import com.umeng.message.PushAgent;
import com.xiaomi.channel.commonutils.logger.LoggerInterface;
import com.xiaomi.mipush.sdk.Logger;
import com.xiaomi.mipush.sdk.MiPushClient;

public class UnionApplication extends Application {

    /**
     * Delay in milliseconds before runDelayedTasks, so WorkService start and Bugly init happen
     * about one second after onCreate returns rather than inside it.
     */
    private static final long DELAY_MILLIS = 1000;


    /**
     * Set only in debug mode below API 23; otherwise it stays null, and getRefWatcher then returns
     * null.
     */
    private RefWatcher refWatcher;

    private AccountManager accountManager;
    /**
     * Cached result of DisplayUtils.isMainProcess, read later by runDelayedTasks and initBugly.
     */
    private boolean isMainProcess = false;
    private Handler handler = null;

    @Override
    public void onCreate() {
        super.onCreate();

        // Computed before every other step because several later steps branch on it.
        isMainProcess = DisplayUtils.isMainProcess(this);

        Logger2.init(this);

        initAppInfo();

        if (Logger2.isDebug()) {
            // The previous default handler is captured before replacement and handed to
            // CrashHandler, so it stays reachable.
            Thread.UncaughtExceptionHandler exceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this, exceptionHandler));
            // LeakCanary is installed only in debug mode and below API 23; on newer devices
            // refWatcher stays null.
            if(Build.VERSION.SDK_INT < 23) {
                refWatcher = LeakCanary.install(this);
            }
        }

        BlobDecoder.init(this);

        ErrorReporter.install(this);

        // Secondary processes skip the queue, account and Umeng push setup, which leaves
        // accountManager null in those processes.
        if (isMainProcess) {
            VolleyQueues.getDiskQueue(this);
            accountManager = AccountManager.getInstance(this);
            initPush();
        }
        // Called in every process: initMiPush only changes registration in the main process, but
        // its logger is set in all of them.
        initMiPush();

        scheduleDelayedInit();
    }

    private void scheduleDelayedInit() {
        // The callback runs on the main thread and ignores msg.what, so any message sent to this
        // handler triggers runDelayedTasks.
        handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                runDelayedTasks();
                return true;
            }
        });
        // Posts a single message; the handler is private and nothing else posts to it, so the
        // delayed tasks run once per process start.
        handler.sendEmptyMessageDelayed(100, DELAY_MILLIS);
    }

    private void runDelayedTasks() {

        if (isMainProcess) {
            startWorkService();
        }

        // Bugly starts in every process, unlike WorkService.
        initBugly();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex has to be installed here, before onCreate, so classes in secondary dex files
        // can load during application setup.
        MultiDex.install(this);
    }
    
    /**
     * Casts the application context, so it throws ClassCastException if the Application is not a
     * UnionApplication; returns null when LeakCanary was not installed.
     */
    public static RefWatcher getRefWatcher(Context context) {
        UnionApplication application = (UnionApplication) context.getApplicationContext();
        return application.refWatcher;
    }

    /**
     * Fills the AppConfig statics. It must run before anything reads AppConfig.appContext,
     * versionName, versionCode or userAgent.
     */
    private void initAppInfo() {
        // Example: brand A, model M, product P on Android 9 (SDK 28) gives "KKUION (A/M/P
        // Android/9/28) "; its trailing space plus the one added below puts two spaces before the
        // channel.
        String userAgent = "KKUION ("
                + android.os.Build.BRAND + "/" + Build.MODEL + "/" + Build.PRODUCT + " Android/" + Build.VERSION.RELEASE + "/" + Build.VERSION.SDK_INT + ") ";

        AppConfig.appContext = this;
        PackageInfo pk = null;
        try {
            // Flag 0 asks only for the basic package fields, which is enough for versionName and
            // versionCode.
            pk = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        AppConfig.appVersion = pk.versionName;
        AppConfig.versionCode = pk.versionCode;

        // Final form is the prefix, two spaces, then channel/versionName/versionCode, e.g. "...
        // ch/1.0.3/67".
        AppConfig.userAgent =  userAgent + " " + DisplayUtils.getChannel(this) +
            "/" + pk.versionName + "/" + pk.versionCode;

        AppConfig.featureFlag = DisplayUtils.isFeatureEnabled(6);
    }

    private void startWorkService() {
        startService(new Intent(this, WorkService.class));
    }

    /**
     * Handlers are attached after register is called, and the registration outcome is only logged,
     * so a push failure does not stop startup.
     */
    private void initPush() {
        PushMessageHandler messageHandler = new PushMessageHandler();
        PushClickHandler clickHandler = new PushClickHandler();

        PushAgent pushAgent = PushAgent.getInstance(this);
        pushAgent.setAppkeyAndSecret("YOUR_UMENG_APP_KEY", "YOUR_UMENG_APP_SECRET");
        pushAgent.setMessageChannel(DisplayUtils.getChannel(this));

        // The callback only logs the token or the failure strings; the token is not stored
        // anywhere here.
        pushAgent.register(new IUmengRegisterCallback() {
            @Override
            public void onSuccess(String s) {
                Log.i("PushTag", "onSuccess UMengPushToken: " + s);
            }

            @Override
            public void onFailure(String s1, String s2) {
                Log.i("PushTag", "onFailure: " + s1 + ", " + s2);
            }
        });
        pushAgent.setMessageHandler(messageHandler);
        pushAgent.setNotificationClickHandler(clickHandler);
    }

    private void initMiPush() {
        if(DisplayUtils.isMainProcess(this)) {
            // Registers only when feature check 5 passes and the vibrate setting is on; otherwise
            // it actively unregisters any earlier registration.
            if(DisplayUtils.isFeatureEnabled(5)
                    && com.kk.union.util.AppSettings.isVibrateEnabled(this)) {
                MiPushClient.registerPush(this, "YOUR_XIAOMI_APP_ID", "YOUR_XIAOMI_APP_KEY");
            } else {
                MiPushClient.unregisterPush(this);
            }
        }

        initMiLogger();
    }

    private void initBugly() {
        String channel = DisplayUtils.getChannel(this);
        BuglyStrategy buglyStrategy = new BuglyStrategy();
        buglyStrategy.setAppChannel(channel);
        buglyStrategy.setBuglyLogUpload(isMainProcess);
        Bugly.init(this, "YOUR_BUGLY_APP_ID", false);
    }

    private void initMiLogger() {
        // Routes MiPush SDK log output to logcat at debug level under one fixed tag; setTag does
        // nothing, so the SDK cannot change that tag.
        Logger.setLogger(this, new LoggerInterface() {

            @Override
            public void setTag(String s) {
                // no use yet
            }

            @Override
            public void log(String s, Throwable throwable) {
                Log.d("DictApplication", s, throwable);
            }

            @Override
            public void log(String s) {
                Log.d("DictApplication", s);
            }
        });
    }

    /**
     * Requires the main process, the only place onCreate assigns accountManager.
     */
    public void addAccountListener(AccountListener listener) {
        accountManager.addListener(listener);
    }

    public void removeAccountListener(AccountListener listener) {
        accountManager.removeListener(listener);
    }
}
