/*
 * Receives two kinds of Umeng push delivery and reports each arrival by the hour. A custom
 * message's JSON payload is read as a ViewState to decide whether to send an in-app broadcast. The
 * same payload is then handed whole to PushNotifier, which may post its own notification. A
 * ready-made notification message goes to the base handler only when vibration is enabled in
 * AppSettings and DisplayUtils.isQuietHour(5) is false; otherwise it is reported and then dropped.
 */
package com.kk.union.push;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.kk.union.log.ErrorReporter;
import com.kk.union.model.ViewState;
import com.kk.union.util.AppSettings;
import com.kk.union.util.DisplayUtils;
import com.umeng.message.UmengMessageHandler;
import com.umeng.message.entity.UMessage;

import java.util.Calendar;

/**
 * Description : 友盟Push 自定义消息接收
 */

public class PushMessageHandler extends UmengMessageHandler {
    @Override
    public void dealWithCustomMessage(Context context, UMessage msg) {
        super.dealWithCustomMessage(context, msg);
        PushRecordStore.recordPushTime(context, "umeng_push_custom_arrive");
        Log.i(PushRecordStore.TAG, "dealWithCustomMessage" + "  Content: " + msg.custom);

        if (!TextUtils.isEmpty(msg.custom)) {
            // Gson reads the same payload that PushNotifier later parses as flat key/value JSON,
            // so one message feeds both paths.
            ViewState viewState = new Gson().fromJson(msg.custom, ViewState.class);
            if (viewState != null && viewState.getEnabled()) {
                // The broadcast carries no extras; it is only a signal that the enabled flag was
                // set.
                Intent intent = new Intent("com.kk.union.action_broadcast_umeng_custom_push");
                context.sendBroadcast(intent);
            }
            // Runs whether or not the ViewState is enabled, so the notification path does not
            // depend on the broadcast.
            PushNotifier.dispatchUmengMessage(context, msg.custom);
        }
    }

    @Override
    public void dealWithNotificationMessage(Context context, UMessage msg) {
        Log.i(PushRecordStore.TAG, "dealWithNotificationMessage");
        // Uses this class's own copy of the hour-bucket report, not PushRecordStore's, under a
        // distinct event name.
        recordPushTime(context, "umeng_push_notification_time");
        boolean isVibrateEnable = AppSettings.isVibrateEnabled(context);
        boolean isInQuietTime = DisplayUtils.isQuietHour(5);
        if (isVibrateEnable && !isInQuietTime) {
            super.dealWithNotificationMessage(context, msg);
        }
    }

    /**
     * Formats the same way as PushRecordStore.recordPushTime: Calendar.MONTH is zero-based, hence
     * the +1, and minutes and seconds become :00:00, so 14:37 is reported as 14:00:00.
     */
    private void recordPushTime(Context context, String action) {
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DATE);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        ErrorReporter.report(context, action, "push_time_key",
                String.format("%d-%d-%d %d:00:00", year, month, day, hour));
    }
}
