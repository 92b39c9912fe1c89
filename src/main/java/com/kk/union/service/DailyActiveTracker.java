/*
 * Reports a daily-active event at most once per calendar day and keeps the time of the last report
 * in the private preferences file "daily_active". reportIfNewDay does the check, the report and
 * the save; onStart and onStop do nothing.
 */
package com.kk.union.service;

import android.content.Context;
import android.content.SharedPreferences;

import com.kk.union.log.ErrorReporter;

import java.util.Calendar;
import java.util.Date;

public class DailyActiveTracker {
	
	private Context context;
	private String tag;
	
	private static final String PREFS_NAME = "daily_active";
	private static final String KEY_TIME = "time";
	private static final String ACTIVE_TAG = "DailyActive";
	
	public DailyActiveTracker(Context context) {
		this.context = context;
		this.tag = ACTIVE_TAG;
	}
	
	public void onStart() {
		
	}
	
	public void onStop() {
		
	}

	/**
	 * A stored time of 0 means nothing has been reported yet, so it reports at once. Otherwise
	 * both times are put into calendars in the default time zone and compared by year, then month,
	 * then day of month. For example, a last time of month index 4, day 31 and a current time of
	 * month index 5, day 1 in the same year reports through the month branch. If the clock is set
	 * back before the stored time, nothing is reported.
	 */
	public void reportIfNewDay() {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		long lastTime = prefs.getLong(KEY_TIME, 0);

		if (lastTime == 0) {
			saveTime(prefs);
			ErrorReporter.reportEvent(context, tag);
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
					saveTime(prefs);
					ErrorReporter.reportEvent(context, tag);
				} else if (currentCalendar.get(Calendar.MONTH) > lastTimeCalendar
						.get(Calendar.MONTH)) {
					saveTime(prefs);
					ErrorReporter.reportEvent(context, tag);
				} else if (currentCalendar.get(Calendar.DAY_OF_MONTH) > lastTimeCalendar
						.get(Calendar.DAY_OF_MONTH)) {
					saveTime(prefs);
					ErrorReporter.reportEvent(context, tag);
				}
			}
		}
	}
	
	private void saveTime(SharedPreferences prefs) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong(KEY_TIME, System.currentTimeMillis());
		editor.commit();
	}

}
