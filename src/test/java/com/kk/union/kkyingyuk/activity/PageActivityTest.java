package com.kk.union.kkyingyuk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.kk.union.R;
import com.kk.union.TestDevice;
import com.kk.union.download.DownloadManager2;
import com.kk.union.kkyingyuk.async.SettingsStore;
import com.kk.union.kkyingyuk.bean.Anchor;
import com.kk.union.kkyingyuk.bean.SentenceInfo;
import com.kk.union.kkyingyuk.view.AnchorHighlightView;
import com.kk.union.kkyingyuk.view.AnchorImageView;
import com.kk.union.kkyingyuk.view.ReadSettingView;
import com.kk.union.kkyuwen.activity.ArticleTest;
import com.kk.union.net.queue.HostRewriter;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;

import backend.BackendRule;

/**
 * Reading a page of an English book: the first-tap hint, tapping a sentence (book 601 online),
 * 连读 (book 37's downloaded package) and A-B repeat (book 37 online).
 */
@RunWith(RobolectricTestRunner.class)
public class PageActivityTest {

    @Rule
    public BackendRule backend = new BackendRule();

    private ActivityController<PageActivity> controller;

    @Test
    public void firstTapShowsTheHintThenATapPlaysTheSentence() throws Exception {
        PageActivity page = openPage(601, false);
        AnchorImageView view = shownPage(page);
        // The very first tap frames the sentence with a hint, whose animation ends; a touch on the
        // hint dismisses it for good.
        SettingsStore.setFlagF(page, true);
        Anchor first = view.getAnchors()[0];
        tap(view, first);
        ViewGroup decor = (ViewGroup) page.getWindow().getDecorView();
        View hint = decor.getChildAt(decor.getChildCount() - 1);
        Yyk.until(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(PageActivityTest::animatesHint));
        Field hole = AnchorHighlightView.class.getDeclaredField("highlightRect");
        hole.setAccessible(true);
        Rect framed = new Rect();
        ((RectF) hole.get(hint)).round(framed);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float sx = view.getWidth() / 60f;
        float sy = view.getHeight() / 80f;
        assertEquals(new Rect(Math.round(first.x1 * sx), Math.round(first.y1 * sy + at[1]),
                Math.round(first.x2 * sx), Math.round(first.y2 * sy + at[1])), framed);
        hint.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertEquals(null, hint.getParent());
        assertFalse(SettingsStore.isFlagF(page));

        tap(view, first);
        assertEquals("你好！我是萨拉。", ((TextView) page.findViewById(R.id.tv_chinese)).getText().toString());
        Yyk.until(() -> page.findViewById(R.id.btn_pause).getVisibility() == View.VISIBLE);

        // 设置: the panel scrolls to 2次 and 保存, which keeps the count.
        SettingsStore.Config before = SettingsStore.getConfig(page);
        int count = before.intParamB;
        click(page.findViewById(R.id.btn_setting));
        ReadSettingView settings = (ReadSettingView) page.findViewById(R.id.view_page_setting);
        Yyk.until(settings::isPanelShown);
        // the mask dims the screen behind it (a tap on the mask closes the panel)
        View mask = page.findViewById(R.id.tv_mask_layer);
        Yyk.until(() -> mask.getHeight() > 0);
        View two = settings.findViewById(R.id.btn_repeat_count_two);
        View save = settings.findViewById(R.id.btn_save);
        ((ScrollView) settings.getChildAt(0)).scrollTo(0, two.getTop());
        click(two);
        ((ScrollView) settings.getChildAt(0)).scrollTo(0, save.getTop());
        click(save);
        assertEquals(page.getString(R.string.yyk_page_set_read_interval_success), ShadowToast.getTextOfLatestToast());
        assertEquals(2, SettingsStore.getConfig(page).intParamB);
        Yyk.until(() -> settings.getVisibility() == View.GONE);
        SettingsStore.setLayoutParams(page, before.intParamA, count, before.scaleA);

        // 单元, at the end of the bar that scrolls sideways, opens the unit's word list.
        SettingsStore.setFlagE(page, false);
        View unit = page.findViewById(R.id.btn_change_unit);
        ((HorizontalScrollView) page.findViewById(R.id.ll_play_option_panel).getParent()).scrollTo(unit.getRight(), 0);
        click(unit);
        Intent words = shadowOf(page).getNextStartedActivity();
        assertEquals(YykBookWordActivity.class.getName(), words.getComponent().getClassName());
    }

