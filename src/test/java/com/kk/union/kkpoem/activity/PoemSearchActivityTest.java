/*
 * Drives PoemSearchActivity under Robolectric. The search helper starts the screen with an
 * input_search extra and clicks the search button; allResults or tab then idles the main looper
 * until a result fragment lists rows. The tests cover an online search whose opened poem appears
 * in a new search screen's history, and searches of the title and author tabs. They also cover a
 * search with no active network that reads the copied poem.db, and a search the server answers
 * with nothing, which falls back to that package. BackendRule answers the server calls.
 */
package com.kk.union.kkpoem.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.kk.union.R;
import com.kk.union.TestDevice;
import com.kk.union.activity.StartTest;
import com.kk.union.kkpoem.catalog.PoemDatabase;
import com.kk.union.kkyuwen.activity.ArticleTest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import backend.BackendRule;

/** The poem search, remote and from the local package, and its history. */
@RunWith(RobolectricTestRunner.class)
public class PoemSearchActivityTest {

    @Rule
    public BackendRule backend = new BackendRule();

    /**
     * Polls for up to ten seconds, idling the main looper each round, and returns the first result
     * list of any fragment that holds a row; null means none did, and the caller's first use then
     * throws.
     */
    private static ListView allResults(PoemSearchActivity activity) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
                ListView list = f.getView() == null ? null : (ListView) f.getView().findViewById(R.id.search_result_list);
                if (list != null && list.getCount() > 0) {
                    return list;
                }
            }
            Thread.sleep(10);
        }
        return null;
    }

    /**
     * The text reaches the screen only as the input_search extra; the click on button_do_search
     * then starts the search.
     */
    private static PoemSearchActivity search(String text) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PoemSearchActivity.class);
        intent.putExtra("input_search", text);
        PoemSearchActivity activity = Robolectric.buildActivity(PoemSearchActivity.class, intent).setup().get();
        activity.findViewById(R.id.button_do_search).performClick();
        return activity;
    }

    @Test
    public void searchesOnlineAndKeepsTheOpenedPoemInHistory() throws Exception {
        TestDevice.prepare();
        PoemSearchActivity activity = search("静夜思");
        ListView list = allResults(activity);
        // Rows are PoemSearchActivity.PoemItem objects, so title and id are read from the item
        // rather than from the row view.
        assertEquals("静夜思", ((PoemSearchActivity.PoemItem) list.getItemAtPosition(0)).title);

        // A click with a null view still records the PoemDetailActivity intent, whose _id extra is
        // the poem's id, 1 for 静夜思.
        list.performItemClick(null, 0, 0);
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(PoemDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(1, detail.getIntExtra("_id", 0));

        // a new search screen lists the opened poem in its history
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PoemSearchActivity.class);
        // Built with no input_search extra, so the screen opens on its history instead of a
        // search.
        PoemSearchActivity again = Robolectric.buildActivity(PoemSearchActivity.class, intent).setup().get();
        // Up to 100 rounds of idle plus a 10 ms sleep wait for the history list to fill.
        for (int i = 0; i < 100 && ((ListView) again.findViewById(R.id.poem_search_history_list)).getCount() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        ListView history = (ListView) again.findViewById(R.id.poem_search_history_list);
        ViewFlipper flipper = (ViewFlipper) again.findViewById(R.id.poem_search_viewflipper);
        // The flipper must be showing the page that holds the history list.
        assertTrue(flipper.getCurrentView().findViewById(R.id.poem_search_history_list) != null);
        // The first history row is built through the adapter directly, so its text is read without
        // a laid-out list.
        assertEquals("静夜思", ((TextView) history.getAdapter().getView(0, null, history).findViewById(R.id.item_poem_name)).getText().toString());

        // The clear button carries its word; a touch on the word asks to confirm.
        TextView clear = (TextView) ((ViewGroup) again.findViewById(R.id.poem_search_clear_history_btn).getParent()).getChildAt(1);
        assertEquals("清空搜索记录", clear.getText().toString());
        // Touched through ArticleTest.tap as the comment above requires; the idle lets the dialog
        // appear before its text is read.
        ArticleTest.tap(clear);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("确定清空搜索记录吗？", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.text_content)).getText().toString());
    }

    /** The results of the tab at the position once it lists some or shows its empty page. */
    private static ListView tab(PoemSearchActivity activity, int position) throws Exception {
        ((ViewPager) activity.findViewById(R.id.poem_search_result_viewpager)).setCurrentItem(position);
        // FragmentPagerAdapter tags its pages android:switcher:<pager id>:<position>, so this
        // finds the tab's fragment, which must already have a view.
        Fragment f = activity.getSupportFragmentManager().findFragmentByTag(
                "android:switcher:" + R.id.poem_search_result_viewpager + ":" + position);
        ViewFlipper flipper = (ViewFlipper) f.getView().findViewById(R.id.search_result_viewflipper);
        ListView list = (ListView) f.getView().findViewById(R.id.search_result_list);
        // Stops when the flipper shows child 2, the empty page, or the list gets rows, after at
        // most 1000 rounds of about 10 ms each.
        for (int i = 0; i < 1000 && flipper.getDisplayedChild() != 2 && list.getCount() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return list;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void eachTabSearchesItsOwnField() throws Exception {
        TestDevice.prepare();
        PoemSearchActivity activity = search("李白");
        // 李白 matches no title, so tab 1 ends on its empty page with 0 rows, while tab 2 searches
        // authors and lists 静夜思 first.
        assertEquals(0, tab(activity, 1).getCount()); // 标题
        ListView byAuthor = tab(activity, 2); // 作者
        assertEquals("静夜思", ((PoemSearchActivity.PoemItem) byAuthor.getItemAtPosition(0)).title);
        // The clear-input button stays visible while the search text is still in the field.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button_clear_input).getVisibility());
        // One second of looper time lets delayed main-thread work run before the PNG is written to
        // target/poem_search.png.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        StartTest.savePng(activity.getWindow().getDecorView(), "target/poem_search.png");
    }

    @Test
    public void searchesTheLocalPackageWithoutNetwork() throws Exception {
        TestDevice.prepare();
        File db = new File(PoemDatabase.getInstance().getDictPath(), "poem.db");
        Files.copy(new File("stubs/backend/files/cdn/poem/poem.db").toPath(), db.toPath(), StandardCopyOption.REPLACE_EXISTING);
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline, so only the local poem.db can
        // answer 孟浩然.
        shadowOf(cm).setActiveNetworkInfo(null);

        PoemSearchActivity activity = search("孟浩然");
        ListView list = allResults(activity);
        assertEquals("春晓", ((PoemSearchActivity.PoemItem) list.getItemAtPosition(0)).title);
    }

    @Test
    public void fallsBackToTheLocalPackageWhenTheServerFindsNothing() throws Exception {
        TestDevice.prepare();
        File db = new File(PoemDatabase.getInstance().getDictPath(), "poem.db");
        // The network stays up here; since the server finds nothing for 千里目, the first row, with
        // id 3, has to come from the copied poem.db.
        Files.copy(new File("stubs/backend/files/cdn/poem/poem.db").toPath(), db.toPath(), StandardCopyOption.REPLACE_EXISTING);

        PoemSearchActivity activity = search("千里目");
        ListView list = allResults(activity);
        assertEquals(3, ((PoemSearchActivity.PoemItem) list.getItemAtPosition(0)).id);
    }
}
