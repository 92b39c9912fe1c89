/*
 * Turns a push payload of flat JSON into either a local notification or a direct activity launch.
 * Both dispatch methods parse the payload into holders, filter it by message id, channel and
 * version code, and then post one notification whose tap and delete actions are broadcasts to the
 * Umeng or Xiaomi receiver class. openActivityFromMessage skips all filtering and starts the named
 * activity at once. Parsing, filtering and posting run in that order, and a message is dropped at
 * the first stage that fails. Every notification uses the same id, so each post replaces the
 * previous one.
 */
package com.kk.union.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.common.app.util.AppUtils;
import com.kk.union.R;
import com.kk.union.log.ErrorReporter;
import com.kk.union.util.AppSettings;
import com.kk.union.util.DisplayUtils;
import com.kk.union.util.ValueHolder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Description :Notification 通知
 */

public class PushNotifier {
    /**
     * One fixed id for every post, so a new notification replaces the one already shown instead of
     * stacking beside it.
     */
    private static final int NOTIFICATION_ID = 1000;
    /**
     * Payload keys: MessageId, Activity, Title and Content are matched ignoring case, Channel and
     * the three version keys must match exactly, and any other key is forwarded as an extra.
     */
    private static final String KEY_MESSAGE_ID = "MessageId";
    private static final String KEY_ACTIVITY = "Activity";
    private static final String KEY_TITLE = "Title";
    private static final String KEY_CONTENT = "Content";
    private static final String KEY_CHANNEL = "Channel";
    /**
     * VEqual holds a comma list of exact version codes; VMore and VLess each hold one code
     * bounding the version; see checkShowConditions.
     */
    private static final String KEY_VEQUAL = "VEqual";
    private static final String KEY_VMORE = "VMore";
    private static final String KEY_VLESS = "VLess";

    /**
     * Umeng path: the payload comes from a custom message, and the posted notification reports
     * back to UMengPushNotificationReceiver.
     */
    public static void dispatchUmengMessage(Context context, String message) {
        // Each holder starts null, so an absent key leaves its condition empty and the matching
        // check is skipped; extras start as an empty Bundle that parsing fills.
        ValueHolder<String> messageIdHolder = new ValueHolder<>(null);
        ValueHolder<String> activityHolder = new ValueHolder<>(null);
        ValueHolder<String> titleHolder = new ValueHolder<>(null);
        ValueHolder<String> contentHolder = new ValueHolder<>(null);
        ValueHolder<String> channelHolder = new ValueHolder<>(null);
        ValueHolder<String> vEqualHolder = new ValueHolder<>(null);
        ValueHolder<String> vMoreHolder = new ValueHolder<>(null);
        ValueHolder<String> vLessHolder = new ValueHolder<>(null);
        ValueHolder<Bundle> extrasHolder = new ValueHolder<>(new Bundle());
        boolean isParsed = parseNotificationMessage(message,
                messageIdHolder,
                activityHolder,
                titleHolder,
                contentHolder,
                channelHolder,
                vEqualHolder,
                vMoreHolder,
                vLessHolder,
                extrasHolder);
        // Short-circuit evaluation keeps checkShowConditions, which stores the message id as a
        // side effect, from running on a payload that failed to parse.
        if (isParsed && checkShowConditions(context, messageIdHolder.value, channelHolder.value,
                vEqualHolder.value, vMoreHolder.value, vLessHolder.value)) {
            sendUmengNotification(context, titleHolder.value, contentHolder.value, activityHolder.value, extrasHolder.value);
        }
    }

