/*
 * Shares a link or a local image to the WeChat timeline through the WeChat SDK. Each sending path
 * first checks that WeChat is installed and that its reported API level is at least
 * TIMELINE_API_VERSION, stopping with a report and a toast if either check fails. share() saves
 * the title, summary and URL in fields. It then either sends with a given Bitmap or downloads the
 * thumbnail on a background thread, whose result reaches shareWebpage through
 * WeixinTimelineHandler on the constructing thread. shareWebpage reports and skips the send when
 * the thumbnail is null.
 */
package com.kk.union.share;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.kk.union.R;
import com.kk.union.net.queue.HostRewriter;
import com.kk.union.log.ErrorReporter;
import com.kk.union.util.ImageUtils;
import com.kk.union.util.ToastFacade;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * 分享至微信朋友圈
 */
public class WeixinTimelineShare implements ShareTarget {

    /**
     * 微信朋友圈api版本
     */
    private static final int TIMELINE_API_VERSION = 0x21020001;

    /**
     * The no-argument Handler constructor binds it to the Looper of the thread running the
     * constructor, which therefore needs one; all sends after a download happen there.
     */
    private WeixinTimelineHandler handler;

    /**
     * Message codes passed from the download thread to the handler; MSG_FAILURE may still carry a
     * usable fallback Bitmap.
     */
    private static final int MSG_SUCCESS = 10010;
    private static final int MSG_FAILURE = 10011;

    /**
     * Saved by share() and read only when shareWebpage runs. If share() is called again before a
     * pending download finishes, both sends use the newer values.
     */
    private String shareTitle;
    private String shareDescription;
    private String shareUrl;

    private Context context;

    private IWXAPI api;

    public WeixinTimelineShare(Context context) {
        this.context = context;
        // The API object is created from the application context rather than from the caller's
        // context.
        api = WXAPIFactory.createWXAPI(context.getApplicationContext(), "YOUR_WECHAT_APP_ID");
        api.registerApp("YOUR_WECHAT_APP_ID");
        handler = new WeixinTimelineHandler(this);
    }

    @Override
    public void share(String title, String summary, Object image, String url) {
        ErrorReporter.report(context, "share_wxzone");
        this.shareTitle = title;
        this.shareDescription = summary;
        this.shareUrl = url;
        if (!api.isWXAppInstalled()) {
            ToastFacade.makeToast(context, context.getString(R.string.wx_no_install), Toast.LENGTH_LONG).show();
            ErrorReporter.report(context, "share_wxzone_faild");
            return;
        }
        // The installed app's reported API level is compared with TIMELINE_API_VERSION; a lower
        // value ends the share with a version toast.
        if (api.getWXAppSupportAPI() < TIMELINE_API_VERSION) {
            ErrorReporter.report(context, "share_wxzone_faild");
            ToastFacade.makeToast(context, context.getString(R.string.wx_version_low), Toast.LENGTH_LONG).show();
            return;
        }
        if (image instanceof Bitmap) {
            shareWebpage((Bitmap) image);
        } else {
            fetchThumbnail((String) image);
        }
    }

    @Override
    public void shareLocalImage(String localImagePath) {
        if (!api.isWXAppInstalled()) {
            ToastFacade.makeToast(context, context.getString(R.string.wx_no_install), Toast.LENGTH_LONG).show();
            ErrorReporter.report(context, "share_wxzone_faild");
            return;
        }
        // The local image path gets the same installed and API-level checks as share().
        if (api.getWXAppSupportAPI() < TIMELINE_API_VERSION) {
            ErrorReporter.report(context, "share_wxzone_faild");
            ToastFacade.makeToast(context, context.getString(R.string.wx_version_low), Toast.LENGTH_LONG).show();
            return;
        }
        WXImageObject imgObj = new WXImageObject();
        imgObj.setImagePath(localImagePath);

        WXMediaMessage msg = new WXMediaMessage();//创建一个WXMediaMessage对象
        msg.mediaObject = imgObj;

        // The first decode only fills outWidth and outHeight; the computed power-of-two sample
        // size then lets the second decode allocate a smaller thumbnail.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(localImagePath, options);
        options.inSampleSize = calculateSampleSize(options.outWidth, options.outHeight
                , 150, 150);
        options.inJustDecodeBounds = false;

        Bitmap thumb = BitmapFactory.decodeFile(localImagePath, options);//设置缩略图
        msg.title = context.getString(R.string.app_name); // 标题
        // The thumbnail is compressed by ImageUtils.compressToLimit with limit 32.0F, while the
        // full image is passed by path.
        msg.thumbData = ImageUtils.compressToLimit(thumb, 32.0F, true);
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction(context.getString(R.string.share_weixin_circle)); // transaction字段用于唯一标识一个请求
        req.message = msg;
        req.scene = SendMessageToWX.Req.WXSceneTimeline;
        api.sendReq(req);
    }

    @Override
    public void shareBitmap(Bitmap bitmap) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    /**
     * Doubles n while twice n still fits within the smaller scale factor, giving the largest power
     * of two that keeps both decoded sides at or above the request when the source is that large.
     * Example: 600x3000 against 150x150 gives scales 4 and 20, ratio 4, result 4, and a decode of
     * about 150x750.
     */
    private int calculateSampleSize(int width, int height, int reqWidth, int reqHeight) {
        double widthScale = (double) width / (double) reqWidth;
        double heightScale = (double) height / (double) reqHeight;
        double ratio = Math.min(widthScale, heightScale);
        float n = 1.0f;
        while (n * 2.0f <= ratio) {
            n *= 2.0f;
        }
        return (int) n;
    }

