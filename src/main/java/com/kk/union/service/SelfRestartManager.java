/*
 * Ends the app's process on request. start registers a receiver for the in-app self-restart action
 * on a given service. When that action arrives, the service is moved to the foreground with id 1
 * and an empty notification, and a handler calls System.exit one second later. All state is
 * static, so only the last service passed to start is tracked.
 */
package com.kk.union.service;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.kk.union.util.Logger2;

/**
 * 监听自己重启特定的广播
 *
 * */
public class SelfRestartManager {

    private static Service service;
    private static RestartReceiver restartReceiver;
    private static ExitHandler exitHandler;

    private static final int MSG_EXIT = 1;

    /**
     * The handler is built with the default constructor, so it runs on the calling thread's
     * looper; start must run on a thread that has one, such as a service's onCreate. From API 33
     * the receiver is registered as not exported, so only this app's broadcasts reach it.
     */
    public static void start(Service service) {
        SelfRestartManager.service = service;
        exitHandler = new ExitHandler();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.kk.union.action.broadcast_self_restart");
        restartReceiver = new RestartReceiver();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            SelfRestartManager.service.registerReceiver(restartReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            SelfRestartManager.service.registerReceiver(restartReceiver, filter);
        }
    }

    public static void stop() {
        if (restartReceiver != null) {
            service.unregisterReceiver(restartReceiver);
        }
    }

    private static class ExitHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case MSG_EXIT:
                    System.exit(0);
                    break;
                default:
                    Logger2.logUnexpected();
            }
        }
    }

    private static class RestartReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.kk.union.action.broadcast_self_restart")) {
                Notification notification = new Notification();
                service.startForeground(1, notification);
                exitHandler.sendEmptyMessageDelayed(MSG_EXIT, 1000L);
            }
        }
    }

}
