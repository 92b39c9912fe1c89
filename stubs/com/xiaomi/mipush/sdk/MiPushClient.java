// Stand-in for Xiaomi push (com.xiaomi.mipush.sdk.MiPushClient). No network: registerPush makes
// a registration id on this device and reports it to the app's PushMessageReceiver (found in
// the manifest); a test hands a message in through deliver.
package com.xiaomi.mipush.sdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.Serializable;
import java.util.Collections;
import java.util.UUID;

public class MiPushClient {
    public static final String COMMAND_REGISTER = "register";
    public static final int KIND_PASS_THROUGH = 1;
    public static final int KIND_ARRIVED = 2;
    public static final int KIND_CLICKED = 3;
    public static final int KIND_COMMAND = 4;

    public static void registerPush(Context context, String appId, String appKey) {
        SharedPreferences prefs = prefs(context);
        String regId = prefs.getString("reg_id", null);
        if (regId == null) {
            // appId and appKey go unused. Instead of an id from Xiaomi's push service, this makes
            // the 32 hex digits of a random UUID and reuses it from shared preferences until
            // unregisterPush removes it.
            regId = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("reg_id", regId).apply();
        }
        Logger.log("register push: " + regId);
        // The register result always carries result code 0, so registration in this stub cannot
        // report a failure.
        send(context, KIND_COMMAND,
                new MiPushCommandMessage(COMMAND_REGISTER, 0, Collections.singletonList(regId)));
    }

    public static void unregisterPush(Context context) {
        prefs(context).edit().remove("reg_id").apply();
    }

    public static String getRegId(Context context) {
        return prefs(context).getString("reg_id", null);
    }

    /** Delivers a message to the app's receiver as the push service would (kind: KIND_*). */
    public static void deliver(Context context, MiPushMessage message, int kind) {
        send(context, kind, message);
    }

    private static void send(Context context, int kind, Serializable payload) {
        PackageInfo info;
        try {
            info = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_RECEIVERS);
        } catch (PackageManager.NameNotFoundException e) {
            return;
        }
        if (info.receivers == null) {
            return;
        }
        for (ActivityInfo receiver : info.receivers) {
            try {
                Class<?> c = Class.forName(receiver.name);
                if (!PushMessageReceiver.class.isAssignableFrom(c)) {
                    continue;
                }
            } catch (ClassNotFoundException e) {
                continue;
            }
            Intent intent = new Intent("com.xiaomi.mipush.RECEIVE_MESSAGE");
            intent.setComponent(new ComponentName(context.getPackageName(), receiver.name));
            intent.putExtra(PushMessageReceiver.EXTRA_KIND, kind);
            intent.putExtra(PushMessageReceiver.EXTRA_PAYLOAD, payload);
            context.sendBroadcast(intent);
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("mipush_standin", Context.MODE_PRIVATE);
    }
}
