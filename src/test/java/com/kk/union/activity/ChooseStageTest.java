/*
 * Tests the choice screens one by one in Robolectric. Each test builds a screen from an intent,
 * clicks a row, and takes the intent that screen started through next(). That intent then builds
 * the following screen, so the extras asserted along the way (stage_id, grade_id, press_id) are
 * what passes between the screens. The press screens load their lists from the backend that
 * BackendRule runs, and pickFirstPress drives the main looper until they arrive. The profile path
 * returns its grade by local broadcast and closes both screens instead of opening another.
 */
package com.kk.union.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.kk.union.R;
import com.kk.union.TestDevice;
import com.kk.union.kkyingyuk.activity.ChooseEnglishBookActivity;
import com.kk.union.kkyuwen.activity.ChooseYuwenBookActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import backend.BackendRule;

/** Stage, grade, subject and press choice, as the shelf's add button starts it. */
@RunWith(RobolectricTestRunner.class)
public class ChooseStageTest {

    /**
     * Starts the backend for every test and points the app's hosts at it; the press screens need
     * it for their lists.
     */
    @Rule
    public BackendRule backend = new BackendRule();

    @Before
    public void setUp() {
        // Mounted external storage with free space before any screen is built.
        TestDevice.prepare();
    }

    /**
     * Takes the started intent off the shadow's queue, so each call sees the next one; if nothing
     * was started the intent is null and the assertion line throws.
     */
    private static Intent next(Activity activity, Class<?> expected) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * Builds a fresh row view from the adapter and clicks the view itself, so this only works for
     * lists whose adapter sets click listeners on its rows; the ListView's item click listener is
     * not involved.
     */
    private static void clickRow(Activity activity, int listId, int position) {
        ListView list = (ListView) activity.findViewById(listId);
        list.getAdapter().getView(position, null, list).performClick();
    }

