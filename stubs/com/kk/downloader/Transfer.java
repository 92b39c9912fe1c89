// Part of the stand-in for the maker's download library com.kk.downloader (own code): one HTTP
// transfer of a URL into a file, resuming with a Range request from the bytes already there,
// with progress in percent. URLs of the app's hosts go through HostRewriter.
package com.kk.downloader;

import com.kk.union.net.queue.HostRewriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

final class Transfer {
    enum Result { DONE, STOPPED, FAILED }

    interface Progress {
        /** Bytes in the file so far, and the percent done (-1 when the size is unknown). */
        void onProgress(long downloaded, int percent);
    }

    interface StopFlag {
        boolean isStopped();
    }

    private Transfer() {
    }

    static String lastSegment(String url) {
        String path = url;
        int q = path.indexOf('?');
        if (q >= 0) {
            path = path.substring(0, q);
        }
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * Fetches url into file. When resumeFrom > 0 and the file holds at least that many bytes, it
     * is cut to resumeFrom and the rest is asked for with a Range header; otherwise the file is
     * written from the start.
     */
    static Result fetch(String url, File file, long resumeFrom, Progress progress, StopFlag stop) {
        HttpURLConnection conn = null;
        try {
            File parent = file.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            long offset = 0;
            if (resumeFrom > 0 && file.exists() && file.length() >= resumeFrom) {
                offset = resumeFrom;
            }
            conn = (HttpURLConnection) new URL(HostRewriter.rewrite(url)).openConnection();
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            if (offset > 0) {
                conn.setRequestProperty("Range", "bytes=" + offset + "-");
            }
            int code = conn.getResponseCode();
            if (code == 416 && offset > 0) {
                return Result.DONE;
            }
            if (code == HttpURLConnection.HTTP_OK) {
                offset = 0;
            } else if (code != HttpURLConnection.HTTP_PARTIAL) {
                return Result.FAILED;
            }
            long length = conn.getContentLengthLong();
            long total = length >= 0 ? offset + length : -1;
            RandomAccessFile out = new RandomAccessFile(file, "rw");
            InputStream in = conn.getInputStream();
            try {
                out.setLength(offset);
                out.seek(offset);
                byte[] buf = new byte[8192];
                long done = offset;
                int lastPercent = -2;
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                    done += n;
                    int percent = total > 0 ? (int) (done * 100 / total) : -1;
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        progress.onProgress(done, percent);
                    }
                    if (stop.isStopped()) {
                        return Result.STOPPED;
                    }
                }
                if (total > 0 && done < total) {
                    return Result.FAILED;
                }
            } finally {
                in.close();
                out.close();
            }
            return Result.DONE;
        } catch (IOException e) {
            return Result.FAILED;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /** True when md5 is empty or matches the file's MD5 (hex, any case). */
    static boolean md5Matches(File file, String md5) {
        if (md5 == null || md5.isEmpty()) {
            return true;
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            InputStream in = new FileInputStream(file);
            try {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) != -1) {
                    digest.update(buf, 0, n);
                }
            } finally {
                in.close();
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString().equalsIgnoreCase(md5);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Puts a finished download at target: a .zip is unpacked (its first file becomes target),
     * anything else is moved there.
     */
    static boolean install(File downloaded, File target) {
        File parent = target.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        if (downloaded.getAbsoluteFile().equals(target.getAbsoluteFile())) {
            return true;
        }
        try {
            if (downloaded.getName().toLowerCase().endsWith(".zip")
                    && !target.getName().toLowerCase().endsWith(".zip")) {
                ZipInputStream zip = new ZipInputStream(new FileInputStream(downloaded));
                try {
                    ZipEntry entry;
                    while ((entry = zip.getNextEntry()) != null && entry.isDirectory()) {
                        // skip folders
                    }
                    if (entry == null) {
                        return false;
                    }
                    copy(zip, target);
                } finally {
                    zip.close();
                }
                downloaded.delete();
                return true;
            }
            if (target.exists()) {
                target.delete();
            }
            if (downloaded.renameTo(target)) {
                return true;
            }
            InputStream in = new FileInputStream(downloaded);
            try {
                copy(in, target);
            } finally {
                in.close();
            }
            downloaded.delete();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static void copy(InputStream in, File target) throws IOException {
        File tmp = new File(target.getPath() + ".part");
        OutputStream out = new FileOutputStream(tmp);
        try {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
        } finally {
            out.close();
        }
        if (target.exists()) {
            target.delete();
        }
        if (!tmp.renameTo(target)) {
            throw new IOException("cannot move " + tmp + " to " + target);
        }
    }

    /** Deletes a file, or a folder with everything in it. */
    static boolean deleteAll(File file) {
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteAll(child);
                }
            }
        }
        return !file.exists() || file.delete();
    }
}
