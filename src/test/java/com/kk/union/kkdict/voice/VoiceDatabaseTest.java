/*
 * Walks VoiceDatabase from no package to an installed one: unavailable with null audio at first,
 * then available with MP3 data for zhong0 once the test copies kkunion_voice.db to the singleton's
 * own path.
 */
package com.kk.union.kkdict.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.kk.union.kkdict.TestDbs;
import com.kk.union.util.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VoiceDatabaseTest {

    @Test
    public void playsFromTheDownloadedPackageOnceItIsInPlace() throws Exception {
        // Set before getInstance, the first use of the singleton in this test.
        AppConfig.appContext = RuntimeEnvironment.getApplication();
        VoiceDatabase voice = VoiceDatabase.getInstance();
        assertFalse(voice.isAvailable());
        assertNull(voice.queryByPinyin("zhong0", VoiceQuery.FLAG_DATA).data);

        // where the download puts the package
        File file = new File(voice.getDictDir() + voice.getDbFileName());
        // Copied without REPLACE_EXISTING, so the copy throws if a package is already at that
        // path.
        Files.copy(new File(TestDbs.PACKAGES + "kkunion_voice.db").toPath(), file.toPath());
        assertTrue(voice.isAvailable());
        byte[] mp3 = voice.queryByPinyin("zhong0", VoiceQuery.FLAG_DATA).data;
        // an MP3 frame header
        assertEquals(0xff, mp3[0] & 0xff);
        // A syllable the package lacks is reported absent rather than failing.
        assertFalse(voice.containsPinyin("zhong5"));
        voice.close();
    }
}
