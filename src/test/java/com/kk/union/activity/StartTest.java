/*
 * Drives a cold start under Robolectric with native graphics. It builds SplashActivity and pumps
 * the main looper until the splash records a start of another activity. MainActivity is then built
 * from that intent and given time to settle. The visible texts of its window are gathered by
 * collectTexts and printed, and savePng renders the decor view to a file. The test ends by
 * checking that the Study button is selected. TestDevice.prepare runs before any activity is
 * built, and BackendRule wraps the test as a JUnit rule.
 */
package com.kk.union.activity;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.kk.union.R;
import com.kk.union.TestDevice;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import backend.BackendRule;

/**
 * The app's start, as the README runs it: the launcher SplashActivity copies the bundled
 * databases and opens MainActivity on the Study tab. Prints the texts the screen shows and saves
 * it as a PNG (system property start.png, default target/start.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    /**
     * JUnit applies this rule around each test; the test body never reads the field.
     */
    @Rule
    public BackendRule backend = new BackendRule();

    @Test
    public void startsOnTheStudyTab() throws Exception {
        TestDevice.prepare();
        // setup() runs create, start and resume, so the splash's startup work is already queued on
        // the main looper when polling begins.
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = null;
        // Polling stops at the first recorded start or after 20 seconds of wall time; on timeout
        // next stays null and the assertion below fails with its message.
        long end = System.currentTimeMillis() + 20000;
        while (next == null && System.currentTimeMillis() < end) {
            // idleFor moves the paused main looper's clock 100 ms ahead and runs what is due, so
            // posted delays in the splash elapse; the short real sleep lets background threads
            // such as the database copy progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
            // First launch: the guide's last page enters once the databases are in place.
            ViewPager guide = (ViewPager) splash.findViewById(R.id.splash_viewpager_id);
            View enter = splash.findViewById(R.id.button_ok);
            // guide is null when the splash shows no pager. The pager is moved to its last page
            // before the click, e.g. an adapter of 3 pages gives item 2, and the click only
            // happens once the button is enabled.
            if (guide != null && enter.isEnabled()) {
                guide.setCurrentItem(guide.getAdapter().getCount() - 1);
                enter.performClick();
            }
            // Each call takes the next recorded start off the queue, so a found intent is consumed
            // once.
            next = shadowOf(splash).getNextStartedActivity();
        }
        assertNotNull("splash opens the main screen", next);

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // Fifty rounds of 100 ms give MainActivity five seconds of looper time to load its tabs
        // before the screen is read.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        View root = main.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        System.out.println("Screen texts: " + texts);
        // The path falls back to target/start.png; its directory must already exist or
        // FileOutputStream throws.
        savePng(root, System.getProperty("start.png", "target/start.png"));

        assertTrue(main.findViewById(R.id.main_study_button).isSelected());
    }

    /**
     * Walks the tree depth-first in child order and appends the text of each TextView with
     * non-empty text. A view that is not VISIBLE is skipped with its whole subtree, so a GONE or
     * INVISIBLE container hides all its children's texts.
     */
    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }

    /**
     * Draws the already laid-out root into an ARGB_8888 bitmap of the root's own size and writes
     * it as PNG, where the quality value 100 has no effect. A root with zero width or height makes
     * createBitmap throw.
     */
    public static void savePng(View root, String path) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
