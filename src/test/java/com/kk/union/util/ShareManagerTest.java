package com.kk.union.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.kk.union.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** A share to QQ goes through the QQ sharer to the SDK, whose answer the user sees as a toast. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ShareManagerTest {

    @Test
    public void qqShareShowsTheSdksAnswer() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new ShareManager(activity).shareText(ShareManager.ShareType.QQ, "春晓", "孟浩然",
                "http://img.cdn.example/poem/1.png", "http://share.example/poem/1");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.share_success), ShadowToast.getTextOfLatestToast());
    }
}
