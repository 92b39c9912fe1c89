/*
 * Covers the Find tab against the test backend: paging through the news list, the detail screen
 * and its WebView bridge, the disk copy used when the server reports failure, and reloading after
 * the identity changes. openFind builds MainActivity, switches to Find and waits until awaitNews
 * sees at least one item. news counts only the wrapped adapter, so header and footer rows are left
 * out. Server addresses come from the HostRewriter system property, which one test points at a
 * local server that always answers with a failure body.
 */
package com.kk.union.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.kk.union.R;
import com.kk.union.TestDevice;
import com.kk.union.net.login.UserManager;
import com.kk.union.activity.FindNewsDetailActivity;
import com.kk.union.activity.MineInfoEditIdentityActivity;
import com.kk.union.activity.MainActivity;
import com.kk.union.net.queue.HostRewriter;
import com.kk.union.net.queue.VolleyQueues;
import com.kk.union.user.IdentityPrefs;
import com.kk.union.util.AppConfig;
import com.kk.union.view.MultiListView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import backend.BackendRule;

/** The Find tab: news pages from the server, the detail screen, the disk copy when offline. */
@RunWith(RobolectricTestRunner.class)
public class FindNewsTest {

    @Rule
    public BackendRule backend = new BackendRule();

    @Before
    public void setUp() {
        TestDevice.prepare();
        // Logged out (the account is kept per process; another test may have logged in).
        UserManager.getInstance(org.robolectric.RuntimeEnvironment.getApplication()).logout();
        // Every test starts from identity 1, whose list the ten-item counts below belong to.
        IdentityPrefs.saveIdentity(RuntimeEnvironment.getApplication(), 1);
    }

    /**
     * idle() runs only what is already due on the paused main looper; the wait that follows polls
     * until the first page has arrived.
     */
    private static MainActivity openFind() throws InterruptedException {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.main_find_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        awaitNews(list(main), 1);
        return main;
    }

    private static MultiListView list(MainActivity main) {
        return (MultiListView) main.findViewById(R.id.find_news_list);
    }

    /**
     * The list's own adapter wraps the news adapter with the header and footer views, so its count
     * is larger than the number of news items.
     */
    private static int news(MultiListView list) {
        ListAdapter adapter = list.getAdapter();
        return ((HeaderViewListAdapter) adapter).getWrappedAdapter().getCount();
    }

