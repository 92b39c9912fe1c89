package com.kk.union.kkyingyuk.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.kk.union.kkyingyuk.bean.Anchor;
import com.kk.union.kkyingyuk.bean.EnglishBookInfo;
import com.kk.union.kkyingyuk.bean.PageInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/** The bundled sample book (book 36): its book row and its pages with their anchors. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PageDaoTest {
    private SQLiteDatabase db;

    @Before
    public void openBook() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File file = new File(context.getFilesDir(), "yyk_inner_book.db");
        try (InputStream in = context.getAssets().open("yyk_inner_book.db");
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
        db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
    }

    @After
    public void close() {
        db.close();
    }

    @Test
    public void readsTheBookAndItsPagesWithAnchors() {
        EnglishBookInfo book = BookDao.getBookById(db, 36, BookDao.FIELD_ALL);
        assertEquals("yyk_inner_book", book.resource);
        assertEquals("http://img-cdn.example/english/36/cover.png", book.cover);

        List<PageInfo> pages = PageDao.queryPagesByBook(db, book.id, 94L);
        assertEquals(2, pages.size());
        PageInfo first = pages.get(0);
        assertEquals("1", first.pageNo);
        assertEquals("http://img.cdn.example/english/36/page1.png", first.imgUri);
        assertEquals(2, first.anchors.length);
        Anchor second = first.anchors[1];
        assertEquals(10, second.pid);
        assertEquals(102, second.sentenceId);
        assertEquals(2, second.sequence);
        assertEquals(40, second.y1);
        assertEquals(55, second.x2);
        assertEquals(60, PageDao.queryPageById(db, first.pageId, PageDao.FLAG_IMG).bitmapImage.getWidth());
    }

    @Test
    public void unknownPagesAndBooksGiveNothing() {
        assertNull(PageDao.queryPageById(db, 99, PageDao.FLAG_IMG));
        assertEquals(0, PageDao.queryPagesByBook(db, 99, 94L).size());
        assertNull(BookDao.getBookById(db, 99, BookDao.FIELD_ALL));
    }
}