    /**
     * Same flow as dispatchUmengMessage; only the receiver class and action strings on the posted
     * notification differ.
     */
    public static void dispatchXiaomiMessage(Context context, String message) {
        ValueHolder<String> messageIdHolder = new ValueHolder<>(null);
        ValueHolder<String> activityHolder = new ValueHolder<>(null);
        ValueHolder<String> titleHolder = new ValueHolder<>(null);
        ValueHolder<String> contentHolder = new ValueHolder<>(null);
        ValueHolder<String> channelHolder = new ValueHolder<>(null);
        ValueHolder<String> vEqualHolder = new ValueHolder<>(null);
        ValueHolder<String> vMoreHolder = new ValueHolder<>(null);
        ValueHolder<String> vLessHolder = new ValueHolder<>(null);
        ValueHolder<Bundle> extrasHolder = new ValueHolder<>(new Bundle());
        boolean isParsed = parseNotificationMessage(message,
                messageIdHolder,
                activityHolder,
                titleHolder,
                contentHolder,
                channelHolder,
                vEqualHolder,
                vMoreHolder,
                vLessHolder,
                extrasHolder);
        if (isParsed && checkShowConditions(context, messageIdHolder.value, channelHolder.value,
                vEqualHolder.value, vMoreHolder.value, vLessHolder.value)) {
            sendXiaomiNotification(context, titleHolder.value, contentHolder.value, activityHolder.value, extrasHolder.value);
        }
    }

    /**
     * Launches with no filtering at all: no id check, no channel or version check, and no
     * notification is posted.
     */
    public static void openActivityFromMessage(Context context, String message) {
        ValueHolder<String> activityHolder = new ValueHolder<>(null);
        // An Intent serves as the extras carrier so that all its extras can be copied at once into
        // the launch intent below.
        ValueHolder<Intent> extrasHolder = new ValueHolder<>(new Intent());
        boolean isParsed = parseActivityMessage(message, activityHolder, extrasHolder);
        // A payload without an Activity key still parses successfully but launches nothing.
        if (isParsed && activityHolder.value != null) {
            Intent activityIntent = new Intent(extrasHolder.value);
            // The Activity value is used as a class name inside this app's own package, e.g.
            // {"activity":"a.b.Main","tab":"2"} starts a.b.Main with string extra tab="2", since
            // the key match ignores case.
            activityIntent.setComponent(new ComponentName(context.getPackageName(), activityHolder.value));
            // Required because the context passed in is not necessarily an Activity, and Android
            // needs a new task to start an activity from a non-Activity context.
            activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(activityIntent);
        }

    }

    /**
     * Walks each top-level key once and reads every value with getString, so each value lands in
     * its holder or in the Bundle as a string.
     */
    private static boolean parseNotificationMessage(String message, ValueHolder<String> messageIdHolder, ValueHolder<String> activityHolder,
                                                    ValueHolder<String> titleHolder, ValueHolder<String> contentHolder,
                                                    ValueHolder<String> channelHolder, ValueHolder<String> vEqualHolder,
                                                    ValueHolder<String> vMoreHolder, ValueHolder<String> vLessHolder,
                                                    ValueHolder<Bundle> extrasHolder) {
        try {
            JSONObject jsonObject = new JSONObject(message);
            JSONArray jsonArray = jsonObject.names();
            // names() returns null for an empty object, so {} parses successfully and leaves every
            // holder at its starting value.
            for (int i = 0; jsonArray != null && i < jsonArray.length(); i++) {
                String key = jsonArray.getString(i);
                String value = jsonObject.getString(key);
                // A key such as "title" still matches here, but a lower-case "channel" falls
                // through to the extras and sets no channel condition.
                if (key.equalsIgnoreCase(KEY_MESSAGE_ID)) {
                    messageIdHolder.value = value;
                } else if (key.equalsIgnoreCase(KEY_ACTIVITY)) {
                    activityHolder.value = value;
                } else if (key.equalsIgnoreCase(KEY_TITLE)) {
                    titleHolder.value = value;
                } else if (key.equalsIgnoreCase(KEY_CONTENT)) {
                    contentHolder.value = value;
                } else if (key.equals(KEY_CHANNEL)) {
                    channelHolder.value = value;
                } else if (key.equals(KEY_VEQUAL)) {
                    vEqualHolder.value = value;
                } else if (key.equals(KEY_VMORE)) {
                    vMoreHolder.value = value;
                } else if (key.equals(KEY_VLESS)) {
                    vLessHolder.value = value;
                } else {
                    // Any unrecognised key is passed on to the target activity through the
                    // notification's tap intent.
                    extrasHolder.value.putString(key, value);
                }
            }
        } catch (JSONException e) {
            // getStackTrace()[0] is this method's own frame, so the report is tagged with this
            // file and line. The holders may be partly filled at this point, but returning false
            // makes both callers discard them.
            StackTraceElement ste = new Throwable().getStackTrace()[0];
            ErrorReporter.report(ste.getFileName() + ":" + ste.getLineNumber(), e.toString());
            return false;
        }
        return true;
    }

