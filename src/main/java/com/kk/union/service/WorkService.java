/*
 * Runs the app's start-up upkeep in onCreate. It reports daily activity, registers the download
 * notice and receiver helpers, runs the once-a-day reports, starts a resource check and reports
 * the network type. It also creates the desktop shortcut once and arms the self-exit receiver.
 * onDestroy undoes the registrations, and since onBind returns null, the service cannot be bound.
 */
package com.kk.union.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;

import com.kk.union.download.DownloadInfoReporter;
import com.kk.union.download.ResourceChecker;
import com.kk.union.log.ErrorReporter;
import com.kk.union.util.DisplayUtils;
import com.kk.union.util.NetworkUtils;

import java.util.Calendar;
import java.util.Date;

/**
 * 负责执行应用自身维护的一些操作
 *
 * */
public class WorkService extends Service {
	
	private DailyActiveTracker tracker;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

    @Override
    public void onCreate() {
        super.onCreate();

		tracker = new DailyActiveTracker(this);
		tracker.onStart();
		tracker.reportIfNewDay();

        DownloadNoticeManager.register(this);

        DownloadReceiverHelper.register(this);

        checkDailyReset();
        placeholderTask();
		reportNetworkType();
		DesktopShortcutCreator.createShortcutOnce(this);
		SelfRestartManager.start(this);
    }

	@Override
	public void onDestroy() {
		DownloadNoticeManager.unregister(this);
		tracker.onStop();
		DownloadReceiverHelper.unregister(this);
		SelfRestartManager.stop();
		super.onDestroy();
	}

	/**
	 * Uses the same day test as DailyActiveTracker but on its own file "daily_things", so the two
	 * last-run times are kept apart. It runs the daily tasks when no time is stored, or when the
	 * current year, month or day of month is later than the stored one, and only while the clock
	 * is past the stored time.
	 */
	private void checkDailyReset() {
        SharedPreferences prefs = getSharedPreferences("daily_things", Context.MODE_PRIVATE);
		long lastTime = prefs.getLong("time", 0);
        if (lastTime == 0) {
            runDailyTasks(prefs);
        } else {
            Date date = new Date(lastTime);
            Calendar lastTimeCalendar = Calendar.getInstance();
            lastTimeCalendar.setTime(date);

            date = new Date(System.currentTimeMillis());
            Calendar currentCalendar = Calendar.getInstance();
            currentCalendar.setTime(date);

            if (System.currentTimeMillis() > lastTime) {
                if (currentCalendar.get(Calendar.YEAR) > lastTimeCalendar
                        .get(Calendar.YEAR)) {
                    runDailyTasks(prefs);
                } else if (currentCalendar.get(Calendar.MONTH) > lastTimeCalendar
                        .get(Calendar.MONTH)) {
                    runDailyTasks(prefs);
                } else if (currentCalendar.get(Calendar.DAY_OF_MONTH) > lastTimeCalendar
                        .get(Calendar.DAY_OF_MONTH)) {
                    runDailyTasks(prefs);
                }
            }
        }
	}

	/**
	 * 上报用户正在使用的网络类型
	 *
	 * */
	private void reportNetworkType() {
		// The network type is reported on every call; only type 0 adds a second event with the
		// mobile network subtype.
		int type = NetworkUtils.getNetworkType(this);

		ErrorReporter.reportValue(this, "network_type",
				"network_type_key", String.valueOf(type)
		);

		if (type == 0) {
			int mobileType = NetworkUtils.getMobileNetworkType(this);
			ErrorReporter.reportValue(this, "network_mobile_type",
					"network_mobile_type_key", String.valueOf(mobileType)
			);
		}
	}

    /**
     * The time is saved only when the network is available, so on a day that starts offline the
     * reports run again at the next onCreate that has a connection.
     */
    private void runDailyTasks(SharedPreferences prefs) {
		if(NetworkUtils.isNetworkAvailable(this)) {
			PackageSignatureReporter.reportSignature(this);
			DownloadInfoReporter.report(this);
			reportPackageChannel();
			reportCpuAbi();

			saveLastRunTime(prefs);
		}
	}

	/**
	 * 上报当前包的渠道信息
	 *
	 * */
	private void reportPackageChannel() {
		ErrorReporter.reportValue(this, "package_channel",
				"package_channel_key", DisplayUtils.getChannel(this)
		);
	}

	/**
	 * 上报当前机器的CPU类型
	 *
	 * */
	private void reportCpuAbi() {
		String abiList = "";
		// Below API 21 the primary and secondary ABIs are sent as "primary(secondary) ". From API
		// 21 on, every supported ABI is joined with a trailing space each, e.g. "arm64-v8a
		// armeabi-v7a ".
		if (Build.VERSION.SDK_INT < 21) {
			abiList = Build.CPU_ABI + "(" + Build.CPU_ABI2 + ") ";
		} else {
			for (String abi : Build.SUPPORTED_ABIS) {
				abiList += abi + " ";
			}
		}
		ErrorReporter.reportValue(this, "machine_cpu",
				"machine_cpu_key", abiList
		);
	}

    private void placeholderTask() {
        ResourceChecker.startCheck(this);
    }

    /**
     * Uses apply, so the write finishes in the background, unlike the commit used by the other
     * trackers.
     */
    private void saveLastRunTime(SharedPreferences prefs) {
		SharedPreferences.Editor prefsEd = prefs.edit();
		prefsEd.putLong("time", System.currentTimeMillis());
		prefsEd.apply();
	}

}
