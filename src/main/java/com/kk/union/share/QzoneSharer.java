/*
 * Shares a titled link with one image to Qzone through the Tencent SDK and reports the outcome as
 * a toast and a logged event. share puts the image into a one-entry list, either a PNG written
 * from a Bitmap or the given string, and hands the Bundle to shareToQzone. That method's listener
 * logs each callback and posts a ShareTarget result code to QzoneShareHandler. The handler looks
 * up the weakly held activity and shows the matching toast. The host activity must forward
 * onActivityResult so the Tencent instance can deliver those callbacks.
 */
package com.kk.union.share;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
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
import java.util.ArrayList;
import java.util.UUID;

public class QzoneSharer implements ShareTarget {

    private Activity activity;
    private QzoneShareHandler handler;

    private Tencent tencent;

    public QzoneSharer(Activity activity) {
        this.activity = activity;
        // The Tencent instance is created per QzoneSharer with the same app id as QqSharer. The
        // Handler is created without a Looper, so it runs on the constructing thread's looper.
        tencent = Tencent.createInstance("YOUR_QQ_APP_ID", this.activity);
        handler = new QzoneShareHandler(this.activity);
    }

    @Override
    public void share(String title, String summary, Object imageUrl, String targetUrl) {
        ErrorReporter.logEvent(activity, "share_qqzone");
        Bundle params = new Bundle();
        params.putInt("req_type",
                1);
        params.putString("title", title);
        params.putString("summary", summary);
        params.putString("targetUrl", targetUrl);
        ArrayList<String> imageUrls = new ArrayList<String>();
        if (imageUrl instanceof Bitmap) {
            // This is the same cache folder QqSharer writes to; UUID file names keep the files
            // from the two sharers apart.
            String parentDirPath = AppConfig.getCacheDir() + "shareqqdir/";
            File dir = new File(parentDirPath);
            if (!dir.exists()) {
                dir.mkdir();
            }
            String localUri = parentDirPath + UUID.randomUUID().toString() + ".png";
            localUri = ImageUtils.saveAsPng((Bitmap) imageUrl, localUri);
            // A null or empty path means the PNG was not written. 0 is RESULT_ERROR, so the
            // failure toast appears and Qzone is never called.
            if (TextUtils.isEmpty(localUri)) {
                handler.sendEmptyMessage(0);
                return;
            }
            imageUrls.add(localUri);
        } else {
            // Any non-Bitmap value is cast to String, so imageUrl must be a Bitmap or a String. A
            // null value goes into the list as a null entry.
            String data = (String) imageUrl;
            imageUrls.add(data);
        }
        // Qzone receives images as a string list under imageUrl, even for a single image, whereas
        // QqSharer puts one string.
        params.putStringArrayList("imageUrl", imageUrls);
        shareToQzone(params);
    }

    @Override
    public void shareBitmap(Bitmap bitmap) {

    }

    @Override
    public void shareLocalImage(String imagePath) {

    }

    private void shareToQzone(Bundle params) {
        // Each callback logs under the newshare_ tag and posts only a result code. The toast and
        // event log happen in QzoneShareHandler.
        tencent.shareToQzone(activity, params, new IUiListener() {

            @Override
            public void onCancel() {
                Log.d("newshare_", "qq zone share onCancel: ");
                Message msg = new Message();
                msg.what = ShareTarget.RESULT_CANCEL;
                handler.sendMessage(msg);
            }

            @Override
            public void onError(UiError e) {
                Log.d("newshare_", "qq zone share onError: ");
                Message msg = new Message();
                msg.what = ShareTarget.RESULT_ERROR;
                handler.sendMessage(msg);
            }

            @Override
            public void onComplete(Object response) {
                Log.d("newshare_", "qq zone share onComplete: ");
                Message msg = new Message();
                msg.what = ShareTarget.RESULT_SUCCESS;
                handler.sendMessage(msg);
            }

        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwarded activity results go to tencent.onActivityResult, which then calls the
        // IUiListener given in shareToQzone.
        if (null != tencent) {
            tencent.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Static, and it holds the activity through a WeakReference, so a queued result cannot keep
     * the activity alive. Once the activity is gone, the result is only logged.
     */
    static class QzoneShareHandler extends Handler {

        private final WeakReference<Activity> activityRef;

        QzoneShareHandler(Activity activity) {
            this.activityRef = new WeakReference<Activity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // super runs first here, before the activity lookup, so it is called even when the
            // activity has already been collected.
            super.handleMessage(msg);
            if (msg != null) {
                Activity activity = activityRef.get();
                if (activity == null) {
                    Log.d("newshare_", "qq zone share return: " + msg.what);
                    return;
                }
                Log.d("newshare_", "qq zone share result: " + msg.what);
                // This else-if chain has one branch per ShareTarget code; any other code is only
                // logged above.
                if (msg.what == ShareTarget.RESULT_ERROR) {
                    ToastFacade
                            .makeToastFromRes(activity, R.string.share_faild, Toast.LENGTH_SHORT)
                            .show();
                    ErrorReporter.logEvent(activity, "share_qqzone_faild");
                } else if (msg.what == ShareTarget.RESULT_SUCCESS) {
                    ToastFacade
                            .makeToastFromRes(activity, R.string.share_success,
                                    Toast.LENGTH_SHORT)
                            .show();
                    ErrorReporter.logEvent(activity, "share_qqzone_success");
                } else if (msg.what == ShareTarget.RESULT_CANCEL) {
                    ToastFacade
                            .makeToastFromRes(activity, R.string.share_cancel, Toast.LENGTH_SHORT)
                            .show();
                    ErrorReporter.logEvent(activity, "share_qqzone_cancel");
                }
            }
        }
    }

}
