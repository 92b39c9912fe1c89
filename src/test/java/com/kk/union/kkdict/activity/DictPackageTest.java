/*
 * Walks the Xiangjie package through download and then upgrade from the footer of the detail
 * screen for 人, with the BackendRule serving the files. Any installed copy is removed first. The
 * download button is tapped, the dialog is confirmed, and the test waits for a 【详解】 page. The
 * installed database's user version is then set to 0 and a fresh detail screen is opened; its
 * footer must offer an upgrade that, once confirmed, loads the page again and clears needsUpgrade.
 */
package com.kk.union.kkdict.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.ToggleButton;

import com.kk.union.R;
import com.kk.union.TestDevice;
import com.kk.union.kkdict.xiangjie.XiangjieDatabase;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;

import backend.BackendRule;

/** Dictionary packages downloaded and upgraded from the footers, from the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class DictPackageTest {

    @Rule
    public BackendRule backend = new BackendRule();

    @Test
    public void detailFooterDownloadsAndUpgradesTheXiangjiePackage() throws Exception {
        TestDevice.prepare();
        DictScreens.install("kkunion_zidian.db");
        // Not installed (an earlier test in this JVM may have installed it).
        XiangjieDatabase.getInstance().close();
        // The singleton is closed before its file is deleted, because an earlier test in the same
        // JVM may have opened it.
        new File(XiangjieDatabase.getInstance().getDictDir() + XiangjieDatabase.getInstance().getDbFileName()).delete();
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class,
                new Intent().putExtra("id", (int) '人')).setup().get();
        View root = detail.getWindow().getDecorView();
        DictScreens.idle(5);
        View footer = root.findViewById(R.id.dict_detail_shiyi_frame_padding_xiangjie_id);
        // The section starts expanded unless the notes came from an installed zi package: the
        // user then expands it.
        ToggleButton header = (ToggleButton) root.findViewById(R.id.dict_detail_shiyi_togglebutton_header_xiangjie_id);
        // A click is sent only when the header is checked, so it ends unchecked whatever state it
        // started in.
        if (header.isChecked()) {
            header.performClick();
        }
        // The footer's visible texts must be exactly the prompt and the button label.
        assertEquals(Arrays.asList("下载详解包，查看详细解释", "下载"), DictScreens.texts(footer));

        footer.findViewById(R.id.dict_button_download).performClick();
        // On mobile data the footer asks first.
        ShadowDialog.getLatestDialog().findViewById(R.id.button_ok).performClick();
        assertTrue(DictScreens.until(() -> DetailActivityTest.pages(root).toString().contains("【详解】")));
        assertTrue(XiangjieDatabase.getInstance().databaseExists());
        // Once the package is installed, the download prompt is gone.
        assertEquals(View.GONE, footer.findViewById(R.id.dict_linear_download_prompt).getVisibility());

        // Once the installed package is older than the app supports, the footer offers its upgrade.
        XiangjieDatabase.getInstance().close();
        SQLiteDatabase old = SQLiteDatabase.openDatabase(XiangjieDatabase.getInstance().getDictDir()
                + XiangjieDatabase.getInstance().getDbFileName(), null, SQLiteDatabase.OPEN_READWRITE);
        // SQLite's user_version set to 0 makes the installed package older than the app supports.
        old.setVersion(0);
        old.close();
        // A new activity is built so the package version is read again on opening.
        View again = Robolectric.buildActivity(DetailActivity.class,
                new Intent().putExtra("id", (int) '人')).setup().get().getWindow().getDecorView();
        DictScreens.idle(5);
        ToggleButton againHeader = (ToggleButton) again.findViewById(R.id.dict_detail_shiyi_togglebutton_header_xiangjie_id);
        if (againHeader.isChecked()) {
            againHeader.performClick();
        }
        View upgrade = again.findViewById(R.id.dict_detail_shiyi_frame_padding_xiangjie_id);
        assertEquals(Arrays.asList("详解包有更新，点击更新", "更新"), DictScreens.texts(upgrade));
        upgrade.findViewById(R.id.dict_button_upgrade).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.button_ok).performClick();
        assertTrue(DictScreens.until(() -> DetailActivityTest.pages(again).toString().contains("【详解】")));
        // needsUpgrade false shows that the replaced file carries a supported version.
        assertTrue(!XiangjieDatabase.getInstance().needsUpgrade());
    }
}
