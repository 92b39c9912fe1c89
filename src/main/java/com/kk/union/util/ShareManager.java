package com.kk.union.util;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.kk.union.share.QqSharer;
import com.kk.union.share.QzoneSharer;
import com.kk.union.share.ShareTarget;
import com.kk.union.share.WeiboSharer;
import com.kk.union.share.WeixinFriendShare;
import com.kk.union.share.WeixinTimelineShare;

import java.io.File;

/**
 * Shares a page to one of the social targets, through the sharer of that target. The sharer of
 * the last share gets the activity results (the SDKs answer there).
 */
public class ShareManager {

    public enum ShareType {
        WEIXIN, WEIXIN_CIRCLE, SINA, QZONE, QQ
    }

    private final Activity activity;
    private ShareTarget target;

    public ShareManager(Activity activity) {
        this.activity = activity;
    }

    /**
     * imageUrl: the address of the picture shown with the link.
     */
    public void shareText(ShareType type, String title, String content, String imageUrl, String url) {
        target = createTarget(type);
        target.share(title, content, imageUrl, url);
    }

    /**
     * The picture is a drawable of the app.
     */
    public void shareWithResource(ShareType type, String title, String content, int drawableRes, String url) {
        Bitmap bitmap = BitmapFactory.decodeResource(activity.getResources(), drawableRes);
        target = createTarget(type);
        target.share(title, content, bitmap, url);
    }

    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (target != null) {
            target.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Deletes the pictures that the QQ and Qzone shares wrote.
     */
    public void clearShareTempFiles() {
        File[] files = new File(AppConfig.getCacheDir() + "shareqqdir/").listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    private ShareTarget createTarget(ShareType type) {
        switch (type) {
            case WEIXIN:
                return new WeixinFriendShare(activity);
            case WEIXIN_CIRCLE:
                return new WeixinTimelineShare(activity);
            case SINA:
                return new WeiboSharer(activity);
            case QZONE:
                return new QzoneSharer(activity);
            default:
                return new QqSharer(activity);
        }
    }
}
