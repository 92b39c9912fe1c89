/*
 * Tests lookup by radical and by stroke count with only the zidian database installed. Each test
 * builds the lookup screen, waits for its labels through DictScreens, taps an entry and checks the
 * list of characters it leads to. It ends with DictScreens.opensDetail, which taps a character's
 * cell and expects DetailActivity to start with that code point. find locates a text view by its
 * exact text and is reused by the other activity tests.
 */
package com.kk.union.kkdict.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.kk.union.R;
import com.kk.union.TestDevice;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Looking characters up by radical and by stroke count (by pinyin: SearchActivityTest). */
@RunWith(RobolectricTestRunner.class)
public class LookupScreensTest {

    @Before
    public void setUp() throws Exception {
        TestDevice.prepare();
        DictScreens.install("kkunion_zidian.db");
    }

    /** BushouActivity lists the radicals; a radical lists its characters by strokes outside it. */
    @Test
    public void radicalListsItsCharacters() throws Exception {
        BushouActivity bushou = Robolectric.buildActivity(BushouActivity.class, new Intent()).setup().get();
        View sections = bushou.findViewById(R.id.dict_bushou_sections);
        // Radicals load in the background, so the test waits for 囗 to appear.
        assertTrue(DictScreens.until(() -> find(sections, "囗") != null));
        assertTrue(DictScreens.texts(sections).containsAll(Arrays.asList("1画", "3画")));
        find(sections, "囗").performClick();
        View list = bushou.findViewById(R.id.dict_bushou_result_list);
        assertTrue(DictScreens.until(() -> DictScreens.texts(list).contains("国")));
        System.out.println("Bushou texts: " + DictScreens.texts(list));
        // Group labels read as radical plus strokes outside it, so 囗+5 heads the characters with
        // five strokes beyond 囗.
        assertTrue(DictScreens.texts(list).containsAll(Arrays.asList("囗+5", "囗+7", "圆")));
        DictScreens.opensDetail(bushou, find(list, "国"), '国');
    }

    /** BihuashuActivity's grid of labelled keys opens BihuashuResultActivity, which lists the characters of that count. */
    @Test
    public void strokeCountListsItsCharacters() throws Exception {
        BihuashuActivity bihuashu = Robolectric.buildActivity(BihuashuActivity.class, new Intent()).setup().get();
        DictScreens.idle(2);
        View grid = bihuashu.findViewById(R.id.dict_bihuashu_gridview_id);
        System.out.println("Bihuashu keys: " + DictScreens.texts(grid));
        // The first three keys must be 1, 2 and 3 in order.
        assertEquals(Arrays.asList("1", "2", "3"), DictScreens.texts(grid).subList(0, 3));
        find(grid, "3").performClick();
        Intent next = shadowOf(bihuashu).getNextStartedActivity();
        assertEquals(BihuashuResultActivity.class.getName(), next.getComponent().getClassName());

        Activity result = Robolectric.buildActivity(BihuashuResultActivity.class, next).setup().get();
        // The result screen's title is the count that was tapped.
        assertEquals("3", ((TextView) result.findViewById(R.id.dict_bihuashu_title)).getText().toString());
        View list = result.findViewById(R.id.dict_bihuashu_result_list_listview_id);
        // the user scrolls down to the groups of 口 and 大
        ListView rows = (ListView) list.findViewById(R.id.dict_list_container);
        // Each poll scrolls 60 px further, because the list only builds views for rows near the
        // screen, and 口 and 大 need to be among them.
        assertTrue(DictScreens.until(() -> {
            rows.scrollListBy(60);
            return DictScreens.texts(list).containsAll(Arrays.asList("口", "大"));
        }));
        System.out.println("Bihuashu texts: " + DictScreens.texts(list));
        // 部首目录 opens the radical groups to jump to.
        find(list, "部首目录").performClick();
        DictScreens.idle(2);
        // The popup is read from the application's shadow as the latest one shown.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        assertTrue(DictScreens.texts(popup.getContentView()).containsAll(Arrays.asList("口", "大")));
        // The cell of 口 in the list itself is tapped, not the entry in the popup.
        DictScreens.opensDetail(result, find(list, "口"), '口');
    }

    /** The first visible Button (or text view) under view whose text is text, or null. */
    static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
