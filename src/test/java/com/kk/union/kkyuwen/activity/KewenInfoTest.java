package com.kk.union.kkyuwen.activity;

import static com.kk.union.kkyuwen.activity.YuwenBookTest.rows;
import static com.kk.union.kkyuwen.activity.YuwenBookTest.run;
import static com.kk.union.kkyuwen.activity.YuwenBookTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.kk.union.R;
import com.kk.union.TestDevice;
import com.kk.union.kkdict.charlookup.DictDatabase;
import com.kk.union.kkyuwen.entity.LocalRecordInfo;
import com.kk.union.kkyuwen.entity.Word;
import com.kk.union.provider.LocalRecordTable;
import com.kk.union.kkyuwen.view.HanziDialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;

import backend.BackendRule;

/** J06: a lesson opened from the catalog: its tabs, and the character dialog. */
@RunWith(RobolectricTestRunner.class)
public class KewenInfoTest {

    @Rule
    public BackendRule backend = new BackendRule();

    /** Opens book 101's catalog online and taps its first lesson; returns the lesson's intent. */
    static Intent firstLessonIntent() throws Exception {
        TestDevice.prepare();
        Intent intent = new Intent().putExtra("book_Id", 101).putExtra("from", 1);
        BookCatalogActivity catalog = Robolectric.buildActivity(BookCatalogActivity.class, intent).setup().get();
        run(1500);
        ListView list = (ListView) catalog.findViewById(R.id.book_catalog_list_content);
        // Row 0 is the header, 1 the unit heading, 2 the first lesson.
        list.getAdapter().getView(2, null, list).performClick();
        Intent next = shadowOf(catalog).getNextStartedActivity();
        assertEquals(KewenInfoActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    @Test
    public void lessonTabsTextAndCharacterDialog() throws Exception {
        KewenInfoActivity lesson = Robolectric.buildActivity(KewenInfoActivity.class, firstLessonIntent()).setup().get();
        run(1500);
        ViewPager pager = (ViewPager) lesson.findViewById(R.id.kewen_info_viewpager_id);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals("课文", pager.getAdapter().getPageTitle(0));
        assertEquals("会写", pager.getAdapter().getPageTitle(1));
        assertEquals("会读", pager.getAdapter().getPageTitle(2));
        List<String> shown = texts(lesson.getWindow().getDecorView());
        assertTrue(shown.toString(), shown.contains("床前明月光，疑是地上霜。"));
        assertTrue(shown.toString(), shown.contains("朗读"));
        // the poem's translation button shows for poems
        assertEquals(View.VISIBLE, lesson.findViewById(R.id.kewen_info_translation_btn).getVisibility());

        pager.setCurrentItem(1);
        run(300);
        List<String> write = texts(lesson.getWindow().getDecorView());
        assertTrue(write.toString(), write.contains("chuáng"));

        // the bundled dictionary, as the start copies it
        DictDatabase dict = DictDatabase.getInstance();
        Files.copy(Paths.get("src/main/assets/kkunion_zidian.db"),
                Paths.get(dict.getDictDirectory(), dict.getDbFileName()), StandardCopyOption.REPLACE_EXISTING);
        new HanziDialog(lesson).show(new Word("大"));
        run(1500);
        TextView big = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.hanzi_dialog_text_big_word);
        assertNotNull(big);
        assertEquals("大", big.getText().toString());
        dict.close();
        Files.delete(Paths.get(dict.getDictDirectory(), dict.getDbFileName()));
    }

    @Test
    public void recordTheTextAloud() throws Exception {
        KewenInfoActivity lesson = Robolectric.buildActivity(KewenInfoActivity.class, firstLessonIntent()).setup().get();
        run(1500);
        View root = lesson.getWindow().getDecorView();
        ArticleTest.find(root, "录音").performClick();
        run(500);
        ArticleTest.find(root, "停止录音").performClick();
        run(300);
        List<LocalRecordInfo> records = LocalRecordTable.getRecordsByKewenId(lesson, 1001);
        assertEquals(1, records.size());
        assertEquals("静夜思", records.get(0).rename);
        assertTrue(new File(records.get(0).localFile).exists());
    }
}
