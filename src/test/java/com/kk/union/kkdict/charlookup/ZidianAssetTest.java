/*
 * Copies the bundled kkunion_zidian.db asset into the app's files directory and requires its
 * CRC32, from FileChecksum, to equal the first token of the dictZidian.info asset.
 */
package com.kk.union.kkdict.charlookup;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;

import com.kk.union.util.FileChecksum;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ZidianAssetTest {

    @Test
    public void copiedDictionaryPassesTheSplashCrcCheck() throws Exception {
        // SplashActivity copies the asset out and compares its CRC32 with dictZidian.info
        Context context = RuntimeEnvironment.getApplication();
        File copy = new File(context.getFilesDir(), "kkunion_zidian.db");
        try (InputStream in = context.getAssets().open("kkunion_zidian.db")) {
            // Files.copy with no options throws if the target already exists, so the files
            // directory must not hold this file yet.
            Files.copy(in, copy.toPath());
        }
        try (Scanner info = new Scanner(context.getAssets().open("dictZidian.info"))) {
            // Scanner.next reads just the first whitespace-separated token, parsed as a long to
            // compare with the computed checksum.
            assertEquals(Long.parseLong(info.next()), FileChecksum.computeCrc32(copy.getPath()));
        }
    }
}
