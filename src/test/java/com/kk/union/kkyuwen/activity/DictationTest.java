/*
 * Walks dictation from the Study tab's 听写 button to the result dialog. A lesson of book 105 is
 * opened first; then the main screen's button leads through that book's catalog to its first
 * lesson, whose write page hands the lesson's words to DictationActivity. The voice database is
 * copied to where its download would put it and deleted after each test. Playback lengths come
 * from ShadowMediaPlayer's info provider, so spoken prompts finish within the waits.
 */
package com.kk.union.kkyuwen.activity;

import static com.kk.union.kkyuwen.activity.YuwenBookTest.run;
import static com.kk.union.kkyuwen.activity.YuwenBookTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import com.kk.union.R;
import com.kk.union.activity.MainActivity;
import com.kk.union.kkdict.voice.VoiceDatabase;
import com.kk.union.kkyuwen.entity.Dictation;
import com.kk.union.kkyuwen.storage.DictationSettings;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import backend.BackendRule;

/** Dictation of a lesson's characters, its settings and its result. */
@RunWith(RobolectricTestRunner.class)
public class DictationTest {

    @Rule
    public BackendRule backend = new BackendRule();

    /** The voice package lives on shared storage: removed again for the tests that follow. */
    @After
    public void removeVoicePackage() throws Exception {
        // The database is closed first so its file is no longer open when deleted; the path is the
        // same directory and file name the test copies into.
        VoiceDatabase voice = VoiceDatabase.getInstance();
        voice.close();
        Files.deleteIfExists(Paths.get(voice.getDictDir() + voice.getDbFileName()));
    }

    /** 春晓 of book 105 opened online, then the Study tab's 听写 button: book 105's lessons, then its first lesson. */
    private static Intent firstLessonOfTheDictationButton() throws Exception {
        // Opening 春晓 of book 105 comes before the main screen is built. The asserts that follow
        // check that the button then targets book 105, with from 2 where the lesson intents of
        // KewenInfoTest use 1.
        Robolectric.buildActivity(KewenInfoActivity.class, KewenInfoTest.lessonIntent(105, 3)).setup();
        run(1500);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        run(1000);
        main.findViewById(R.id.yuwen_listen_btn).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The defaults 1 and 0 differ from the expected values, so a missing extra fails the
        // check.
        assertEquals(2, intent.getIntExtra("from", 1));
        assertEquals(105, intent.getIntExtra("book_Id", 0));
        BookCatalogActivity catalog = Robolectric.buildActivity(BookCatalogActivity.class, intent).setup().get();
        run(1000);
        ListView list = (ListView) catalog.findViewById(R.id.book_catalog_list_content);
        List<String> shown = YuwenBookTest.rows(list);
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("五年级下册", "第一单元", "静夜思", "春晓")));
        // Row 0 is the header, 1 the unit heading, 2 the first lesson.
        list.getAdapter().getView(2, null, list).performClick();
        return shadowOf(catalog).getNextStartedActivity();
    }

    @Test
    public void dictateChangeSettingsAndShowTheResult() throws Exception {
        KewenInfoActivity lesson = Robolectric.buildActivity(KewenInfoActivity.class,
                firstLessonOfTheDictationButton()).setup().get();
        run(1500);
        // the voice package, where its download puts it
        VoiceDatabase voice = VoiceDatabase.getInstance();
        // REPLACE_EXISTING lets the copy succeed even if an earlier run left the file behind.
        Files.copy(Paths.get("stubs/backend/files/cdn/dict/kkunion_voice.db"),
                Paths.get(voice.getDictDir() + voice.getDbFileName()), StandardCopyOption.REPLACE_EXISTING);
        ((ViewPager) lesson.findViewById(R.id.kewen_info_viewpager_id)).setCurrentItem(1);
        run(300);
        lesson.findViewById(R.id.kewen_info_write_page_start_dictation).performClick();
        Intent next = shadowOf(lesson).getNextStartedActivity();
        assertEquals(DictationActivity.class.getName(), next.getComponent().getClassName());
        ArrayList<Dictation> words = next.getParcelableArrayListExtra("words");
        // The lesson's four words go to DictationActivity as a parcelable list.
        assertEquals(4, words.size());

        // the greeting and end prompt play as short sounds
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        // With every clip 300 ms long and no preparation delay, the two seconds of run let the
        // opening prompt finish.
        DictationActivity dictation = Robolectric.buildActivity(DictationActivity.class, next).setup().get();
        run(2000);

        // the controls are on the screen: tapped through the window
        ArticleTest.tap(dictation.findViewById(R.id.dictation_setting));
        run(300);
        // The latest dialog after the tap is the settings dialog; two expressions are chosen and
        // confirmed.
        Dialog settings = ShadowDialog.getLatestDialog();
        settings.findViewById(R.id.btn_expression_count_two).performClick();
        settings.findViewById(R.id.dictation_setting_dialog_button_confirm).performClick();
        run(300);
        // Comparing identity tells whether confirming raised a second dialog; when none appeared,
        // the setting was applied at once.
        if (ShadowDialog.getLatestDialog() != settings) {
            // while playing, a new dictation is confirmed first
            ShadowDialog.getLatestDialog().findViewById(R.id.button_ok).performClick();
        }
        run(1500);
        // The count is read back from the stored settings, so this checks it was saved and not
        // only shown.
        assertEquals(2, DictationSettings.loadDictationConfig(dictation).expressionCount);

        // 下一个 up to the end of the dictation, then the end row's 查看答案
        View start = dictation.findViewById(R.id.dictation_start_dictation);
        // The start control is tapped only when shown, so the test holds whether or not dictation
        // began by itself.
        if (start.getVisibility() == View.VISIBLE) {
            ArticleTest.tap(start);
            run(1500);
        }
        View endRow = dictation.findViewById(R.id.dictation_end_prompt);
        // At most 20 taps bound the loop; four words need far fewer, and the assert below reports
        // a dictation that never reached its end row.
        for (int i = 0; i < 20 && endRow.getVisibility() != View.VISIBLE; i++) {
            ArticleTest.tap(dictation.findViewById(R.id.dictation_next));
            run(1500);
        }
        assertEquals(View.VISIBLE, endRow.getVisibility());
        ArticleTest.tap(dictation.findViewById(R.id.dictation_show_result));
        run(300);
        ListView result = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dictation_result_listview);
        List<String> shown = YuwenBookTest.rows(result);
        assertTrue(shown.toString(), shown.contains("床"));
        // the compound word of 床, one syllable over each character
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("前", "qián")));
        // Showing the result leaves the activity running.
        assertFalse(dictation.isFinishing());
    }
}
