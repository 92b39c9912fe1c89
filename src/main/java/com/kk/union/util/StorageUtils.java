package com.kk.union.util;

import android.content.Context;
import android.os.Environment;

/**
 * Where the app keeps its files: the external storage when it is mounted, else the app's own
 * files folder. No trailing "/".
 */
public class StorageUtils {

    public static String getRootDir(Context context) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return Environment.getExternalStorageDirectory().getAbsolutePath();
        }
        return context.getFilesDir().getAbsolutePath();
    }
}
