/*
 * Reads textbook rows from the SQLite "book" table into Book objects, choosing which columns to
 * fetch through a bit mask built from the FLAG_ constants. Each query method forces FLAG_ID into
 * the mask and turns the mask into a projection with buildColumns. It then runs the query with a
 * fixed sort order and maps every row through readBook, which fills only the fields whose columns
 * were requested. A row's catalog column holds JSON that readBook expands into Kewen entries.
 * Errors go to ErrorReporter instead of being thrown, and on OutOfMemoryError most queries recycle
 * decoded covers and rerun themselves without the cover image column.
 */
package com.kk.union.db.book.query;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.kk.union.kkyuwen.entity.Kewen;
import com.kk.union.log.ErrorReporter;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static query helpers with package-private entry points; each takes an already open database from
 * the caller and closes only the cursors it opens itself.
 */
public class BookDao
{
    // 课本表
    private static final String      TABLE_NAME                  = "book";

    /**
     * Selects the _id column; every query ORs this bit in itself, so callers need not pass it and
     * readBook always gets bookId.
     */
    public static final long         FLAG_ID                    = 0x00000001;

    public static final long         FLAG_GRADE_ID              = 0x00000002;                              // 年级id

    public static final long         FLAG_TERM                  = 0x00000004;                              // 学期

    public static final long         FLAG_PRESS_ID              = 0x00000008;                              // 出版社id

    public static final long         FLAG_CATALOG               = 0x00000010;                              // 课序

    public static final long         FLAG_IMAGE                 = 0x00000020;                              // 书封面

    public static final long         FLAG_PRESS_NAME            = 0x00000040;                              // 出版社名

    public static final long         FLAG_SUMMARY_NAME          = 0x00000080;                              // 课本归类名

    public static final long         FLAG_BOOK_NAME             = 0x00000100;                              // 课本名称

    public static final long         FLAG_ALIAS             = 0x00000400;                              // alias

    /**
     * The int literal 0xFFFFFFFF is -1, which widens to a long with all 64 bits set, so this mask
     * selects every column buildColumns knows, including the cover image.
     */
    public static final long         FLAG_ALL                   = 0xFFFFFFFF;

    private static final String      COLUMN_ID                  = "_id";

    private static final String      COLUMN_GRADE_ID            = "grade_id";

    private static final String      COLUMN_TERM                = "term";

    private static final String      COLUMN_PRESS_ID            = "press_id";

    private static final String      CATALOG_COLUMN             = "catalog";

    private static final String      IMAGE_COLUMN               = "image";

    private static final String      PRESS_NAME_COLUMN          = "press_name";

    private static final String      SUMMARY_NAME_COLUMN        = "summary_name";

    private static final String      BOOK_NAME_COLUMN           = "book_name";
    private static final String      SUPPORT_VERSION_COLUMN     = "supportVersion";
    private static final String      ALIAS_COLUMN             = "alias";

    /**
     * Allowed term values; queryByGradeAndTerm returns an empty list for any term outside 1..2
     * without touching the database.
     */
    public static final int          TERM_FIRST                 = 1;

    public static final int          TERM_SECOND                = 2;

    /**
     * Keys of the JSON stored in the catalog column; readBook expects an object whose "c" array
     * holds one object per Kewen.
     */
    private static final String      JSON_KEY_LIST              = "c";                                     // 课文

    private static final String      JSON_KEY_ID                = "i";                                     // id

    private static final String      JSON_KEY_NAME              = "n";                                     // name

    private static final String      JSON_KEY_URL               = "u";                                     // url

    private static final String      JSON_KEY_LEVEL             = "b";                                     // level

    private static final String      JSON_KEY_MARK              = "m";                                     // mark

    private static final String      JSON_KEY_TYPE              = "t";                                     // type

    private static final String      TAG                      = BookDao.class.getSimpleName();