    /** Taps a view through the window; the click is posted. */
    private static void click(View view) {
        ArticleTest.tap(view);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void continuousReadingPlaysThePageSentencesInTurn() throws Exception {
        // From the downloaded package: its translation line is the Chinese too.
        PageActivity page = openPage(37, true);
        shownPage(page);
        TextView chinese = (TextView) page.findViewById(R.id.tv_chinese);
        click(page.findViewById(R.id.btn_liandu));
        assertEquals(page.getString(R.string.yyk_liandu_open), ShadowToast.getTextOfLatestToast());
        Yyk.until(() -> "你好！我是萨拉。".equals(chinese.getText().toString()));
        Yyk.until(() -> "嗨！我是迈克。".equals(chinese.getText().toString()));
        Yyk.until(() -> "我喜欢猫。".equals(chinese.getText().toString()));
        page.findViewById(R.id.btn_liandu).performClick();
        assertEquals(page.getString(R.string.yyk_liandu_close), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void abRepeatStartsFromTheEarlierOfTheTwoTappedSentences() throws Exception {
        PageActivity page = openPage(37, false);
        AnchorImageView view = shownPage(page);
        page.findViewById(R.id.btn_ab_repeat).performClick();
        // B is tapped first, then A; A plays, then B.
        tap(view, view.getAnchors()[1]);
        tap(view, view.getAnchors()[0]);
        assertEquals(page.getString(R.string.yyk_ab_mode_scroll_tips), ShadowToast.getTextOfLatestToast());
        TextView chinese = (TextView) page.findViewById(R.id.tv_chinese);
        Yyk.until(() -> "你好！我是萨拉。".equals(chinese.getText().toString()));
        Yyk.until(() -> "嗨！我是迈克。".equals(chinese.getText().toString()));
    }

    /** Whether a thread runs the hint's animation. */
    private static boolean animatesHint(Thread thread) {
        for (StackTraceElement frame : thread.getStackTrace()) {
            if (frame.getClassName().equals(AnchorHighlightView.class.getName()) && frame.getMethodName().equals("run")) {
                return true;
            }
        }
        return false;
    }

    /** Ends the page and its player, whose threads would otherwise play on into later tests. */
    @After
    public void closePage() {
        controller.pause().stop().destroy();
        Yyk.removeBook37();
    }

    /** Opens the book's Part 1 online, or from its package fetched from the backend. */
    private PageActivity openPage(int book, boolean downloaded) throws Exception {
        TestDevice.prepare();
        TestDevice.wifi();
        Yyk.removeBook37();
        if (downloaded) {
            File db = new File(DownloadManager2.getInstance().getResourcePath("yingyubook_" + book, 6));
            db.getParentFile().mkdirs();
            try (InputStream in = new URL(System.getProperty(HostRewriter.SETTING)
                    + "/cdn/kkunion/yingyubook_" + book + ".db").openStream()) {
                Files.copy(in, db.toPath());
            }
        }
        // Robolectric's MediaPlayer plays any source for one second.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        controller = Robolectric.buildActivity(PageActivity.class, catalogIntent(book)).setup();
        PageActivity page = controller.get();
        // The first tap only shows a hint; that hint has been seen.
        SettingsStore.setFlagF(page, false);
        return page;
    }

    /** Waits for the shown page's image and sentences, and returns its view. */
    private static AnchorImageView shownPage(PageActivity page) throws Exception {
        ViewPager pager = (ViewPager) page.findViewById(R.id.page_viewpager);
        Yyk.until(() -> pager.getChildCount() > 0 && ((AnchorImageView) pager.getChildAt(0)).getDrawable() != null);
        // The page's sentences arrive after its image.
        Yyk.idle(1000);
        AnchorImageView view = null;
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (Integer.valueOf(pager.getCurrentItem()).equals(pager.getChildAt(i).getTag())) {
                view = (AnchorImageView) pager.getChildAt(i);
            }
        }
        return view;
    }

    static Intent catalogIntent(int book) {
        SentenceInfo part = new SentenceInfo();
        part.id = 10;
        part.parentId = 1;
        part.level = 2;
        part.pageNo = "1";
        part.name = "Part 1";
        return new Intent().putExtra("detail_info", part).putExtra("book_id", book)
                .putExtra("resource_name", "yingyubook_" + book).putExtra("has_book_word", true);
    }

    /** Taps the middle of an anchor; its coordinates are in the 60 x 80 page image's pixels. */
    static void tap(AnchorImageView view, Anchor anchor) {
        float x = (anchor.x1 + anchor.x2) / 2f * view.getWidth() / 60;
        float y = (anchor.y1 + anchor.y2) / 2f * view.getHeight() / 80;
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }
}
