/*
 * Tests login through each third-party button against the account server that BackendRule runs.
 * Each test also covers logout in the settings, keeping a stored login when the nickname changes,
 * and sending an identity chosen before login. login resets the device, logs any user out, opens
 * the login screen, clicks one button and waits in awaitFinish, which runs the main looper until
 * the screen finishes. The WeChat test passes the intent the button started to WXEntryActivity,
 * which swaps the code for a token on its own thread, so awaitFinish's polling also covers that
 * thread. Results are read back from UserManager, AppSettings and the latest toast.
 */
package com.kk.union.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.kk.union.R;
import com.kk.union.TestDevice;
import com.kk.union.net.login.ThirdPartyLoginRet;
import com.kk.union.net.login.UserManager;
import com.kk.union.user.IdentityPrefs;
import com.kk.union.user.UserIdentityUpdater;
import com.kk.union.util.AppSettings;
import com.kk.union.wxapi.WXEntryActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.BackendRule;

/** Login through the QQ, WeChat and Weibo stand-ins and the account server, logout in the settings. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * A fresh backend for each test, so the accounts it returns don't carry over.
     */
    @Rule
    public BackendRule backend = new BackendRule();

    /**
     * Logs out first, so each test starts from no stored login whatever an earlier test left.
     */
    private static ThirdPartyLoginActivity login(int button) throws Exception {
        TestDevice.prepare();
        UserManager.getInstance(RuntimeEnvironment.getApplication()).logout();
        ThirdPartyLoginActivity activity = Robolectric.buildActivity(ThirdPartyLoginActivity.class).setup().get();
        // The progress indicator is hidden before any button is pressed.
        assertEquals(View.GONE, activity.findViewById(R.id.login_loading_progress).getVisibility());
        activity.findViewById(button).performClick();
        return awaitFinish(activity);
    }

    private static ThirdPartyLoginActivity awaitFinish(ThirdPartyLoginActivity activity) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        // Stops after 10 s even if the screen never finishes; the assertions then report the
        // failure.
        while (!activity.isFinishing() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // One more idle runs what finishing posted, such as the toast and saved settings the tests
        // read next.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void logsInWithQqAndOutInTheSettings() throws Exception {
        login(R.id.qq_login_btn);
        assertTrue(UserManager.isLogined());
        assertEquals("小明", UserManager.getInstance(RuntimeEnvironment.getApplication()).getUserInfo().getNickname());
        assertEquals("qq", AppSettings.getLoginType(RuntimeEnvironment.getApplication()));
        // A successful login shows the success toast.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.login_success), ShadowToast.getTextOfLatestToast());

        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        View logout = settings.findViewById(R.id.logout_btn);
        assertEquals(View.VISIBLE, logout.getVisibility());
        // Logout asks first, so the dialog's OK button is pressed to go through with it.
        logout.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.button_ok).performClick();
        // Runs the main looper so the logout and the button's hiding take effect before the
        // checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(UserManager.isLogined());
        assertEquals(View.GONE, logout.getVisibility());
    }

    @Test
    public void logsInWithWeibo() throws Exception {
        login(R.id.weibo_login_btn);
        assertTrue(UserManager.isLogined());
        assertEquals("王老师", UserManager.getInstance(RuntimeEnvironment.getApplication()).getUserInfo().getNickname());
        // The token stored for the user must be the one the server returned for this account.
        assertEquals("token-sina-10003", UserManager.getInstance(RuntimeEnvironment.getApplication()).getUserInfo().getToken());
    }

    @Test
    public void aNicknameHoldingAKeyNameKeepsTheLoginOnReload() throws Exception {
        login(R.id.qq_login_btn);
        ThirdPartyLoginRet.LoginUserInfo info = new ThirdPartyLoginRet.LoginUserInfo(RuntimeEnvironment.getApplication());
        info.setNickname("token君");
        info.saveUserInfo();
        ThirdPartyLoginRet.LoginUserInfo reloaded = new ThirdPartyLoginRet.LoginUserInfo(RuntimeEnvironment.getApplication());
        assertEquals("token君", reloaded.getNickname());
        assertEquals(info.getToken(), reloaded.getToken());
        assertEquals(info.getKkssid(), reloaded.getKkssid());
    }

    @Test
    public void logsInWithWechat() throws Exception {
        TestDevice.prepare();
        UserManager.getInstance(RuntimeEnvironment.getApplication()).logout();
        ThirdPartyLoginActivity activity = Robolectric.buildActivity(ThirdPartyLoginActivity.class).setup().get();
        activity.findViewById(R.id.wx_login_btn).performClick();
        // The WeChat button's request comes back as an intent for WXEntryActivity, taken from the
        // application's queue of started activities.
        Intent answer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WXEntryActivity.class.getName(), answer.getComponent().getClassName());
        // WXEntryActivity handles the answer in onCreate and finishes at once, leaving the token
        // exchange on its own thread.
        assertTrue(Robolectric.buildActivity(WXEntryActivity.class, answer).setup().get().isFinishing());
        awaitFinish(activity);
        assertTrue(UserManager.isLogined());
        assertEquals("小红", UserManager.getInstance(RuntimeEnvironment.getApplication()).getUserInfo().getNickname());
        assertEquals("weixin", AppSettings.getLoginType(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void sendsTheIdentityChosenBeforeLoginToTheAccount() throws Exception {
        // Identity 2 is saved before login, so the login must pass it on to the account.
        IdentityPrefs.saveIdentity(RuntimeEnvironment.getApplication(), 2);
        login(R.id.qq_login_btn);
        // A login with a saved identity starts UserIdentityUpdater, which Robolectric only queues.
        Intent update = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(UserIdentityUpdater.class.getName(), update.getComponent().getClassName());
        // Runs the service's work by hand, since Robolectric does not run started services by
        // itself.
        Robolectric.buildIntentService(UserIdentityUpdater.class, update).create().handleIntent();
        UserManager users = UserManager.getInstance(RuntimeEnvironment.getApplication());
        long end = System.currentTimeMillis() + 10000;
        // Polls until the identity reaches the user info, for at most 10 s; the assertion then
        // shows the failure.
        while (users.getUserInfo().getIdentity() != 2 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertEquals(2, users.getUserInfo().getIdentity());
    }
}
