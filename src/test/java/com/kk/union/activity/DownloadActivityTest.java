/*
 * Tests the package list against the backend: one test downloads the poem annotation package and
 * deletes it again with a long press, the other installs an older copy by hand and upgrades it.
 * row and position bind every adapter row afresh on each call, so they read the current state
 * rather than a view the list may reuse. waitFor runs the main looper until a row shows the wanted
 * view and text, so asynchronous work can finish. Each test builds its own activity and fills the
 * two fields before using the helpers.
 */
package com.kk.union.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.kk.union.R;
import com.kk.union.TestDevice;
import com.kk.union.kkpoem.zhujie.ZhujieDatabase;
import com.kk.union.util.AppConfig;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import backend.BackendRule;

/** The package list downloads a package, deletes it on a long press, upgrades an old one. */
@RunWith(RobolectricTestRunner.class)
public class DownloadActivityTest {

    @Rule
    public BackendRule backend = new BackendRule();

    /**
     * Set at the start of each test; the helpers read list and only work after that.
     */
    private DownloadActivity activity;
    private ListView list;

    /** The row view of the package titled title, bound afresh. */
    private View row(String title) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View view = list.getAdapter().getView(i, null, list);
            TextView name = (TextView) view.findViewById(R.id.detail_package_name_text);
            if (name != null && title.equals(name.getText().toString())) {
                return view;
            }
        }
        return null;
    }

    /**
     * Same search as row, but returns the index, or -1, for passing to the long-click listener.
     */
    private int position(String title) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView name = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.detail_package_name_text);
            if (name != null && title.equals(name.getText().toString())) {
                return i;
            }
        }
        return -1;
    }

    /** Runs the looper until the row's view visibleId is shown (with the given text, if any). */
    private View waitFor(String title, int visibleId, String text) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            View row = row(title);
            // A fresh row is looked up on each pass, since the adapter's data changes as the
            // download progresses.
            View view = row.findViewById(visibleId);
            if (view.getVisibility() == View.VISIBLE
                    && (text == null || text.equals(((TextView) view).getText().toString()))) {
                return row;
            }
            Thread.sleep(10);
        }
        return row(title);
    }

    @Test
    public void downloadsAndDeletesAPoemPackage() throws Exception {
        TestDevice.prepare();
        activity = Robolectric.buildActivity(DownloadActivity.class).setup().get();
        list = (ListView) activity.findViewById(R.id.package_detail_list);
        // Position 0 is the poem group, and clicking it is what lists its packages as rows.
        list.performItemClick(null, 0, 0); // opens the poem group
        String title = activity.getString(R.string.poem_detail_zhujie);
        View row = row(title);
        assertNotNull(row);
        // A package not yet installed shows the download icon.
        assertEquals(View.VISIBLE, row.findViewById(R.id.detail_package_image_download).getVisibility());

        row.findViewById(R.id.detail_package_image_download).performClick();
        // the test device is on mobile data, so the package's mobile-data prompt asks first
        ShadowDialog.getLatestDialog().findViewById(R.id.button_ok).performClick();
        // Waits until the status text reads download finished, then checks that text and that the
        // database file is really in place.
        row = waitFor(title, R.id.detail_package_download_status, activity.getString(R.string.download_finish));
        assertEquals(activity.getString(R.string.download_finish),
                ((TextView) row.findViewById(R.id.detail_package_download_status)).getText().toString());
        assertTrue(ZhujieDatabase.getInstance().isDatabaseExists());

        int position = position(title);
        // The listener is called directly with the position as both position and id, which opens
        // the delete confirmation.
        list.getOnItemLongClickListener().onItemLongClick(list, row, position, position);
        ShadowDialog.getLatestDialog().findViewById(R.id.button_ok).performClick();
        // After the delete, the row must go back to offering a download, and the database must be
        // gone.
        row = waitFor(title, R.id.detail_package_image_download, null);
        assertEquals(View.VISIBLE, row.findViewById(R.id.detail_package_image_download).getVisibility());
        assertFalse(ZhujieDatabase.getInstance().isDatabaseExists());
    }

    @Test
    public void upgradesAnOldPoemPackage() throws Exception {
        TestDevice.prepare();
        // Closed first so no open handle is left on the file that is overwritten below.
        ZhujieDatabase.getInstance().close();
        // The installed copy lives under the cache dir's dict folder, under the name the database
        // reports.
        File installed = new File(AppConfig.getCacheDir() + "dict/" + ZhujieDatabase.getInstance().getDbFileName());
        installed.getParentFile().mkdirs();
        Files.copy(new File("stubs/backend/files/cdn/poem/poem_zhujie.db").toPath(), installed.toPath(), StandardCopyOption.REPLACE_EXISTING);
        SQLiteDatabase db = SQLiteDatabase.openDatabase(installed.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        // Marks the installed copy as version 5, so the list offers an upgrade rather than a
        // download.
        db.execSQL("PRAGMA user_version = 5");
        db.close();

        activity = Robolectric.buildActivity(DownloadActivity.class).setup().get();
        list = (ListView) activity.findViewById(R.id.package_detail_list);
        list.performItemClick(null, 0, 0);
        String title = activity.getString(R.string.poem_detail_zhujie);
        View row = row(title);
        assertEquals(View.VISIBLE, row.findViewById(R.id.detail_package_image_upgrade).getVisibility());

        // The upgrade also asks for confirmation, and the device is on mobile data, so the dialog
        // is confirmed before the download starts.
        row.findViewById(R.id.detail_package_image_upgrade).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.button_ok).performClick();
        waitFor(title, R.id.detail_package_download_status, activity.getString(R.string.download_finish));
        // After the upgrade, the installed database must report version 10.
        assertEquals(10, ZhujieDatabase.getInstance().getVersion());
    }
}
