/*
 * Receives callbacks from the Xiaomi MiPush SDK, calling the SDK's own handling first each time.
 * Arrivals and clicks record a timestamp through PushRecordStore and are logged. A pass-through
 * message's content goes to PushNotifier.dispatchXiaomiMessage, and a clicked notification's
 * content goes to PushNotifier.openActivityFromMessage. Both happen only when the content is
 * non-empty. Command and registration results are only logged.
 */
package com.kk.union.push;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

public class XiaomiMessageReceiver extends PushMessageReceiver {
    @Override
    public void onReceivePassThroughMessage(Context context, MiPushMessage miPushMessage) {
        super.onReceivePassThroughMessage(context, miPushMessage);
        PushRecordStore.recordPushTime(context, "xiaomi_push_pass_through_arrive");
        Log.i("PushTag", "onReceivePassThroughMessage: " + miPushMessage.getMessageId() + "  Content: " + miPushMessage.getContent());
        // The content string is passed on unchanged; null or empty content skips the dispatch, but
        // the arrival time above is still recorded.
        String title = miPushMessage.getContent();
        if (!TextUtils.isEmpty(title)) {
            PushNotifier.dispatchXiaomiMessage(context, title);
        }
    }

    @Override
    public void onNotificationMessageClicked(Context context, MiPushMessage miPushMessage) {
        super.onNotificationMessageClicked(context, miPushMessage);
        PushRecordStore.recordPushTime(context, "xiaomi_push_notification_open");
        Log.i("PushTag", "onNotificationMessageClicked: " + miPushMessage.getMessageId() + "  Content: " + miPushMessage.getContent());
        // Same non-empty check as for pass-through messages; the click time is recorded even when
        // nothing is opened.
        String title = miPushMessage.getContent();
        if (!TextUtils.isEmpty(title)) {
            PushNotifier.openActivityFromMessage(context, title);
        }
    }

    @Override
    public void onNotificationMessageArrived(Context context, MiPushMessage miPushMessage) {
        super.onNotificationMessageArrived(context, miPushMessage);
        // This callback takes no further action; opening anything waits for
        // onNotificationMessageClicked.
        PushRecordStore.recordPushTime(context, "xiaomi_push_notification_time");
        Log.i("PushTag", "onNotificationMessageArrived: " + miPushMessage.getMessageId());
    }

    @Override
    public void onCommandResult(Context context, MiPushCommandMessage miPushCommandMessage) {
        super.onCommandResult(context, miPushCommandMessage);
        Log.i("PushTag", "onCommandResult: " + miPushCommandMessage.getCommand() + "  Result: " + miPushCommandMessage.getResultCode());
    }

    @Override
    public void onReceiveRegisterResult(Context context, MiPushCommandMessage miPushCommandMessage) {
        super.onReceiveRegisterResult(context, miPushCommandMessage);
        Log.i("PushTag", "onReceiveRegisterResult: " + miPushCommandMessage.getCommand() + "  Result: " + miPushCommandMessage.getResultCode());
    }
}
