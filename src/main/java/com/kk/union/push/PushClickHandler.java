/*
 * Handles taps on push notifications that carry a custom action. It lets the base handler run
 * first, reports the open by hour through PushRecordStore, and logs the id and payload. When the
 * payload is non-empty, it opens the activity the payload names through PushNotifier.
 */
package com.kk.union.push;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.umeng.message.UmengNotificationClickHandler;
import com.umeng.message.entity.UMessage;

/**
 * Description : 友盟Push 点击事件接收handler
 */

public class PushClickHandler extends UmengNotificationClickHandler {

    @Override
    public void dealWithCustomAction(Context context, UMessage umessage) {
        super.dealWithCustomAction(context, umessage);
        PushRecordStore.recordPushTime(context, "umeng_push_notification_open");

        Log.i(PushRecordStore.TAG, "dealWithCustomAction: " + umessage.message_id + "  Content: " + umessage.custom);

        if (!TextUtils.isEmpty(umessage.custom)) {
            PushNotifier.openActivityFromMessage(context, umessage.custom);
        }
    }
}
