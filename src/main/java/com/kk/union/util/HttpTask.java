/*
 * Sends data to a server in a single POST. With no usable file it posts a URL-encoded form; with
 * one, it posts a multipart body holding the fields followed by that file. upload checks its
 * inputs, configures the connection, writes the body through the writer methods, then reads the
 * reply in handleResponse, reporting each stage to the optional ProgressListener. cancel() sets a
 * volatile flag that stops the file copy and skips the response handling.
 */
package com.kk.union.util;

import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class HttpTask {

    private static final int BUFFER_SIZE = 4096;
    private static final int CONNECT_TIMEOUT_MS = 60 * 1000;
    private static final int READ_TIMEOUT_MS = 180 * 1000;

    private static final String LOG_TAG = "HttpPostUtil";

    /**
     * Separates the multipart parts and is declared in the request's Content-Type header;
     * BOUNDARY_END is written once, after the file.
     */
    private static final String BOUNDARY = "---------------------------123821742118716";
    private static final String TWO_HYPHENS = "--";
    private static final String CRLF = "\r\n";
    private static final String BOUNDARY_END = "-----------------------------123821742118716--\r\n";
    private static final String ENCODING_UTF8 = "UTF-8";
    private static final String TEXT_PLAIN = "text/plain";
    private static final String FORM_URLENCODED = "application/x-www-form-urlencoded";
    private static final String MULTIPART_FORM_DATA = "multipart/form-data";

    public final static String CONTENT_TYPE = "Content-Type";
    /**
     * The params key whose value names the file's form field. It and the Content-Type key set up
     * the file part and are not sent as ordinary fields.
     */
    public final static String KEY_CONTENT_NAME = "Key-Content-Name";

    /**
     * volatile so that a cancel() from another thread is seen by the copy loop and by upload.
     */
    private volatile boolean cancelled;

    private ProgressListener listener;

    /**
     * @param listener Sets listener to track upload status.
     */
    public void setListener(ProgressListener listener) {
        this.listener = listener;
    }

    /**
     * 上传文件至Server的方法
     */
    public void upload(String actionUrl, Map<String, String> params, String filePath) {
        HttpURLConnection connection = null;
        long totalLength = 0;
        boolean isFileUpload = false;
        // A missing or empty file falls back to a form post; a 0-byte file gives isFileUpload
        // false and totalLength 0.
        if (!TextUtils.isEmpty(filePath)) {
            File uploadFile = new File(filePath);
            boolean fileExist = uploadFile.exists();
            totalLength = fileExist ? uploadFile.length() : 0;
            isFileUpload = fileExist && totalLength > 0;
        }

        // With nothing to send, this returns before any listener call.
        if (params.isEmpty() && !isFileUpload) {
            Logger2.log("HttpPostUtil map is empty and no file upload error!");
            return;
        }

        // A file upload needs both header values in params, and if either is missing it returns
        // without calling the listener.
        if (isFileUpload && (!params.containsKey(CONTENT_TYPE) || !params.containsKey(KEY_CONTENT_NAME))) {
            Logger2.log("HttpPostUtil map missing Content-Type or Content-Name key-value!");
            return;
        }

        // Clears a cancel left over from an earlier upload, so the same instance can be reused.
        cancelled = false;
        if (listener != null) {
            // totalLength is the file size, or 0 for a form post.
            listener.onProgress(ProgressListener.STATUS_START, 0, totalLength, 0, null);
        }
        try {
            connection = (HttpURLConnection) new URL(actionUrl).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setUseCaches(false);
            connection.setDoInput(true);
            connection.setDoOutput(true);

            setCommonHeaders(connection);

            if (!isFileUpload) {
                connection.setRequestProperty(CONTENT_TYPE, FORM_URLENCODED);
            } else {
                connection.setRequestProperty(CONTENT_TYPE, MULTIPART_FORM_DATA+ ";boundary=" + BOUNDARY);
                // Chunked streaming sends the body in 4096-byte chunks, so HttpURLConnection does
                // not buffer the whole file in memory to learn its length.
                connection.setChunkedStreamingMode(BUFFER_SIZE);
            }

            connection.connect();

            DataOutputStream os = new DataOutputStream(connection.getOutputStream());

            if (!isFileUpload) {
                writeFormFields(os, params);
            } else {
                writeMultipartFields(os, params);
                writeFile(os, params, new File(filePath));
                // Ends the file part's data before the closing boundary.
                os.write(CRLF.getBytes());
                os.write(BOUNDARY_END.getBytes());
            }
            os.flush();
            os.close();

            // After a cancel the body has still been closed off, but the response is not read and
            // the listener gets no final call.
            if (cancelled) {
                return;
            }
            handleResponse(connection);
        } catch (Exception e) {
            e.printStackTrace();

            // On any exception the failure callback passes RETRY_DELAY_MS in the transReceived
            // slot, whereas a non-200 reply passes the status code there.
            if (listener != null) {
                listener.onProgress(ProgressListener.STATUS_FAILURE, 0, 0,
                        ProgressListener.RETRY_DELAY_MS, null);
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void setCommonHeaders(HttpURLConnection connection) {
        connection.setRequestProperty("Connection", "Keep-Alive");
        connection.setRequestProperty("User-Agent", AppConfig.userAgent);
    }

    /**
     * 写入表单
     */
    private void writeFormFields(OutputStream os, Map<String, String> params) throws IOException {
        StringBuilder stringBuilder = new StringBuilder();
        // Each pair is followed by '&', so {a="1 2"} becomes "a=1+2&", ending in an ampersand.
        for (Map.Entry<String, String> formFiled : params.entrySet()) {
            stringBuilder.append(URLEncoder.encode(formFiled.getKey(), ENCODING_UTF8));
            //添加"="号
            stringBuilder.append('=');
            stringBuilder.append(URLEncoder.encode(formFiled.getValue(), ENCODING_UTF8));
            stringBuilder.append('&');
        }
        os.write(stringBuilder.toString().getBytes());
    }

    /**
     * 写入参数
     */
    private void writeMultipartFields(OutputStream os, Map<String, String> params) throws IOException {
        StringBuilder stringBuilder = new StringBuilder();
        for (Map.Entry<String, String> formFiled : params.entrySet()) {
            // Skips the two keys reserved for the file part's headers.
            if (!CONTENT_TYPE.equals(formFiled.getKey()) && !KEY_CONTENT_NAME.equals(formFiled.getKey())) {
                stringBuilder.append(TWO_HYPHENS + BOUNDARY + CRLF);
                stringBuilder.append("Content-Disposition: form-data; name=\"" + formFiled.getKey() + "\"");
                stringBuilder.append(CRLF + CRLF);
                stringBuilder.append(formFiled.getValue());
                stringBuilder.append(CRLF);
            }
        }
        os.write(stringBuilder.toString().getBytes());
    }

    /**
     * 写入文件
     */
    private void writeFile(OutputStream os, Map<String, String> params, File uploadFile) throws IOException {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(TWO_HYPHENS + BOUNDARY + CRLF);
        // The field name comes from the Key-Content-Name value in params, the filename from the
        // file itself, and the part's Content-Type from the Content-Type value in params.
        String content_disposition = "Content-Disposition: form-data; name=\"" + params.get(KEY_CONTENT_NAME)
                + "\"; filename=\"" + uploadFile.getName() + "\"";
        String content_type = "Content-Type: " + params.get(CONTENT_TYPE);
        stringBuilder.append(content_disposition + CRLF + content_type + CRLF + CRLF);
        os.write(stringBuilder.toString().getBytes());

        FileInputStream fis = new FileInputStream(uploadFile);
        final BufferedInputStream dataStream = new BufferedInputStream(fis);
        try {

        byte charBuffer[] = new byte[BUFFER_SIZE];
        int countBytes = 0;
        int totalBytes = 0;
        // Progress events report the bytes read so far against this size; a 10000-byte file read
        // 4096 bytes at a time reports 4096, 8192 and 10000.
        final long fileSizeInBytes = uploadFile.length();
        while ((countBytes = dataStream.read(charBuffer, 0, charBuffer.length)) != -1) {
            totalBytes += countBytes;
            os.write(charBuffer, 0, countBytes);
            // Checked only after a chunk has been written, so the chunk already read still goes
            // out before the loop stops.
            if (cancelled) {
                break;
            }

            if (listener != null) {
                listener.onProgress(ProgressListener.STATUS_PROGRESS, totalBytes, fileSizeInBytes, 0, null);
            }
        }
        } finally {
            dataStream.close();
            fis.close();
        }
    }

    private void handleResponse(HttpURLConnection connection) throws IOException {
        // Waits for the server's reply status before anything is read.
        int status = connection.getResponseCode();
        if (status == HttpURLConnection.HTTP_OK) {
            InputStream is = connection.getInputStream();
            byte[] resultBuff = readAll(is);
            is.close();

            String result = new String(resultBuff, "UTF-8");
            if (Logger2.isDebug()) {
                Log.e(LOG_TAG, "handleResponse: result:" + result);
            }
            if (listener != null) {
                // Success always reports 100 of 100 as progress, with the HTTP status in
                // transReceived and the UTF-8 body as result.
                listener.onProgress(ProgressListener.STATUS_SUCCESS, 100, 100, status, result);
            }
        } else if (listener != null) {
            listener.onProgress(ProgressListener.STATUS_FAILURE, 0, 0, status, null);
        }
    }

    /**
     * Reads 1024 bytes at a time until end of stream into a growing in-memory buffer.
     */
    private static byte[] readAll(InputStream is) throws IOException {
        byte[] responseBuffer = new byte[1024];
        int count;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        while ((count = is.read(responseBuffer)) != -1) {
            buffer.write(responseBuffer, 0, count);
        }

        return buffer.toByteArray();
    }

    public void cancel() {
        cancelled = true;
    }

    /**
     * Callbacks run on whichever thread calls upload, with one of the four status codes below.
     */
    public interface ProgressListener {
        int STATUS_START = 100;
        int STATUS_PROGRESS = 101;
        int STATUS_SUCCESS = 102;
        int STATUS_FAILURE = 103;
        /**
         * Passed as transReceived with STATUS_FAILURE when upload throws.
         */
        int RETRY_DELAY_MS = 2 * 1000;

        /**
         * @param transReceived like the statuscode
         */
        void onProgress(int status, long uploadedBytes, long totalBytes, int transReceived, String result);
    }
}
