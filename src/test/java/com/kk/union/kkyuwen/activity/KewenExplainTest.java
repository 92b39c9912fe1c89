/*
 * Opens the first lesson of book 101 online, clicks its detail button and checks the explanation
 * screen. The screen must have two pages titled 诗意 and 生字, a heading made of the lesson title and
 * the yuwen_kewen_explains string, and the poem's explanation text.
 */
package com.kk.union.kkyuwen.activity;

import static com.kk.union.kkyuwen.activity.YuwenBookTest.run;
import static com.kk.union.kkyuwen.activity.YuwenBookTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.kk.union.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import backend.BackendRule;

/** The lesson's explanation, opened from the lesson's detail button. */
@RunWith(RobolectricTestRunner.class)
public class KewenExplainTest {

    @Rule
    public BackendRule backend = new BackendRule();

    @Test
    public void explanationPagesOfTheLesson() throws Exception {
        KewenInfoActivity lesson = Robolectric.buildActivity(KewenInfoActivity.class,
                KewenInfoTest.firstLessonIntent()).setup().get();
        run(1500);
        View detail = lesson.findViewById(R.id.kewen_info_detail_info_btn);
        // The detail button must be visible for this lesson before the click, since performClick
        // fires on a hidden view as well.
        assertEquals(View.VISIBLE, detail.getVisibility());
        detail.performClick();
        Intent next = shadowOf(lesson).getNextStartedActivity();
        assertEquals(KewenExplainInfoActivity.class.getName(), next.getComponent().getClassName());

        KewenExplainInfoActivity explain = Robolectric.buildActivity(KewenExplainInfoActivity.class, next).setup().get();
        run(1500);
        ViewPager pager = (ViewPager) explain.findViewById(R.id.kewen_explain_info_viewpager_id);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals("诗意", pager.getAdapter().getPageTitle(0));
        assertEquals("生字", pager.getAdapter().getPageTitle(1));
        List<String> shown = texts(explain.getWindow().getDecorView());
        // The heading joins the title and the resource string with one space; reading the string
        // from resources keeps the check independent of its wording.
        assertTrue(shown.toString(), shown.contains("静夜思 " + explain.getString(R.string.yuwen_kewen_explains)));
        assertTrue(shown.toString(), shown.toString().contains("明亮的月光洒在床前"));
    }
}
