/*
 * Tests DetailActivity, the character detail screen, opened with the character's code point in the
 * int extra id. setUp prepares the device and installs the zidian database before each test, and
 * each test adds the packages it needs. A test then waits on the main looper through DictScreens
 * and checks what the screen shows or starts: the explanation pages, the stroke-order movie, and
 * the reading voices. pages collects the HTML of the web views under a view and is shared with the
 * other activity tests.
 */
package com.kk.union.kkdict.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.VideoView;

import com.kk.union.R;
import com.kk.union.TestDevice;
import com.kk.union.kkdict.voice.VoiceDatabase;
import com.kk.union.kkdict.voice.VoiceQuery;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/** The character detail, as SearchActivity opens it (extra "id", the code point). */
@RunWith(RobolectricTestRunner.class)
public class DetailActivityTest {

    @Before
    public void setUp() throws Exception {
        TestDevice.prepare();
        DictScreens.install("kkunion_zidian.db");
    }

    private DetailActivity open(int id) {
        return Robolectric.buildActivity(DetailActivity.class,
                new Intent().putExtra("id", id)).setup().get();
    }

    @Test
    public void showsTheCharacterAndThePackagesExplanations() throws Exception {
        DictScreens.install("kkunion_zi.db", "kkunion_kangxi.db", "guhanyu.db", "kkunion_shuowen.db",
                "kkunion_xiangjie.db");
        DetailActivity detail = open('人');
        View root = detail.getWindow().getDecorView();
        // The first page must be loaded before the section headers are clicked.
        DictScreens.until(() -> pages(root).size() >= 1);
        // The package sections start collapsed: the user expands each.
        for (int toggle : new int[]{R.id.dict_detail_shiyi_togglebutton_header_xiangjie_id,
                R.id.dict_detail_shiyi_togglebutton_header_guhanyu_id,
                R.id.dict_detail_shiyi_togglebutton_header_kangxi_id,
                R.id.dict_detail_shiyi_togglebutton_header_shuowen_id}) {
            root.findViewById(toggle).performClick();
        }
        // After four sections are expanded the test expects five pages: the one loaded before the
        // clicks plus one per expanded section.
        DictScreens.until(() -> pages(root).size() >= 5);
        System.out.println("Detail texts: " + DictScreens.texts(root));
        System.out.println("Detail pages: " + pages(root));
        assertEquals("人", ((TextView) detail.findViewById(R.id.dict_detail_text_big_word)).getText().toString());
        assertEquals(5, pages(root).size());
        // The volume hint overlays the screen: the pager keeps its height and its first section shows.
        assertTrue(detail.findViewById(R.id.dict_detail_viewpager_id).getHeight() > 0);
        // getGlobalVisibleRect returns true only when some part of the header is on screen.
        assertTrue(root.findViewById(R.id.dict_detail_shiyi_togglebutton_header_zhujie_id).getGlobalVisibleRect(new Rect()));
    }

    /** Tapping a character that has a stroke-order movie opens BiShunActivity, which plays it from the movie package. */
    @Test
    public void characterOpensItsStrokeOrder() throws Exception {
        DictScreens.install("kkunion_movie.db");
        DetailActivity detail = open('中');
        // The screen gets about five looper rounds to load before the big character is tapped.
        DictScreens.idle(5);
        detail.findViewById(R.id.dict_detail_text_big_word).performClick();
        Intent next = shadowOf(detail).getNextStartedActivity();
        assertEquals(BiShunActivity.class.getName(), next.getComponent().getClassName());

        BiShunActivity bishun = Robolectric.buildActivity(BiShunActivity.class, next).setup().get();
        VideoView video = (VideoView) bishun.findViewById(R.id.dict_video_bishun);
        // The video path is set after the movie is read from the package, so it is polled.
        assertTrue(DictScreens.until(() -> shadowOf(video).getVideoPath() != null));
        assertEquals(2883, new File(shadowOf(video).getVideoPath()).length());
        assertTrue(bishun.findViewById(R.id.dict_video_replay).getHeight() > 0);
    }

    /**
     * A reading's button plays it from the voice package: the player writes the syllable
     * (Transcoder's key: dà is da3, hǎo hao2) to the voice cache and plays that file. Only the
     * buttons of the character's readings show.
     */
    @Test
    public void readingButtonPlaysItsVoice() throws Exception {
        DictScreens.install("kkunion_voice.db");
        // Robolectric's MediaPlayer needs media info for a source before it can prepare; here
        // every source gets a 300 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        DetailActivity big = open('大');
        DictScreens.idle(5);
        // Reading buttons are the visible texts that start with "[".
        List<String> readings = DictScreens.texts(big.getWindow().getDecorView()).stream()
                .filter(text -> text.startsWith("[")).collect(Collectors.toList());
        // Exactly these three readings, in this order, are expected; hidden reading buttons are
        // left out by DictScreens.texts.
        assertEquals(Arrays.asList("[dà]", "[dài]", "[tài]"), readings);
        assertVoicePlayed(big, R.id.dict_detail_button_pinyin_0, "da3");
        assertVoicePlayed(open('好'), R.id.dict_detail_button_pinyin_0, "hao2");
        // VoiceDatabase is a singleton that outlives this test in the JVM, so its file is closed
        // and deleted to leave later tests without the voice package.
        VoiceDatabase.getInstance().close();
        new File(VoiceDatabase.getInstance().getDictDir() + VoiceDatabase.getInstance().getDbFileName()).delete();
    }

    /**
     * Presses the button with a raw touch, down and then up ten ms later at (1, 1), instead of
     * performClick. It then waits for cache/voice/<key> to become non-empty and checks that its
     * size equals the voice blob stored for key.
     */
    private static void assertVoicePlayed(DetailActivity detail, int button, String key) throws Exception {
        DictScreens.idle(5);
        View reading = detail.findViewById(button);
        reading.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        reading.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 1, 1, 0));
        File played = new File(detail.getCacheDir(), "voice/" + key);
        assertTrue(key, DictScreens.until(() -> played.length() > 0));
        assertEquals(VoiceDatabase.getInstance().queryByPinyin(key, VoiceQuery.FLAG_DATA).data.length, played.length());
    }

    /** The HTML loaded into the web views under view. */
    static List<String> pages(View view) {
        // Walks the tree depth-first, adding a web view's last loadDataWithBaseURL HTML when it is
        // non-empty. Visibility is not checked, and HTML loaded by any other method is not seen.
        List<String> pages = new ArrayList<>();
        if (view instanceof WebView) {
            ShadowWebView.LoadDataWithBaseURL data = shadowOf((WebView) view).getLastLoadDataWithBaseURL();
            if (data != null && data.data.length() > 0) {
                pages.add(data.data);
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                pages.addAll(pages(((ViewGroup) view).getChildAt(i)));
            }
        }
        return pages;
    }
}