    /**
     * Polls for up to 500 rounds of idle plus a 10 ms sleep, about five seconds. It returns
     * silently when the count is never reached, so callers assert the count themselves.
     */
    private static void awaitNews(MultiListView list, int count) throws InterruptedException {
        for (int i = 0; i < 500 && news(list) < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void pagesOfNewsAndTheDetail() throws Exception {
        MainActivity main = openFind();
        MultiListView list = list(main);
        assertEquals(10, news(list));

        // Scrolling to the last item and stopping asks for page 2.
        list.setSelection(list.getAdapter().getCount() - 2);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        // Page 2 adds one item, giving 11.
        awaitNews(list, 11);
        assertEquals(11, news(list));

        // Adapter positions include the headers, so the first news item is at getHeaderViewsCount.
        int first = list.getHeaderViewsCount();
        list.performItemClick(list.getAdapter().getView(first, null, list), first, 0);
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(FindNewsDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The item's id travels as a string extra under artic_id.
        assertEquals("501", detail.getStringExtra("artic_id"));

        FindNewsDetailActivity page = Robolectric.buildActivity(FindNewsDetailActivity.class, detail).setup().get();
        String url = shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl();
        // The WebView loads from the rewritten local host, while buildPageUrl on its own yields
        // the https address.
        assertTrue(url, url.startsWith(System.getProperty(HostRewriter.SETTING) + "/news/detail/viewDetailByApp.do") && url.contains("aid=501"));
        // the page itself is asked for over https
        assertTrue(page.buildPageUrl("501").startsWith("https://news.example/"));
        // Fetching the loaded address from the backend confirms that it serves the article text.
        assertTrue(BackendRule.fetch(url).contains("这份书单按年级挑选了童话、科普和历史故事。"));

        // the bar shows the title and the share button; a failed load shows a retry that reloads
        TextView heading = (TextView) page.findViewById(R.id.title_text);
        View share = page.findViewById(R.id.finish_btn);
        assertEquals("详情", heading.getText().toString());
        assertTrue(heading.getWidth() > 0 && share.isShown());
        // getLocationInWindow fills x and then y; a y above the bottom of the title's parent puts
        // the share button inside the bar.
        int[] at = new int[2];
        share.getLocationInWindow(at);
        assertTrue(at[1] < ((View) heading.getParent()).getBottom());
        WebView web = (WebView) page.findViewById(R.id.webView);
        // The load failure is simulated by calling the error callback of the WebViewClient the
        // page installed.
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "failed", url);
        View retry = page.findViewById(R.id.failed_txt);
        assertTrue(retry.isShown() && retry.performClick());
        // After the retry the last loaded url is the same one, so the retry reloads the page.
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void thePageSavesALongPressedImageAndOpensOnlyWebAddresses() throws Exception {
        Intent detail = new Intent().putExtra(FindNewsDetailActivity.ARTIC_ID_KEY, "501")
                .putExtra(FindNewsDetailActivity.CATEGORY_ID_KEY, 1);
        FindNewsDetailActivity page = Robolectric.buildActivity(FindNewsDetailActivity.class, detail).setup().get();
        // The page registers its bridge under the name kkunion. Its methods are found and called
        // by reflection, and setAccessible allows the call even when the declaring class is not
        // public.
        Object bridge = shadowOf((WebView) page.findViewById(R.id.webView)).getJavascriptInterface("kkunion");
        Method longClick = bridge.getClass().getMethod("onImageLongClick", String.class);
        Method open = bridge.getClass().getMethod("openUrlByBrowser", String.class);
        longClick.setAccessible(true);
        open.setAccessible(true);
        // The page calls its bridge from a thread of its own.
        Exception[] failed = new Exception[1];
        // The bridge is called from a separate thread, as the page would call it. Any exception is
        // captured in failed and asserted after join.
        Thread script = new Thread(() -> {
            try {
                longClick.invoke(bridge, "http://img.example/news/501.png");
            } catch (Exception e) {
                failed[0] = e;
            }
        });
        script.start();
        script.join();
        assertNull(failed[0]);
        // Idling shows the dialog that the long press posted to the main looper; item 0 is the
        // entry that saves the image.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // The saved file's name is not checked, only that some file in the image folder holds
        // exactly the served bytes.
        File dir = new File(AppConfig.getCacheDir() + "image/");
        // Saving runs in the background, so the test waits about five seconds for the success
        // toast.
        for (int i = 0; i < 500 && !page.getString(R.string.dict_moment_save_success).equals(ShadowToast.getTextOfLatestToast()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(page.getString(R.string.dict_moment_save_success), ShadowToast.getTextOfLatestToast());
        byte[] served = Files.readAllBytes(Paths.get("stubs/backend/files/img/news/501.png"));
        assertTrue(Arrays.stream(dir.listFiles()).anyMatch(f -> {
            try {
                return Arrays.equals(served, Files.readAllBytes(f.toPath()));
            } catch (IOException e) {
                return false;
            }
        }));

        // A link opens in the browser; an address that isn't a web page opens nothing.
        open.invoke(bridge, "file:///data/data/com.kk.union/shared_prefs/user.xml");
        // A file address starts no activity.
        assertNull(shadowOf(page).getNextStartedActivity());
        open.invoke(bridge, "https://news.example/a.html");
        // An https address starts an activity whose data is that address.
        assertEquals(Uri.parse("https://news.example/a.html"), shadowOf(page).getNextStartedActivity().getData());
    }

    @Test
    public void failingServerShowsTheDiskCopyOfPageOne() throws Exception {
        // This first open loads page 1 from the normal backend, which leaves the disk copy the
        // second open falls back on.
        openFind();
        // Later the server answers page 1 with a failure status (and Volley's own cache is gone):
        // page 1 comes from the disk copy.
        VolleyQueues.getExistingQueue().getCache().clear();
        // A local server that replies with HTTP 200 and a JSON body whose status is 503, so the
        // failure is carried in the payload, not in the HTTP status.
        HttpServer busy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        busy.createContext("/", ex -> {
            byte[] reply = "{\"status\":503,\"message\":\"busy\"}".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, reply.length);
            ex.getResponseBody().write(reply);
            ex.close();
        });
        busy.start();
        // From here on, every request goes to the failing server.
        System.setProperty(HostRewriter.SETTING, "http://127.0.0.1:" + busy.getAddress().getPort());
        // A second MainActivity asks for page 1 again and gets the failure; openFind still
        // returns, because the disk copy fills the list.
        MultiListView list = list(openFind());
        busy.stop(0);
        assertEquals(10, news(list));
        // The first news row, at the header count, comes from the disk copy.
        TextView title = (TextView) list.getAdapter().getView(list.getHeaderViewsCount(), null, list).findViewById(R.id.title);
        assertEquals("寒假阅读书单推荐", title.getText().toString());
    }

    @Test
    public void switchingIdentityReloadsItsNews() throws Exception {
        MainActivity main = openFind();
        // finish_text opens the identity editor and waits for a result.
        main.findViewById(R.id.finish_text).performClick();
        ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
        MineInfoEditIdentityActivity edit =
                Robolectric.buildActivity(MineInfoEditIdentityActivity.class, asked.intent).setup().get();
        edit.findViewById(R.id.teacher_btn).performClick();
        // Robolectric does not pass results between activities, so the editor's result code and
        // intent are handed to main by hand.
        shadowOf(main).receiveResult(asked.intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());

        MultiListView list = list(main);
        // Waits while the list still shows the ten items of identity 1; the new identity's list
        // replaces them.
        for (int i = 0; i < 500 && news(list) == 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // The teachers' list: the news for all, and one for parents and teachers.
        assertEquals(2, news(list));
        // Header count + 1 is the second news item of the teachers' list.
        TextView title = (TextView) list.getAdapter().getView(list.getHeaderViewsCount() + 1, null, list).findViewById(R.id.title);
        assertEquals("如何陪孩子学好拼音", title.getText().toString());
    }
}
