package com.kk.union.kkdict.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.kk.union.R;
import com.kk.union.TestDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/** J15: the character detail, as SearchActivity opens it (extra "id", the code point). */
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
        DictScreens.until(() -> pages(root).size() >= 1);
        // The package sections start collapsed: the user expands each.
        for (int toggle : new int[]{R.id.dict_detail_shiyi_togglebutton_header_xiangjie_id,
                R.id.dict_detail_shiyi_togglebutton_header_guhanyu_id,
                R.id.dict_detail_shiyi_togglebutton_header_kangxi_id,
                R.id.dict_detail_shiyi_togglebutton_header_shuowen_id}) {
            root.findViewById(toggle).performClick();
        }
        DictScreens.until(() -> pages(root).size() >= 5);
        System.out.println("Detail texts: " + DictScreens.texts(root));
        System.out.println("Detail pages: " + pages(root));
        assertEquals("人", ((TextView) detail.findViewById(R.id.dict_detail_text_big_word)).getText().toString());
        assertEquals(5, pages(root).size());
    }

    /** The HTML loaded into the web views under view. */
    static List<String> pages(View view) {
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
