/*
 * Reports SQLite corruption to the error reporter. onCorruption passes the database path to a new
 * background thread, which computes a CRC32 of the file and sends one event with the path, the
 * checksum and the device model.
 */
package com.kk.union.database;

import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;

import com.kk.union.log.ErrorReporter;
import com.kk.union.util.AppConfig;

import java.io.File;
import java.io.FileInputStream;
import java.util.zip.CRC32;

public class CorruptionReporter implements DatabaseErrorHandler {

    @Override
    public void onCorruption(SQLiteDatabase sqLiteDatabase) {
        // Only the path is read on the calling thread. start returns at once, so the corruption
        // callback does not wait for the file read.
        new CrcThread(sqLiteDatabase.getPath()).start();
    }

    private class CrcThread extends Thread {

        private String path;

        public CrcThread(String path) {
            this.path = path;
        }

        @Override
        public void run() {
            super.run();
            // -1 means the file was missing and 0 means reading failed. A real CRC32 value is
            // never negative.
            long crc = -1;
            if (new File(path).exists()) {
                crc = computeCrc(path);
            }
            String errorInfo = path + "(CRC32: " + crc + ")(" + Build.MODEL + ")";
            ErrorReporter.reportEvent(AppConfig.appContext, "database_corruption3",
                    "database_corruption_key", errorInfo);
        }

        public long computeCrc(String path) {
            CRC32 crc = new CRC32();
            try {
                byte[] buffer = new byte[32*1024];
                FileInputStream fis = new FileInputStream(path);
                int length = -1;
                // read returns how many bytes it filled, so only those bytes go into the checksum.
                // -1 at end of file ends the loop.
                while((length = fis.read(buffer, 0, buffer.length)) != -1) {
                    crc.update(buffer, 0, length);
                }
                fis.close();
            } catch (Exception e) {
                Throwable ex = new Throwable();
                StackTraceElement[] stackElements = ex.getStackTrace();
                if (stackElements != null) {
                    // Element 0 of a new Throwable's stack is the frame that created it, so the
                    // log tag points at this catch block.
                    StackTraceElement ele = stackElements[0];
                    ErrorReporter.logError(ele.getFileName() + ":" + ele.getLineNumber(), e.toString());
                }
                return 0;
            }
            return crc.getValue();
        }
    }
}
