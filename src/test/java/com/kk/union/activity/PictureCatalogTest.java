package com.kk.union.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.kk.union.R;
import com.kk.union.TestDevice;
import com.kk.union.download.DbDownloadManager;
import com.kk.union.fragment.YuwenPictureFragment;
import com.kk.union.view.PictureCardView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import com.kk.union.net.login.UserManager;

import backend.BackendRule;

/**
 * The picture book catalog: a card downloads its book, then opens it; a grade without books
 * shows 暂无绘本 and no card.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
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
        // As the Chinese study page opens it.
        PictureCatalogActivity catalog = Robolectric.buildActivity(PictureCatalogActivity.class,
                new Intent().putExtra("param_subject", 1)).setup().get();
        View root = catalog.getWindow().getDecorView();
        until(() -> page(catalog) != null && card(page(catalog)) != null);
        View page = page(catalog);
        String resource = card(page).getPictureInfo().resource;
        assertEquals("picture_2001", resource);
        // Its cover is the served placeholder.
        byte[] png = java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("stubs/backend/files/img/picture/2001.png"));
        int served = BitmapFactory.decodeByteArray(png, 0, png.length).getPixel(0, 0);
        until(() -> cover(page) == served);
        card(page).performClick();
        until(() -> DbDownloadManager.getInstance().isFileDownloaded(resource, 2));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        until(() -> {
            card(page).performClick();
            return shadowOf(catalog).peekNextStartedActivity() != null;
        });
        // the downloaded card shows its own mark
        View mark = card(page).findViewById(R.id.iv_picture_card_downloaded);
        until(mark::isShown);
        Intent open = shadowOf(catalog).getNextStartedActivity();
        assertEquals(PictureBookActivity.class.getName(), open.getComponent().getClassName());

        PictureBookActivity book = Robolectric.buildActivity(PictureBookActivity.class, open).setup().get();
        ViewPager pages = (ViewPager) book.findViewById(R.id.picture_books_viewpager);
        until(() -> pages.getAdapter() != null && pages.getAdapter().getCount() > 0);
        // on the last page, back and replay are told apart, and both from the downloaded mark
        pages.setCurrentItem(pages.getAdapter().getCount() - 1);
        View replay = book.findViewById(R.id.picture_book_btn_replay);
        until(replay::isShown);
        int back = centre(book.findViewById(R.id.picture_book_btn_back));
        assertTrue(back != centre(replay) && back != centre(mark) && centre(replay) != centre(mark));
        StartTest.savePng(book.getWindow().getDecorView(), "target/picture_book.png");

        // 五年级 has no books: its page shows the empty text in place of the grid.
        catalog.findViewById(R.id.tv_change_grade).performClick();
        catalog.findViewById(R.id.btn_grade5).performClick();
        until(() -> emptyText(page) != null);
        assertEquals("暂无绘本", emptyText(page));
        assertNull(card(page));
        StartTest.savePng(root, "target/picture_catalog.png");
    }

    /** The Chinese tab's page of the all catalog. */
    private static View page(PictureCatalogActivity catalog) {
        for (Fragment f : catalog.getSupportFragmentManager().findFragmentByTag("catalog_all")
                .getChildFragmentManager().getFragments()) {
            if (f instanceof YuwenPictureFragment && f.getView() != null) {
                return f.getView();
            }
        }
        return null;
    }

    /** The colour of the shown card's cover. */
    private static int cover(View page) {
        Drawable d = ((ImageView) card(page).findViewById(R.id.iv_picture_card_thumb)).getDrawable();
        return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap().getPixel(0, 0) : 0;
    }

    /** The colour at the middle of an image view's picture. */
    private static int centre(View view) {
        Bitmap b = ((BitmapDrawable) ((ImageView) view).getDrawable().getCurrent()).getBitmap();
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    /** The page's empty text when it is shown. */
    private static String emptyText(View page) {
        View text = page.findViewById(R.id.picture_fragment_empty_tv);
        return text.isShown() ? ((TextView) text).getText().toString() : null;
    }

    /** The book card that the user sees (in a shown grid). */
    private static PictureCardView card(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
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
