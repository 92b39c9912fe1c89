/*
 * Checks the poem translation screens opened from a lesson's translation button. The
 * whole-translation screen must show verses, translations and the author, and clicking a verse
 * there opens the verse-by-verse screen. The second test also dismisses the three first-visit
 * guides one tap each and steps to the next verse. It then checks that the 全部 button reopens the
 * whole translation at the verse now shown.
 */
package com.kk.union.kkyuwen.activity;

import static com.kk.union.kkyuwen.activity.YuwenBookTest.run;
import static com.kk.union.kkyuwen.activity.YuwenBookTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.kk.union.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import backend.BackendRule;

/** A poem lesson's translation, verse by verse and all at once. */
@RunWith(RobolectricTestRunner.class)
public class PoemTranslationTest {

    @Rule
    public BackendRule backend = new BackendRule();

    @Test
    public void allTranslationsFromTheLesson() throws Exception {
        KewenInfoActivity lesson = Robolectric.buildActivity(KewenInfoActivity.class,
                KewenInfoTest.firstLessonIntent()).setup().get();
        run(1500);
        // The click only records the started intent; the translation activity is built from it
        // separately.
        lesson.findViewById(R.id.kewen_info_translation_btn).performClick();
        Intent next = shadowOf(lesson).getNextStartedActivity();
        assertEquals(KewenPoemTranslationAllActivity.class.getName(), next.getComponent().getClassName());

        KewenPoemTranslationAllActivity all = Robolectric.buildActivity(KewenPoemTranslationAllActivity.class, next)
                .setup().get();
        run(1500);
        List<String> shown = texts(all.getWindow().getDecorView());
        assertTrue(shown.toString(), shown.contains("床前明月光，疑是地上霜。"));
        assertTrue(shown.toString(), shown.contains("明亮的月光洒在床前，好像地上泛起了一层白霜。"));
        assertTrue(shown.toString(), shown.contains("李白"));
    }

    @Test
    public void verseByVerseThenAll() throws Exception {
        KewenInfoActivity lesson = Robolectric.buildActivity(KewenInfoActivity.class,
                KewenInfoTest.lessonIntent(3)).setup().get();
        run(1500);
        lesson.findViewById(R.id.kewen_info_translation_btn).performClick();
        KewenPoemTranslationAllActivity all = Robolectric.buildActivity(KewenPoemTranslationAllActivity.class,
                shadowOf(lesson).getNextStartedActivity()).setup().get();
        run(1500);
        // a verse of the whole translation opens the verse-by-verse screen on it
        ArticleTest.find(all.getWindow().getDecorView(), "春眠不觉晓，处处闻啼鸟。").performClick();
        Intent intent = shadowOf(all).getNextStartedActivity();
        assertEquals(KewenPoemTranslationActivity.class.getName(), intent.getComponent().getClassName());

        KewenPoemTranslationActivity verses = Robolectric.buildActivity(KewenPoemTranslationActivity.class, intent)
                .setup().get();
        run(1500);
        assertEquals(View.VISIBLE, verses.findViewById(R.id.poem_translate_layout).getVisibility());
        TextView translation = (TextView) verses.findViewById(R.id.poem_translate_content);
        assertEquals("春天睡得香甜，不知不觉天就亮了，到处都能听到鸟儿的叫声。", translation.getText().toString());
        // first visit: each guide shows its words while it is up, and a tap hides it
        View root = verses.getWindow().getDecorView();
        // Each guide must be on screen before its tap and gone after it, in this order; a tap
        // anywhere on the root is enough to dismiss it.
        for (String guide : new String[] {"点击诗句，查看译文", "左右滑动，切换诗句", "点击“全部”，查看全部译文"}) {
            assertTrue(texts(root).toString(), texts(root).contains(guide));
            ArticleTest.tap(root);
            run(300);
            assertFalse(texts(root).contains(guide));
        }
        // the next tap acts
        ArticleTest.tap(verses.findViewById(R.id.poem_translate_next_btn));
        run(300);
        assertEquals("想起昨夜的风雨声，不知道有多少花被吹落了。", translation.getText().toString());
        verses.findViewById(R.id.poem_translate_all_btn).performClick();
        Intent again = shadowOf(verses).getNextStartedActivity();
        assertEquals(KewenPoemTranslationAllActivity.class.getName(), again.getComponent().getClassName());
        // Lines count from 0: one step past verse 0 gives 1, and the default -1 would show a
        // missing extra.
        assertEquals(1, again.getIntExtra("param_poem_line", -1));
    }
}
