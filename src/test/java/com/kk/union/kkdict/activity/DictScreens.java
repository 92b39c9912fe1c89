package com.kk.union.kkdict.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.kk.union.util.AppConfig;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** Runs the main looper (and the background threads) of the dictionary screens under test. */
class DictScreens {

    /**
     * Puts dictionary databases where the splash's copy and the package downloads put them
     * (AppConfig cache dir + dict/): names of src/main/assets files or of packages the backend
     * serves under cdn/dict/.
     */
    static void install(String... names) throws Exception {
        File dir = new File(AppConfig.getCacheDir() + "dict/");
        dir.mkdirs();
        for (String name : names) {
            File source = new File("src/main/assets/" + name);
            if (!source.exists()) {
                source = new File("stubs/backend/files/cdn/dict/" + name);
            }
            Files.copy(source.toPath(), new File(dir, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** Idles the looper until the condition holds or 10 s pass; returns the condition's last value. */
    static boolean until(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.call()) {
                return true;
            }
            Thread.sleep(20);
        }
        return condition.call();
    }

    static void idle(int times) throws Exception {
        for (int i = 0; i < times; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }

    /** A character's cell in a list is laid out with a width, and a tap opens its detail. */
    static void opensDetail(Activity screen, View character, char expected) {
        View cell = (View) character.getParent();
        assertTrue(cell.getWidth() > 0);
        cell.performClick();
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(expected, next.getIntExtra("id", 0));
    }

    /** The texts of the visible text views under view. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }
}
