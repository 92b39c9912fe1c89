package com.kk.union.kkdict.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.kk.union.R;
import com.kk.union.TestDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J12-J14: looking characters up by pinyin, by radical and by stroke count. */
@RunWith(RobolectricTestRunner.class)
public class LookupScreensTest {

    @Before
    public void setUp() throws Exception {
        TestDevice.prepare();
        DictScreens.install("kkunion_zidian.db");
    }

    /** J12: SearchActivity opens PinyinActivity; the letter z opens its syllables, zhong lists 中. */
    @Test
    public void pinyinSyllableListsItsCharacters() throws Exception {
        PinyinActivity pinyin = Robolectric.buildActivity(PinyinActivity.class, new Intent()).setup().get();
        pinyin.findViewById(R.id.dict_pinyin_button_syllable_z).performClick();
        DictScreens.idle(3);
        View zhong = find(pinyin.findViewById(R.id.dict_pinyin_expand_view_xyz), "zhong");
        zhong.performClick();
        Intent next = shadowOf(pinyin).getNextStartedActivity();
        assertEquals(PinyinResultActivity.class.getName(), next.getComponent().getClassName());

        Activity result = Robolectric.buildActivity(PinyinResultActivity.class, next).setup().get();
        View list = result.findViewById(R.id.dict_pinyin_result_list_id);
        DictScreens.until(() -> DictScreens.texts(list).contains("中"));
        System.out.println("Pinyin texts: " + DictScreens.texts(list));
        assertTrue(DictScreens.texts(list).contains("中"));
    }

    /** J13: BushouActivity lists the radicals; a radical lists its characters by strokes outside it. */
    @Test
    public void radicalListsItsCharacters() throws Exception {
        BushouActivity bushou = Robolectric.buildActivity(BushouActivity.class, new Intent()).setup().get();
        View sections = bushou.findViewById(R.id.dict_bushou_sections);
        assertTrue(DictScreens.until(() -> find(sections, "女") != null));
        find(sections, "女").performClick();
        View list = bushou.findViewById(R.id.dict_bushou_result_list);
        assertTrue(DictScreens.until(() -> DictScreens.texts(list).contains("好")));
        System.out.println("Bushou texts: " + DictScreens.texts(list));
        assertTrue(DictScreens.texts(list).contains("女+3"));
    }

    /** J14: BihuashuActivity's grid opens BihuashuResultActivity, which lists the characters of that count. */
    @Test
    public void strokeCountListsItsCharacters() throws Exception {
        BihuashuActivity bihuashu = Robolectric.buildActivity(BihuashuActivity.class, new Intent()).setup().get();
        DictScreens.idle(2);
        // KeyLayout's labels are blank in the first commit: the fourth key is 4 strokes.
        ViewGroup grid = (ViewGroup) bihuashu.findViewById(R.id.dict_bihuashu_gridview_id);
        grid.getChildAt(3).findViewById(R.id.dict_bihuashu_gridview_item_button_id).performClick();
        Intent next = shadowOf(bihuashu).getNextStartedActivity();
        assertEquals(BihuashuResultActivity.class.getName(), next.getComponent().getClassName());

        Activity result = Robolectric.buildActivity(BihuashuResultActivity.class, next).setup().get();
        View list = result.findViewById(R.id.dict_bihuashu_result_list_listview_id);
        assertTrue(DictScreens.until(() -> DictScreens.texts(list).contains("中")));
        System.out.println("Bihuashu texts: " + DictScreens.texts(list));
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
