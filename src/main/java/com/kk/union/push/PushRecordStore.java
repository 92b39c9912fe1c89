/*
 * Keeps a short list of seen push message ids in a text file in app storage, one id per line, and
 * reports push events bucketed to the hour. recordPushIfNew is the entry point for duplicate
 * checks. When the file is missing or empty it writes a fresh file; otherwise it reads the whole
 * file, compares the id ignoring case, and rewrites the file with the new id appended.
 */
package com.kk.union.push;

import android.content.Context;
import android.text.TextUtils;

import com.kk.union.log.ErrorReporter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;

/**
 * Description : 记录Push
 */

public class PushRecordStore {
    /**
     * Caps how many existing lines are carried over when a new id is appended, so the file can
     * hold at most this many plus one.
     */
    private static final int MAX_RECORDS = 3;

    /**
     * Log tag shared with both push handlers.
     */
    public static final String TAG = "PushTag";

    /**
     * Reports the event type with the time cut to the hour; Calendar.MONTH is zero-based, hence
     * the +1, and no zero padding is applied, so month 3 prints as 3.
     */
    public static void recordPushTime(Context context, String type) {
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DATE);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        ErrorReporter.report(context, type, "push_time_key",
                String.format("%d-%d-%d %d:00:00", year, month, day, hour));
    }

    // Returns true when the id had already been recorded
    public static boolean recordPushIfNew(Context context, String pushId) {
        boolean isNewMsg = false;
        //获取文件
        if (!TextUtils.isEmpty(pushId)) {
            String filePath = context.getFilesDir().getPath();
            ensureDirExist(filePath);
            File pushRecord = new File(filePath + "/kkpush_share");
            // A missing or empty file has nothing to compare against, so the id is written as the
            // first line and false is returned.
            if (!pushRecord.exists() || pushRecord.length() <= 0) {
                appendRecord(pushRecord, pushId);
            } else {
                isNewMsg = checkAndAppendRecord(pushRecord, pushId);
            }
        }
        return isNewMsg;
    }

    private static void ensureDirExist(String path) {
        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }


    private static void appendRecord(File record, String pushId) {
        FileOutputStream fos = null;
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append(pushId).append("\n");
        try {
            // Opened without append mode, so this truncates the file and replaces it with the
            // single line pushId followed by a newline.
            fos = new FileOutputStream(record);
            fos.write(stringBuffer.toString().getBytes());
            fos.flush();
        } catch (Exception e) {
            StackTraceElement ste = new Throwable().getStackTrace()[0];
            ErrorReporter.report(ste.getFileName() + ":" + ste.getLineNumber(), e.toString());
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    StackTraceElement ste = new Throwable().getStackTrace()[0];
                    ErrorReporter.report(ste.getFileName() + ":" + ste.getLineNumber(), e.toString());
                }
            }
        }
    }

    private static boolean checkAndAppendRecord(File record, String pushId) {
        boolean isRepeat = false;
        FileInputStream filterInStream = null;
        FileOutputStream filterOutStream = null;
        try {
            // The buffer is sized to the whole file so that one read can take every line.
            byte[] filterBuffer = new byte[(int) record.length()];
            filterInStream = new FileInputStream(record);
            if (-1 != (filterInStream.read(filterBuffer, 0, filterBuffer.length))) {
                String filterContent = new String(filterBuffer, "UTF-8");
                if (!TextUtils.isEmpty(filterContent)) {
                    // split drops the trailing empty string after the last newline, so "a\nb\n"
                    // gives two ids.
                    String[] filterList = filterContent.split("\n");
                    if (containsIgnoreCase(filterList, pushId)) {
                        isRepeat = true;
                    } else {
                        StringBuffer stringBuffer = new StringBuffer();
                        // With lines a,b,c,d and new id e, only the first MAX_RECORDS lines a,b,c
                        // are kept and e is appended, giving a,b,c,e; with fewer lines the content
                        // is kept whole.
                        if (filterList.length >= MAX_RECORDS) {
                            for (int i = 0; i < MAX_RECORDS; i++) {
                                stringBuffer.append(filterList[i]).append("\n");
                            }
                        } else {
                            stringBuffer.append(filterContent);
                        }
                        stringBuffer.append(pushId).append("\n");
                        // Opened only after the read is done, and it truncates, so the file is
                        // rewritten in full.
                        filterOutStream = new FileOutputStream(record);
                        filterOutStream.write(stringBuffer.toString().getBytes());
                        filterOutStream.flush();
                    }
                }
            }
        } catch (Exception e) {
            // Any read or write failure is reported and leaves isRepeat false, so the message is
            // treated as new.
            StackTraceElement ste = new Throwable().getStackTrace()[0];
            ErrorReporter.report(ste.getFileName() + ":" + ste.getLineNumber(), e.toString());
        } finally {
            try {
                if (filterOutStream != null) {
                    filterOutStream.close();
                }
                if (filterInStream != null) {
                    filterInStream.close();
                }
            } catch (IOException e) {
                StackTraceElement ste = new Throwable().getStackTrace()[0];
                ErrorReporter.report(ste.getFileName() + ":" + ste.getLineNumber(), e.toString());
            }
        }
        return isRepeat;
    }


    private static boolean containsIgnoreCase(String[] filterList, String pushId) {
        boolean contains = false;
        for (String filterId : filterList) {
            // The match ignores case, so ids that differ only in letter case count as the same
            // push.
            if (filterId.equalsIgnoreCase(pushId)) {
                contains = true;
                break;
            }
        }
        return contains;
    }

}
