/*
 * Exercises SettingActivity and the About pages against the stub backend. The first test fills the
 * cache with a 3 MiB file, flips the mobile-data voice toggle against AppSettings, and clears the
 * cache through a confirmation dialog. The second follows About to its web page and user
 * agreement. It checks each loaded URL against the HostRewriter.SETTING system property and
 * fetches the page for its heading. The third starts MainActivity so it looks up the public
 * address, then presses feedback until FeedbackAPI's extra info carries an "ip" value.
 */
package com.kk.union.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import com.alibaba.sdk.android.feedback.impl.FeedbackAPI;
import com.kk.union.R;
import com.kk.union.TestDevice;
import com.kk.union.net.queue.HostRewriter;
import com.kk.union.util.AppConfig;
import com.kk.union.util.AppSettings;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.RandomAccessFile;

import backend.BackendRule;

/** The settings (mobile-data voice, cache clearing, feedback) and the about pages. */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    @Rule
    public BackendRule backend = new BackendRule();

    @Test
    public void togglesVoiceAndClearsTheCache() throws Exception {
        TestDevice.prepare();
        // Plain concatenation relies on AppConfig.getCacheDir() ending with a path separator.
        File audio = new File(AppConfig.getCacheDir() + "temp_audio/a.mp3");
        audio.getParentFile().mkdirs();
        try (RandomAccessFile f = new RandomAccessFile(audio, "rw")) {
            // setLength makes a 3 MiB file (3,145,728 bytes) without writing data, so the size
            // label must read something other than "0M".
            f.setLength(3 * 1024 * 1024);
        }
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        TextView size = (TextView) activity.findViewById(R.id.clear_cache_size_text);
        assertNotEquals("0M", size.getText().toString());

        // The toggle is compared with the state before the click, so the test holds whatever the
        // stored default was.
        boolean before = AppSettings.isAutoPlayEnabled(activity);
        activity.findViewById(R.id.setting_mobile_voice_togglebutton_id).performClick();
        assertEquals(!before, AppSettings.isAutoPlayEnabled(activity));

        activity.findViewById(R.id.setting_clear_cache_button_id).performClick();
        // Nothing is cleared until button_ok in the confirmation dialog is clicked.
        ShadowDialog.getLatestDialog().findViewById(R.id.button_ok).performClick();
        // Checked without idling the looper, so the label and the deletion are expected to be done
        // when the click returns.
        assertEquals("0M", size.getText().toString());
        assertFalse(audio.exists());
    }

    @Test
    public void opensAboutAndItsPages() throws Exception {
        TestDevice.prepare();
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.setting_about_button_id).performClick();
        Intent next = shadowOf(settings).getNextStartedActivity();
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, next).setup().get();
        // The About version label is expected to be "v" followed by AppConfig.appVersion.
        assertEquals("v" + AppConfig.appVersion, ((TextView) about.findViewById(R.id.about_version_tv_id)).getText().toString());

        about.findViewById(R.id.about_btn).performClick();
        Activity web = Robolectric.buildActivity(AboutWebActivity.class, shadowOf(about).getNextStartedActivity()).setup().get();
        String page = shadowOf((WebView) web.findViewById(R.id.web_content)).getLastLoadedUrl();
        // The expected URL is built from the system property named by HostRewriter.SETTING plus
        // the page path.
        assertEquals(System.getProperty(HostRewriter.SETTING) + "/about/index.html", page);
        assertTrue(BackendRule.fetch(page).contains("<h1>关于我们</h1>"));

        about.findViewById(R.id.protocol_btn).performClick();
        Activity protocol = Robolectric.buildActivity(UserProtocolActivity.class, shadowOf(about).getNextStartedActivity()).setup().get();
        // The looper is idled first, so anything the protocol page posts during creation runs
        // before its URL is read.
        shadowOf(Looper.getMainLooper()).idle();
        page = shadowOf((WebView) protocol.findViewById(R.id.web_content)).getLastLoadedUrl();
        assertEquals(System.getProperty(HostRewriter.SETTING) + "/docs/license-mobile.html", page);
        assertTrue(BackendRule.fetch(page).contains("<h1>用户协议</h1>"));
    }

    @Test
    public void feedbackCarriesTheAddressFoundAtStart() throws Exception {
        TestDevice.prepare();
        // The start looks up the public address (through the backend, which answers the caller's).
        Robolectric.buildActivity(MainActivity.class).setup();
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // Clearing the extra info makes the loop below wait for a value set in this run.
        FeedbackAPI.setAppExtInfo(null);
        // Makes up to 200 passes of idle, a 20 ms sleep and another feedback click, because the
        // address lookup may finish after the first click.
        for (int i = 0; i < 200 && (FeedbackAPI.getAppExtInfo() == null || !FeedbackAPI.getAppExtInfo().has("ip")); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
            settings.findViewById(R.id.setting_feedback_button_id).performClick();
        }
        // The backend answers the caller's own address, so the value is expected to start with
        // 127.0.0.1.
        assertEquals("127.0.0.1 (17MON)", FeedbackAPI.getAppExtInfo().getString("ip"));
    }
}
