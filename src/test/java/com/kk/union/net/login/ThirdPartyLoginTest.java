package com.kk.union.net.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** QQ and Weibo login: the SDK's answer reaches the app's login listener. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ThirdPartyLoginTest {

    private static AbstractThirdPartyLogin.onThirdPartyLoginStateListener record(final List<String> calls) {
        return new AbstractThirdPartyLogin.onThirdPartyLoginStateListener() {
            @Override
            public void loginSuccess(String type, String userID, String accessToken) {
                calls.add(type + "|" + userID + "|" + accessToken);
            }

            @Override
            public void loginError(String s) {
                calls.add("error|" + s);
            }

            @Override
            public void loginCancel(String s) {
                calls.add("cancel|" + s);
            }
        };
    }

    @Test
    public void qqLoginReportsOpenidAndToken() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> calls = new ArrayList<String>();
        QQLogin login = new QQLogin(activity);
        login.setOnLoginStateListener(record(calls));
        login.doLogin(activity);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, calls.size());
        String[] parts = calls.get(0).split("\\|");
        assertEquals("qq", parts[0]);
        assertTrue(parts[1].length() > 0 && parts[2].length() > 0);
        login.doLogout();
    }

    @Test
    public void weiboLoginReportsUidAndToken() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> calls = new ArrayList<String>();
        WeiboLogin login = new WeiboLogin();
        login.setOnLoginStateListener(record(calls));
        login.doLogin(activity);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, calls.size());
        String[] parts = calls.get(0).split("\\|");
        assertEquals("sina", parts[0]);
        assertTrue(parts[1].length() > 0 && parts[2].startsWith("2.00"));
    }
}
