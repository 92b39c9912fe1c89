/*
 * Follows a word from where it is chosen to the activity that shows it, with the BackendRule
 * serving the online data. Each test prepares the device and copies the databases it needs with
 * DictScreens.install. It then acts on a screen, reads the next started intent from the shadow and
 * builds that activity from the intent. Screens load asynchronously, so each step waits with
 * DictScreens.until, which idles the main looper until a condition holds or 10 s pass. The
 * installed packages decide the route: with the ciku package a word opens CizuDetailActivity, and
 * without it CizuOnlineDetailActivity fills the detail from the server.
 */
package com.kk.union.kkdict.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.kk.union.R;
import com.kk.union.TestDevice;
import com.kk.union.kkdict.ciku.CikuDatabase;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import backend.BackendRule;

/** A word typed in the search opens its detail from the ciku package. */
@RunWith(RobolectricTestRunner.class)
public class CizuDetailActivityTest {

    @Rule
    public BackendRule backend = new BackendRule();

    /** The word's synonyms and antonyms show under their headings. */
    @Test
    public void typedWordOpensItsLocalDetail() throws Exception {
        TestDevice.prepare();
        DictScreens.install("kkunion_zidian.db", "kkunion_zi.db", "kkunion_ciku.db");
        // Setting the input text is the only action taken: no search key is pressed before the
        // results are awaited.
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, new Intent()).setup().get();
        ((EditText) search.findViewById(R.id.edit_search_input)).setText("大人");
        ListView results = (ListView) search.findViewById(R.id.dict_list_result);
        assertTrue(DictScreens.until(() -> DictScreens.texts(results).contains("大人")));
        System.out.println("Search texts: " + DictScreens.texts(results));
        // Position 0 is clicked on the expectation that the typed word is the first result; the
        // wait above only shows it is somewhere in the list.
        shadowOf(results).performItemClick(0);
        // A one-element array lets the lambda keep the intent it polled, since a lambda may only
        // capture effectively final locals.
        Intent[] next = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so it is stored during the wait
        // rather than fetched again afterwards.
        assertTrue(DictScreens.until(() -> (next[0] = shadowOf(search).getNextStartedActivity()) != null));
        assertEquals(CizuDetailActivity.class.getName(), next[0].getComponent().getClassName());

