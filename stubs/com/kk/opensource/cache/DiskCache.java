// Stand-in for the maker's open-source library com.kk.opensource (own code): a cache of byte
// values in files, one file per key, in a folder (get(dir)) or in the app's cache folder
// (getInstance(context): <cacheDir>/disk_cache).
package com.kk.opensource.cache;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class DiskCache {
    private static final Map<String, DiskCache> INSTANCES = new HashMap<String, DiskCache>();
    private final File dir;

    private DiskCache(File dir) {
        this.dir = dir;
    }

    public static synchronized DiskCache get(File dir) {
        String key = dir.getAbsolutePath();
        DiskCache cache = INSTANCES.get(key);
        if (cache == null) {
            cache = new DiskCache(dir);
            INSTANCES.put(key, cache);
        }
        return cache;
    }

    public static DiskCache getInstance(Context context) {
        return get(new File(context.getCacheDir(), "disk_cache"));
    }

    public synchronized void put(String key, byte[] value) {
        if (!dir.exists() && !dir.mkdirs()) {
            return;
        }
        File tmp = new File(dir, name(key) + ".tmp");
        try {
            OutputStream out = new FileOutputStream(tmp);
            try {
                out.write(value);
            } finally {
                out.close();
            }
            File file = new File(dir, name(key));
            if (file.exists()) {
                file.delete();
            }
            if (!tmp.renameTo(file)) {
                tmp.delete();
            }
        } catch (IOException e) {
            tmp.delete();
        }
    }

    public void put(String key, String value) {
        put(key, value.getBytes(StandardCharsets.UTF_8));
    }

    /** The stored bytes, or null when the key has none. */
    public synchronized byte[] getBytes(String key) {
        File file = new File(dir, name(key));
        if (!file.isFile()) {
            return null;
        }
        try {
            InputStream in = new FileInputStream(file);
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                }
                return out.toByteArray();
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return null;
        }
    }

    /** The stored value as UTF-8 text, or null when the key has none. */
    public String getString(String key) {
        byte[] data = getBytes(key);
        return data == null ? null : new String(data, StandardCharsets.UTF_8);
    }

    private static String name(String key) {
        StringBuilder sb = new StringBuilder();
        for (char c : key.toCharArray()) {
            sb.append(Character.isLetterOrDigit(c) || c == '-' || c == '_' ? c : '_');
        }
        return sb.toString() + "_" + Integer.toHexString(key.hashCode());
    }
}
