package com.kk.union.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.kk.union.R;
import com.kk.union.TestDevice;
import com.kk.union.net.login.UserManager;
import com.kk.union.fragment.FindNewsFragment;
import com.kk.union.fragment.MineFragment;
import com.kk.union.fragment.StudyImproveFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import backend.BackendRule;

/** The main screen's four tabs; Find asks for an identity first; back twice leaves. */
@RunWith(RobolectricTestRunner.class)
public class MainTabsTest {

    @Rule
    public BackendRule backend = new BackendRule();

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    private static boolean shown(MainActivity main, Class<?> type) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return f.isVisible();
            }
        }
        return false;
    }

    @Test
    public void tabsFindWithIdentityAndBackTwice() throws Exception {
        TestDevice.prepare();
        // Logged out (the account is kept per process; another test may have logged in).
        UserManager.getInstance(org.robolectric.RuntimeEnvironment.getApplication()).logout();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();

        main.findViewById(R.id.main_study_improve_button).performClick();
        idle();
        assertTrue(main.findViewById(R.id.main_study_improve_button).isSelected());
        assertTrue(shown(main, StudyImproveFragment.class));

        // Without an identity, Find opens the identity screen first.
        main.findViewById(R.id.main_find_button).performClick();
        Intent identity = shadowOf(main).getNextStartedActivity();
        assertEquals(MineInfoEditIdentityActivity.class.getName(), identity.getComponent().getClassName());
        MineInfoEditIdentityActivity edit =
                Robolectric.buildActivity(MineInfoEditIdentityActivity.class, identity).setup().get();
        edit.findViewById(R.id.student_btn).performClick();
        idle();
        assertTrue(edit.isFinishing());
        assertTrue(main.findViewById(R.id.main_find_button).isSelected());
        assertTrue(shown(main, FindNewsFragment.class));

        main.findViewById(R.id.main_mine_button).performClick();
        idle();
        assertTrue(main.findViewById(R.id.text_mine).isSelected());
        assertTrue(shown(main, MineFragment.class));
        assertFalse(shown(main, FindNewsFragment.class));

        main.onBackPressed();
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }
}
