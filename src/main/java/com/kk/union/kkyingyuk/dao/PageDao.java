/*
 * Reads rows of the page table from an open SQLiteDatabase into PageInfo objects, fetching only
 * the columns chosen by a bit mask of the FLAG_ constants. Each query method turns the mask into a
 * column list through columnsForPage, runs the query, and hands every cursor row to readPage.
 * readPage fills only the fields whose columns were selected and decodes anchor blobs through
 * parseAnchors and the nested ByteReader. Exceptions and out-of-memory errors are reported through
 * ErrorReporter and yield a list or null rather than propagating. The two list queries also retry
 * without image data after running out of memory.
 */
package com.kk.union.kkyingyuk.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.kk.union.log.ErrorReporter;
import com.kk.union.util.Logger2;
import com.kk.union.kkyingyuk.bean.Anchor;
import com.kk.union.kkyingyuk.bean.PageInfo;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class PageDao {
    /**
     * Bits combined with | to choose columns; columnsForPage maps each flag to one column. Every
     * query method ORs in FLAG_ID itself, so callers need not pass it.
     */
    public static final long FLAG_ID = 1;
    public static final long FLAG_BOOK_ID = 1 << 1;
    public static final long FLAG_UNIT_ID = 1 << 2;
    public static final long FLAG_PAGE_NO = 1 << 3;
    public static final long FLAG_ANCHORS = 1 << 4;
    public static final long FLAG_IMG = 1 << 5;
    public static final long FLAG_IMG_URI = 1 << 6;

    private static final String TABLE_NAME_PAGE = "page";

    private static final String COLUMN_ID = "_id";
    private static final String COLUMN_BOOK_ID = "book_id";
    private static final String COLUMN_UNIT_ID = "unit_id";
    private static final String COLUMN_IMG = "img";
    private static final String COLUMN_IMG_URI = "img_uri";
    private static final String COLUMN_PAGE_NO = "page_no";
    private static final String COLUMN_ANCHORS = "anchors";
    /**
     * Used only to order queryPagesByBook; no flag selects it and readPage never reads it.
     */
    private static final String COLUMN_SEQUENCE = "sequence";

    static List<PageInfo> queryPagesByBook(SQLiteDatabase db, int bookId, long flags) {
        // Forcing the id column in keeps pageId filled on every returned page.
        flags |= FLAG_ID;
        List<String> columns = columnsForPage(flags);
        // bookId is an int, so concatenation yields a plain numeric filter such as book_id=12.
        String where = COLUMN_BOOK_ID + "=" + bookId;
        List<PageInfo> pages = new ArrayList<>(0);
        Cursor cursor = null;
        try {
            cursor = db.query(TABLE_NAME_PAGE, columns.toArray(new String[0]), where, null, null, null, COLUMN_SEQUENCE + " ASC");
            // An empty result leaves pages as the zero-capacity list made above, so callers get an
            // empty list rather than null.
            if (cursor != null && cursor.getCount() > 0) {
                pages = new ArrayList<>(cursor.getCount());
                // 开始从cursor填充pages
                cursor.moveToFirst();
                do {
                    PageInfo pageInfo = readPage(columns, cursor);
                    pages.add(pageInfo);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            // 上报错误数据
            StackTraceElement[] elements = (new Throwable()).getStackTrace();
            // Index 0 of a freshly created Throwable's trace is this method, so the reported
            // location is this catch block's file and line, not the failing call; the exception
            // text carries the cause. Rows read before the failure stay in pages and are returned.
            StackTraceElement element = elements[0];
            String where_ = element.getFileName() + ":" + element.getLineNumber();
            String content = e.toString();
            ErrorReporter.report(where_, content, "error_report_db", "error_db_key_book");
        } catch (OutOfMemoryError e2) {
            // 上报错误数据
            StackTraceElement[] elements = (new Throwable()).getStackTrace();
            StackTraceElement element = elements[0];
            String where_ = element.getFileName() + ":" + element.getLineNumber();
            String content = e2.toString();
            ErrorReporter.report(where_, content, "error_report_db", "error_db_key_book");

            // Bitmaps decoded before the failure are recycled and dropped so their memory can be
            // reclaimed before retrying.
            for (PageInfo pageInfo : pages) {
                if (pageInfo.bitmapImage != null) {
                    pageInfo.bitmapImage.recycle();
                    pageInfo.bitmapImage = null;
                }
            }
            pages.clear();
            System.gc();
            // Retries with the same filter but without FLAG_IMG, so the second pass fetches no
            // image blobs and pages come back without bitmaps. The retry runs while this call's
            // cursor is still open; finally closes it afterwards.
            pages = queryPagesByBook(db, bookId, flags & ~FLAG_IMG);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return pages;
    }

    /**
     * 按id从本地查询page。
     */
    static List<PageInfo> queryPagesByIds(SQLiteDatabase db, List<Integer> unitIds, long flags) {
        // The given ids are matched against the page _id column, whatever the parameter name says.
        List<PageInfo> pages = new ArrayList<>(0);
        // Returning early on null or empty input also keeps the substring below from getting a
        // negative end index.
        if (unitIds == null || unitIds.size() == 0) {
            return pages;
        }
        flags |= FLAG_ID;
        List<String> columns = columnsForPage(flags);
        StringBuffer stringBuffer = new StringBuffer();
        for (Integer integer : unitIds) {
            stringBuffer.append(COLUMN_ID).append("=").append(integer.intValue()).append(" OR ");
        }
        // Strips the trailing four-character " OR "; ids [3, 7] give "_id=3 OR _id=7". A duplicate
        // id only repeats a term and still matches its row once.
        String idCheck = stringBuffer.substring(0, stringBuffer.length() - 4);
        Cursor cursor = null;
        try {
            // No ORDER BY, so rows come back in SQLite's order, not in the order of the input ids.
            cursor = db.query(TABLE_NAME_PAGE, columns.toArray(new String[0]), idCheck, null, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                pages = new ArrayList<>(cursor.getCount());
                // 开始从cursor填充pages
                cursor.moveToFirst();
                do {
                    PageInfo pageInfo = readPage(columns, cursor);
                    pages.add(pageInfo);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            // 上报错误数据
            StackTraceElement[] elements = (new Throwable()).getStackTrace();
            StackTraceElement element = elements[0];
            String where = element.getFileName() + ":" + element.getLineNumber();
            String content = e.toString();
            ErrorReporter.report(where, content, "error_report_db", "error_db_key_book");
        } catch (OutOfMemoryError e2) {
            // 上报错误数据
            StackTraceElement[] elements = (new Throwable()).getStackTrace();
            StackTraceElement element = elements[0];
            String where = element.getFileName() + ":" + element.getLineNumber();
            String content = e2.toString();
            ErrorReporter.report(where, content, "error_report_db", "error_db_key_book");

            for (PageInfo pageInfo : pages) {
                if (pageInfo.bitmapImage != null) {
                    pageInfo.bitmapImage.recycle();
                    pageInfo.bitmapImage = null;
                }
            }
            pages.clear();
            System.gc();
            // Same retry as in queryPagesByBook: image blobs are left out the second time.
            pages = queryPagesByIds(db, unitIds, flags & ~FLAG_IMG);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return pages;
    }

    /**
     * Returns null when no row has this id or when the query throws.
     */
    static PageInfo queryPageById(SQLiteDatabase db, int unitId, long flags) {
        flags |= FLAG_ID;
        List<String> columns = columnsForPage(flags);
        String where = COLUMN_ID + "=" + unitId;
        PageInfo page = null;
        Cursor cursor = null;
        try {
            cursor = db.query(TABLE_NAME_PAGE, columns.toArray(new String[0]), where, null, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                page = readPage(columns, cursor);
            }
        } catch (Exception e) {
            StackTraceElement[] elements = (new Throwable()).getStackTrace();
            StackTraceElement element = elements[0];
            String where_ = element.getFileName() + ":" + element.getLineNumber();
            String content = e.toString();
            ErrorReporter.report(where_, content, "error_report_db", "error_db_key_book");
            Logger2.log(content);
        } catch (OutOfMemoryError e2) {
            StackTraceElement[] elements = (new Throwable()).getStackTrace();
            StackTraceElement element = elements[0];
            String where_ = element.getFileName() + ":" + element.getLineNumber();
            String content = e2.toString();
            ErrorReporter.report(where_, content, "error_report_db", "error_db_key_book");
            // There is no retry without images here; page is assigned only after readPage returns,
            // so a failure inside it leaves null to be returned.
            if (page != null && page.bitmapImage != null) {
                page.bitmapImage.recycle();
                page.bitmapImage = null;
            }
            Logger2.log(content);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return page;
    }

    /**
     * Each field is set only when its column was requested, so the others keep whatever PageInfo's
     * constructor leaves. getColumnIndex always finds the column because the cursor's projection
     * is this same list.
     */
    private static PageInfo readPage(List<String> columns, Cursor cursor) throws FileNotFoundException {
        PageInfo page = new PageInfo();
        if (columns.contains(COLUMN_ID)) {
            page.pageId = cursor.getInt(cursor.getColumnIndex(COLUMN_ID));
        }
        if (columns.contains(COLUMN_PAGE_NO)) {
            page.pageNo = cursor.getString(cursor.getColumnIndex(COLUMN_PAGE_NO));
            // A null text value becomes "" so users of pageNo need no null check.
            if (page.pageNo == null) {
                page.pageNo = "";
            }
        }
        if (columns.contains(COLUMN_BOOK_ID)) {
            page.bookId = cursor.getInt(cursor.getColumnIndex(COLUMN_BOOK_ID));
        }
        if (columns.contains(COLUMN_UNIT_ID)) {
            page.unitId = cursor.getInt(cursor.getColumnIndex(COLUMN_UNIT_ID));
        }
        if (columns.contains(COLUMN_ANCHORS)) {
            byte[] bytes = cursor.getBlob(cursor.getColumnIndex(COLUMN_ANCHORS));
            if (bytes == null) {
                // A null anchors blob becomes an empty array rather than null.
                page.anchors = new Anchor[0];
            } else {
                page.anchors = parseAnchors(bytes);
            }
        }
        if (columns.contains(COLUMN_IMG)) {
            byte[] bytes = cursor.getBlob(cursor.getColumnIndex(COLUMN_IMG));
            if (bytes != null) {
                BitmapFactory.Options bfo = new BitmapFactory.Options();
                // RGB_565 stores two bytes per pixel instead of four for ARGB_8888, halving bitmap
                // memory at the cost of alpha. If decoding fails, decodeByteArray returns null and
                // bitmapImage stays null.
                bfo.inPreferredConfig = Bitmap.Config.RGB_565;
                page.bitmapImage = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bfo);

            }
        }
        if (columns.contains(COLUMN_IMG_URI)) {
            page.imgUri = cursor.getString(cursor.getColumnIndex(COLUMN_IMG_URI));
            if (page.imgUri == null) {
                page.imgUri = "";
            } else {
                // Expands the "[i]" and "[a]" tokens into fixed host prefixes, so stored values
                // only need the part after them.
                page.imgUri = page.imgUri.replace("[i]", "http://img.cdn.example");
                page.imgUri = page.imgUri.replace("[a]", "http://audio.cdn.example");
            }
        }
        return page;
    }

    private static List<String> columnsForPage(long flags) {
        // Columns follow flag order, not the caller's; readPage looks columns up by name, so the
        // order has no effect.
        List<String> columns = new LinkedList<>();
        if ((flags & FLAG_ID) != 0) {
            columns.add(COLUMN_ID);
        }
        if ((flags & FLAG_BOOK_ID) != 0) {
            columns.add(COLUMN_BOOK_ID);
        }
        if ((flags & FLAG_UNIT_ID) != 0) {
            columns.add(COLUMN_UNIT_ID);
        }
        if ((flags & FLAG_PAGE_NO) != 0) {
            columns.add(COLUMN_PAGE_NO);
        }
        if ((flags & FLAG_ANCHORS) != 0) {
            columns.add(COLUMN_ANCHORS);
        }
        if ((flags & FLAG_IMG) != 0) {
            columns.add(COLUMN_IMG);
        }
        if ((flags & FLAG_IMG_URI) != 0) {
            columns.add(COLUMN_IMG_URI);
        }
        return columns;
    }

    private static Anchor[] parseAnchors(byte[] bytes) {
        // 每个anchor: 5个short、2个int、1个多余字节
        int count = bytes.length / (2 * 5 + 4 + 4 + 1);
        Anchor[] anchors = new Anchor[count];
        ByteReader reader = new ByteReader(bytes);
        for (int i = 0; i < count; i++) {
            Anchor anchor = new Anchor();
            // Read order must match the blob layout exactly, since the reader only advances a
            // position.
            anchor.x1 = reader.readShort();
            anchor.x2 = reader.readShort();
            anchor.y1 = reader.readShort();
            anchor.y2 = reader.readShort();
            anchor.sequence = reader.readShort();
            anchor.pid = reader.readInt();
            anchor.sentenceId = reader.readInt();
            // Skips the padding byte so the next iteration starts on the next record.
            reader.readByte();
            anchors[i] = anchor;
        }
        return anchors;
    }

    /**
     * Reads big-endian values in sequence from a byte array, advancing pos by the bytes consumed.
     * Reading past the end throws ArrayIndexOutOfBoundsException.
     */
    private static class ByteReader {
        private final byte[] data;
        private int pos = 0;

        public ByteReader(byte data[]) {
            this.data = data;
        }

        private int bytesToInt(byte[] b) {
            // Most significant byte first; masking with 0xFF stops sign extension, so bytes 00 00
            // 01 2C give 300.
            return ((b[0] & 0xFF) << 24)
                    | ((b[1] & 0xFF) << 16)
                    | ((b[2] & 0xFF) << 8)
                    | (b[3] & 0xFF);
        }

        private short bytesToShort(byte[] b) {
            // Only the low byte is masked; the short cast cuts off the high byte's sign bits, so
            // FF FE gives -2 and 01 02 gives 258.
            return (short) ((b[0] << 8) | (b[1] & 0xFF));
        }

        public int readInt() {
            // Array initializers evaluate left to right, so the four pos++ read consecutive bytes
            // in order.
            return bytesToInt(new byte[]{data[pos++], data[pos++], data[pos++], data[pos++]});
        }

        public short readShort() {
            return bytesToShort(new byte[]{data[pos++], data[pos++]});
        }

        public byte readByte() {
            return data[pos++];
        }
    }
}
