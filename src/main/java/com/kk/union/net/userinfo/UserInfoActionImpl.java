package com.kk.union.net.userinfo;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.kk.union.net.netbean.BasicResp;
import com.kk.union.util.HttpTask;
import com.kk.union.util.Logger2;

import java.lang.ref.WeakReference;
import java.util.Map;

/**
 * Each request runs on its own thread, and results are posted through UiHandler. Callback methods
 * therefore run on the thread whose Looper was current when this object was built.
 */
public class UserInfoActionImpl implements UserInfoRequester {
    private static final String TAG = "UserInfoActionImpl";

    private UserInfoCallback callback;

    public void setCallback(UserInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    public void requestData(final String url, final Map<String,String> paramsMap, final String str) {
        // A new thread per call, with no limit and no cancellation.
        new Thread() {
            @Override
            public void run() {
                HttpTask httpTask = new HttpTask();
                httpTask.setListener(responseListener);
                httpTask.upload(url, paramsMap, str);
            }
        }.start();
    }

    private static final int MSG_LOADED = 301;
    private static final int MSG_RESULT = 302;
    private static final int MSG_FAILED = 303;
    private static final int MSG_UNAUTHORIZED = 304;

    /**
     * Static, and holding only a weak reference, so queued messages do not keep the action alive.
     * Once the action is collected, pending messages are dropped.
     */
    private static class UiHandler extends Handler {
        private WeakReference<UserInfoActionImpl> owner;

        public UiHandler(UserInfoActionImpl ui) {
            this.owner = new WeakReference<UserInfoActionImpl>(ui);
        }

        @Override
        public void handleMessage(Message msg) {
            UserInfoActionImpl action = owner.get();
            if (action == null) {
                return;
            }

            switch (msg.what) {
                case MSG_LOADED:
                    if (action.callback != null) {
                        action.callback.onLoaded();
                    }
                    break;
                case MSG_RESULT:
                    if (action.callback != null) {
                        int status = msg.arg1;
                        String message = "";
                        // A non-String obj is ignored, and the message stays "" rather than null.
                        if (msg.obj != null && msg.obj instanceof String) {
                            message = msg.obj.toString();
                        }
                        action.callback.onResult(status, message);
                    }
                    break;
                case MSG_FAILED:
                    if (action.callback != null) {
                        int error;
                        // Codes of zero or less are reported as -1, as onFailed documents.
                        if (msg.arg1 > 0) {
                            error = msg.arg1;
                        } else {
                            error = -1;
                        }
                        action.callback.onFailed(error);
                    }
                    break;
                case MSG_UNAUTHORIZED:
                    if (action.callback != null) {
                        action.callback.onUnauthorized();
                    }
                    break;
            }
        }
    }

    /**
     * Created during construction, so it binds to the constructing thread's Looper. A thread
     * without one throws here.
     */
    private UiHandler handler = new UiHandler(this);

    private HttpTask.ProgressListener responseListener = new HttpTask.ProgressListener() {
        @Override
        public void onProgress(final int action, final long reqStime, final long reqEtime, final int error, String resp) {
            switch (action) {
                case 100: {
                    handler.sendEmptyMessage(MSG_LOADED);
                    break;
                }
                case 103: {
                    // Error 2000 goes to onUnauthorized instead of onFailed.
                    if (error == 2000) {
                        handler.sendEmptyMessage(MSG_UNAUTHORIZED);
                    } else {
                        Message msg = handler.obtainMessage(MSG_FAILED);
                        msg.arg1 = error;
                        handler.sendMessage(msg);
                    }
                    break;
                }
                case 102: {
                    try {
                        BasicResp resultBean = new Gson().fromJson(resp, BasicResp.class);

                        int status = resultBean.getStatus();
                        String message = resultBean.getMessage();
                        Message msg = handler.obtainMessage();
                        msg.what = MSG_RESULT;
                        msg.arg1 = status;
                        // An empty message leaves obj null, and the handler then substitutes "".
                        if (!TextUtils.isEmpty(message)) {
                            msg.obj = message;
                        }
                        msg.sendToTarget();
                    } catch (Exception ex) {
                        // A parse failure is reported as failed with this action's error code. The
                        // handler turns a code of zero or less into -1.
                        Message msg = handler.obtainMessage(MSG_FAILED);
                        msg.arg1 = error;
                        handler.sendMessage(msg);
                    }
                    break;
                }
                // Action 101 produces no callback.
                case 101: {
                    break;
                }
                default: {
                    Logger2.trace();
                    break;
                }
            }
        }
    };
}
