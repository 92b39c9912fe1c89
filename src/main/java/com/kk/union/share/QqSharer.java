/*
 * Shares either a titled link or one local image to QQ through the Tencent SDK, then reports the
 * result as a toast and a logged event. share and shareLocalImage each build a parameter Bundle
 * and pass it to shareToQq. The listener there posts RESULT_CANCEL, RESULT_SUCCESS or RESULT_ERROR
 * to QqShareHandler, which holds the activity only weakly. The host activity has to forward its
 * onActivityResult here so the SDK can finish and fire that listener.
 */
package com.kk.union.share;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.kk.union.R;
import com.kk.union.log.ErrorReporter;
import com.kk.union.util.AppConfig;
import com.kk.union.util.ImageUtils;
import com.kk.union.util.ToastFacade;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.UUID;

public class QqSharer implements ShareTarget {

    Tencent tencent;

    private Activity activity;
    private QqShareHandler handler;

    public QqSharer(Activity activity) {
        this.activity = activity;
        // Each QqSharer makes its own Tencent instance bound to this activity. The Handler is
        // built with no Looper, so its toasts run on the looper of the thread that constructs this
        // object.
        tencent = Tencent.createInstance("YOUR_QQ_APP_ID", this.activity);
        handler = new QqShareHandler(this.activity);
    }

    @Override
    public void share(String title, String summary, Object object, String targetUrl) {
        ErrorReporter.logEvent(activity, "share_qq");
        Bundle params = new Bundle();
        params.putInt("req_type", 1);
        params.putString("title", title);
        params.putString("summary", summary);
        params.putString("targetUrl", targetUrl);
        params.putString("appName", activity.getString(R.string.app_name));
        // object must be a Bitmap or a String. A Bitmap is first written to a PNG file so it can
        // be passed by local path; anything else is cast to String and sent as a remote image URL.
        if (object instanceof Bitmap) {
            String parentDirPath = AppConfig.getCacheDir() + "shareqqdir/";
            File dir = new File(parentDirPath);
            // mkdir creates only shareqqdir itself, so AppConfig.getCacheDir() must already exist.
            if (!dir.exists()) {
                dir.mkdir();
            }
            // A random UUID file name keeps repeated shares from overwriting each other, giving a
            // path like shareqqdir/<uuid>.png under the cache directory.
            String localUri = parentDirPath + UUID.randomUUID().toString() + ".png";
            localUri = ImageUtils.saveAsPng((Bitmap) object, localUri);
            // A null or empty path from saveAsPng is taken as a failed write. Message 0 equals
            // RESULT_ERROR, so the failure toast shows and the SDK is never called.
            if (TextUtils.isEmpty(localUri)) {
                handler.sendEmptyMessage(0);
                return;
            }
            params.putString("imageLocalUrl", localUri);
        } else {
            String imageUrl = (String) object;
            params.putString("imageUrl",
                    imageUrl);
        }
        shareToQq(activity, params);
    }

    @Override
    public void shareBitmap(Bitmap bitmap) {

    }

    @Override
    public void shareLocalImage(String imagePath) {
        Bundle params = new Bundle();
        // req_type 5 carries only imageLocalUrl and appName, with no title, summary or target URL,
        // unlike share's req_type 1 Bundle.
        params.putInt("req_type", 5);
        params.putString("imageLocalUrl", imagePath);
        params.putString("appName", activity.getString(R.string.app_name));
        shareToQq(activity, params);
    }

    private void shareToQq(Activity activity, Bundle params) {
        // The listener only posts a result code; the toast and event logging happen later in
        // QqShareHandler.
        tencent.shareToQQ(activity, params, new IUiListener() {

            @Override
            public void onCancel() {
                Message msg = new Message();
                msg.what = ShareTarget.RESULT_CANCEL;
                handler.sendMessage(msg);
            }

            @Override
            public void onComplete(Object response) {
                Message msg = new Message();
                msg.what = ShareTarget.RESULT_SUCCESS;
                handler.sendMessage(msg);
            }

            @Override
            public void onError(UiError e) {
                Message msg = new Message();
                msg.what = ShareTarget.RESULT_ERROR;
                handler.sendMessage(msg);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The SDK gets forwarded activity results through tencent.onActivityResult and then calls
        // the IUiListener passed in shareToQq.
        if (null != tencent) {
            tencent.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Static, and it keeps the activity through a WeakReference, so a pending message does not
     * keep the activity alive. Once the activity has been collected, results are dropped silently.
     */
    static class QqShareHandler extends Handler {

        private final WeakReference<Activity> activityRef;

        QqShareHandler(Activity activity) {
            this.activityRef = new WeakReference<Activity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg != null) {
                Activity activity = activityRef.get();
                if (activity == null) {
                    return;
                }
                // These are three separate checks rather than else-if. The codes are distinct, so
                // at most one matches, and any other code only reaches super.handleMessage.
                if (msg.what == ShareTarget.RESULT_ERROR) {
                    ToastFacade
                            .makeToastFromRes(activity, R.string.share_faild, Toast.LENGTH_SHORT)
                            .show();
                    ErrorReporter.logEvent(activity, "share_qq_faild");
                }
                if (msg.what == ShareTarget.RESULT_SUCCESS) {
                    ToastFacade
                            .makeToastFromRes(activity, R.string.share_success, Toast.LENGTH_SHORT)
                            .show();
                    ErrorReporter.logEvent(activity, "share_qq_success");
                }
                if (msg.what == ShareTarget.RESULT_CANCEL) {
                    ToastFacade
                            .makeToastFromRes(activity, R.string.share_cancel, Toast.LENGTH_SHORT)
                            .show();
                    ErrorReporter.logEvent(activity, "share_qq_cancel");
                }

                super.handleMessage(msg);
            }
        }
    }

}
