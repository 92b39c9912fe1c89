/*
 * Concatenates the audio blob of every row in the picture_book table into one file at the given
 * path. Each blob is copied through a 32 KB buffer. The file is created fresh when it is absent or
 * empty; otherwise each blob is appended after its current end. Any exception is reported to
 * ErrorReporter along with the database path, and the method then returns false.
 */
package com.kk.union.database.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.kk.union.log.ErrorReporter;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;

public class AudioExporter {
    public static final int MODE_READ_ONLY = 1;
    public static final int MODE_READ_WRITE = 1 << 1;

    public static final long FLAG_ID = 1;
    public static final long FLAG_NAME = 1 << 1;
    public static final long FLAG_GRADE = 1 << 2;
    public static final long FLAG_DISPLAY_TYPE = 1 << 3;
    public static final long FLAG_AUDIO = 1 << 4;

    private static final String TABLE_NAME = "picture_book";                 //本表名称
    private static final String COLUMN_ID = "_id";
    private static final String COLUMN_NAME = "name";              //绘本名字
    private static final String COLUMN_GRADE = "grade";             //级别
    private static final String COLUMN_DISPLAY_TYPE = "display_type";        //显示方式
    private static final String COLUMN_AUDIO = "audio";             //音频

    /**
     * Expects an already opened database; PictureDatabase.exportAudio opens it before calling.
     * Returns true only after every row has been written, and false when the table has no rows or
     * any step throws. A failure partway through leaves the blobs of earlier rows already in the
     * file.
     */
    static boolean exportAudio(SQLiteDatabase database, String path) {
        Cursor cursor = null;
        try {
            cursor = database.query(TABLE_NAME, new String[]{COLUMN_AUDIO}, null, null, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    byte[] audioByte = cursor.getBlob(cursor.getColumnIndex(COLUMN_AUDIO));
                    ByteArrayInputStream bais = new ByteArrayInputStream(audioByte);
                    byte[] buff = new byte[32768];
                    int len = 0;
                    File checkFile = new File(path);
                    // File.length() is 0 for a missing file, so the first row creates the file and
                    // later rows append. For example, a 100-byte first blob gives a 100-byte file;
                    // a 50-byte second blob is then written at offset 100, giving 150 bytes.
                    long length = checkFile.length();
                    if (length == 0) {
                        // FileOutputStream replaces any existing content, which is harmless here
                        // because this branch runs only when the file is empty.
                        FileOutputStream fos = new FileOutputStream(path);
                        try {
                            while ((len = bais.read(buff)) != -1) {
                                fos.write(buff, 0, len);
                            }
                            fos.flush();
                        } finally {
                            fos.close();
                        }
                    } else {
                        // 文件已有内容时追加到末尾
                        RandomAccessFile raf = new RandomAccessFile(new File(path), "rw");
                        try {
                            // Moves to the old end so the new blob follows the previous rows
                            // instead of overwriting them.
                            raf.seek(length);
                            while ((len = bais.read(buff)) != -1) {
                                raf.write(buff, 0, len);
                            }
                        } finally {
                            raf.close();
                        }
                    }
                    bais.close();
                } while (cursor.moveToNext());
                return true;
            }
        } catch (Exception e) {
            // Frame 0 of a freshly built Throwable is this method at this line, so the report
            // names this catch site rather than the place the exception was thrown.
            StackTraceElement callStack = new Throwable().getStackTrace()[0];
            ErrorReporter.reportEvent(callStack.getFileName() + ":" + callStack.getLineNumber(),
                    e.toString() + " database:" + database.getPath(), "error_report_db", "error_db_key_book");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }

    /**
     * Plain holder with one public field per column of the picture_book table.
     */
    public static class PictureBook {
        public int id;
        public String name;
        public int grade;
        public int displayType;
        public byte[] audio;
    }
}