    /** Waits for the press list from the backend and picks its first press. */
    private static String pickFirstPress(Activity press) throws Exception {
        ListView list = (ListView) press.findViewById(R.id.lv_choose_press);
        long end = System.currentTimeMillis() + 10000;
        // Waits for at least two entries, because position 0 is the header; after 10 s it goes on
        // and the lookup below fails instead.
        while ((list.getAdapter() == null || list.getAdapter().getCount() < 2) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Position 0 is the list header.
        TextView row = (TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.tv_name);
        String name = row.getText().toString();
        clickRow(press, R.id.lv_choose_press, 1);
        return name;
    }

    @Test
    public void yuwenShelfChoosesStageGradeAndPress() throws Exception {
        // StudyMainYuwenFragment's add button when no grade is known.
        Intent start = new Intent();
        // Stage 0 and flag false describe the shelf's case of no known grade and no profile edit;
        // subject 1 leads to the yuwen presses.
        start.putExtra("stage_id", 0);
        start.putExtra("param_user_class_flag", false);
        start.putExtra("subject_id", 1);
        ChooseStageActivity stage = Robolectric.buildActivity(ChooseStageActivity.class, start).setup().get();
        ListView stages = (ListView) stage.findViewById(R.id.lv_choose_study_stage);
        // Three stages are listed; clicking position 1 must start the grade screen with stage_id
        // 1.
        assertEquals(3, stages.getAdapter().getCount());
        shadowOf(stages).performItemClick(1);
        Intent gradeIntent = next(stage, ChooseGradeActivity.class);
        assertEquals(1, gradeIntent.getIntExtra("stage_id", -1));

        ChooseGradeActivity grade = Robolectric.buildActivity(ChooseGradeActivity.class, gradeIntent).setup().get();
        assertEquals(3, ((ListView) grade.findViewById(R.id.choose_grade_lv)).getAdapter().getCount());
        // Grade rows are clicked through clickRow, so the grade list's click handling sits on the
        // row views.
        clickRow(grade, R.id.choose_grade_lv, 1);
        Intent pressIntent = next(grade, ChooseYuwenPressActivity.class);
        // Row 1 under stage 1 must map to grade_id 8, and that grade is carried on to the book
        // screen below.
        assertEquals(8, pressIntent.getIntExtra("grade_id", -1));

        ChooseYuwenPressActivity press = Robolectric.buildActivity(ChooseYuwenPressActivity.class, pressIntent).setup().get();
        assertEquals("人教版", pickFirstPress(press));
        Intent book = next(press, ChooseYuwenBookActivity.class);
        // The first press comes back as press_id 1, and the grade chosen two screens earlier is
        // still attached.
        assertEquals(1, book.getIntExtra("press_id", -1));
        assertEquals(8, book.getIntExtra("grade_id", -1));
    }

    @Test
    public void englishAboveGradeSixHasNoPress() {
        Intent start = new Intent();
        start.putExtra("stage_id", 1);
        start.putExtra("subject_id", 2);
        ChooseGradeActivity grade = Robolectric.buildActivity(ChooseGradeActivity.class, start).setup().get();
        clickRow(grade, R.id.choose_grade_lv, 0);
        NoPressActivity none = Robolectric.buildActivity(NoPressActivity.class, next(grade, NoPressActivity.class)).setup().get();
        // The back image must close that screen.
        none.findViewById(R.id.image_back).performClick();
        assertTrue(none.isFinishing());
    }

    @Test
    public void subjectScreenOpensTheEnglishPresses() throws Exception {
        Intent start = new Intent();
        start.putExtra("stage_id", 0);
        start.putExtra("grade_id", 3);
        ChooseSubjetActivity subject = Robolectric.buildActivity(ChooseSubjetActivity.class, start).setup().get();
        // Row 1 of the subject list opens the English presses, and the grade given at the start
        // (3) must pass through unchanged to the presses and then to the books.
        shadowOf((ListView) subject.findViewById(R.id.lv_choose_subject)).performItemClick(1);
        Intent pressIntent = next(subject, ChooseEnglishPressActivity.class);
        assertEquals(3, pressIntent.getIntExtra("grade_id", -1));

        ChooseEnglishPressActivity press = Robolectric.buildActivity(ChooseEnglishPressActivity.class, pressIntent).setup().get();
        assertEquals("人教版", pickFirstPress(press));
        assertEquals(3, next(press, ChooseEnglishBookActivity.class).getIntExtra("grade_id", -1));
    }

    @Test
    public void profileGradeComesBackAndClosesTheChoice() {
        // MineInfoEditActivity's grade row: pick a class, no press screen.
        final int[] chosen = {-1};
        // Registered before any click so the broadcast sent by the grade screen is caught; a
        // one-element array lets the inner class write the result.
        LocalBroadcastManager.getInstance(org.robolectric.RuntimeEnvironment.getApplication()).registerReceiver(
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        chosen[0] = intent.getIntExtra("param_user_class", -1);
                    }
                }, new IntentFilter("com.kk.union.action.broadcast_update_user_info_class"));
        Intent start = new Intent();
        start.putExtra("stage_id", 0);
        // Flag true takes the profile path, where the chosen grade is returned rather than leading
        // on to presses.
        start.putExtra("param_user_class_flag", true);
        ChooseStageActivity stage = Robolectric.buildActivity(ChooseStageActivity.class, start).setup().get();
        // Stage position 2 then grade row 2 must yield class 12.
        shadowOf((ListView) stage.findViewById(R.id.lv_choose_study_stage)).performItemClick(2);
        ChooseGradeActivity grade = Robolectric.buildActivity(ChooseGradeActivity.class,
                next(stage, ChooseGradeActivity.class)).setup().get();
        clickRow(grade, R.id.choose_grade_lv, 2);
        // LocalBroadcastManager delivers through the main looper, so it must run before the
        // receiver has written chosen.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(12, chosen[0]);
        // The profile path starts nothing after the grade screen and finishes both the grade and
        // stage screens.
        assertEquals(null, shadowOf(grade).getNextStartedActivity());
        assertTrue(grade.isFinishing());
        assertTrue(stage.isFinishing());
    }
}
