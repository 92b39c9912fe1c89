// Stand-in for Xiaomi push (MiPush SDK): the app's receiver of pushed messages and command
// results. onReceive hands what MiPushClient sends on to the matching callback.
package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class PushMessageReceiver extends BroadcastReceiver {
    static final String EXTRA_KIND = "mipush_kind";
    static final String EXTRA_PAYLOAD = "mipush_payload";

    @Override
    public void onReceive(Context context, Intent intent) {
        int kind = intent.getIntExtra(EXTRA_KIND, -1);
        Object payload = intent.getSerializableExtra(EXTRA_PAYLOAD);
        switch (kind) {
            case MiPushClient.KIND_PASS_THROUGH:
                onReceivePassThroughMessage(context, (MiPushMessage) payload);
                break;
            case MiPushClient.KIND_ARRIVED:
                onNotificationMessageArrived(context, (MiPushMessage) payload);
                break;
            case MiPushClient.KIND_CLICKED:
                onNotificationMessageClicked(context, (MiPushMessage) payload);
                break;
            case MiPushClient.KIND_COMMAND:
                MiPushCommandMessage command = (MiPushCommandMessage) payload;
                if (MiPushClient.COMMAND_REGISTER.equals(command.getCommand())) {
                    onReceiveRegisterResult(context, command);
                }
                onCommandResult(context, command);
                break;
            default:
                break;
        }
    }

    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
    }

    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
    }

    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
    }

    public void onCommandResult(Context context, MiPushCommandMessage message) {
    }

    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
    }
}
