/*
 * Computes a file's CRC32 by streaming it in 32 KB chunks through a CheckedInputStream, which
 * updates the checksum as bytes are read.
 */
package com.kk.union.util;

import com.kk.union.log.ErrorReporter;

import java.io.File;
import java.io.FileInputStream;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;

public class FileChecksum {
    public static long computeCrc32(String filePath) {
        long crc = 0;
        CRC32 crc32 = new CRC32();
        try {
            FileInputStream inputStream = new FileInputStream(new File(filePath));
            try {
                CheckedInputStream checkedInputStream = new CheckedInputStream(inputStream, crc32);
                byte[] buf = new byte[32 * 1024];
                // Reading the whole stream updates the checksum
                while (checkedInputStream.read(buf) != -1) {

                }
                crc = checkedInputStream.getChecksum().getValue();
                checkedInputStream.close();
            } finally {
                inputStream.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Frame 0 of a fresh Throwable is this method itself, so the report names this file
            // and the line where the Throwable was created.
            StackTraceElement element = new Throwable().getStackTrace()[0];
            ErrorReporter.report(element.getFileName() + ":" + element.getLineNumber(), e.toString());
        }

        // After any failure, such as a missing file, the result stays 0, the same value an empty
        // file's CRC32 gives.
        return crc;
    }
}
