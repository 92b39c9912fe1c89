package com.kk.union.kkdict.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.kk.union.R;
import com.kk.union.TestDevice;

import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import backend.BackendRule;

/** J16: a word typed in the search opens its detail from the ciku package. */
@RunWith(RobolectricTestRunner.class)
public class CizuDetailActivityTest {

    @Rule
    public BackendRule backend = new BackendRule();

    /** The word's synonyms and antonyms show under their headings. */
    @Test
    public void typedWordOpensItsLocalDetail() throws Exception {
        TestDevice.prepare();
        DictScreens.install("kkunion_zidian.db", "kkunion_zi.db", "kkunion_ciku.db");
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, new Intent()).setup().get();
        ((EditText) search.findViewById(R.id.edit_search_input)).setText("大人");
        ListView results = (ListView) search.findViewById(R.id.dict_list_result);
        assertTrue(DictScreens.until(() -> DictScreens.texts(results).contains("大人")));
        System.out.println("Search texts: " + DictScreens.texts(results));
        shadowOf(results).performItemClick(0);
        Intent[] next = new Intent[1];
        assertTrue(DictScreens.until(() -> (next[0] = shadowOf(search).getNextStartedActivity()) != null));
        assertEquals(CizuDetailActivity.class.getName(), next[0].getComponent().getClassName());

        CizuDetailActivity detail = Robolectric.buildActivity(CizuDetailActivity.class, next[0]).setup().get();
        View root = detail.getWindow().getDecorView();
        DictScreens.until(() -> DetailActivityTest.pages(root).size() > 0);
        System.out.println("Cizu texts: " + DictScreens.texts(root) + " pages: " + DetailActivityTest.pages(root));
        List<String> texts = DictScreens.texts(root);
        assertEquals(Arrays.asList("近义词", "成人", "反义词", "小孩"),
                texts.subList(texts.indexOf("近义词"), texts.indexOf("近义词") + 4));
    }

    /** Without the ciku package the word opens CizuOnlineDetailActivity, filled from the server. */
    @Test
    public void wordWithoutThePackageOpensItsOnlineDetail() throws Exception {
        TestDevice.prepare();
        DictScreens.install("kkunion_zidian.db");
        // The online detail is fetched on Wi-Fi only.
        TestDevice.wifi();
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, new Intent()).setup().get();
        ((EditText) search.findViewById(R.id.edit_search_input)).setText("春天");
        ListView results = (ListView) search.findViewById(R.id.dict_list_result);
        assertTrue(DictScreens.until(() -> DictScreens.texts(results).contains("春天")));
        shadowOf(results).performItemClick(0);
        Intent[] next = new Intent[1];
        assertTrue(DictScreens.until(() -> (next[0] = shadowOf(search).getNextStartedActivity()) != null));
        assertEquals(CizuOnlineDetailActivity.class.getName(), next[0].getComponent().getClassName());

        CizuOnlineDetailActivity online = Robolectric.buildActivity(CizuOnlineDetailActivity.class, next[0]).setup().get();
        View root = online.getWindow().getDecorView();
        DictScreens.until(() -> DetailActivityTest.pages(root).toString().contains("一年的第一季"));
        System.out.println("Online texts: " + DictScreens.texts(root) + " pages: " + DetailActivityTest.pages(root));
        assertTrue(DetailActivityTest.pages(root).toString().contains("一年的第一季"));
        List<String> texts = DictScreens.texts(root);
        assertEquals(Arrays.asList("近义词", "春季", "春日", "反义词", "秋天"),
                texts.subList(texts.indexOf("近义词"), texts.indexOf("近义词") + 5));
    }

    /** A word linked in an explanation page goes through DistributeActivity to its local detail. */
    @Test
    public void linkedWordIsDistributedToItsDetail() throws Exception {
        TestDevice.prepare();
        DictScreens.install("kkunion_zidian.db", "kkunion_zi.db", "kkunion_ciku.db");
        DistributeActivity distribute = Robolectric.buildActivity(DistributeActivity.class,
                new Intent().putExtra("input", "中国")).setup().get();
        Intent[] next = new Intent[1];
        assertTrue(DictScreens.until(() -> (next[0] = shadowOf(distribute).getNextStartedActivity()) != null));
        assertEquals(CizuDetailActivity.class.getName(), next[0].getComponent().getClassName());
        assertEquals("中国", next[0].getStringExtra("text"));
    }
}
