/*
 * Reads rows of the book_word SQLite table into BookWordInfo objects: a unit's words, a book's
 * distinct unit ids, or one word's stored audio. Each query method turns a flag mask into a column
 * list with buildColumns, runs the query, and passes every cursor row with that same list to
 * readBookWord, which fills only the fields whose columns were selected. getEvoAudioPath also
 * writes the chosen audio blob to a cache folder, in a file named by a hash of the derived audio
 * URL. Exceptions are reported through ErrorReporter and end in an empty or partial result instead
 * of propagating.
 */
package com.kk.union.kkyingyuk.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.kk.union.kkyingyuk.bean.BookWordInfo;
import com.kk.union.log.ErrorReporter;
import com.kk.union.util.AppConfig;
import com.kk.union.util.BlobDecoder;
import com.kk.union.util.DisplayUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Holds no state; every method is static and works on the open database handed in by the caller.
 */
public class BookWordDao {

    // Bit flags selecting which columns of the book_word table are queried
    public static final long FLAG_ID = 1;
    public static final long FLAG_BOOK_ID = 1 << 1;
    public static final long FLAG_UNIT_ID = 1 << 2;
    public static final long FLAG_WORD = 1 << 3;
    public static final long FLAG_DETAIL = 1 << 4;
    public static final long FLAG_EVO = 1 << 5;
    public static final long FLAG_AUDIO_URI = 1 << 6;
    public static final long FLAG_AUDIO = 1 << 7;
    public static final long FLAG_AVO = 1 << 8;
    public static final long FLAG_AUDIO_AVO_URI = 1 << 9;
    public static final long FLAG_AUDIO_AVO = 1 << 10;
    /**
     * -1 has every bit set in two's complement, so buildColumns selects all eleven flagged
     * columns.
     */
    public static final long FLAG_ALL = -1;

    private static final String TABLE_NAME = "book_word";
    private static final String ID_COLUMN = "_id";
    private static final String BOOK_ID_COLUMN = "book_id";
    private static final String UNIT_ID_COLUMN = "unit_id";
    private static final String WORD_COLUMN = "word";
    private static final String DETAIL_COLUMN = "detail";
    private static final String EVO_COLUMN = "evo";
    private static final String AUDIO_COLUMN = "audio";
    private static final String AUDIO_URI_COLUMN = "audio_uri";
    private static final String SEQUENCE_COLUMN = "sequence";

    private static final String AVO_COLUMN = "avo";
    private static final String AUDIO_AVO_COLUMN = "audio_avo";
    private static final String AUDIO_AVO_URI_COLUMN = "audio_avo_uri";

