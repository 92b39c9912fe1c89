/*
 * Clicks 朗读 on the first lesson of book 101 and checks that PoemPlayController reports playing and
 * that the 暂停 control is shown.
 */
package com.kk.union.kkyuwen.activity;

import static com.kk.union.kkyuwen.activity.YuwenBookTest.run;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.kk.union.media.PoemPlayController;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import backend.BackendRule;

/** "listen" on a lesson plays its audio through PoemPlayController. */
@RunWith(RobolectricTestRunner.class)
public class KewenListenTest {

    @Rule
    public BackendRule backend = new BackendRule();

    @Test
    public void listenPlaysTheLessonAudio() throws Exception {
        // Every clip reports 10 s and no preparation delay, so playback is still running when it
        // is checked after 1.5 s of run.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        KewenInfoActivity lesson = Robolectric.buildActivity(KewenInfoActivity.class,
                KewenInfoTest.firstLessonIntent()).setup().get();
        run(1500);
        View root = lesson.getWindow().getDecorView();
        ArticleTest.find(root, "朗读").performClick();
        run(1500);
        assertTrue(PoemPlayController.getInstance(lesson).isPlaying());
        // isShown also requires every ancestor to be visible, which find does not check.
        assertTrue(ArticleTest.find(root, "暂停").isShown());
    }
}
