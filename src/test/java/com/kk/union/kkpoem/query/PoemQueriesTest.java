/*
 * Checks the poem packages the backend serves: before each test the five databases are closed and
 * their files copied fresh into PoemDatabase's dictionary path. Searches then run synchronously on
 * PoemDatabase. The detail loaders answer later through one callback that files each result under
 * its request type. The last test deletes the notes package to check that lookups give empty
 * records rather than failing.
 */
package com.kk.union.kkpoem.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.kk.union.database.DbWorker;
import com.kk.union.kkpoem.catalog.PoemDatabase;
import com.kk.union.kkpoem.catalog.PoemEntities;
import com.kk.union.kkpoem.query.detail.PoemDataSource;
import com.kk.union.kkpoem.query.detail.PoemTable;
import com.kk.union.kkpoem.shangxi.ShangxiQuery;
import com.kk.union.kkpoem.yiwen.YiwenDatabase;
import com.kk.union.kkpoem.yiwen.YiwenQuery;
import com.kk.union.kkpoem.zhujie.ZhujieDatabase;
import com.kk.union.kkpoem.zhujie.ZhujieQuery;
import com.kk.union.util.AppConfig;
import com.kk.union.util.BlobDecoder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The poem packages that the backend serves, read as PoemDetailFragment and the search read them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PoemQueriesTest {

    /**
     * Relative path, so it resolves against the test run's working directory.
     */
    private static final String PACKAGES = "stubs/backend/files/cdn/poem/";

    @Before
    public void setUp() throws Exception {
        // Set before anything below calls into the singletons, so they all see the Robolectric
        // application.
        AppConfig.appContext = RuntimeEnvironment.getApplication();
        BlobDecoder.init(RuntimeEnvironment.getApplication());
        // Each singleton is closed before its file is overwritten, so no connection stays open on
        // a file that the loop below replaces.
        PoemDatabase.getInstance().closeDatabase();
        ZhujieDatabase.getInstance().close();
        YiwenDatabase.getInstance().close();
        PoemDataSource.getInstance().close();
        // All five files land in one directory; the last test relies on ZhujieDatabase's
        // dictionary directory holding the same poem_zhujie.db.
        for (String name : new String[] {"poem.db", "poem_zhujie.db", "poem_yiwen.db", "poem_shangxi.db", "poem_zuozhe.db"}) {
            File copy = new File(PoemDatabase.getInstance().getDictPath(), name);
            // Without REPLACE_EXISTING, Files.copy throws FileAlreadyExistsException once an
            // earlier test has already copied the file.
            Files.copy(new File(PACKAGES + name).toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    @Test
    public void searchesByTitleAuthorAndLine() {
        // the flags PoemSearchResultFragment passes
        List<PoemEntities.PoemLine> byTitle = PoemDatabase.getInstance().getPoemsByKeyword("静夜", 28687L);
        // The keyword matches exactly one poem, so a second match or none fails here.
        assertEquals(1, byTitle.size());
        assertEquals("李白", byTitle.get(0).author);
        assertEquals("春晓", PoemDatabase.getInstance().getPoemsByAuthor("孟浩然", 28687L).get(0).name);
        // A fragment of a poem's line finds poem 3; a phrase in no packaged poem gives an empty
        // list, not null, or isEmpty would throw.
        List<PoemEntities.PoemLine> byLine = PoemDatabase.getInstance().getPoemsByTitle("千里目", 28687L);
        assertEquals(3, byLine.get(0).id);
        assertTrue(PoemDatabase.getInstance().getPoemsByTitle("大江东去", 28687L).isEmpty());
    }

    @Test
    public void loadsTextNotesTranslationAppreciationAndAuthor() throws Exception {
        // Keys are the request types (3001 to 3005) that the loaders pass back to onResult; each
        // request uses a distinct type, so five keys means every answer arrived.
        final Map<Integer, Object> results = new HashMap<>();
        DbWorker.ResultCallback callback = new DbWorker.ResultCallback() {
            @Override
            public void onResult(int type, Object result) {
                results.put(type, result);
            }
        };
        // the requests PoemDetailFragment makes for poem 1
        PoemBatchLoader.getInstance().loadOneLine(3001, 1, 24615L, callback);
        // Each loader echoes its type, for example 3003 comes back with the notes record checked
        // below.
        PoemTagLoader.getInstance().loadTag(3003, 1, 2L, callback);
        PoemNoteLoader.getInstance().loadNote(3002, 1, 2L, callback);
        PoemSectionLoader.getInstance().loadSection(3004, 1, 2L, callback);
        PoemLoader.getInstance().loadPoemByName(3005, "李白", 67L, callback);
        // the loaders work on DbWorker's threads and answer through the main looper
        for (int i = 0; i < 600 && results.size() < 5; i++) {
            // Each round sleeps 50 ms so the worker threads can progress, then drains the main
            // looper so their posted answers run. At most 600 rounds caps the wait near 30
            // seconds.
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // An answer that never came is null here, so the dereference on the next line fails the
        // test.
        PoemEntities.PoemLine line = (PoemEntities.PoemLine) results.get(3001);
        assertEquals("静夜思", line.name);
        assertTrue(line.content.startsWith("床前明月光"));
        // Each key is cast to the record type its loader produces; a wrong type fails with
        // ClassCastException.
        assertTrue(((ZhujieQuery.ZhujieRecord) results.get(3003)).content.contains("疑：好像"));
        assertTrue(((YiwenQuery.YiwenRecord) results.get(3002)).content.contains("想起远方的家乡"));
        assertTrue(((ShangxiQuery.ShangxiRow) results.get(3004)).text.contains("思乡"));
        assertTrue(((PoemTable.Poem) results.get(3005)).introduction.contains("诗仙"));
    }

    @Test
    public void missingPackageGivesEmptyResults() {
        // Closed first so the delete below removes a file no connection holds.
        ZhujieDatabase.getInstance().close();
        new File(ZhujieDatabase.getInstance().getDictDir(), "poem_zhujie.db").delete();
        // With the file gone, the database neither exists nor reports an upgrade.
        assertFalse(ZhujieDatabase.getInstance().isDatabaseExists());
        assertFalse(ZhujieDatabase.getInstance().needsUpgrade());
        // A missing package yields a record whose content is null rather than a null record.
        assertEquals(null, ZhujieDatabase.getInstance().getRecord(1, 2L).content);
        // An id with no poem gives an item whose id is 0, not null.
        assertEquals(0, PoemDatabase.getInstance().getPoemItem(99, 24615L).id);
    }
}