    static List<BookWordInfo> queryBookWords(SQLiteDatabase db, int unitId, long flag) {
        // FLAG_ID is always ORed in, so every returned item carries its row id whatever mask the
        // caller passed.
        List<String> columns = buildColumns(flag | FLAG_ID);
        List<BookWordInfo> bookWords = new ArrayList<>(0);
        Cursor cursor = null;
        // unitId is an int, so concatenating it gives a plain numeric comparison without selection
        // arguments.
        String selection = UNIT_ID_COLUMN + "=" + unitId;
        try {
            cursor = db.query(TABLE_NAME, columns.toArray(new String[0]), selection, null, null, null, null);
            // The count check guards the do-while, which reads the first row before testing
            // moveToNext; an empty result leaves the list empty.
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    bookWords.add(readBookWord(columns, cursor));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            // Frame 0 of a new Throwable is this method at this line, so the report names this
            // catch site rather than the failing call; rows added before the failure stay in the
            // returned list.
            StackTraceElement traceElement = new Throwable().getStackTrace()[0];
            ErrorReporter.report(traceElement.getFileName()+":"+traceElement.getLineNumber(), e.toString(), "error_report_db", "error_db_key_book");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return bookWords;
    }

    // Writes the word's audio blob to the temp audio folder and returns the audio URL, or "" if there is none
    static String getEvoAudioPath(SQLiteDatabase db, int wordId, boolean isEvo) {
        // For the evo case the mask is 8|64|128 = 200, giving columns word, audio_uri and audio;
        // word is needed because readBookWord builds the URL from it.
        long flag = FLAG_WORD | FLAG_AUDIO_URI | FLAG_AUDIO;
        if(!isEvo) {
            // The avo case swaps in the avo audio and avo URI columns but still selects word for
            // the URL hash.
            flag = FLAG_WORD | FLAG_AUDIO_AVO | FLAG_AUDIO_AVO_URI;
        }
        List<String> columns = buildColumns(flag);
        Cursor cursor = null;
        String selection = ID_COLUMN + "=" + wordId;
        BookWordInfo bookWordInfo;
        try {
            cursor = db.query(TABLE_NAME, columns.toArray(new String[0]), selection, null, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                bookWordInfo = readBookWord(columns, cursor);
                final String tempAudioPath =  AppConfig.getCacheDir()+"temp_audio/";
                File audioFolder = new File(tempAudioPath);
                if(!audioFolder.exists()){
                    audioFolder.mkdirs();
                }
                String audioFileName = bookWordInfo.evoAudioUrl;
                if(!isEvo){
                    audioFileName = bookWordInfo.avoUrl;
                }
                // Hashing the URL gives each word's audio a stable file name, and FileOutputStream
                // overwrites any earlier copy of that file.
                String tempAudioFilePath = tempAudioPath + DisplayUtils.md5String(audioFileName);
                byte[] audioBlob = bookWordInfo.evoAudio;
                if(!isEvo){
                    audioBlob = bookWordInfo.avoAudio;
                }
                // A null blob returns "" even when a URL was derived, so a non-empty result means
                // the audio file was written.
                if(audioBlob != null){
                    InputStream inputStream = new ByteArrayInputStream(audioBlob);
                    FileOutputStream outputStream = new FileOutputStream(tempAudioFilePath);
                    try {
                        byte[] buffer = new byte[32768];
                        int ret;
                        while((ret = inputStream.read(buffer)) != -1){
                            outputStream.write(buffer,0, ret);
                        }
                        outputStream.flush();
                    } finally {
                        outputStream.close();
                    }
                    inputStream.close();
                }else{
                    return "";
                }
                // Returns the URL, not the file path; the local file can be found again by hashing
                // this URL under the same temp folder.
                return audioFileName;
            }
        } catch (Exception e) {
            StackTraceElement traceElement = new Throwable().getStackTrace()[0];
            ErrorReporter.report(traceElement.getFileName()+":"+traceElement.getLineNumber(), e.toString(), "error_report_db", "error_db_key_book");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Reached when no row has this id or when an exception was caught.
        return "";
    }

    static List<Integer> queryUnitIds(SQLiteDatabase db, int bookId) {
        List<String> columns = buildColumns(FLAG_UNIT_ID);
        List<Integer> units = new ArrayList<>(0);
        Cursor cursor = null;
        String selection = BOOK_ID_COLUMN + "=" + bookId;
        try {
            // Grouping by unit_id and book_id collapses the book's rows to one per unit; with no
            // orderBy the order is whatever SQLite returns.
            cursor = db.query(TABLE_NAME, columns.toArray(new String[0]), selection, null, UNIT_ID_COLUMN + "," + BOOK_ID_COLUMN, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    // Only unit_id was selected, so readBookWord fills just unitId here.
                    units.add(readBookWord(columns, cursor).unitId);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            StackTraceElement traceElement = new Throwable().getStackTrace()[0];
            ErrorReporter.report(traceElement.getFileName()+":"+traceElement.getLineNumber(), e.toString(), "error_report_db", "error_db_key_book");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return units;
    }

    /**
     * columns is the list the query was built from, so getColumnIndex finds every column checked
     * below; fields for unselected columns keep their BookWordInfo defaults.
     */
    private static BookWordInfo readBookWord(List<String> columns, Cursor cursor) {
        BookWordInfo bookWordInfo = new BookWordInfo();
        if (columns.contains(ID_COLUMN)) {
            bookWordInfo.id = cursor.getInt(cursor.getColumnIndex(ID_COLUMN));
        }
        if (columns.contains(BOOK_ID_COLUMN)) {
            bookWordInfo.bookId = cursor.getInt(cursor.getColumnIndex(BOOK_ID_COLUMN));
        }
        if (columns.contains(UNIT_ID_COLUMN)) {
            bookWordInfo.unitId = cursor.getInt(cursor.getColumnIndex(UNIT_ID_COLUMN));
        }
        // word is read before the URI columns because both URL derivations hash it.
        if (columns.contains(WORD_COLUMN)) {
            bookWordInfo.word = cursor.getString(cursor.getColumnIndex(WORD_COLUMN));
            if (bookWordInfo.word == null) {
                bookWordInfo.word = "";
            }
        }
        if (columns.contains(DETAIL_COLUMN)) {
            byte[] data = cursor.getBlob(cursor.getColumnIndex(DETAIL_COLUMN));
            if (data != null) {
                // only whole 16-byte blocks are decoded
                int dataLengthLimit = (data.length / 16) * 16;
                if (dataLengthLimit >= 16) {
                    bookWordInfo.detail = BlobDecoder.decode(data, dataLengthLimit);
                }
            }
            if (bookWordInfo.detail == null) {
                bookWordInfo.detail = "";
            }
        }
        if (columns.contains(EVO_COLUMN)) {
            bookWordInfo.evo = cursor.getString(cursor.getColumnIndex(EVO_COLUMN));
            if (bookWordInfo.evo == null) {
                bookWordInfo.evo = "";
            }
            // Trimming happens after the null check so it never runs on null.
            bookWordInfo.evo = bookWordInfo.evo.trim();
        }
        if(columns.contains(AUDIO_URI_COLUMN)){
            int audioUri = cursor.getInt(cursor.getColumnIndex(AUDIO_URI_COLUMN));
            // A positive audio_uri marks the word as having remote audio; zero or negative leaves
            // the URL empty.
            if(audioUri > 0){
                // The URL is a fixed prefix plus the md5 of the word joined to a fixed string, so
                // the same word always yields the same URL.
                bookWordInfo.evoAudioUrl = "http://cdn.example/voice/" +
                        DisplayUtils.md5String(bookWordInfo.word + "avoSALT_PLACEHOLDER");
            }else{
                bookWordInfo.evoAudioUrl = "";
            }

        }
        if(columns.contains(AUDIO_COLUMN)){
            byte[] evo = cursor.getBlob(cursor.getColumnIndex(AUDIO_COLUMN));
            // The blob is stored as returned by the cursor, so evoAudio may be null, which
            // getEvoAudioPath treats as no audio.
            bookWordInfo.evoAudio = evo;

        }
        if (columns.contains(AVO_COLUMN)) {
            bookWordInfo.avo = cursor.getString(cursor.getColumnIndex(AVO_COLUMN));
            if (bookWordInfo.avo == null) {
                bookWordInfo.avo = "";
            }
            bookWordInfo.avo = bookWordInfo.avo.trim();
        }
        if(columns.contains(AUDIO_AVO_URI_COLUMN)){
            int audioUri = cursor.getInt(cursor.getColumnIndex(AUDIO_AVO_URI_COLUMN));
            if(audioUri > 0){
                bookWordInfo.avoUrl = "http://cdn.example/voice/" +
                        DisplayUtils.md5String(bookWordInfo.word + "evoSALT_PLACEHOLDER");
            }else{
                bookWordInfo.avoUrl = "";
            }

        }
        if(columns.contains(AUDIO_AVO_COLUMN)){
            byte[] avo = cursor.getBlob(cursor.getColumnIndex(AUDIO_AVO_COLUMN));
            bookWordInfo.avoAudio = avo;

        }

        return bookWordInfo;
    }

    private static List<String> buildColumns(long flag) {
        // The add order fixes the query's column order, but readBookWord looks columns up by name,
        // so reordering these checks does not change results.
        List<String> columns = new LinkedList<>();
        if ((FLAG_ID & flag) != 0) {
            columns.add(ID_COLUMN);
        }
        if ((FLAG_BOOK_ID & flag) != 0) {
            columns.add(BOOK_ID_COLUMN);
        }
        if ((FLAG_UNIT_ID & flag) != 0) {
            columns.add(UNIT_ID_COLUMN);
        }
        if ((FLAG_WORD & flag) != 0) {
            columns.add(WORD_COLUMN);
        }
        if ((FLAG_DETAIL & flag) != 0) {
            columns.add(DETAIL_COLUMN);
        }
        if ((FLAG_EVO & flag) != 0) {
            columns.add(EVO_COLUMN);
        }
        if((FLAG_AUDIO_URI & flag) != 0){
            columns.add(AUDIO_URI_COLUMN);
        }
        if((FLAG_AUDIO & flag) != 0){
            columns.add(AUDIO_COLUMN);
        }
        if ((FLAG_AVO & flag) != 0) {
            columns.add(AVO_COLUMN);
        }
        if((FLAG_AUDIO_AVO_URI & flag) != 0){
            columns.add(AUDIO_AVO_URI_COLUMN);
        }
        if((FLAG_AUDIO_AVO & flag) != 0){
            columns.add(AUDIO_AVO_COLUMN);
        }
        return columns;
    }

}
