/*
 * Performs blocking HTTP GET requests, hands the body back through a ValueHolder and returns the
 * status code. fetchString passes the URL through HostRewriter first and reads the body as UTF-8
 * text. fetchBytes uses the URL as given and collects the raw bytes. Both leave the holder
 * untouched unless the status is 200, report any exception to ErrorReporter and disconnect in a
 * finally block.
 */
package com.kk.union.util;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import com.kk.union.log.ErrorReporter;
import com.kk.union.net.queue.HostRewriter;

import org.apache.http.util.ByteArrayBuffer;

public class HttpGetUtil {

    /**
     * Applied only as the connect timeout; no read timeout is set.
     */
    private static final int TIMEOUT_MS = 30000;

    /**
     * Blocks on the network, so call it off the main thread. It returns -1 when an exception
     * occurs before a status arrives, such as for a malformed URL or a refused connection. A 404
     * reply returns 404 and leaves the holder unchanged.
     */
    public static int fetchString(String urlStr, ValueHolder<String> value) {
        int responseCode = -1;
        HttpURLConnection httpConnection = null;
        try {
            URL url = new URL(HostRewriter.rewrite(urlStr));
            URLConnection connection = url.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            httpConnection = (HttpURLConnection) connection;
            httpConnection.setRequestMethod("GET");
            responseCode = httpConnection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                String inputLine = null;
                StringBuffer resultBuffer = new StringBuffer();
                // readLine strips line terminators and nothing adds them back, so a body of "a\nb"
                // yields "ab".
                while ((inputLine = in.readLine()) != null) {
                    resultBuffer.append(inputLine);
                }
                in.close();
                value.value = resultBuffer.toString();
            }
        } catch (Exception e) {
            // Element 0 of a new Throwable's trace is this method, so the report carries this file
            // and line.
            StackTraceElement[] stackTraceElements = new Throwable().getStackTrace();
            StackTraceElement element = stackTraceElements[0];
            String clazz = element.getFileName() + ":" + element.getLineNumber();
            ErrorReporter.report(clazz, e.toString(), "error_report_other", "error_report_other_user");
        } finally {
            if (httpConnection != null) {
                httpConnection.disconnect();
            }
        }
        // This is -1 or the status read from the server, even if reading the body then failed.
        return responseCode;
    }

    public static int fetchBytes(String urlStr, ValueHolder<ByteArrayBuffer> value) {
        int responseCode = -1;
        HttpURLConnection httpConnection = null;
        try {
            URL url = new URL(urlStr);
            URLConnection connection = url.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            httpConnection = (HttpURLConnection) connection;
            httpConnection.setRequestMethod("GET");
            responseCode = httpConnection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream stream = connection.getInputStream();

                byte[] cacheBuf = new byte[1024];
                int readCount = -1;
                // Starts empty and grows as each chunk of up to 1024 bytes is appended.
                ByteArrayBuffer totalBuffer = new ByteArrayBuffer(0);
                while ((readCount = stream.read(cacheBuf)) != -1) {
                    totalBuffer.append(cacheBuf, 0, readCount);
                }
                stream.close();
                // Copies the data into a buffer sized exactly to its length, so the holder gets no
                // spare capacity; 1500 bytes read gives a capacity of 1500.
                ByteArrayBuffer info = new ByteArrayBuffer(totalBuffer.length());
                info.append(totalBuffer.buffer(), 0, totalBuffer.length());
                value.value = info;
            }
        } catch (Exception e) {
            StackTraceElement[] stackTraceElements = new Throwable().getStackTrace();
            StackTraceElement element = stackTraceElements[0];
            String clazz = element.getFileName() + ":" + element.getLineNumber();
            ErrorReporter.report(clazz, e.toString(), "error_report_other", "error_report_other_user");
        } finally {
            if (httpConnection != null) {
                httpConnection.disconnect();
            }
        }
        return responseCode;
    }

}
