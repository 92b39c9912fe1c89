/*
 * Drives MainActivity under Robolectric against the BackendRule stub server. Each step clicks a
 * bottom-tab button, then checks the button's selected state and which fragment the support
 * fragment manager shows. The first test logs out and walks Study Improve, Find and Mine. Find
 * first opens the identity screen, and Mine's header opens the login. Then one back press keeps
 * the activity and a second finishes it. The second test reads the English recommendation list
 * inside StudyImproveFragment's pager, changes the grade, and polls with titles until the list has
 * the expected length.
 */
package com.kk.union.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import com.kk.union.R;
import com.kk.union.TestDevice;
import com.kk.union.net.login.UserManager;
import com.kk.union.fragment.FindNewsFragment;
import com.kk.union.fragment.MineFragment;
import com.kk.union.fragment.StudyImproveFragment;
import com.kk.union.net.netbean.StudyImproveRecommendResp;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import backend.BackendRule;

/** The main screen's four tabs; Find asks for an identity first; back twice leaves. */
@RunWith(RobolectricTestRunner.class)
public class MainTabsTest {

    /**
     * As a JUnit rule the backend wraps each test, so the activities' network calls made in that
     * test reach it.
     */
    @Rule
    public BackendRule backend = new BackendRule();

    /**
     * idleFor moves the Robolectric clock 200 ms ahead and runs everything that comes due,
     * including delayed posts that a plain idle would leave queued.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    /**
     * Gives the visibility of the first fragment of that type in the manager. It gives false when
     * none is held, so a fragment never added counts as not shown.
     */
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
        // setup() runs create, start and resume and makes the window visible, so the tab buttons
        // and fragments exist before the first click.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();

        main.findViewById(R.id.main_study_improve_button).performClick();
        idle();
        assertTrue(main.findViewById(R.id.main_study_improve_button).isSelected());
        assertTrue(shown(main, StudyImproveFragment.class));

        // Without an identity, Find opens the identity screen first.
        main.findViewById(R.id.main_find_button).performClick();
        // Robolectric records the started intent but does not run the activity, so the test pops
        // the intent here and builds the identity screen from it.
        Intent identity = shadowOf(main).getNextStartedActivity();
        assertEquals(MineInfoEditIdentityActivity.class.getName(), identity.getComponent().getClassName());
        MineInfoEditIdentityActivity edit =
                Robolectric.buildActivity(MineInfoEditIdentityActivity.class, identity).setup().get();
        edit.findViewById(R.id.student_btn).performClick();
        idle();
        assertTrue(edit.isFinishing());
        // No result is handed back to main. Even so, the test expects Find to be selected and its
        // fragment shown once the student identity is picked.
        assertTrue(main.findViewById(R.id.main_find_button).isSelected());
        assertTrue(shown(main, FindNewsFragment.class));

        main.findViewById(R.id.main_mine_button).performClick();
        idle();
        // The Mine tab's selection is checked on its label view text_mine, not on the button that
        // was clicked.
        assertTrue(main.findViewById(R.id.text_mine).isSelected());
        assertTrue(shown(main, MineFragment.class));
        // Only one tab fragment is visible at a time, so leaving Find must hide its fragment.
        assertFalse(shown(main, FindNewsFragment.class));
        // signed out, a tap on the header's 点击登录 opens the login
        com.kk.union.kkyuwen.activity.ArticleTest.tap(main.findViewById(R.id.mine_nickname_text));
        idle();
        // The login screen is only started here, not built; its class name is enough to confirm
        // the header opened it.
        assertEquals(ThirdPartyLoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        main.onBackPressed();
        // The first back press must leave the activity running; only the second, checked next,
        // finishes it.
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void improveRecommendationsFollowTheGrade() throws Exception {
        TestDevice.prepare();
        UserManager.getInstance(org.robolectric.RuntimeEnvironment.getApplication()).logout();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.main_study_improve_button).performClick();
        idle();
        // Keeps the last StudyImproveFragment found in the manager's list.
        Fragment improve = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof StudyImproveFragment) {
                improve = f;
            }
        }
        // The fragment's root view holds finish_text and the grade buttons clicked below.
        View page = improve.getView();
        // The English page's recommendations.
        ListView list = (ListView) improve.getChildFragmentManager().findFragmentByTag(
                "android:switcher:" + R.id.study_improve_viewpager + ":0").getView().findViewById(R.id.study_yingyu_listview);

        // Each change waits for a list that differs from the last, so no earlier load is still on its way.
        assertEquals(Arrays.asList("Hello! 你好", "The Little Cat"), titles(list, 2));
        page.findViewById(R.id.finish_text).performClick();
        // Each grade change is finish_text followed by a grade button. With grade 5 the list is
        // expected to hold one title; going back to grade 2 brings back the two titles.
        page.findViewById(R.id.btn_grade5).performClick();
        assertEquals(Arrays.asList("Colours 颜色"), titles(list, 1));
        page.findViewById(R.id.finish_text).performClick();
        page.findViewById(R.id.btn_grade2).performClick();
        assertEquals(Arrays.asList("Hello! 你好", "The Little Cat"), titles(list, 2));
    }

    /** The titles the list shows once it shows that many (or after 10 s). */
    private static List<String> titles(ListView list, int count) throws Exception {
        // Rebuilt on every pass, so the returned list is the list's current state and never an
        // accumulation.
        List<String> titles = new ArrayList<>();
        // The limit is wall-clock time. Each pass also moves the looper clock 200 ms through idle.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            idle();
            titles.clear();
            for (int i = 0; i < list.getCount(); i++) {
                Object item = list.getItemAtPosition(i);
                // Only RecommendResource rows are counted; any other item in the adapter is
                // skipped.
                if (item instanceof StudyImproveRecommendResp.RecommendResource) {
                    titles.add(((StudyImproveRecommendResp.RecommendResource) item).getTitle());
                }
            }
            // Stops as soon as the count matches. For example, while waiting for 2 after grade 5
            // shows 1 title, it keeps looping. On timeout it returns whatever is shown, so the
            // caller's assertEquals reports the actual titles.
            if (titles.size() == count) {
                break;
            }
            Thread.sleep(10);
        }
        return titles;
    }
}
