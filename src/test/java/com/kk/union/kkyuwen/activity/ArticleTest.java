/*
 * Drives the article screens end to end under Robolectric, against the backend that BackendRule
 * serves: the main screen's hot list, search with its condition panel and history, the resource
 * lists, and one article page. Each test builds an activity and waits with the shared run helper
 * so requests can finish. It reads list rows through rows, and after a click it builds the next
 * activity from the intent the shadow recorded as started. find and tap are also used by the other
 * lesson tests, to reach a view by its visible text and to click it through real touch dispatch.
 */
package com.kk.union.kkyuwen.activity;

import static com.kk.union.kkyuwen.activity.YuwenBookTest.rows;
import static com.kk.union.kkyuwen.activity.YuwenBookTest.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.kk.union.R;
import com.kk.union.TestDevice;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import backend.BackendRule;

/** Articles: the hot list, search with conditions and history, the resource lists, one article. */
@RunWith(RobolectricTestRunner.class)
public class ArticleTest {

    @Rule
    public BackendRule backend = new BackendRule();

    /**
     * Searches the view tree depth first: a view is checked before its children, and children in
     * index order. It returns the first TextView whose whole text equals text, or null when none
     * does, so a caller that chains performClick fails with a NullPointerException rather than a
     * failed assertion. Unlike texts, it also searches hidden views.
     */
    static TextView find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A real touch on the middle of view, through its window. */
    public static void tap(View view) {
        // The window location plus half the width and height gives the view's centre in window
        // coordinates.
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // Dispatching from the root view lets normal hit testing choose the receiver, so a view
        // that is covered or off screen does not get the tap, which performClick would skip past.
        // Down and up come at the same point 50 ms apart, which reads as a click and not as a long
        // press.
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void hotArticlesOpenOneArticle() throws Exception {
        TestDevice.prepare();
        ArticleMainActivity main = Robolectric.buildActivity(ArticleMainActivity.class).setup().get();
        run(1500);
        ListView list = (ListView) main.findViewById(R.id.article_main_list_hot_demo);
        List<String> shown = rows(list);
        assertTrue(shown.toString(), shown.contains("我的妈妈"));
        // Clicks position 1 with id 1; the page address checked below, ending in 1.html, shows
        // which article this row opened.
        list.performItemClick(null, 1, 1);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ArticleInfoActivity.class.getName(), next.getComponent().getClassName());

        ArticleInfoActivity info = Robolectric.buildActivity(ArticleInfoActivity.class, next).setup().get();
        run(300);
        assertEquals("我的妈妈", ((TextView) info.findViewById(R.id.article_content_title)).getText().toString());
        String page = shadowOf((android.webkit.WebView) info.findViewById(R.id.webView)).getLastLoadedUrl();
        // The expected address is the backend base taken from the HostRewriter.SETTING system
        // property plus the article path, and fetching it proves the page served holds the
        // article's text.
        assertEquals(System.getProperty(com.kk.union.net.queue.HostRewriter.SETTING) + "/app/article/1.html", page);
        assertTrue(BackendRule.fetch(page).contains("妈妈工作很忙，可她总会抽时间陪我读书。"));
    }

    @Test
    public void searchWithAConditionThenHistory() throws Exception {
        TestDevice.prepare();
        ArticleMainActivity main = Robolectric.buildActivity(ArticleMainActivity.class).setup().get();
        main.findViewById(R.id.tv_search_input).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        ArticleSearchActivity search = Robolectric.buildActivity(ArticleSearchActivity.class, next).setup().get();
        run(300);
        ((EditText) search.findViewById(R.id.edit_search_input)).setText("秋天");
        search.findViewById(R.id.button_do_search).performClick();
        run(1500);
        ListView results = (ListView) search.findViewById(R.id.article_search_list);
        List<String> shown = rows(results);
        // Searching for the word keeps the title that contains it and drops an article that lacks
        // it.
        assertTrue(shown.toString(), shown.toString().contains("美丽的秋天"));
        assertFalse(shown.toString(), shown.toString().contains("我的妈妈"));
        // the condition bar stays above the results
        int[] bar = new int[2];
        int[] list = new int[2];
        search.findViewById(R.id.article_search_condition).getLocationInWindow(bar);
        results.getLocationInWindow(list);
        // Compares top edges in window coordinates: the smaller y means the condition bar lies
        // higher than the list.
        assertTrue(bar[1] < list[1]);

        // a category from the condition panel narrows the search
        ((EditText) search.findViewById(R.id.edit_search_input)).setText("");
        // The input is cleared first so that only the category filters the results. The panel
        // opens through a real touch on tv_catalog, and the category is found by its text inside
        // the condition dialog view.
        tap(search.findViewById(R.id.tv_catalog));
        run(300);
        find(search.findViewById(R.id.article_search_condition_dialog), "写人").performClick();
        run(1500);
        shown = rows(results);
        assertTrue(shown.toString(), shown.toString().contains("我的妈妈"));
        assertFalse(shown.toString(), shown.toString().contains("美丽的秋天"));

        // A fresh search activity built from the same intent must list the earlier query, so the
        // history outlives the activity that stored it.
        ArticleSearchActivity again = Robolectric.buildActivity(ArticleSearchActivity.class, next).setup().get();
        run(300);
        List<String> history = rows((ListView) again.findViewById(R.id.article_search_history));
        assertTrue(history.toString(), history.contains("秋天"));
    }

    @Test
    public void emptySearchAsksForText() throws Exception {
        TestDevice.prepare();
        ArticleSearchActivity search = Robolectric.buildActivity(ArticleSearchActivity.class).setup().get();
        search.findViewById(R.id.button_do_search).performClick();
        run(500);
        // With no input the search stops at this toast and leaves the loading view GONE.
        assertEquals("请输入搜索内容", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, search.findViewById(R.id.article_search_loading).getVisibility());
    }

    @Test
    public void resourceListOpensAnArticle() throws Exception {
        TestDevice.prepare();
        ArticleMainActivity main = Robolectric.buildActivity(ArticleMainActivity.class).setup().get();
        run(300);
        main.findViewById(R.id.article_res_container).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        ArticleResourceActivity resources = Robolectric.buildActivity(ArticleResourceActivity.class, next).setup().get();
        run(1500);
        ListView list = (ListView) resources.findViewById(R.id.article_search_list);
        List<String> shown = rows(list);
        assertTrue(shown.toString(), shown.contains("春天的名句"));
        assertFalse(shown.toString(), shown.contains("我的妈妈"));
        // row 0 is the pull-to-refresh header
        list.performItemClick(null, 1, 1);
        Intent article = shadowOf(resources).getNextStartedActivity();
        assertEquals(ArticleInfoActivity.class.getName(), article.getComponent().getClassName());
        // The article id travels under article_id; 3 is the id of the clicked row, and the default
        // 0 would show that the extra is missing.
        assertEquals(3, article.getIntExtra("article_id", 0));

        // then 范文: all of its articles, whatever category the type lists first
        main.findViewById(R.id.article_demo_container).performClick();
        // The 范文 list is built from the next intent the main screen started after its demo
        // container was clicked, and it must hold articles of more than one category.
        ArticleResourceActivity demos = Robolectric.buildActivity(ArticleResourceActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        run(1500);
        shown = rows((ListView) demos.findViewById(R.id.article_search_list));
        assertTrue(shown.toString(), shown.contains("我的妈妈") && shown.contains("美丽的秋天"));
    }
}
