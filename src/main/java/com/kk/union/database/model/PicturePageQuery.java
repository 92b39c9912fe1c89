/*
 * Reads rows of the picture_page table into PagePicture objects, fetching only the columns whose
 * flag bits are set; the id column is always added. queryPages returns every page ordered by
 * sequence, and queryPage fetches one page by _id. buildColumns turns the flags into a column
 * list, and readPage then checks that list to know which cursor fields exist. When the img column
 * is requested, its blob is decoded into a Bitmap sized for the screen. Errors go to
 * ErrorReporter, and running out of memory while listing pages triggers a retry without images.
 */
package com.kk.union.database.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.kk.union.log.ErrorReporter;
import com.kk.union.provider.PictureBookTable;
import com.kk.union.net.request.PictureListRequest;
import com.kk.union.util.AppConfig;
import com.kk.union.util.ImageUtils;
import com.kk.union.util.Logger2;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class PicturePageQuery {
    /**
     * Bit flags are combined with OR to pick columns. For example, FLAG_BOOK_ID | FLAG_IMG is 6
     * and selects book_id and img; both query methods then add FLAG_ID, giving 7.
     */
    public static final long FLAG_ID = 1;
    public static final long FLAG_BOOK_ID = 1 << 1;
    public static final long FLAG_IMG = 1 << 2;

    private static final String TABLE_NAME = "picture_page";        //本表名称
    private static final String COLUMN_ID = "_id";
    private static final String COLUMN_BOOK_ID = "book_id";         //所属绘本id
    private static final String COLUMN_SEQUENCE = "sequence";       //序号
    private static final String COLUMN_IMG = "img";                 //页面图片

    static List<PagePicture> queryPages(SQLiteDatabase database, long flag) {
        flag |= FLAG_ID;
        List<String> columns = buildColumns(flag);
        Cursor cursor = null;
        List<PagePicture> pages = new ArrayList<>(0);
        try {
            // Rows come back in ascending sequence order, so list position follows page order.
            cursor = database.query(TABLE_NAME, columns.toArray(new String[0]), null, null, null, null, "sequence ASC");
            if (cursor != null && cursor.getCount() > 0) {
                pages = new ArrayList<>(cursor.getCount());
                cursor.moveToFirst();
                do {
                    PagePicture bookPage = readPage(columns, cursor);
                    pages.add(bookPage);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            StackTraceElement callStack = new Throwable().getStackTrace()[0];
            ErrorReporter.reportEvent(callStack.getFileName() + ":" + callStack.getLineNumber(),
                    e.toString() + " database:" + database.getPath(), "error_report_db", "error_db_key_book");
        } catch (java.lang.OutOfMemoryError err) {
            StackTraceElement callStack = new Throwable().getStackTrace()[0];
            ErrorReporter.reportEvent(callStack.getFileName() + ":" + callStack.getLineNumber(),
                    err.toString() + " database:" + database.getPath(), "error_report_db", "error_db_key_book");

            // 内存不足时释放已解码的图片，再不带图片重新查询
            for (PagePicture page : pages) {
                if (page.bitmap != null) {
                    page.bitmap.recycle();
                    page.bitmap = null;
                }
            }
            pages.clear();
            System.gc();
            pages = queryPages(database, flag & ~FLAG_IMG);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // An empty result is reported as its own event, including after an error and after a retry
        // that itself found nothing.
        if (pages.size() == 0) {
            StackTraceElement callStack = new Throwable().getStackTrace()[0];
            ErrorReporter.reportEvent(callStack.getFileName() + ":" + callStack.getLineNumber(),
                    "list size is  zero 。", "error_report_db", "error_db_key_zero");
        }
        return pages;
    }

    /**
     * Returns null when no row has this id or an Exception is thrown. Only the first row is read.
     */
    static PagePicture queryPage(SQLiteDatabase database, int id, long flag) {
        flag |= FLAG_ID;
        List<String> columns = buildColumns(flag);
        // The int id is spliced straight into the WHERE clause; as an int it needs no quoting.
        String selection = COLUMN_ID + "=" + id;
        Cursor cursor = null;
        PagePicture page = null;
        try {
            cursor = database.query(TABLE_NAME, columns.toArray(new String[0]), selection, null, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                page = readPage(columns, cursor);
            }
        } catch (Exception e) {
            StackTraceElement callStack = new Throwable().getStackTrace()[0];
            String errmsg = callStack.getFileName() + ":" + callStack.getLineNumber();
            String exception = e.toString() + " database:" + database.getPath();
            ErrorReporter.reportEvent(errmsg, exception, "error_report_db", "error_db_key_book");
            Logger2.log(exception);
            page = null;
        } catch (java.lang.OutOfMemoryError err) {
            StackTraceElement callStack = new Throwable().getStackTrace()[0];
            String errmsg = callStack.getFileName() + ":" + callStack.getLineNumber();
            String exception = err.toString() + " database:" + database.getPath();
            ErrorReporter.reportEvent(errmsg, exception, "error_report_db", "error_db_key_book");
            if (null != page && page.bitmap != null) {
                page.bitmap.recycle();
                page.bitmap = null;
            }
            Logger2.log(exception);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return page;
    }

    private static PagePicture readPage(List<String> columns, Cursor cursor) throws FileNotFoundException {
        PagePicture page = new PagePicture();
        if (columns.contains(COLUMN_ID)) {
            page.id = cursor.getInt(cursor.getColumnIndex(COLUMN_ID));
        }
        if (columns.contains(COLUMN_BOOK_ID)) {
            page.bookId = cursor.getInt(cursor.getColumnIndex(COLUMN_BOOK_ID));
        }
        if (columns.contains(COLUMN_IMG)) {
            byte[] bytes = cursor.getBlob(cursor.getColumnIndex(COLUMN_IMG));
            if (bytes != null) {
                // page.bookId is set only when FLAG_BOOK_ID was requested; otherwise it is 0 here.
                // The display type falls back to -1 when the record looked up has a different id
                // from bookId.
                PictureListRequest.PictureData.PictureInfo picBook = PictureBookTable.getPictureBook(AppConfig.appContext, page.bookId);
                int type = (picBook.id == page.bookId ? picBook.displayType : -1);

                BitmapFactory.Options op = new BitmapFactory.Options();
                // A bounds-only decode allocates no pixels and only fills outWidth and outHeight.
                op.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(new ByteArrayInputStream(bytes), null, op);
                int picw = op.outWidth;
                int pich = op.outHeight;
                // Orientation is inferred from the image size. A 1200x800 image gives 1, an
                // 800x1200 image gives 2, and a square image also gives 2.
                if (type == -1) {
                    // 1：横版，2：竖版
                    type = picw > pich ? 1 : 2;
                }

                op.inJustDecodeBounds = false; // 变成false，才是实现BitmapFactory才是去解码 判断图片是否过大
                op.inSampleSize = 1;
                // For type 1, height and width are passed in the opposite order from type 2. Any
                // other display type, or an unknown screen size, keeps inSampleSize at 1, which
                // means full resolution.
                if ((type == 1 || type == 2) && AppConfig.screenWidth > 0 && AppConfig.screenHeight > 0) {
                    if (type == 1) {
                        op.inSampleSize = ImageUtils.calculateInSampleSize(pich, picw, AppConfig.screenWidth, AppConfig.screenHeight);
                    } else {
                        op.inSampleSize = ImageUtils.calculateInSampleSize(picw, pich, AppConfig.screenWidth, AppConfig.screenHeight);
                    }
                }
                // The first decode consumed the first stream, so a new stream over the same bytes
                // is needed.
                ByteArrayInputStream inputByte = new ByteArrayInputStream(bytes); //流只能读一次
                // The test uses the original dimensions, not the sampled ones. For example, a
                // 2000-pixel-wide landscape image with screenHeight 1920 decodes as RGB_565, which
                // takes 2 bytes per pixel instead of the default 4.
                if (type == 1) {
                    if (picw >= AppConfig.screenHeight) {
                        op.inPreferredConfig = Bitmap.Config.RGB_565;
                    }
                } else if (type == 2) {
                    if (pich >= AppConfig.screenHeight) {
                        op.inPreferredConfig = Bitmap.Config.RGB_565;
                    }
                }
                // BitmapFactory returns null when the bytes cannot be decoded, so the bitmap can
                // be null even when an image blob was present.
                page.bitmap = BitmapFactory.decodeStream(inputByte, null, op);
            }
        }
        return page;
    }

    /**
     * Columns are listed in the fixed order _id, book_id, img, regardless of the order in which
     * the bits were set.
     */
    private static List<String> buildColumns(long flag) {
        List<String> columns = new LinkedList<>();
        if ((flag & FLAG_ID) != 0) {
            columns.add(COLUMN_ID);
        }
        if ((flag & FLAG_BOOK_ID) != 0) {
            columns.add(COLUMN_BOOK_ID);
        }
        if ((flag & FLAG_IMG) != 0) {
            columns.add(COLUMN_IMG);
        }
        return columns;
    }

    /**
     * bitmap is null when img was not requested, the blob was null, or decoding failed.
     */
    public static class PagePicture {
        public int id;
        public int bookId;
        public Bitmap bitmap;
    }

    public static class PageRecord {
        public int id;
        public int bookId;
        public int sequence;
        public int width;
        public int height;
    }

}
