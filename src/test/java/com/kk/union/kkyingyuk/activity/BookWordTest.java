/*
 * Drives an English book's word table online against the backend. It checks that the 课本 button
 * starts the press list and that a word's voice is fetched at once on Wi-Fi but waits for a yes on
 * mobile data. It then checks that a row click opens the detail pager with the tapped word. Voices
 * count as heard once their audio file exists, and the network is switched through the shadow
 * ConnectivityManager between taps.
 */
package com.kk.union.kkyingyuk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.kk.union.R;
import com.kk.union.TestDevice;
import com.kk.union.activity.ChooseEnglishPressActivity;
import com.kk.union.download.AudioDownloader;
import com.kk.union.util.AppSettings;
import com.kk.union.kkyuwen.activity.ArticleTest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import backend.BackendRule;

/** A book's word table (book 601, online), its 课本 button, and a word's detail pages. */
@RunWith(RobolectricTestRunner.class)
public class BookWordTest {

    @Rule
    public BackendRule backend = new BackendRule();

    @Test
    public void wordTableOpensTheWordDetail() throws Exception {
        // The device is prepared first, then put on Wi-Fi, which the first voice tap depends on.
        TestDevice.prepare();
        TestDevice.wifi();
        // As the catalog's word table button starts it.
        Intent start = new Intent().putExtra("unit_id", 1).putExtra("book_id", 601)
                .putExtra("resounce_name", "yingyubook_601");
        // setup() runs the activity through create, start and resume, so its views and loads begin
        // here.
        YykBookWordActivity words = Robolectric.buildActivity(YykBookWordActivity.class, start).setup().get();
        // The pager's first page and its list appear only after loading, hence the polling through
        // list().
        ViewPager pager = (ViewPager) words.findViewById(R.id.vp_bookword);
        Yyk.until(() -> list(pager) != null && list(pager).getAdapter() != null
                && list(pager).getAdapter().getCount() > 0);
        ListView list = list(pager);
        // 课本 at the end of the option bar opens the press list.
        View book = words.findViewById(R.id.btn_switch_book);
        // The 课本 button is tapped through the window, which needs the option panel shown first.
        Yyk.until(() -> words.findViewById(R.id.rl_option_panel).getVisibility() == View.VISIBLE);
        shadowOf(Looper.getMainLooper()).idle();
        ArticleTest.tap(book);
        // The click is posted, so the looper runs before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ChooseEnglishPressActivity.class.getName(),
                shadowOf(words).getNextStartedActivity().getComponent().getClassName());
        // Lays the list out at 480 x 1600 so that rows 0 and 1 exist as children.
        Yyk.layout(list);
        View row = list.getChildAt(0);
        // The word's voice, not downloaded with the book: on Wi-Fi it comes from its online address
        // at once, even with mobile-data play off.
        AppSettings.setAutoPlayEnabled(words, false);
        // Each row keeps its WordViewHolder as the view tag; the holder gives both the voice
        // button and the word's audio addresses.
        YykBookWordActivity.WordViewHolder holder = (YykBookWordActivity.WordViewHolder) row.getTag();
        // Taps through the list at the button's position so the event reaches the button as a real
        // touch would.
        Yyk.tap(list, holder.voiceButton);
        Yyk.until(() -> heard(holder));
        // On Wi-Fi neither a toast nor the mobile-data dialog appears.
        assertEquals(null, ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
        // On mobile data the next word's voice waits for a 是 to the mobile-data question.
        ConnectivityManager cm = (ConnectivityManager) words.getSystemService(Context.CONNECTIVITY_SERVICE);
        // From here on the active network reports a connected mobile link.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        // A different word is used so its audio is not already on disk from the first tap.
        YykBookWordActivity.WordViewHolder second = (YykBookWordActivity.WordViewHolder) list.getChildAt(1).getTag();
        Yyk.tap(list, second.voiceButton);
        // Runs the posted tap so the dialog exists before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals("当前为移动网络，确定继续吗？", ((TextView) ask.findViewById(R.id.text_content)).getText().toString());
        // Before the answer the second voice has not been fetched.
        assertFalse(heard(second));
        // Pressing OK lets the fetch go ahead; the wait below fails after 10 seconds if it never
        // does.
        ask.findViewById(R.id.button_ok).performClick();
        Yyk.until(() -> heard(second));
        // Back on Wi-Fi before the detail screen loads.
        TestDevice.wifi();
        String word = ((TextView) row.findViewById(R.id.item_book_word_name)).getText().toString();
        row.performClick();
        // Consumes the started intent, which carries the row's word as extra "word".
        Intent next = shadowOf(words).getNextStartedActivity();
        assertEquals(BookWordDetailSlideActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(word, next.getStringExtra("word"));

        BookWordDetailSlideActivity detail = Robolectric.buildActivity(BookWordDetailSlideActivity.class, next)
                .setup().get();
        ViewPager pages = (ViewPager) detail.findViewById(R.id.book_word_detail_viewpager);
        // Waits for pages, then for the loading view to leave, and requires the failure view to
        // stay GONE.
        Yyk.until(() -> pages.getAdapter().getCount() > 0);
        Yyk.until(() -> detail.findViewById(R.id.view_loading).getVisibility() != View.VISIBLE);
        assertEquals(View.GONE, detail.findViewById(R.id.view_loading_failed).getVisibility());
    }

    /**
     * True as soon as either of the word's two audio addresses has a saved file.
     */
    private static boolean heard(YykBookWordActivity.WordViewHolder holder) {
        return AudioDownloader.isAudioFileExists(holder.wordInfo.evoAudioUrl)
                || AudioDownloader.isAudioFileExists(holder.wordInfo.avoUrl);
    }

    /**
     * Returns null while the pager has no page; otherwise it gives the list inside the first page.
     */
    private static ListView list(ViewPager pager) {
        return pager.getChildCount() == 0 ? null : (ListView) pager.getChildAt(0).findViewById(R.id.lv_bookword_content);
    }
}
