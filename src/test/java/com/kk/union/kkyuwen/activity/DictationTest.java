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
import android.widget.ListView;

import com.kk.union.R;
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

import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import backend.BackendRule;

/** J09: dictation of a lesson's characters, its settings and its result. */
@RunWith(RobolectricTestRunner.class)
public class DictationTest {

    @Rule
    public BackendRule backend = new BackendRule();

    /** The voice package lives on shared storage: removed again for the tests that follow. */
    @After
    public void removeVoicePackage() throws Exception {
        VoiceDatabase voice = VoiceDatabase.getInstance();
        voice.close();
        Files.deleteIfExists(Paths.get(voice.getDictDir() + voice.getDbFileName()));
    }

    @Test
    public void dictateChangeSettingsAndShowTheResult() throws Exception {
        KewenInfoActivity lesson = Robolectric.buildActivity(KewenInfoActivity.class,
                KewenInfoTest.firstLessonIntent()).setup().get();
        run(1500);
        // the voice package, where its download puts it
        VoiceDatabase voice = VoiceDatabase.getInstance();
        Files.copy(Paths.get("stubs/backend/files/cdn/dict/kkunion_voice.db"),
                Paths.get(voice.getDictDir() + voice.getDbFileName()), StandardCopyOption.REPLACE_EXISTING);
        ((ViewPager) lesson.findViewById(R.id.kewen_info_viewpager_id)).setCurrentItem(1);
        run(300);
        lesson.findViewById(R.id.kewen_info_write_page_start_dictation).performClick();
        Intent next = shadowOf(lesson).getNextStartedActivity();
        assertEquals(DictationActivity.class.getName(), next.getComponent().getClassName());
        ArrayList<Dictation> words = next.getParcelableArrayListExtra("words");
        assertEquals(4, words.size());

        DictationActivity dictation = Robolectric.buildActivity(DictationActivity.class, next).setup().get();
        run(2000);

        dictation.findViewById(R.id.dictation_setting).performClick();
        Dialog settings = ShadowDialog.getLatestDialog();
        settings.findViewById(R.id.btn_expression_count_two).performClick();
        settings.findViewById(R.id.dictation_setting_dialog_button_confirm).performClick();
        run(300);
        if (ShadowDialog.getLatestDialog() != settings) {
            // while playing, a new dictation is confirmed first
            ShadowDialog.getLatestDialog().findViewById(R.id.button_ok).performClick();
        }
        run(1500);
        assertEquals(2, DictationSettings.loadDictationConfig(dictation).expressionCount);

        dictation.findViewById(R.id.dictation_show_result).performClick();
        run(300);
        ListView result = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dictation_result_listview);
        List<String> shown = YuwenBookTest.rows(result);
        assertTrue(shown.toString(), shown.contains("床"));
        // the compound word of 床, one syllable over each character
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("前", "qián")));
        assertFalse(dictation.isFinishing());
    }
}
