/*
 * Exercises the video catalog, player and history screens under Robolectric, with replies from the
 * backend replacement. The first test signs out and stores grade 5, taps the first catalog row and
 * builds the player from the intent that tap started. It checks the suggestion list and the video
 * URI, taps the suggestion, and checks that the history keeps both played videos. The second test
 * seeds one history row, waits for the catalog's record bar to show, deletes all history and waits
 * for the bar to hide. The @After hook empties the history after each test.
 */
package com.kk.union.kkyingyuk.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.kk.union.R;
import com.kk.union.TestDevice;
import com.kk.union.kkyingyuk.async.VideoHistoryDao;
import com.kk.union.net.login.UserManager;
import com.kk.union.net.queue.HostRewriter;
import com.kk.union.util.AppSettings;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import backend.BackendRule;

/**
 * The video catalog, playing a catalog's video (a tap on its row) with its suggestions, a tap
 * on a suggestion plays it, and the history.
 */
@RunWith(RobolectricTestRunner.class)
public class YykVideoTest {

    @Rule
    public BackendRule backend = new BackendRule();

    /**
     * Both tests write history rows, so without this the first test's count of two would depend on
     * which test ran before it.
     */
    @After
    public void clearHistory() {
        // The app's databases outlive a test in this run.
        VideoHistoryDao.deleteAll(RuntimeEnvironment.getApplication());
    }

    @Test
    public void catalogPlaysAVideoThatTheHistoryKeeps() throws Exception {
        TestDevice.prepare();
        TestDevice.wifi();
        // Signed out, grade 5 stored: the grade's catalog is Colours.
        UserManager.getInstance(RuntimeEnvironment.getApplication()).logout();
        AppSettings.setLevel(RuntimeEnvironment.getApplication(), 5);
        YykVideoCatalogActivity catalog = Robolectric.buildActivity(YykVideoCatalogActivity.class, new Intent())
                .setup().get();
        ListView list = (ListView) catalog.findViewById(R.id.list_view);
        // catalogRow returns null until a row holding item_content is laid out; it is called again
        // after the wait to fetch the row that is now there.
        Yyk.until(() -> catalogRow(list) != null);
        // The title of the first catalog row is tapped, and the intent this starts must name the
        // player class.
        Yyk.tap(list, catalogRow(list).findViewById(R.id.tv_title));
        Intent play = shadowOf(catalog).getNextStartedActivity();
        assertEquals(YykVideoPlayActivity.class.getName(), play.getComponent().getClassName());

        // The controller is kept, not only the activity, so the player can later be paused,
        // stopped and destroyed.
        ActivityController<YykVideoPlayActivity> player = Robolectric.buildActivity(YykVideoPlayActivity.class, play)
                .setup();
        // The title view is checked for null because the wait can run before the player's layout
        // holds it; a non-empty title ends the wait.
        Yyk.until(() -> {
            TextView title = (TextView) player.get().findViewById(R.id.tv_video_title);
            return title != null && title.getText().length() > 0;
        });
        RecyclerView suggest = (RecyclerView) player.get().findViewById(R.id.list_suggest);
        Yyk.until(() -> suggest.getAdapter() != null && suggest.getAdapter().getItemCount() > 0);
        // Colours plays; the other video of its catalog and grade is suggested.
        Yyk.layout(suggest);
        List<String> suggested = new ArrayList<>();
        for (int i = 0; i < suggest.getChildCount(); i++) {
            suggested.add(((TextView) suggest.getChildAt(i).findViewById(R.id.tv_title)).getText().toString());
        }
        assertEquals("[Numbers]", suggested.toString());
        // The online video comes from the backend.
        VideoView video = (VideoView) player.get().findViewById(R.id.video_view);
        String uri = shadowOf(video).getVideoURIString();
        // The expected URI is the host from the HostRewriter.SETTING system property followed by
        // the video path for id 303.
        assertEquals(System.getProperty(HostRewriter.SETTING) + "/video.cdn/english/video/303.mp4", uri);
        // Opening the URI checks that the backend replacement really serves that path with status
        // 200.
        assertEquals(200, ((HttpURLConnection) new URL(uri).openConnection()).getResponseCode());
        // Robolectric's VideoView plays nothing: the framework's prepared callback is given here.
        shadowOf(video).getOnPreparedListener().onPrepared(new MediaPlayer());

        // A tap on the suggestion plays Numbers.
        Yyk.tap(suggest, suggest.getChildAt(0).findViewById(R.id.tv_title));
        // The same VideoView is reused for the suggestion, so the wait compares its URI with the
        // address for video 304 rebuilt from the same property.
        Yyk.until(() -> (System.getProperty(HostRewriter.SETTING) + "/video.cdn/english/video/304.mp4")
                .equals(shadowOf(video).getVideoURIString()));
        assertEquals("Numbers", ((TextView) player.get().findViewById(R.id.tv_video_title)).getText().toString());
        // The prepared callback is fired for Numbers as well, as it was for Colours.
        shadowOf(video).getOnPreparedListener().onPrepared(new MediaPlayer());
        // The player is taken through pause, stop and destroy before the history screen is built
        // from a fresh intent.
        player.pause().stop().destroy();

        YykVideoHistoryActivity history = Robolectric.buildActivity(YykVideoHistoryActivity.class, new Intent())
                .setup().get();
        RecyclerView records = (RecyclerView) history.findViewById(R.id.list);
        Yyk.until(() -> records.getAdapter() != null && records.getAdapter().getItemCount() > 0);
        // Colours, left for the suggestion while it played, is kept as well as Numbers.
        Yyk.until(() -> VideoHistoryDao.getRecent(RuntimeEnvironment.getApplication(), 0).size() == 2);
    }

    @Test
    public void clearedHistoryHidesTheLastWatchedVideo() throws Exception {
        TestDevice.prepare();
        TestDevice.wifi();
        // Only the id and name are set; this single row is what the catalog screen must find to
        // show its record bar.
        VideoHistoryDao.VideoHistoryEntry colours = new VideoHistoryDao.VideoHistoryEntry();
        colours.videoId = 303;
        colours.name = "Colours";
        VideoHistoryDao.save(RuntimeEnvironment.getApplication(), colours);
        YykVideoCatalogActivity catalog = Robolectric.buildActivity(YykVideoCatalogActivity.class, new Intent())
                .setup().get();
        View bar = catalog.findViewById(R.id.record_bar);
        Yyk.until(() -> bar.getVisibility() == View.VISIBLE);
        // The history is emptied while the catalog stays open, so the bar must hide without the
        // screen being rebuilt.
        VideoHistoryDao.deleteAll(RuntimeEnvironment.getApplication());
        Yyk.until(() -> bar.getVisibility() == View.GONE);
    }

    /**
     * Lays out the list, then returns the first child that contains item_content and skips
     * children without it; null means no such row is shown yet.
     */
    private static View catalogRow(ListView list) {
        Yyk.layout(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i).findViewById(R.id.item_content);
            if (row != null) {
                return row;
            }
        }
        return null;
    }
}
