package com.kk.union.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import com.kk.union.R;
import com.kk.union.TestDevice;
import com.kk.union.util.AppConfig;
import com.kk.union.util.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.RandomAccessFile;

/** J30: the settings (mobile-data voice, cache clearing) and the about pages. */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    @Test
    public void togglesVoiceAndClearsTheCache() throws Exception {
        TestDevice.prepare();
        File audio = new File(AppConfig.getCacheDir() + "temp_audio/a.mp3");
        audio.getParentFile().mkdirs();
        try (RandomAccessFile f = new RandomAccessFile(audio, "rw")) {
            f.setLength(3 * 1024 * 1024);
        }
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        TextView size = (TextView) activity.findViewById(R.id.clear_cache_size_text);
        assertNotEquals("0M", size.getText().toString());

        boolean before = AppSettings.isAutoPlayEnabled(activity);
        activity.findViewById(R.id.setting_mobile_voice_togglebutton_id).performClick();
        assertEquals(!before, AppSettings.isAutoPlayEnabled(activity));

        activity.findViewById(R.id.setting_clear_cache_button_id).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.button_ok).performClick();
        assertEquals("0M", size.getText().toString());
        assertFalse(audio.exists());
    }

    @Test
    public void opensAboutAndItsPages() {
        TestDevice.prepare();
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.setting_about_button_id).performClick();
        Intent next = shadowOf(settings).getNextStartedActivity();
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, next).setup().get();
        assertEquals("v" + AppConfig.appVersion, ((TextView) about.findViewById(R.id.about_version_tv_id)).getText().toString());

        about.findViewById(R.id.about_btn).performClick();
        Activity web = Robolectric.buildActivity(AboutWebActivity.class, shadowOf(about).getNextStartedActivity()).setup().get();
        assertEquals("http://about.example/index.html", shadowOf((WebView) web.findViewById(R.id.web_content)).getLastLoadedUrl());

        about.findViewById(R.id.protocol_btn).performClick();
        Activity protocol = Robolectric.buildActivity(UserProtocolActivity.class, shadowOf(about).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://docs.example/license-mobile.html", shadowOf((WebView) protocol.findViewById(R.id.web_content)).getLastLoadedUrl());
    }
}
