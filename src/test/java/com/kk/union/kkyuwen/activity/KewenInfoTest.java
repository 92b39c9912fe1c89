/*
 * Opens lessons from a book's online catalog and checks the lesson screen: its three tabs and
 * their text, the character dialog raised by touching the text, sharing through the weixin entry,
 * and recording the text aloud. The lessonIntent helpers, which the other lesson tests also use,
 * build the catalog activity, click a lesson row and return the started intent. Each test
 * therefore builds KewenInfoActivity from what the catalog really sends. Database files a test
 * copies onto device storage are closed and deleted within that test.
 */
package com.kk.union.kkyuwen.activity;

import static com.kk.union.kkyuwen.activity.YuwenBookTest.rows;
import static com.kk.union.kkyuwen.activity.YuwenBookTest.run;
import static com.kk.union.kkyuwen.activity.YuwenBookTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.kk.union.R;
import com.kk.union.TestDevice;
import com.kk.union.kkdict.charlookup.DictDatabase;
import com.kk.union.kkyuwen.entity.LocalRecordInfo;
import com.kk.union.media.AudioRecorder;
import com.kk.union.provider.LocalRecordTable;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;

import backend.BackendRule;

/** A lesson opened from the catalog: its tabs, and the character dialog. */
@RunWith(RobolectricTestRunner.class)
public class KewenInfoTest {

    @Rule
    public BackendRule backend = new BackendRule();

    /** Opens book 101's catalog online and taps its first lesson; returns the lesson's intent. */
    static Intent firstLessonIntent() throws Exception {
        // Row 2 is the first lesson, after the header and the unit heading.
        return lessonIntent(2);
    }

    static Intent lessonIntent(int row) throws Exception {
        // Fixed to book 101, so lessonIntent(3) opens 春晓 of that book.
        return lessonIntent(101, row);
    }

    /** The intent of the lesson in list row {@code row} (2 静夜思, 3 春晓) of {@code book}'s catalog online. */
    static Intent lessonIntent(int book, int row) throws Exception {
        TestDevice.prepare();
        // from 1 is the value YuwenBookTest uses for a catalog opened from the book list.
        Intent intent = new Intent().putExtra("book_Id", book).putExtra("from", 1);
        BookCatalogActivity catalog = Robolectric.buildActivity(BookCatalogActivity.class, intent).setup().get();
        run(1500);
        ListView list = (ListView) catalog.findViewById(R.id.book_catalog_list_content);
        // Row 0 is the header, 1 the unit heading, 2 the first lesson.
        list.getAdapter().getView(row, null, list).performClick();
        Intent next = shadowOf(catalog).getNextStartedActivity();
        // The lesson row must start KewenInfoActivity; its intent is returned unbuilt, so callers
        // choose how to build the activity.
        assertEquals(KewenInfoActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void lessonTabsTextAndCharacterDialog() throws Exception {
        ActivityController<KewenInfoActivity> controller = Robolectric.buildActivity(KewenInfoActivity.class, firstLessonIntent()).setup();
        KewenInfoActivity lesson = controller.get();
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

        // Page 1, 会写, shows the pinyin of the lesson's characters, such as chuáng.
        pager.setCurrentItem(1);
        run(300);
        List<String> write = texts(lesson.getWindow().getDecorView());
        assertTrue(write.toString(), write.contains("chuáng"));

        // a character tapped in the text opens its dialog; the screen's resume closes it
        DictDatabase dict = DictDatabase.getInstance();
        // The character dictionary is copied from the app's assets to where DictDatabase reads it,
        // so the dialog can look the character up.
        Files.copy(Paths.get("src/main/assets/kkunion_zidian.db"),
                Paths.get(dict.getDictDirectory(), dict.getDbFileName()), StandardCopyOption.REPLACE_EXISTING);
        controller = Robolectric.buildActivity(KewenInfoActivity.class, lessonIntent(3)).setup();
        run(1500);
        TextView line = ArticleTest.find(controller.get().getWindow().getDecorView(), "春眠不觉晓，处处闻啼鸟。");
        // getPrimaryHorizontal(1) is the left edge of the character at index 1, 眠. Two pixels to
        // its right, at half the first line's height, lands on that character: if 春 were 40 px
        // wide, x would be 42.
        float x = line.getLayout().getPrimaryHorizontal(1) + 2;
        float y = line.getLayout().getLineBottom(0) / 2f;
        // Down and up at the same point, 10 ms apart, go straight to the TextView, whose touch
        // handling maps the point to a character.
        line.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        line.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        run(500);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("眠", ((TextView) dialog.findViewById(R.id.hanzi_dialog_text_big_word)).getText().toString());
        // Pausing and then resuming the controller must close the dialog.
        controller.pause().resume();
        assertFalse(dialog.isShowing());
        // The dictionary is closed before its file is deleted, so later tests start without it.
        dict.close();
        Files.delete(Paths.get(dict.getDictDirectory(), dict.getDbFileName()));

        // the text page shares the lesson
        WXAPIFactory.SENT.clear();
        ArticleTest.find(controller.get().getWindow().getDecorView(), "分享").performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.relative_weixin).performClick();
        run(300);
        // The shared title is 学习助手： followed by the lesson title.
        assertEquals("学习助手：春晓", ((SendMessageToWX.Req) WXAPIFactory.SENT.get(0)).message.title);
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
        // Records are read back by the lesson's id 10101: exactly one, named after the lesson,
        // whose file exists on disk.
        List<LocalRecordInfo> records = LocalRecordTable.getRecordsByKewenId(lesson, 10101);
        assertEquals(1, records.size());
        assertEquals("静夜思", records.get(0).rename);
        assertTrue(new File(records.get(0).localFile).exists());
    }

    @Test
    public void aStoppedRecorderKeepsItsFileUntilPreparedAgain() throws Exception {
        File out = new File(RuntimeEnvironment.getApplication().getCacheDir(), "again.mp3");
        AudioRecorder recorder = new AudioRecorder(out.getPath());
        // prepareDefault must succeed before start records anything.
        assertTrue(recorder.prepareDefault());
        recorder.start();
        run(300);
        recorder.stop();
        run(300);
        // The length after stop is the baseline the second start is measured against.
        long recorded = out.length();
        assertTrue(recorded > 0);
        // A second start without prepare records nothing over the finished file.
        recorder.start();
        run(300);
        assertEquals(recorded, out.length());
        // After a start without prepare, the recorder reports STATE_IDLE.
        assertEquals(AudioRecorder.STATE_IDLE, recorder.getState());
    }
}
