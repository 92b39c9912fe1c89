/*
 * Maps URI strings to files in one cache directory, naming each file by the lowercase MD5 hex of
 * the URI bytes, so a URI always gives the same 32-character name. A file can be written under the
 * getTempFile name and then moved into place with commitTempFile. contains, getFile, getFilePath
 * and removeFile all compute the final name, so a half-written .temp file is never reported as
 * cached. listAllFiles walks the directory recursively, while clearAll deletes only its direct
 * entries.
 */
package com.kk.union.kkdict.view;

import android.content.Context;

import com.kk.union.log.ErrorReporter;
import com.kk.union.util.AppConfig;

import java.io.File;
import java.security.MessageDigest;
import java.util.ArrayList;

/**
 * 方便使用的磁盘缓存。
 */
public class DiskCache{
    /**
     * Files are named by the MD5 hex of the URI inside a directory under
     * AppConfig.getCacheDir().
     */
    public static final String IMAGE_DIR_NAME = "image";

    private File cacheDir;

    public DiskCache(Context context, String cacheDirName) {
        // The cache directory sits under AppConfig.getCacheDir() and is created on construction if
        // missing, so later writes to getTempFile paths have a parent directory.
        this.cacheDir = new File(AppConfig.getCacheDir(), cacheDirName);
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
    }

    public File getFile(String imageUri) {
        // String.getBytes uses the platform default charset, so the name for a non-ASCII URI
        // depends on that charset.
        String name = md5Hex(imageUri.getBytes());
        return new File(cacheDir, name);
    }

    public File getTempFile(String imageUri) {
        String name = md5Hex(imageUri.getBytes()) + ".temp";
        return new File(cacheDir, name);
    }
    
    public boolean commitTempFile(String imageUri) {
        String name = md5Hex(imageUri.getBytes());
        String tempName = name + ".temp";
        File finalFile = new File(cacheDir, name);
        File tempFile = new File(cacheDir, tempName);
        // File.renameTo returns false when the temp file is missing or the rename fails, so the
        // result tells whether the entry became visible under its final name.
        return tempFile.renameTo(finalFile);
    }

    public boolean contains(String imageUri) {
        String name = md5Hex(imageUri.getBytes());
        File file = new File(cacheDir, name);
        return file.exists();
    }

    public String getFilePath(String imageUri) {
        String name = md5Hex(imageUri.getBytes());
        // Joins with '/' instead of using new File(...), which gives the same path as getFile with
        // Android's '/' separator.
        return this.cacheDir + "/" + name;
    }

    public boolean removeFile(String imageUri) {
        String name = md5Hex(imageUri.getBytes());
        File file = new File(cacheDir, name);
        return file.delete();
    }

    public File[] listAllFiles() {
        ArrayList<File> list = new ArrayList<File>();
        collectFiles(cacheDir, list);
        // The result includes .temp files and files in nested directories, because collectFiles
        // recurses into every subdirectory.
        return list.toArray(new File[list.size()]);
    }

    public void clearAll() {
        File[] files = this.cacheDir.listFiles();
        if (files != null) {
            for (File file : files) {
                // File.delete fails on a non-empty directory, so a nested directory that still
                // holds files survives clearAll.
                file.delete();
            }
        }
    }

    private void collectFiles(File dir, ArrayList<File> list) {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    collectFiles(file, list);
                } else {
                    list.add(file);
                }
            }
        }
    }

    /**
     * Each digest byte becomes two hex digits, high nibble first. For byte 0xA3, which is -93 as a
     * Java byte, b >>> 4 & 0xf gives 0xA and b & 0xf gives 0x3, producing "a3". The 16-byte MD5
     * digest therefore yields 32 characters.
     */
    private String md5Hex(final byte[] src) {
        final char[] HEX = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b',
                'c', 'd', 'e', 'f' };
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(src);
            final byte[] digest = messageDigest.digest();
            final char[] strBuf = new char[digest.length * 2];
            int index = 0;
            for (byte b : digest) {
                strBuf[index++] = HEX[b >>> 4 & 0xf];
                strBuf[index++] = HEX[b & 0xf];
            }
            return new String(strBuf);
        } catch (final Exception e) {
            StackTraceElement[] es = new Throwable().getStackTrace();
            StackTraceElement e2 = es[0];
            ErrorReporter.report(
                e2.getFileName() + ":" + e2.getLineNumber(), e.toString(),
                "error_report_other","error_report_other_view");
        }
        // This is the fallback after a reported failure; any URI hashed on this path then shares
        // the one name "md5".
        return "md5";
    }
}
