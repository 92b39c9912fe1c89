/*
 * Shares a link with an image to Weibo. It goes either through the installed Weibo app or, when a
 * valid OAuth token exists, by uploading a status through StatusesAPI. share stores the title,
 * summary, target URL and image in fields. shareObject then sends a multi message, sends text
 * only, or sends nothing, depending on the app's reported API level. Remote images are fetched on
 * a worker thread and come back to handler as message codes. Those codes finish either the app
 * send or the OpenAPI upload, falling back to the bundled share_image drawable on failure.
 * requestListener turns the upload response into a toast and a logged event.
 */
package com.kk.union.share;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.kk.union.R;
import com.kk.union.net.queue.HostRewriter;
import com.kk.union.log.ErrorReporter;
import com.kk.union.util.ToastFacade;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WeiboMessage;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;
import com.sina.weibo.sdk.openapi.StatusesAPI;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class WeiboSharer implements ShareTarget {

    /**
     * These are handler message codes. OK and FAILED finish the app-send path. BITMAP and TEXT
     * finish the upload path, where TEXT still uploads, using the bundled image.
     */
    private static final int MSG_DOWNLOAD_OK = 10010;
    private static final int MSG_DOWNLOAD_FAILED = 10011;
    private static final int MSG_UPLOAD_BITMAP = 10012;
    private static final int MSG_UPLOAD_TEXT = 10013;

    /**
     * Passed to downloadImage to choose which message codes the download reports with.
     */
    private static final int SHARE_MODE_SHARE = 1;
    private static final int SHARE_MODE_UPLOAD = 2;

    private static final String LOG_TAG = "newshare_";

    private Activity activity;

    private IWeiboShareAPI shareApi;
    private StatusesAPI statusesApi;
    /**
     * Cached token, filled from WeiboTokenStore or by WeiboAuthListener. The handler's upload
     * cases read it later.
     */
    private Oauth2AccessToken accessToken;

    /**
     * Share inputs kept in fields so the asynchronous handler and listener steps can build the
     * post text after share returns. Each new share call overwrites them.
     */
    private Object shareContent;
    private String shareTitle;
    private String shareSummary;
    private String shareTargetUrl;

    private String appName;

    /**
     * Set only in the constructor, so if Weibo is installed later, only a new WeiboSharer will see
     * it.
     */
    private boolean weiboInstalled = false;

    public WeiboSharer(Activity activity) {
        this.activity = activity;
        shareApi = WeiboShareSDK.createWeiboAPI(this.activity, "YOUR_WEIBO_APP_KEY");
        // Handles any Weibo response carried by the activity's launching intent; the callback only
        // logs it.
        shareApi.handleWeiboResponse(this.activity.getIntent(), new IWeiboHandler.Response() {
            @Override
            public void onResponse(BaseResponse baseResponse) {
                Log.d(LOG_TAG,
                        "SinaWeiboSharer: onResponse:" + baseResponse.toString());
            }
        });
        // registerApp is called only when the Weibo app is present. Without it, share and
        // shareBitmap show wb_no_install instead of sending.
        if (checkWeiboInstalled()) {
            shareApi.registerApp();
        }
    }

    private boolean checkWeiboInstalled() {
        if (shareApi.isWeiboAppInstalled()) {
            weiboInstalled = true;
        } else {
            weiboInstalled = false;
        }
        return weiboInstalled;
    }

    @Override
    public void share(String title, String summary, Object imageUrl, String shareTargetUrl) {
        ErrorReporter.logEvent(activity, "share_sinaweibo");
        appName = activity.getString(R.string.app_name);
        shareTitle = title;
        shareSummary = summary;
        this.shareTargetUrl = shareTargetUrl;
        shareContent = imageUrl;
        // When Weibo is absent, the fields are still stored but nothing is sent: the user sees
        // wb_no_install and share_sinaweibo_faild is logged.
        if (weiboInstalled) {
            shareObject(imageUrl);
        } else {
            ToastFacade
                    .makeToastFromRes(activity, R.string.wb_no_install, Toast.LENGTH_LONG).show();
            ErrorReporter.logEvent(activity, "share_sinaweibo_faild");
        }
    }

    @Override
    public void shareBitmap(Bitmap bitmap) {
        if (weiboInstalled) {
            // The bitmap goes out as an image-only multi message with no text. When
            // isWeiboAppSupportAPI is false, nothing happens and no toast is shown.
            if (shareApi.isWeiboAppSupportAPI()) {
                int supportApi = shareApi.getWeiboAppSupportAPI();
                if (supportApi >= 10351) {
                    // 当前应用支持图文分享功能
                    Log.d(LOG_TAG, " supportApi >= 10351");
                    WeiboMultiMessage weiBoMessage = new WeiboMultiMessage();
                    weiBoMessage.imageObject = createImageObject(bitmap);
                    SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
                    // The transaction string is the current time in milliseconds.
                    request.transaction = String.valueOf(System.currentTimeMillis());
                    request.multiMessage = weiBoMessage;
                    shareApi.sendRequest(activity, request);
                } else {
                    ToastFacade.makeToastFromRes(activity,
                            R.string.wb_not_support_image, Toast.LENGTH_LONG).show();
                }
            }
        } else {
            ToastFacade.makeToastFromRes(activity, R.string.wb_no_install,
                    Toast.LENGTH_LONG).show();
            ErrorReporter.logEvent(activity, "share_sinaweibo_faild");
        }
    }

    @Override
    public void shareLocalImage(String imagePath) {

    }

    /**
     * Returns -1 on every path. Nothing is sent when shareApi.isWeiboAppSupportAPI() is false.
     * Below 10351 the image is dropped and only the text goes out.
     */
    private int shareObject(Object shareContent) {
        if (shareApi.isWeiboAppSupportAPI()) {
            int supportApi = shareApi.getWeiboAppSupportAPI();
            if (supportApi >= 10351) {
                // 当前应用支持图文分享功能
                Log.d(LOG_TAG, " supportApi >= 10351");
                dispatchShare(shareContent);
            } else {
                Log.d(LOG_TAG, " supportApi < 10351");
                sendTextMessage();
            }
        }
        return -1;
    }

    /**
     * Looks for a token in the cached field first, then in WeiboTokenStore. Only when
     * isSessionValid() is true does it upload; otherwise it starts web authorization. The auth
     * listener calls back here only after isSessionValid() is true, so a failed authorization
     * does not loop.
     */
    private int authorizeAndShare() {
        if (accessToken == null) {
            accessToken = WeiboTokenStore.loadToken(activity);
            Log.i(LOG_TAG, " mAccessToken == null");
        }
        if (accessToken != null && accessToken.isSessionValid()) {
            // 现有token可用，直接分享
            if (shareContent instanceof Bitmap) {
                Log.i(LOG_TAG, " mStatusesAPI.update");
                statusesApi = new StatusesAPI(activity, "YOUR_WEIBO_APP_KEY", accessToken);
                // Bitmap content uploads at once, with title, summary and URL joined by spaces.
                // String content is downloaded in upload mode and finished by the handler.
                statusesApi.upload(shareTitle + " " + shareSummary + " " + shareTargetUrl,
                        (Bitmap) shareContent, null, null, requestListener);
            } else {
                //下载图片
                downloadImage((String) shareContent, SHARE_MODE_UPLOAD);
            }
        } else {
            // 需要重新授权
            Log.i(LOG_TAG, " authorizeWeb");
            WeiboAuthListener mWeiboAuthListener = new WeiboAuthListener();
            AuthInfo mAuthinfo = null;
            if (mAuthinfo == null) {
                mAuthinfo = new AuthInfo(activity,
                        "YOUR_WEIBO_APP_KEY", "https://api.weibo.com/oauth2/default.html",
                        "statuses_to_me_read");
            }
            SsoHandler mWeibo = null;
            if (mWeibo == null) {
                mWeibo = new SsoHandler(activity, mAuthinfo);
            }
            // AuthInfo takes the app key, the redirect URL and the scope. authorizeWeb opens the
            // web login and reports the result to WeiboAuthListener.
            mWeibo.authorizeWeb(mWeiboAuthListener);
        }

        return -1;
    }

    private void dispatchShare(Object shareContent) {
        // A Bitmap goes straight into a multi message. Anything else must be a String URL, which
        // is downloaded first; the result reaches handler as MSG_DOWNLOAD_OK or
        // MSG_DOWNLOAD_FAILED.
        if (shareContent instanceof Bitmap) {
            //分享位图
            sendMultiMessage(shareContent);
        } else {
            //下载图片
            downloadImage((String) shareContent, SHARE_MODE_SHARE);
        }
    }

    /**
     * The post text is summary, a space, then target URL, without the title. For example, summary
     * "Hi" and URL "u" give "Hi u".
     */
    private void sendMultiMessage(Object imgContent) {
        // step1:创建weiboMessage对象
        WeiboMultiMessage weiboMessage = new WeiboMultiMessage();

        // step2:根据需求添加微博对象
        weiboMessage.textObject = createTextObject(shareSummary + " " + shareTargetUrl);
        weiboMessage.imageObject = createImageObject(imgContent);

        // step3:创建请求的request
        SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
        request.transaction = String.valueOf(System.currentTimeMillis());
        request.multiMessage = weiboMessage;

        // step4:通过微博分享api发送请求
        shareApi.sendRequest(activity, request);
    }

    /**
     * Sends a text-only request, used below the API threshold. It builds the same summary-plus-URL
     * text as sendMultiMessage.
     */
    private void sendTextMessage() {
        // step1:创建weiboMessage对象
        WeiboMessage weiboMessage = new WeiboMessage();

        // step2:根据需求添加微博对象
        weiboMessage.mediaObject = createTextObject(shareSummary + " " + shareTargetUrl);

        // step3:创建请求的request
        SendMessageToWeiboRequest request = new SendMessageToWeiboRequest();
        request.transaction = String.valueOf(System.currentTimeMillis());
        request.message = weiboMessage;

        // step4:通过微博分享api发送请求
        shareApi.sendRequest(activity, request);
    }

    /**
     * 创建文本消息对象。
     *
     * @return 文本消息对象。
     */
    private TextObject createTextObject(String title) {
        TextObject textObject = new TextObject();
        textObject.text = title;
        return textObject;
    }

    /**
     * 创建图片消息对象。
     *
     * @return 图片消息对象。
     */
    private ImageObject createImageObject(Object imageObject) {
        ImageObject imageObj = new ImageObject();
        // A non-Bitmap argument leaves the ImageObject without image data.
        if (imageObject instanceof Bitmap) {
            Bitmap bmp = (Bitmap) imageObject;
            imageObj.setImageObject(bmp);
        }
        return imageObj;
    }

    /**
     * Fetches on a new thread and reports only through handler messages. In SHARE_MODE_SHARE,
     * success gives MSG_DOWNLOAD_OK, and both an undecodable image and an exception give
     * MSG_DOWNLOAD_FAILED. In upload mode, success gives MSG_UPLOAD_BITMAP and an exception gives
     * MSG_UPLOAD_TEXT, while an undecodable image still gives MSG_DOWNLOAD_FAILED.
     */
    private void downloadImage(final String imageUrl, final int msgType) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                URL url = null;
                Bitmap bitmapDown;
                HttpURLConnection connection = null;
                InputStream inputStream = null;
                try {
                    // The URL is passed through HostRewriter first. If it is malformed, url stays
                    // null, openConnection throws, and the outer catch reports the failure code.
                    url = new URL(HostRewriter.rewrite(imageUrl));
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
                try {
                    connection = (HttpURLConnection) url
                            .openConnection();
                    // Only the connect timeout is set, at 2000 ms; no read timeout is set here.
                    connection.setConnectTimeout(2000);
                    connection.setDoInput(true);
                    connection.connect();
                    inputStream = connection.getInputStream();
                    bitmapDown = BitmapFactory.decodeStream(inputStream);
                    if (bitmapDown != null) {
                        Message message = new Message();
                        if (msgType == SHARE_MODE_SHARE) {
                            message.what = MSG_DOWNLOAD_OK;
                        } else {
                            message.what = MSG_UPLOAD_BITMAP;
                        }
                        message.obj = bitmapDown;
                        handler.sendMessage(message);
                    } else {
                        Log.d(LOG_TAG, "wechat get bitmap faild");
                        Message message = new Message();
                        message.what = MSG_DOWNLOAD_FAILED;
                        handler.sendMessage(message);
                    }
                    inputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    Message message = new Message();
                    if (msgType == SHARE_MODE_SHARE) {
                        message.what = MSG_DOWNLOAD_FAILED;
                    } else {
                        message.what = MSG_UPLOAD_TEXT;
                    }
                    handler.sendMessage(message);
                } finally {
                    // The finally block closes the stream and disconnects on every path, including
                    // after an exception.
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        }).start();
    }

    /**
     * Built with no Looper, so it runs on the looper of the thread that constructs WeiboSharer.
     * downloadImage's worker thread reports here, and the UI and SDK calls run here.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_DOWNLOAD_OK:
                    sendMultiMessage(msg.obj);
                    break;
                case MSG_DOWNLOAD_FAILED:
                    // A failed download still shares, with the bundled share_image drawable in
                    // place of the remote image.
                    sendMultiMessage(BitmapFactory.decodeResource(activity.getResources(),
                            R.drawable.share_image));
                    break;
                case MSG_UPLOAD_BITMAP:
                    Log.d(LOG_TAG, "upload GET_BITMAP_API_SUCCESS");
                    // A new StatusesAPI is built each time from the accessToken field. This case
                    // posts summary and URL without the title.
                    statusesApi = new StatusesAPI(activity, "YOUR_WEIBO_APP_KEY", accessToken);
                    statusesApi.upload(shareSummary + " " + shareTargetUrl,
                            (Bitmap) msg.obj, null, null, requestListener);
                    break;
                case MSG_UPLOAD_TEXT:
                    Log.d(LOG_TAG, "upload GET_BITMAP_API_SUCCESS");
                    statusesApi = new StatusesAPI(activity, "YOUR_WEIBO_APP_KEY", accessToken);
                    // After a failed upload-mode download the status still goes out, with title,
                    // summary, URL and the bundled share_image.
                    statusesApi.upload(shareTitle + " " + shareSummary + " " + shareTargetUrl,
                            BitmapFactory.decodeResource(activity.getResources(),
                                    R.drawable.share_image), null, null, requestListener);
                    break;

                default:
                    break;
            }
            super.handleMessage(msg);
        }

    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    // 微博认证授权回调类。
    class WeiboAuthListener implements com.sina.weibo.sdk.auth.WeiboAuthListener {

        @SuppressLint("NewApi")
        @Override
        public void onComplete(Bundle values) {
            Log.d(LOG_TAG, "AuthListener bundle received");
            // A new token is saved only when isSessionValid() is true. After that,
            // authorizeAndShare finds the cached field and uploads.
            accessToken = Oauth2AccessToken.parseAccessToken(values);
            if (accessToken.isSessionValid()) {
                WeiboTokenStore.saveToken(accessToken, activity);
                authorizeAndShare();
            } else {
                // A bundle without a valid session is only logged, with its code value, and
                // recorded as a failure; no toast is shown.
                Log.d(LOG_TAG,
                        "AuthListener onComplete ==============" + values.getString(
                                "code", ""));
                ErrorReporter.logEvent(activity, "share_sinaweibo_faild");
            }
        }

        @Override
        public void onCancel() {

        }

        @Override
        public void onWeiboException(WeiboException e) {
            // Auth exceptions only log the failure event, with no toast; onCancel does nothing at
            // all.
            ErrorReporter.logEvent(activity, "share_sinaweibo_faild");
        }

    }

    /**
     * 微博 OpenAPI 回调接口。
     */
    private RequestListener requestListener = new RequestListener() {
        @Override
        public void onComplete(String response) {
            Log.d(LOG_TAG, "OpenAPI onComplete ==============" + response);
            if (!TextUtils.isEmpty(response)) {
                // Success is judged only by the response text starting with {"created_at". Any
                // other text, or an empty response, gives the failure toast and event.
                if (response.startsWith("{\"created_at\"")) {
                    ToastFacade
                            .makeToastFromRes(activity, R.string.share_success,
                                    Toast.LENGTH_LONG).show();
                    ErrorReporter.logEvent(activity, "share_sinaweibo_success");
                } else {
                    ToastFacade
                            .makeToastFromRes(activity, R.string.share_faild, Toast.LENGTH_LONG)
                            .show();
                    ErrorReporter.logEvent(activity, "share_sinaweibo_faild");
                }
            } else {
                ToastFacade.makeToastFromRes(activity, R.string.share_faild, Toast.LENGTH_LONG)
                        .show();
                ErrorReporter.logEvent(activity, "share_sinaweibo_faild");
            }
        }

        @Override
        public void onWeiboException(WeiboException e) {
            // Upload exceptions only log the failure event. No toast is shown, unlike a rejected
            // response in onComplete.
            ErrorReporter.logEvent(activity, "share_sinaweibo_faild");
        }
    };

}
