/*
 * Checks the video history store against a plain Application. Three saves for two videos must
 * leave two rows, with the later save of video 7 replacing its first one, and lookups by latest
 * record and by catalog id must return the matching entries, or null for an unknown catalog.
 */
package com.kk.union.kkyingyuk.async;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VideoHistoryDaoTest {

    /**
     * Builds an entry whose name follows from the video id; recordTime orders the saves, so the
     * third save, with time 3, becomes the latest.
     */
    private static VideoHistoryDao.VideoHistoryEntry entry(int videoId, int catalogId, int lastWatch, long time) {
        VideoHistoryDao.VideoHistoryEntry entry = new VideoHistoryDao.VideoHistoryEntry();
        entry.videoId = videoId;
        entry.catalogId = catalogId;
        entry.name = "Hello song " + videoId;
        entry.url = "http://video.cdn.example/english/video/1.mp4";
        entry.lastWatch = lastWatch;
        entry.recordTime = time;
        return entry;
    }

    @Test
    public void storesOneRowPerVideoAndReadsTheLatest() {
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(VideoHistoryDao.save(context, entry(7, 3, 1000, 1L)));
        assertTrue(VideoHistoryDao.save(context, entry(8, 4, 0, 2L)));
        // Saving video 7 again with lastWatch 5000 and time 3 replaces its earlier row rather than
        // adding one: two rows remain, and video 7 is the latest.
        assertTrue(VideoHistoryDao.save(context, entry(7, 3, 5000, 3L)));

        assertEquals(2, VideoHistoryDao.getRecent(context, 0).size());
        VideoHistoryDao.VideoHistoryEntry latest = VideoHistoryDao.getLatest(context);
        assertEquals(7, latest.videoId);
        assertEquals(5000, latest.lastWatch);
        assertEquals(8, VideoHistoryDao.findByCatalogId(context, 4).videoId);
        // A catalog id with no stored video gives null, not an empty entry.
        assertNull(VideoHistoryDao.findByCatalogId(context, 99));
    }
}