    /**
     * Uses the same key walk as parseNotificationMessage, but only Activity is picked out; every
     * other key, including MessageId or Title, becomes a string extra on the Intent.
     */
    private static boolean parseActivityMessage(String message, ValueHolder<String> activityHolder,
                                                ValueHolder<Intent> extrasHolder) {
        try {
            JSONObject jsonObject = new JSONObject(message);
            JSONArray jsonArray = jsonObject.names();
            for (int i = 0; jsonArray != null && i < jsonArray.length(); i++) {
                String key = jsonArray.getString(i);
                String value = jsonObject.getString(key);
                if (key.equalsIgnoreCase(KEY_ACTIVITY)) {
                    activityHolder.value = value;
                } else {
                    extrasHolder.value.putExtra(key, value);
                }
            }
        } catch (JSONException e) {
            StackTraceElement ste = new Throwable().getStackTrace()[0];
            ErrorReporter.report(ste.getFileName() + ":" + ste.getLineNumber(), e.toString());
            return false;
        }
        return true;
    }

    /**
     * Returns true only if every condition present in the payload holds; an empty or missing
     * condition imposes no limit.
     */
    private static boolean checkShowConditions(Context context, String messageId, String channelCondition,
                                               String vEqualCondition, String vMoreCondition, String vLessCondition) {

        // recordPushIfNew returns true for an id already on file, so a repeated id is rejected.
        // The id is stored before the channel and version checks run, so an id that fails them
        // still counts as seen next time. A missing id is never stored and never rejected.
        boolean isNewMsg = PushRecordStore.recordPushIfNew(context, messageId);
        if (isNewMsg) {
            return false;
        }

        // Channel holds a comma list compared exactly after trimming, e.g. "a, b" admits channel
        // "b" but not "B".
        if (!TextUtils.isEmpty(channelCondition)) {
            String channelTag = DisplayUtils.getChannel(context);
            if (!containsTrimmed(channelTag, channelCondition.split(","))) {
                return false;
            }
        }

        // The installed app's own version code is read once here and shared by all three version
        // checks.
        int versionCode = AppUtils.getVersionCode(context, context.getPackageName());
        // VEqual must list the exact code, e.g. "100, 102" admits 102 and rejects 101.
        if (!TextUtils.isEmpty(vEqualCondition) && !containsVersionCode(versionCode, vEqualCondition.split(","))) {
            return false;
        }

        if (!TextUtils.isEmpty(vMoreCondition)) {
            try {
                // Rejects when VMore is below the app's code, so the message passes only when
                // versionCode <= VMore: with VMore 120, code 118 passes and 125 is rejected.
                if (Integer.parseInt(vMoreCondition.trim()) < versionCode) {
                    return false;
                }
            } catch (NumberFormatException e) {
                // A bound that is not a number rejects the message instead of being ignored.
                StackTraceElement ste = new Throwable().getStackTrace()[0];
                ErrorReporter.report(ste.getFileName() + ":" + ste.getLineNumber(), e.toString());
                return false;
            }
        }

        if (!TextUtils.isEmpty(vLessCondition)) {
            try {
                // Rejects when VLess is above the app's code, so the message passes only when
                // versionCode >= VLess: with VLess 120, code 125 passes and 118 is rejected.
                if (Integer.parseInt(vLessCondition.trim()) > versionCode) {
                    return false;
                }
            } catch (NumberFormatException e) {
                StackTraceElement ste = new Throwable().getStackTrace()[0];
                ErrorReporter.report(ste.getFileName() + ":" + ste.getLineNumber(), e.toString());
                return false;
            }
        }
        return true;
    }

    /**
     * List entries are trimmed but key is not, and the comparison is case-sensitive.
     */
    private static boolean containsTrimmed(String key, String[] array) {
        boolean contained = false;
        for (String old : array) {
            if (key.equals(old.trim())) {
                contained = true;
                break;
            }
        }
        return contained;
    }

