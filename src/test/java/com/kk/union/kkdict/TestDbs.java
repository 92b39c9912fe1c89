package com.kk.union.kkdict;

import android.database.sqlite.SQLiteDatabase;

import com.kk.union.util.BlobDecoder;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Opens a copy of a committed dictionary database (the bundled one in src/main/assets, or a
 * package the backend serves) from the app's dict/ folder, read-only as the app opens them.
 */
public class TestDbs {
    public static final String ZIDIAN = "src/main/assets/kkunion_zidian.db";
    public static final String PACKAGES = "stubs/backend/files/cdn/dict/";

    public static SQLiteDatabase open(String source) throws Exception {
        BlobDecoder.init(RuntimeEnvironment.getApplication());
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "kkunion/dict");
        dir.mkdirs();
        File copy = new File(dir, new File(source).getName());
        Files.copy(new File(source).toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return SQLiteDatabase.openDatabase(copy.getPath(), null, SQLiteDatabase.OPEN_READONLY);
    }
}
