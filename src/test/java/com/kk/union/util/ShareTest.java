/*
 * Opens FindNewsDetailActivity or MainActivity under Robolectric, taps the share button, and then
 * taps a row in the share dialog. What each target received is then checked. WeChat requests are
 * collected in WXAPIFactory.SENT, QQ and Qzone show a success toast, and Weibo's answer shows up
 * as a DEBUG log under newshare_. Without a network the button shows a toast and opens no dialog.
 */
package com.kk.union.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.util.Log;

import com.kk.union.R;
import com.kk.union.TestDevice;
import com.kk.union.activity.FindNewsDetailActivity;
import com.kk.union.activity.MainActivity;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import backend.BackendRule;

/** Sharing a news page through the share dialog to WeChat, the timeline, QQ, Qzone and Weibo. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    @Rule
    public BackendRule backend = new BackendRule();

    /**
     * The activity that shareTo clicks on; each test sets it before sharing.
     */
    private FindNewsDetailActivity page;

    /**
     * Taps the share button and then the given row of the newest dialog. It then gives the work
     * that follows about 1 s (100 rounds of 10 ms) to finish, idling the main looper each round.
     * It always waits the full time rather than stopping early.
     */
    private void shareTo(int rowId) throws InterruptedException {
        page.findViewById(R.id.finish_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(rowId).performClick();
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private static SendMessageToWX.Req lastWeixin() {
        // Reading the size and the last element while holding SENT's monitor keeps the two reads
        // consistent if another thread appends in between.
        synchronized (WXAPIFactory.SENT) {
            return (SendMessageToWX.Req) WXAPIFactory.SENT.get(WXAPIFactory.SENT.size() - 1);
        }
    }

    @Test
    public void newsPageGoesToEachTarget() throws Exception {
        TestDevice.prepare();
        // With no stream, log lines are not printed, but they are still recorded for
        // getLogsForTag.
        ShadowLog.stream = null;
        // FindNewsFragment's intent for a news item.
        Intent intent = new Intent();
        // The article id 501 must show up in the shared URL as aid=501.
        intent.putExtra("artic_id", "501");
        intent.putExtra("thumb_url", "http://img.example/news/501.png");
        intent.putExtra("share_title", "寒假阅读书单推荐");
        intent.putExtra("category_id", 3);
        intent.putExtra("category_name", "阅读");
        page = Robolectric.buildActivity(FindNewsDetailActivity.class, intent).setup().get();
        // The list is cleared after setup, so the counts below include only these shares.
        WXAPIFactory.SENT.clear();

        shareTo(R.id.relative_weixin);
        assertEquals(1, WXAPIFactory.SENT.size());
        assertEquals(SendMessageToWX.Req.WXSceneSession, lastWeixin().scene);
        assertEquals("寒假阅读书单推荐", lastWeixin().message.title);
        String url = ((WXWebpageObject) lastWeixin().message.mediaObject).webpageUrl;
        // The URL is passed as the failure message so a failed check shows it.
        assertTrue(url, url.contains("aid=501") && url.contains("share=1"));

        shareTo(R.id.relative_weixin_circle);
        assertEquals(2, WXAPIFactory.SENT.size());
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, lastWeixin().scene);

        shareTo(R.id.relative_qq);
        assertEquals(page.getString(R.string.share_success), ShadowToast.getTextOfLatestToast());
        // Resetting the toast means the Qzone check cannot pass on the toast that QQ left behind.
        ShadowToast.reset();
        shareTo(R.id.relative_qzone);
        assertEquals(page.getString(R.string.share_success), ShadowToast.getTextOfLatestToast());

        shareTo(R.id.relative_sina_weibo);
        boolean answered = false;
        // Weibo's answer is seen only as a DEBUG log line containing onResponse.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("newshare_")) {
            answered |= item.type == Log.DEBUG && item.msg.contains("onResponse");
        }
        assertTrue("Weibo answered the share", answered);
    }

    @Test
    public void studyTabSharesTheAppToTheTimeline() throws Exception {
        TestDevice.prepare();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling lets work posted during setup finish before the share button is tapped.
        shadowOf(Looper.getMainLooper()).idle();
        WXAPIFactory.SENT.clear();
        main.findViewById(R.id.study_share_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.relative_weixin_circle).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, WXAPIFactory.SENT.size());
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, lastWeixin().scene);
        // The title must begin with the app name followed by a full-width comma.
        assertTrue(lastWeixin().message.title.startsWith(main.getString(R.string.app_name) + "，"));
        // A non-empty thumbData shows that a thumbnail image was attached.
        assertTrue(lastWeixin().message.thumbData.length > 0);
    }

    @Test
    public void withoutANetworkNoDialogOpens() throws Exception {
        TestDevice.prepare();
        Intent intent = new Intent();
        intent.putExtra("artic_id", "501");
        page = Robolectric.buildActivity(FindNewsDetailActivity.class, intent).setup().get();
        // The network is removed after setup, so the activity starts with one and loses it before
        // the tap.
        shadowOf((ConnectivityManager) page.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        page.findViewById(R.id.finish_btn).performClick();
        assertEquals(page.getString(R.string.network_not_connect), ShadowToast.getTextOfLatestToast());
        // Without a network no dialog is created at all.
        assertEquals(null, ShadowDialog.getLatestDialog());
    }
}