    /**
     * Stops at the first entry that is not a number, e.g. "100,x,200" with code 200 returns false
     * because 200 is never reached, while "200,x" returns true.
     */
    private static boolean containsVersionCode(int versionCode, String[] array) {
        boolean contained = false;
        for (String old : array) {
            try {
                if (versionCode == Integer.parseInt(old.trim())) {
                    contained = true;
                    break;
                }
            } catch (NumberFormatException e) {
                StackTraceElement ste = new Throwable().getStackTrace()[0];
                ErrorReporter.report(ste.getFileName() + ":" + ste.getLineNumber(), e.toString());
                break;
            }
        }
        return contained;
    }

    private static void sendUmengNotification(Context context, String title, String content, String activity,
                                              Bundle extras) {
        // Posts only if title, content and activity are all non-empty; otherwise nothing is shown,
        // though the message id has already been recorded.
        if (!TextUtils.isEmpty(title) && !TextUtils.isEmpty(content) && !TextUtils.isEmpty(activity)) {
            Intent intent = new Intent(context, UMengPushNotificationReceiver.class);
            intent.setAction("com.kk.union.push.action_umeng_notification_open");
            // The activity class travels as param_class for the receiver. Extras are merged after
            // it, so a payload key named param_class would replace this value.
            intent.putExtra("param_class", activity);
            intent.putExtras(extras);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent per action and
            // overwrites its extras, which fits the single notification id: only the latest
            // message's extras stay live.
            PendingIntent showPendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            // Sent when the user dismisses the notification, reaching the same receiver with the
            // cancel action.
            Intent cancelIntent = new Intent(context, UMengPushNotificationReceiver.class);
            cancelIntent.setAction("com.kk.union.push.action_umeng_notification_cancel");
            PendingIntent cancelPendingIntent = PendingIntent.getBroadcast(context, 0, cancelIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            postNotification(context, title, content, showPendingIntent, cancelPendingIntent);
        }
    }

    /**
     * Mirrors sendUmengNotification but targets XiaomiPushNotificationReceiver with the Xiaomi
     * action strings.
     */
    private static void sendXiaomiNotification(Context context, String title, String content, String activity, Bundle extras) {
        if (!TextUtils.isEmpty(title) && !TextUtils.isEmpty(content) && !TextUtils.isEmpty(activity)) {
            Intent intent = new Intent(context, XiaomiPushNotificationReceiver.class);
            intent.setAction("com.kk.union.push.action_xiaomi_notification_open");
            intent.putExtra("param_class", activity);
            intent.putExtras(extras);
            PendingIntent showPendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            Intent cancelIntent = new Intent(context, XiaomiPushNotificationReceiver.class);
            cancelIntent.setAction("com.kk.union.push.action_xiaomi_notification_cancel");
            PendingIntent cancelPendingIntent = PendingIntent.getBroadcast(context, 0, cancelIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            postNotification(context, title, content, showPendingIntent, cancelPendingIntent);
        }
    }

    private static void postNotification(Context context, String title, String content, PendingIntent showPendingIntent, PendingIntent cancelPendingIntent) {
        // Lights are always set; sound follows isPushEnabled and vibration follows isTipEnabled,
        // e.g. with only the tip setting on, the flags are lights|vibrate.
        int defaultFlags = Notification.DEFAULT_LIGHTS;
        if (AppSettings.isPushEnabled(context)) {
            defaultFlags = defaultFlags | Notification.DEFAULT_SOUND;
        }
        if (AppSettings.isTipEnabled(context)) {
            defaultFlags = defaultFlags | Notification.DEFAULT_VIBRATE;
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setWhen(System.currentTimeMillis());
        // Auto-cancel removes the notification once the user taps it.
        builder.setAutoCancel(true);
        builder.setOngoing(false);
        builder.setSmallIcon(R.drawable.ic_launcher);

        builder.setContentTitle(title);
        builder.setContentText(content);

        builder.setContentIntent(showPendingIntent);
        builder.setDeleteIntent(cancelPendingIntent);

        builder.setDefaults(defaultFlags);
        Notification notification = builder.build();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Reusing NOTIFICATION_ID replaces any notification this class is already showing.
        notificationManager.notify(NOTIFICATION_ID, notification);
    }

}