        CizuDetailActivity detail = Robolectric.buildActivity(CizuDetailActivity.class, next[0]).setup().get();
        View root = detail.getWindow().getDecorView();
        // This wait is not asserted; if the pages never load, the sublist check below fails
        // instead.
        DictScreens.until(() -> DetailActivityTest.pages(root).size() > 0);
        System.out.println("Cizu texts: " + DictScreens.texts(root) + " pages: " + DetailActivityTest.pages(root));
        List<String> texts = DictScreens.texts(root);
        // The four texts starting at 近义词 must be, in order, the synonym heading, one synonym, the
        // antonym heading and one antonym. If 近义词 is absent, indexOf gives -1 and subList throws.
        assertEquals(Arrays.asList("近义词", "成人", "反义词", "小孩"),
                texts.subList(texts.indexOf("近义词"), texts.indexOf("近义词") + 4));
    }

    /** Without the ciku package the word opens CizuOnlineDetailActivity, filled from the server. */
    @Test
    public void wordWithoutThePackageOpensItsOnlineDetail() throws Exception {
        TestDevice.prepare();
        DictScreens.install("kkunion_zidian.db");
        // Not installed (an earlier test in this JVM may have installed it).
        CikuDatabase.getInstance().close();
        new File(CikuDatabase.getInstance().getDirectory() + CikuDatabase.getInstance().getFileName()).delete();
        // The online detail is fetched on Wi-Fi only.
        TestDevice.wifi();
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, new Intent()).setup().get();
        ((EditText) search.findViewById(R.id.edit_search_input)).setText("中国");
        ListView results = (ListView) search.findViewById(R.id.dict_list_result);
        assertTrue(DictScreens.until(() -> DictScreens.texts(results).contains("中国")));
        shadowOf(results).performItemClick(0);
        Intent[] next = new Intent[1];
        assertTrue(DictScreens.until(() -> (next[0] = shadowOf(search).getNextStartedActivity()) != null));
        assertEquals(CizuOnlineDetailActivity.class.getName(), next[0].getComponent().getClassName());

        CizuOnlineDetailActivity online = Robolectric.buildActivity(CizuOnlineDetailActivity.class, next[0]).setup().get();
        View root = online.getWindow().getDecorView();
        // The result of this wait is checked by the assertion that follows.
        DictScreens.until(() -> DetailActivityTest.pages(root).toString().contains("我国的名称"));
        System.out.println("Online texts: " + DictScreens.texts(root) + " pages: " + DetailActivityTest.pages(root));
        assertTrue(DetailActivityTest.pages(root).toString().contains("我国的名称"));
        List<String> texts = DictScreens.texts(root);
        // no antonyms: their row stays hidden, as does 正在加载…
        assertEquals(Arrays.asList("近义词", "华夏"), texts.subList(texts.indexOf("近义词"), texts.indexOf("近义词") + 2));
        // The message is the whole text list, so a failure shows what the screen held.
        assertFalse(texts.toString(), texts.contains("反义词") || texts.contains("正在加载…"));
    }

    /**
     * A word linked in a character's explanation (口: 一口) goes through DistributeActivity to its
     * local detail; the 词库 has no explanation of 一口, so it is read from the full ciku.
     */
    @Test
    public void linkedWordIsDistributedToItsDetail() throws Exception {
        TestDevice.prepare();
        DictScreens.install("kkunion_zidian.db", "kkunion_zi.db", "kkunion_ciku.db", "kkunion_ciku_full.db");
        // The char is cast to int so the int overload of putExtra stores the code point under id.
        DetailActivity mouth = Robolectric.buildActivity(DetailActivity.class,
                new Intent().putExtra("id", (int) '口')).setup().get();
        View root = mouth.getWindow().getDecorView();
        // This is the exact anchor the explanation HTML must contain; pageWith later finds its web
        // view by it.
        String link = "<a href=\"javascript:kkdict.openDict('一口')\">一口</a>";
        // About five rounds of looper time let the screen build its sections before the header is
        // clicked.
        DictScreens.idle(5);
        // the explanation's section, expanded by the user
        root.findViewById(R.id.dict_detail_shiyi_togglebutton_header_zhujie_id).performClick();
        DictScreens.until(() -> DetailActivityTest.pages(root).toString().contains(link));
        assertTrue(DetailActivityTest.pages(root).toString().contains(link));
        // the link's call, as the page's WebView makes it through the bridge
        WebView page = pageWith(root, link);
        // The bridge object is the one registered under kkdict, the name the link's javascript:
        // URL calls.
        Object bridge = shadowOf(page).getJavascriptInterface("kkdict");
        Method openDict = bridge.getClass().getMethod("openDict", String.class);
        // setAccessible lets reflection invoke the method even if the bridge's class is not
        // public.
        openDict.setAccessible(true);
        openDict.invoke(bridge, "一口");
        // The intent is read straight after the call with no looper idling, so the test expects
        // openDict to start DistributeActivity at once.
        Intent toDistribute = shadowOf(mouth).getNextStartedActivity();
        assertEquals(DistributeActivity.class.getName(), toDistribute.getComponent().getClassName());

        DistributeActivity distribute = Robolectric.buildActivity(DistributeActivity.class, toDistribute).setup().get();
        Intent[] next = new Intent[1];
        // DistributeActivity starts its target only after a wait, so its next intent is polled.
        assertTrue(DictScreens.until(() -> (next[0] = shadowOf(distribute).getNextStartedActivity()) != null));
        assertEquals(CizuDetailActivity.class.getName(), next[0].getComponent().getClassName());
        assertEquals("一口", next[0].getStringExtra("text"));
        CizuDetailActivity detail = Robolectric.buildActivity(CizuDetailActivity.class, next[0]).setup().get();
        View detailRoot = detail.getWindow().getDecorView();
        // 满口，全口 is explanation text for 一口, which is read from the full ciku.
        assertTrue(DictScreens.until(() -> DetailActivityTest.pages(detailRoot).toString().contains("满口，全口")));
    }

    /** A character's word tag (口: 一口) opens the local detail, read from the full ciku as above. */
    @Test
    public void wordTagOpensItsLocalDetail() throws Exception {
        TestDevice.prepare();
        DictScreens.install("kkunion_zidian.db", "kkunion_zi.db", "kkunion_ciku.db", "kkunion_ciku_full.db");
        DetailActivity mouth = Robolectric.buildActivity(DetailActivity.class,
                new Intent().putExtra("id", (int) '口')).setup().get();
        View root = mouth.getWindow().getDecorView();
        // find doubles as the wait condition: the tag's view appears once the character's words
        // load.
        assertTrue(DictScreens.until(() -> LookupScreensTest.find(root, "一口") != null));
        System.out.println("Mouth texts: " + DictScreens.texts(root));
        LookupScreensTest.find(root, "一口").performClick();
        Intent[] next = new Intent[1];
        assertTrue(DictScreens.until(() -> (next[0] = shadowOf(mouth).getNextStartedActivity()) != null));
        assertEquals(CizuDetailActivity.class.getName(), next[0].getComponent().getClassName());
        assertEquals("一口", next[0].getStringExtra("text"));
    }

    /**
     * Searches depth-first for the first web view whose last loaded HTML contains html, and
     * returns null when none does. Unlike DictScreens.texts it does not skip hidden views.
     */
    private static WebView pageWith(View view, String html) {
        if (view instanceof WebView && DetailActivityTest.pages(view).toString().contains(html)) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = pageWith(((ViewGroup) view).getChildAt(i), html);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
