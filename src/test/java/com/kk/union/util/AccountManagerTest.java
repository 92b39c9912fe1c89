/*
 * Registers an AccountListener that records each callback with its login type. The test then
 * stores the login type qq and sends the login-success and logout actions through
 * LocalBroadcastManager. It expects exactly a login and then a logout, both carrying qq, and no
 * account-changed call.
 */
package com.kk.union.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** The login screens' broadcasts reach the account listeners with the stored login type. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AccountManagerTest {

    @Test
    public void loginAndLogoutBroadcastsReachListeners() {
        Context context = RuntimeEnvironment.getApplication();
        // Calls are kept in arrival order, so comparing toString() checks their order, their count
        // and that no changed entry appeared.
        final List<String> calls = new ArrayList<>();
        AccountManager.getInstance(context).addListener(new AccountManager.AccountListener() {
            @Override
            public void onLogin(String loginType) {
                calls.add("login " + loginType);
            }

            @Override
            public void onLogout(String loginType) {
                calls.add("logout " + loginType);
            }

            @Override
            public void onAccountChanged(String loginType) {
                calls.add("changed " + loginType);
            }
        });

        // Set before the broadcasts; the intents carry no type, so the qq the listener reports
        // comes from AppSettings.
        AppSettings.setLoginType(context, "qq");
        LocalBroadcastManager.getInstance(context).sendBroadcast(
                new Intent("com.kk.union.action.broadcast_param_login_success_getuserinfo"));
        LocalBroadcastManager.getInstance(context).sendBroadcast(
                new Intent("com.kk.union.action.broadcast_broadcast_logout"));
        // LocalBroadcastManager.sendBroadcast delivers through a handler on the main looper, so
        // nothing reaches the listener until the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("[login qq, logout qq]", calls.toString());
    }
}