    /**
     * Returns all books of one grade sorted by press_id; only the columns selected by flags are
     * filled. On an ordinary exception it returns the rows read so far, possibly none.
     */
    static List<Book> queryByGrade(SQLiteDatabase db, int gradeId,
            long flags)
    {
        // Forcing the id bit keeps bookId filled no matter what the caller asked for.
        flags |= FLAG_ID;

        List<String> columns = buildColumns(flags);

        String selection = COLUMN_GRADE_ID + "=" + gradeId;

        // Starts as an empty list so an empty result or a failed query still returns a non-null
        // list.
        List<Book> list = new ArrayList<Book>(0);
        Cursor cursor = null;

        try
        {
            cursor = db.query(TABLE_NAME,
                    columns.toArray(new String[0]), selection, null,
                    null, null, "press_id ASC");

            // An empty cursor would make moveToFirst fail, so the do-while loop only runs when at
            // least one row exists.
            if (cursor != null && cursor.getCount() > 0)
            {
                // Replaces the empty list with one sized to the row count; the OutOfMemoryError
                // handler below works on this same list, so rows added before the failure are the
                // ones whose covers get recycled.
                list = new ArrayList<Book>(cursor.getCount());

                cursor.moveToFirst();

                do
                {
                    list.add(readBook(columns, cursor));
                }
                while (cursor.moveToNext());
            }
        }
        catch (Exception e)
        {
            // The frame at index 0 is this method itself, so the report names this file and the
            // line of this catch block, not the line that failed.
            StackTraceElement element = new Throwable().getStackTrace()[0];

            ErrorReporter.report(element.getFileName() + ":"
                    + element.getLineNumber(), e.toString());
        }
        catch (OutOfMemoryError e)
        {
            StackTraceElement element = new Throwable().getStackTrace()[0];
            ErrorReporter.report(element.getFileName() + ":"
                    + element.getLineNumber(), e.toString());

            // Covers decoded before the failure are released explicitly so their pixel memory is
            // freed before the retry.
            for (Book b : list)
            {
                if (b.cover != null)
                {
                    b.cover.recycle();
                    b.cover = null;
                }
            }

            list.clear();
            // The retry that follows clears FLAG_IMAGE, so the second query never reads or decodes
            // cover blobs and books come back with a null cover.
            System.gc();

            // 内存不足时不读封面重试
            return queryByGrade(db, gradeId, flags & (~FLAG_IMAGE));
        }
        finally
        {
            // Runs on every path, including the early return of the retry, so the first cursor is
            // closed before or while the retry proceeds.
            if (cursor != null)
            {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * Like queryByGrade but also filtered by term; same fallback of retrying without covers on
     * OutOfMemoryError.
     */
    static List<Book> queryByGradeAndTerm(SQLiteDatabase db,
            int gradeId, int term, long flags)
    {
        List<Book> list = new ArrayList<Book>(0);

        if (term < TERM_FIRST || term > TERM_SECOND)
        {
            return list;
        }

        flags |= FLAG_ID;

        List<String> columns = buildColumns(flags);

        // With gradeId 3 and term 2 this yields the selection "grade_id=3 and term=2"; both values
        // are ints, so concatenation produces plain numbers.
        String selection = COLUMN_GRADE_ID + "=" + gradeId + " and "
                + COLUMN_TERM + "=" + term;

        Cursor cursor = null;

        try
        {

            cursor = db.query(TABLE_NAME,
                    columns.toArray(new String[0]), selection, null,
                    null, null, "press_id ASC");

            if (cursor != null && cursor.getCount() > 0)
            {
                list = new ArrayList<Book>(cursor.getCount());
                cursor.moveToFirst();

                do
                {
                    list.add(readBook(columns, cursor));
                }
                while (cursor.moveToNext());
            }
        }
        catch (Exception e)
        {
            StackTraceElement element = new Throwable().getStackTrace()[0];

            ErrorReporter.report(element.getFileName() + ":"
                    + element.getLineNumber(), e.toString());
        }
        catch (OutOfMemoryError e)
        {
            StackTraceElement element = new Throwable().getStackTrace()[0];
            ErrorReporter.report(element.getFileName() + ":"
                    + element.getLineNumber(), e.toString());

            for (Book b : list)
            {
                if (b.cover != null)
                {
                    b.cover.recycle();
                    b.cover = null;
                }
            }

            list.clear();
            System.gc();

            // 内存不足时不读封面重试
            return queryByGradeAndTerm(db, gradeId, term, flags
                    & (~FLAG_IMAGE));
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * Returns every book in the table sorted by press_id, with the same error handling and
     * cover-less retry as the filtered queries.
     */
    static List<Book> queryAll(SQLiteDatabase db, long flags)
    {
        flags |= FLAG_ID;

        List<String> columns = buildColumns(flags);

        Cursor cursor = null;

        List<Book> list = new ArrayList<Book>(0);

        try
        {
            cursor = db.query(TABLE_NAME,
                    columns.toArray(new String[0]), null, null, null,
                    null, "press_id ASC");

            if (cursor != null && cursor.getCount() > 0)
            {
                list = new ArrayList<Book>(cursor.getCount());
                cursor.moveToFirst();

                do
                {
                    list.add(readBook(columns, cursor));
                }
                while (cursor.moveToNext());
            }
        }
        catch (Exception e)
        {
            StackTraceElement element = new Throwable().getStackTrace()[0];

            ErrorReporter.report(element.getFileName() + ":"
                    + element.getLineNumber(), e.toString());
        }
        catch (OutOfMemoryError e)
        {
            StackTraceElement element = new Throwable().getStackTrace()[0];
            ErrorReporter.report(element.getFileName() + ":"
                    + element.getLineNumber(), e.toString());

            for (Book b : list)
            {
                if (b.cover != null)
                {
                    b.cover.recycle();
                    b.cover = null;
                }
            }

            list.clear();
            System.gc();

            // 内存不足时不读封面重试
            return queryAll(db, flags & (~FLAG_IMAGE));
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * Returns every book sorted by _id. Unlike the other list queries there is no OutOfMemoryError
     * handler here, so such an error while decoding covers reaches the caller.
     */
    static List<Book> queryAllOrderedById(SQLiteDatabase db, long flags)
    {
        flags |= FLAG_ID;

        List<String> columns = buildColumns(flags);

        Cursor cursor = null;

        // Default-capacity list; it grows as rows are added instead of being presized from the row
        // count.
        List<Book> list = new ArrayList<Book>();

        try
        {
            cursor = db.query(TABLE_NAME,
                    columns.toArray(new String[0]), null, null, null,
                    null, "_id ASC");

            if (cursor != null && cursor.getCount() > 0)
            {
                cursor.moveToFirst();

                do
                {
                    list.add(readBook(columns, cursor));
                }
                while (cursor.moveToNext());
            }
        }
        catch (Exception e)
        {
            StackTraceElement element = new Throwable().getStackTrace()[0];

            ErrorReporter.report(element.getFileName() + ":"
                    + element.getLineNumber(), e.toString());
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * Returns all books of one press, ordered first by grade and then by term within a grade.
     */
    static List<Book> queryByPress(SQLiteDatabase db, int pressId,
            long flags)
    {
        flags |= FLAG_ID;

        List<String> columns = buildColumns(flags);

        String selection = COLUMN_PRESS_ID + "=" + pressId;

        List<Book> list = new ArrayList<Book>(0);
        Cursor cursor = null;

        try
        {
            cursor = db.query(TABLE_NAME,
                    columns.toArray(new String[0]), selection, null,
                    null, null, "grade_id ASC, term ASC");

            if (cursor != null && cursor.getCount() > 0)
            {
                list = new ArrayList<Book>(cursor.getCount());

                cursor.moveToFirst();

                do
                {
                    list.add(readBook(columns, cursor));
                }
                while (cursor.moveToNext());
            }
        }
        catch (Exception e)
        {
            StackTraceElement element = new Throwable().getStackTrace()[0];

            ErrorReporter.report(element.getFileName() + ":"
                    + element.getLineNumber(), e.toString());
        }
        catch (OutOfMemoryError e)
        {
            StackTraceElement element = new Throwable().getStackTrace()[0];
            ErrorReporter.report(element.getFileName() + ":"
                    + element.getLineNumber(), e.toString());

            for (Book b : list)
            {
                if (b.cover != null)
                {
                    b.cover.recycle();
                    b.cover = null;
                }
            }

            list.clear();
            System.gc();

            // 内存不足时不读封面重试
            return queryByPress(db, pressId, flags & (~FLAG_IMAGE));
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * Loads the single book with this _id. When no row matches, the result is a blank Book whose
     * bookId is 0, so isValid reports false for it.
     */
    static Book getById(SQLiteDatabase db, int bookId, long flags)
    {
        flags |= FLAG_ID;

        List<String> columns = buildColumns(flags);

        String selection = COLUMN_ID + "=" + bookId;

        // Kept as the result when the cursor is empty or the query throws, so callers never
        // receive null.
        Book book = new Book();
        Cursor cursor = null;

        try
        {
            cursor = db.query(TABLE_NAME,
                    columns.toArray(new String[0]), selection, null,
                    null, null, null);

            if (cursor != null && cursor.getCount() > 0)
            {
                cursor.moveToFirst();

                book = readBook(columns, cursor);
            }
        }
        catch (Exception e)
        {
            StackTraceElement element = new Throwable().getStackTrace()[0];

            ErrorReporter.report(element.getFileName() + ":"
                    + element.getLineNumber(), e.toString());
        }
        catch (OutOfMemoryError e)
        {
            StackTraceElement element = new Throwable().getStackTrace()[0];
            ErrorReporter.report(element.getFileName() + ":"
                    + element.getLineNumber(), e.toString());

            // Only one row can have been decoded, so only this book's cover needs recycling before
            // the cover-less retry.
            if (book.cover != null)
            {
                book.cover.recycle();
                book.cover = null;
            }
            System.gc();

            // 内存不足时不读封面重试
            return getById(db, bookId, flags & (~FLAG_IMAGE));
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
        return book;
    }

     /**
      * Returns the books of one press in any of several grades given as a comma-separated list,
      * ordered by grade then term.
      */
     static List<Book> queryByGradesAndPress(SQLiteDatabase db, String gradeIds, int pressId,
                                                 long flags){
         List<Book> list = new ArrayList<Book>();

         flags |= FLAG_ID;

         List<String> columns = buildColumns(flags);

         // gradeIds must not be null, since the split runs outside the try. Each piece becomes one
         // bound argument; an empty string splits into one empty piece, which matches no grade.
         String[] gList = gradeIds.split(",");
         StringBuilder sb = new StringBuilder();
         sb.append("( ");
         for(int i=0;i<gList.length;i++){
             sb.append(COLUMN_GRADE_ID).append("=?");
             if(i==gList.length-1){
                 sb.append(" ) and ");
             }else{
                 sb.append(" or ");
             }
         }
         // For "1,2" and press 5 the final selection is "( grade_id=? or grade_id=? ) and
         // press_id=5", with "1" and "2" bound to the placeholders.
         String selection = sb.toString();
         selection += COLUMN_PRESS_ID + "=" + pressId;

         Cursor cursor = null;
         try{
             // Passing gList as selection arguments lets SQLite bind each grade id in order to the
             // matching "?" placeholder.
             cursor= db.query(TABLE_NAME, columns.toArray(new String[0]), selection,
                     gList, null, null, "grade_id ASC, term ASC");
             if(cursor!=null&&cursor.getCount()>0){
                 cursor.moveToFirst();
                 do{
                     list.add(readBook(columns,cursor));
                 }while(cursor.moveToNext());

             }
         }catch (Exception e){
             StackTraceElement element = new Throwable().getStackTrace()[0];
             ErrorReporter.report(element.getFileName() + ":"
                     + element.getLineNumber(), e.toString());
         }catch (OutOfMemoryError e){
             StackTraceElement element = new Throwable().getStackTrace()[0];
             ErrorReporter.report(element.getFileName() + ":"
                     + element.getLineNumber(), e.toString());
             for(Book b : list){
                 if(b.cover!=null){
                     b.cover.recycle();
                     b.cover=null;
                 }
             }
             list.clear();
             System.gc();
             // 内存不足时不读封面重试
             return queryByGradesAndPress(db, gradeIds, pressId, flags & (~FLAG_IMAGE));
         }finally{
             if(cursor!=null){
                 cursor.close();
             }
         }
         return list;
     }

    /**
     * Builds one Book from the cursor's current row, reading only the columns listed in the
     * projection. Columns are looked up by name, so their order in the projection does not matter.
     */
    private static Book readBook(final List<String> columns,
            final Cursor cursor)
    {
        Book b = new Book();

        // Fields whose column was not requested keep their defaults: 0 for ints, null for strings
        // and cover, an empty catalog.
        if (columns.contains(COLUMN_ID))
        {
            b.bookId = cursor.getInt(cursor.getColumnIndex(COLUMN_ID));
        }

        if (columns.contains(COLUMN_GRADE_ID))
        {
            b.gradeId = cursor.getInt(cursor
                    .getColumnIndex(COLUMN_GRADE_ID));
        }

        if (columns.contains(IMAGE_COLUMN))
        {
            // A NULL blob leaves cover as null; only non-null bytes are decoded.
            byte[] bytes = cursor.getBlob(cursor
                    .getColumnIndex(IMAGE_COLUMN));

            if (bytes != null)
            {
                // BitmapFactory returns null for bytes it cannot decode, so cover can still be
                // null here. Decoding is the step that can raise the OutOfMemoryError handled by
                // the callers.
                b.cover = BitmapFactory.decodeStream(new ByteArrayInputStream(
                        bytes));
            }
        }

        if (columns.contains(COLUMN_PRESS_ID))
        {
            b.pressId = cursor.getInt(cursor
                    .getColumnIndex(COLUMN_PRESS_ID));
        }

        if (columns.contains(COLUMN_TERM))
        {
            b.term = cursor.getInt(cursor.getColumnIndex(COLUMN_TERM));
        }

        if (columns.contains(CATALOG_COLUMN))
        {
            // A fresh list is set whenever the catalog column was requested, so a null or empty
            // JSON string yields an empty catalog rather than a null one.
            b.catalog = new ArrayList<Kewen>();

            String jsonString = cursor.getString(cursor
                    .getColumnIndex(CATALOG_COLUMN));

            if (!TextUtils.isEmpty(jsonString))
            {
                try
                {
                    // Each array entry maps i to serverId, m to content, n to title, u to audio, b
                    // to count and t to lastIndex. A missing key or wrong type throws
                    // JSONException.
                    JSONObject jsonTemp = new JSONObject(jsonString);
                    JSONArray list = jsonTemp.getJSONArray(JSON_KEY_LIST);
                    int count = list.length();

                    for (int i = 0; i < count; i++)
                    {
                        Kewen item = new Kewen();
                        JSONObject object = list.getJSONObject(i);
                        item.serverId = object.getInt(JSON_KEY_ID);
                        item.content = object.getString(JSON_KEY_MARK);
                        item.title = object.getString(JSON_KEY_NAME);
                        item.audio = object.getString(JSON_KEY_URL);
                        item.count = object.getInt(JSON_KEY_LEVEL);
                        item.lastIndex = object.getInt(JSON_KEY_TYPE);
                        b.catalog.add(item);
                    }
                }
                catch (Exception e)
                {
                    StackTraceElement element = new Throwable()
                            .getStackTrace()[0];

                    ErrorReporter.report(element.getFileName() + ":"
                            + element.getLineNumber(), e.toString());

                    // Any parse failure discards entries already added, so the catalog holds
                    // either every entry or none.
                    b.catalog.clear();
                }
            }
        }

        if (columns.contains(PRESS_NAME_COLUMN))
        {
            b.pressName = cursor.getString(cursor
                    .getColumnIndex(PRESS_NAME_COLUMN));
        }

        if (columns.contains(SUMMARY_NAME_COLUMN))
        {
            b.summaryName = cursor.getString(cursor
                    .getColumnIndex(SUMMARY_NAME_COLUMN));
        }

        if (columns.contains(BOOK_NAME_COLUMN))
        {
            b.bookName = cursor.getString(cursor
                    .getColumnIndex(BOOK_NAME_COLUMN));
        }

        if (columns.contains(ALIAS_COLUMN))
        {
            b.alias = cursor.getString(cursor.getColumnIndex(ALIAS_COLUMN));
        }

        return b;
    }

    /**
     * Turns a flag mask into the projection column list. For FLAG_GRADE_ID | FLAG_TERM plus the
     * forced FLAG_ID the mask is 0x7, giving [_id, grade_id, term]. Bits with no matching check
     * are ignored.
     */
    private static List<String> buildColumns(long flags)
    {
        // readBook calls contains on this list once per possible field; the list holds at most ten
        // names, so lookups stay cheap.
        List<String> columns = new LinkedList<String>();

        if ((flags & FLAG_ID) != 0)
        {
            columns.add(COLUMN_ID);
        }

        if ((flags & FLAG_CATALOG) != 0)
        {
            columns.add(CATALOG_COLUMN);
        }

        if ((flags & FLAG_GRADE_ID) != 0)
        {
            columns.add(COLUMN_GRADE_ID);
        }

        if ((flags & FLAG_PRESS_ID) != 0)
        {
            columns.add(COLUMN_PRESS_ID);
        }

        if ((flags & FLAG_TERM) != 0)
        {
            columns.add(COLUMN_TERM);
        }

        if ((flags & FLAG_IMAGE) != 0)
        {
            columns.add(IMAGE_COLUMN);
        }

        if ((flags & FLAG_PRESS_NAME) != 0)
        {
            columns.add(PRESS_NAME_COLUMN);
        }

        if ((flags & FLAG_SUMMARY_NAME) != 0)
        {
            columns.add(SUMMARY_NAME_COLUMN);
        }

        if ((flags & FLAG_BOOK_NAME) != 0)
        {
            columns.add(BOOK_NAME_COLUMN);
        }

        if ((flags & FLAG_ALIAS) != 0)
        {
            columns.add(ALIAS_COLUMN);
        }

        return columns;
    }

    /**
     * Plain holder for one textbook row; fields are filled only for the columns that were queried.
     */
    public static class Book
    {
        public int bookId; // id

        public int gradeId; // 年级id
        
        /**
         * Decoded from the image blob; it is recycled and nulled by the queries when memory runs
         * out mid-query.
         */
        public Bitmap cover; // 书皮图片

        public int pressId; // 出版社id

        public int term; // 学期

        public String pressName; // 出版社名

        public String summaryName; // 课本归类

        public String bookName; // 课本名

        public String alias; // 别名

        /**
         * No query in this class assigns this field, so it stays null on books returned here.
         */
        public String subtitle; // 副标题

        /**
         * Initialised to an empty list, so it is non-null even when the catalog column was not
         * queried.
         */
        public ArrayList<Kewen> catalog = new ArrayList<Kewen>(); // 课文列表

        /**
         * A book counts as valid only with nonzero book, grade and press ids and at least one
         * catalog entry. A book loaded without FLAG_CATALOG therefore always reports false, even
         * if its row exists.
         */
        public boolean isValid()
        {
            return bookId != 0 && gradeId != 0 && pressId != 0
                    && catalog != null && catalog.size() != 0;
        }
    }
}
