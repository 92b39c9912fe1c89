package com.kk.union.util;

import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.view.WindowManager;

public class ScreenKeeper {
    /**
     * 30 × 60 × 1000 = 1800000 ms, and 15 minutes is 900000 ms.
     */
    public static final int SCREEN_TIMEOUT_30_MIN = 1800000;
    public static final int SCREEN_TIMEOUT_15_MIN = 900000;

    private static final int MSG_CLEAR_FLAG = 1;
    private Window window;
    private TimeoutHandler timeoutHandler;

    public ScreenKeeper(Window window) {
        this.window = window;
    }

    /**
     * 保持亮屏
     */
    public void keepScreenOn() {
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public void keepScreenOnFor(long delay) {
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The handler binds to the calling thread's Looper, so call this from a thread that has
        // one, such as the main thread. A new call first cancels any pending timer, then replaces
        // the reference.
        cancelTimer();
        timeoutHandler = new TimeoutHandler();
        timeoutHandler.sendEmptyMessageDelayed(MSG_CLEAR_FLAG, delay);
    }

    public void allowScreenOff() {
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Removes any pending message and drops the reference.
        cancelTimer();
    }

    public void cancelTimer() {
        if (timeoutHandler != null) {
            timeoutHandler.removeMessages(MSG_CLEAR_FLAG);
            timeoutHandler = null;
        }
    }

    private class TimeoutHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_CLEAR_FLAG:
                    window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    break;
            }
        }
    }
}
