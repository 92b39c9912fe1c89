package com.kk.union.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.kk.union.R;
import com.kk.union.TestDevice;
import com.kk.union.download.DbDownloadManager;
import com.kk.union.view.PictureCardView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import com.kk.union.net.login.UserManager;

import backend.BackendRule;

/** J27: the picture book catalog: a card downloads its book, then opens it. */
@RunWith(RobolectricTestRunner.class)
public class PictureCatalogTest {

    @Rule
    public BackendRule backend = new BackendRule();

    @Test
    public void cardDownloadsThenOpensItsBook() throws Exception {
        TestDevice.prepare();
        // The catalog follows the signed-in user's grade; other tests leave a user signed in.
        UserManager.getInstance(RuntimeEnvironment.getApplication()).logout();
        // On Wi-Fi the download starts without asking (Robolectric's default network is mobile).
        TestDevice.wifi();
        // As the English study page opens it.
        PictureCatalogActivity catalog = Robolectric.buildActivity(PictureCatalogActivity.class,
                new Intent().putExtra("param_subject", 0)).setup().get();
        View root = catalog.getWindow().getDecorView();
        until(() -> card(root) != null);
        PictureCardView card = card(root);
        String resource = card.getPictureInfo().resource;
        card.performClick();
        until(() -> DbDownloadManager.getInstance().isFileDownloaded(resource, 2));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        until(() -> {
            card(root).performClick();
            return shadowOf(catalog).peekNextStartedActivity() != null;
        });
        Intent open = shadowOf(catalog).getNextStartedActivity();
        assertEquals(PictureBookActivity.class.getName(), open.getComponent().getClassName());

        PictureBookActivity book = Robolectric.buildActivity(PictureBookActivity.class, open).setup().get();
        ViewPager pages = (ViewPager) book.findViewById(R.id.picture_books_viewpager);
        until(() -> pages.getAdapter() != null && pages.getAdapter().getCount() > 0);
    }

    private static PictureCardView card(View view) {
        if (view instanceof PictureCardView && ((PictureCardView) view).getPictureInfo() != null) {
            return (PictureCardView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                PictureCardView card = card(((ViewGroup) view).getChildAt(i));
                if (card != null) {
                    return card;
                }
            }
        }
        return null;
    }

    private static void until(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(5);
        }
    }
}
