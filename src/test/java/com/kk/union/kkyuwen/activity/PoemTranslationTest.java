package com.kk.union.kkyuwen.activity;

import static com.kk.union.kkyuwen.activity.YuwenBookTest.run;
import static com.kk.union.kkyuwen.activity.YuwenBookTest.texts;
import static org.junit.Assert.assertEquals;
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

/** J08: a poem lesson's translation, verse by verse and all at once. */
@RunWith(RobolectricTestRunner.class)
public class PoemTranslationTest {

    @Rule
    public BackendRule backend = new BackendRule();

    @Test
    public void allTranslationsFromTheLesson() throws Exception {
        KewenInfoActivity lesson = Robolectric.buildActivity(KewenInfoActivity.class,
                KewenInfoTest.firstLessonIntent()).setup().get();
        run(1500);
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
                KewenInfoTest.firstLessonIntent()).setup().get();
        run(1500);
        lesson.findViewById(R.id.kewen_info_translation_btn).performClick();
        Intent intent = new Intent().putExtras(shadowOf(lesson).getNextStartedActivity().getExtras());

        KewenPoemTranslationActivity verses = Robolectric.buildActivity(KewenPoemTranslationActivity.class, intent)
                .setup().get();
        run(1500);
        List<String> shown = texts(verses.getWindow().getDecorView());
        assertTrue(shown.toString(), shown.contains("举头望明月，低头思故乡。"));
        verses.findViewById(R.id.poem_translate_next_btn).performClick();
        run(300);
        assertEquals("抬头望着天上的明月，低头思念远方的家乡。",
                ((TextView) verses.findViewById(R.id.poem_translate_content)).getText().toString());
        verses.findViewById(R.id.poem_translate_all_btn).performClick();
        Intent all = shadowOf(verses).getNextStartedActivity();
        assertEquals(KewenPoemTranslationAllActivity.class.getName(), all.getComponent().getClassName());
        assertEquals(1, all.getIntExtra("param_poem_line", -1));
    }
}