    private void shareWebpage(Bitmap bitmap) {
        // A null thumbnail is not sent. The download path reaches here with null if both the
        // fetched image and the fallback drawable failed to decode.
        if (bitmap == null) {
            Log.d("newshare_", "sendShareRequest bitmap == null");
            ErrorReporter.report(context, "share_wxzone_faild");
            return;
        }
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = shareUrl;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = shareTitle;
        msg.description = shareDescription;
        msg.thumbData = ImageUtils.compressToLimit(bitmap, 32.0F, true);
        Log.d("newshare_", "msg.thumbData: " + msg.thumbData.length);
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction(context.getString(R.string.share_weixin_circle));
        req.message = msg;
        req.scene = SendMessageToWX.Req.WXSceneTimeline;
        api.sendReq(req);
        Log.d("newshare_", "api.sendReq");
    }

    /**
     * Builds a unique transaction id for a WeChat request.
     *
     * @param resourceName The prefix of the id, may be null.
     * @return The prefix followed by the current time in milliseconds.
     */
    private String buildTransaction(String resourceName) {
        // The id is unique only to the millisecond: two calls with the same prefix in one
        // millisecond give equal ids.
        return (resourceName == null) ? String.valueOf(System.currentTimeMillis()) : resourceName + System.currentTimeMillis();
    }

    private void showToast(int resId) {
        ToastFacade.makeToastFromRes(context, resId, Toast.LENGTH_SHORT).show();
    }

    /**
     * The weak reference lets the share object be collected while messages are still queued; such
     * messages are then ignored.
     */
    private static class WeixinTimelineHandler extends Handler {

        private WeakReference<WeixinTimelineShare> target;

        public WeixinTimelineHandler(WeixinTimelineShare share) {
            target = new WeakReference<WeixinTimelineShare>(share);
        }

        @Override
        public void handleMessage(Message msg) {
            WeixinTimelineShare share = target.get();
            if (share != null) {
                switch (msg.what) {
                    case MSG_SUCCESS:
                        share.shareWebpage((Bitmap) msg.obj);
                        break;
                    case MSG_FAILURE:
                        // A failure that still carries the fallback Bitmap proceeds with the
                        // share; a message without one shows the failure toast.
                        if (msg.obj != null && msg.obj instanceof Bitmap) {
                            share.shareWebpage((Bitmap) msg.obj);//需要传缩略图
                        } else {
                            share.showToast(R.string.share_faild);
                        }
                        break;
                }
            }
        }

    }

    /**
     * Fetches the thumbnail off the calling thread and reports back only via handler messages, so
     * SDK calls and toasts stay on the handler's thread.
     */
    private void fetchThumbnail(final String thumbnail) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                URL fileUrl = null;
                String imageUrl = thumbnail;

                try {
                    // For URLs on this host a fixed query suffix is appended before HostRewriter
                    // rewrites the URL.
                    if (thumbnail.contains("bs2dl.yy.com")) {
                        imageUrl = imageUrl + "?ips_thumbnail/0/w/150/";
                    }
                    fileUrl = new URL(HostRewriter.rewrite(imageUrl));
                    Log.d("newshare_", "fetchBitMap: " + imageUrl);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
                // Declared outside the try so that the finally block can close and disconnect them
                // on every path.
                HttpURLConnection conn = null;
                InputStream is = null;
                try {
                    // If the URL did not parse, fileUrl is null and this call throws
                    // NullPointerException. The catch below turns that into a failure message
                    // carrying the fallback image.
                    conn = (HttpURLConnection) fileUrl
                            .openConnection();
                    // The 2000 ms limit covers connecting only; reads have no timeout set here.
                    conn.setConnectTimeout(2000);
                    conn.setDoInput(true);
                    conn.connect();
                    is = conn.getInputStream();
                    // The decoded stream is scaled by ImageUtils.scaleToMaxSide with 150; a null
                    // result selects the bundled drawable instead.
                    Bitmap bitmap = ImageUtils.scaleToMaxSide(BitmapFactory.decodeStream(is), 150);
                    if (bitmap != null) {
                        Log.d("newshare_", "wechat get bitmap success");
                        Message message = new Message();
                        message.what = MSG_SUCCESS;
                        message.obj = bitmap;
                        handler.sendMessage(message);
                    } else {
                        Log.d("newshare_", "wechat get bitmap faild");
                        Message message = new Message();
                        message.what = MSG_FAILURE;
                        message.obj = BitmapFactory.decodeResource(context.getResources(), R.drawable.share_image);
                        handler.sendMessage(message);
                    }
                    is.close();
                } catch (Exception e) {
                    // Any exception sends MSG_FAILURE with the bundled drawable, so the handler
                    // can still send the share with a generic thumbnail.
                    e.printStackTrace();
                    Message message = new Message();
                    message.what = MSG_FAILURE;
                    message.obj = BitmapFactory.decodeResource(context.getResources(), R.drawable.share_image);
                    handler.sendMessage(message);
                } finally {
                    // Runs on success and failure alike; an IOException from closing is ignored,
                    // and the connection is then released with disconnect.
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException ignored) {
                        }
                    }
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        }).start();

    }
}
