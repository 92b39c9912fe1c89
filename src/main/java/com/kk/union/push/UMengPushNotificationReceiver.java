/*
 * Handles the open and cancel broadcasts of custom push notifications. Every broadcast records a
 * push time through PushRecordStore. An open also records an open time and starts the activity
 * class named by the param_class extra, passing on all incoming extras. A cancel records a cancel
 * time.
 */
package com.kk.union.push;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.kk.union.log.ErrorReporter;

public class UMengPushNotificationReceiver extends BroadcastReceiver {
    public static final String ACTION_OPEN = "com.kk.union.push.action_umeng_notification_open";
    public static final String ACTION_CANCEL = "com.kk.union.push.action_umeng_notification_cancel";
    public static final String EXTRA_CLASS = "param_class";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.i("PushTag", "Action: " + intent.getAction());
        // Recorded before the action check, so it counts every broadcast this receiver gets.
        PushRecordStore.recordPushTime(context, "umeng_push_custom_time");
        if (action.equals(ACTION_OPEN)) {
            PushRecordStore.recordPushTime(context, "umeng_push_custom_open");
            String className = intent.getStringExtra(EXTRA_CLASS);
            Bundle bundle = intent.getExtras();
            Intent launchActivity = new Intent();
            launchActivity.setClassName(context, className);
            launchActivity.putExtras(bundle);
            // A receiver's Context is not an Activity, so starting an activity from it needs
            // FLAG_ACTIVITY_NEW_TASK.
            launchActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                // A class that is not a declared activity throws ActivityNotFoundException, which
                // is reported instead of ending the receiver.
                context.startActivity(launchActivity);
            }catch (ActivityNotFoundException e) {
                StackTraceElement[] trace = (new Throwable()).getStackTrace();
                ErrorReporter.reportError(trace[0].getFileName() + ":" + trace[0].getLineNumber(),
                        e.toString());
            }
        } else if (action.equals(ACTION_CANCEL)) {
            PushRecordStore.recordPushTime(context, "umeng_push_custom_cancel");
        }
    }

}
