/*
 * Opens PoemDetailActivity for a poem id and reads the content text of each of its five fragments,
 * once served by the server through BackendRule and once from package files copied into
 * PoemDatabase's dictionary path. Before every test, setUp closes the poem databases and deletes
 * all five package files. The server test therefore sees no package, and the package test starts
 * only from copies it makes itself. The pages helper idles the main looper until five non-empty
 * pages exist or ten seconds pass.
 */
package com.kk.union.kkpoem.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.kk.union.R;
import com.kk.union.TestDevice;
import com.kk.union.kkpoem.catalog.PoemDatabase;
import com.kk.union.kkpoem.query.detail.PoemDataSource;
import com.kk.union.kkpoem.shangxi.ShangxiDatabase;
import com.kk.union.kkpoem.yiwen.YiwenDatabase;
import com.kk.union.kkpoem.zhujie.ZhujieDatabase;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import backend.BackendRule;

/** The poem detail's five pages, from the downloaded packages or from the server. */
@RunWith(RobolectricTestRunner.class)
public class PoemDetailActivityTest {

    /**
     * The package file names deleted in setUp and copied from the backend's cdn poem folder by the
     * package test.
     */
    private static final String[] PACKAGES = {"poem.db", "poem_zhujie.db", "poem_yiwen.db", "poem_shangxi.db", "poem_zuozhe.db"};

    @Rule
    public BackendRule backend = new BackendRule();

    @Before
    public void setUp() {
        TestDevice.prepare();
        // Closed before the files are deleted, so no open singleton keeps serving an earlier
        // test's package.
        PoemDatabase.getInstance().closeDatabase();
        ZhujieDatabase.getInstance().close();
        YiwenDatabase.getInstance().close();
        PoemDataSource.getInstance().close();
        for (String name : PACKAGES) {
            new File(PoemDatabase.getInstance().getDictPath(), name).delete();
        }
    }

    /** The content text of each page, in tab order, once all five have something. */
    private static List<String> pages(int poemId) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PoemDetailActivity.class);
        intent.putExtra("_id", poemId);
        PoemDetailActivity activity = Robolectric.buildActivity(PoemDetailActivity.class, intent).setup().get();
        List<String> texts = new ArrayList<>();
        long end = System.currentTimeMillis() + 10000;
        // Each round idles the main looper, then rebuilds the list from scratch so pages loaded
        // since the last round are read afresh.
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            texts.clear();
            for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
                // Fragments without a view yet are skipped, so fewer than five texts means some
                // page has not been created.
                if (f.getView() != null) {
                    texts.add(((TextView) f.getView().findViewById(R.id.poem_content_tv)).getText().toString());
                }
            }
            // Done only when all five pages exist and none is empty; on timeout the partial list
            // is returned and the assertions fail on it.
            if (texts.size() == 5 && !texts.contains("")) {
                break;
            }
            Thread.sleep(10);
        }
        return texts;
    }

    @Test
    public void showsThePagesFromTheServer() throws Exception {
        List<String> texts = pages(1);
        // Each index is matched against text of its own page, so a change in the fragment order
        // fails one of these checks.
        assertTrue(texts.get(0), texts.get(0).startsWith("床前明月光"));
        assertTrue(texts.get(1), texts.get(1).contains("疑：好像"));
        assertTrue(texts.get(2), texts.get(2).startsWith("明亮的月光"));
        assertTrue(texts.get(3), texts.get(3).startsWith("这首诗写的是"));
        assertTrue(texts.get(4), texts.get(4).startsWith("李白（701"));
    }

    @Test
    public void showsThePagesFromTheDownloadedPackages() throws Exception {
        for (String name : PACKAGES) {
            File copy = new File(PoemDatabase.getInstance().getDictPath(), name);
            copy.getParentFile().mkdirs();
            // REPLACE_EXISTING lets the copy overwrite a file already there; the parent directory
            // is made first so the copy has somewhere to go.
            Files.copy(new File("stubs/backend/files/cdn/poem/" + name).toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        List<String> texts = pages(2);
        assertEquals(5, texts.size());
        assertTrue(texts.get(0), texts.get(0).contains("春眠不觉晓"));
        for (String text : texts) {
            // Beyond the first page, only a length over 5 is required of each page.
            assertTrue(text, text.length() > 5);
        }
    }
}
