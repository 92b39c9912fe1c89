/*
 * Decodes gzip-compressed Volley response bodies into strings, and tells from the headers whether
 * a body is gzip-encoded. Decoding borrows its read buffer from a shared ByteArrayPool that is
 * created lazily on first use. resetPool drops that pool, and the next decode builds a new one.
 */
package com.kk.union.util;

import android.text.TextUtils;

import com.android.volley.NetworkResponse;
import com.android.volley.toolbox.ByteArrayPool;
import com.android.volley.toolbox.HttpHeaderParser;
import com.kk.union.log.ErrorReporter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.http.protocol.HTTP;

public class AppManager {
    /**
     * Size limit in bytes for the buffers the pool keeps for reuse.
     */
    private static int poolSize = 4096;
    /**
     * volatile together with poolLock makes the lazy creation in decodeBody a double-checked lock,
     * so concurrent first callers end up sharing one pool.
     */
    private static volatile ByteArrayPool bytePool;
    private static final Object poolLock = new Object();

    /**
     * 判断是否是gzip压缩
     */
    public static boolean isGzipEncoded(Map<String, String> headers) {
        if (headers == null || headers.isEmpty()) {
            return false;
        }

        // This is a substring match, so a value such as "gzip, deflate" also counts as gzip.
        String contentEncoding = headers.get(HTTP.CONTENT_ENCODING);
        if (!TextUtils.isEmpty(contentEncoding)) {
            return contentEncoding.contains("gzip");
        }

        return false;
    }

    /**
     * 解压gzip压缩的数据
     */
    public static String decodeBody(NetworkResponse networkResponse) {
        // Stays null when the response, its data or its length is missing or zero, and becomes ""
        // when decompression fails.
        String resultString = null;
        if (networkResponse != null && networkResponse.data != null && networkResponse.data.length > 0) {
            ByteArrayPool pool = bytePool;
            if (pool == null) {
                synchronized (poolLock) {
                    pool = bytePool;
                    if (pool == null) {
                        pool = new ByteArrayPool(poolSize);
                        bytePool = pool;
                    }
                }
            }
            ByteArrayOutputStream byteArrayOutputStream;
            GZIPInputStream gzipInputStream = null;
            byte[] buffer = null;
            try {
                gzipInputStream = new GZIPInputStream(new ByteArrayInputStream(networkResponse.data));
                byteArrayOutputStream = new ByteArrayOutputStream();
                // The pool may hand back a buffer larger than 1024 bytes, and each read fills up
                // to that buffer's full length.
                buffer = pool.getBuf(1024);
                int len = -1;
                while ((len = gzipInputStream.read(buffer)) != -1) {
                    byteArrayOutputStream.write(buffer, 0, len);
                }
                // The charset comes from the response's Content-Type header through Volley's
                // parser, which falls back to its own default when none is given.
                resultString = new String(byteArrayOutputStream.toByteArray(), HttpHeaderParser.parseCharset(networkResponse.headers));
            } catch (IOException e) {
                // Element 0 of a fresh Throwable's stack trace is this method, so the report names
                // this file and line.
                StackTraceElement[] stackTraceElements = new Throwable().getStackTrace();
                StackTraceElement element = stackTraceElements[0];
                String clazz = element.getFileName() + ":" + element.getLineNumber();
                ErrorReporter.report(clazz, e.toString());
                resultString = "";
            } finally {
                // Runs on both success and failure, so the borrowed buffer always goes back to the
                // pool.
                pool.returnBuf(buffer);
                if (gzipInputStream != null) {
                    try {
                        gzipInputStream.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }
        return resultString;
    }

    /**
     * reset ByteArrayPool
     */
    public static void resetPool() {
        // A decode already running keeps the old pool in its local variable until it finishes.
        bytePool = null;
    }
}
