/*
 * Builds the catalog request for one book id, decoded by the shared decrypt-and-parse path into
 * BookCatalog, and offers two static converters that flatten an EnglishBookInfo's units into
 * SentenceInfo lists.
 */
package com.kk.union.kkyingyuk.net;

import com.android.volley.Response;
import com.kk.union.kkyingyuk.bean.Blocks;
import com.kk.union.kkyingyuk.bean.EnglishBookInfo;
import com.kk.union.kkyingyuk.bean.SentenceInfo;
import com.kk.union.kkyingyuk.bean.Unit;
import com.kk.union.util.UrlUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 获得课本目录的请求
 */
public class BookCatalogRequest extends BaseDecryptRequest<BookCatalog> {

    private static final String URL = "https://english.example/api/book/get.do";

    public BookCatalogRequest(int bookId, Response.Listener<BookCatalog> listener,
                              Response.ErrorListener errorListener) {
        super(BookCatalog.class, getUrl(bookId), listener, errorListener);

    }

    /**
     * 根据课本id获得新的url
     */
    private static String getUrl(int bookId) {
        String newUrl = URL;
        newUrl = UrlUtil.setUrlParam(newUrl, "bookId", String.valueOf(bookId));
        return newUrl;
    }

    /**
     * One entry per unit that has a non-null block list and a positive wordCount, carrying its
     * short name, id and book id; returns null, not an empty list, when the book or its unit list
     * is null or empty.
     */
    public static List<SentenceInfo> convertBookWordBean(EnglishBookInfo book) {
        if (book == null || book.units == null || book.units.size() <= 0)
            return null;
        List<Unit> units = book.units;
        List<SentenceInfo> list = new ArrayList<>();
        for (Unit unit : units) {
            if (unit.blocks != null && unit.wordCount > 0) {
                SentenceInfo sentenceInfo = new SentenceInfo();
                sentenceInfo.simpleName = unit.shortName;
                sentenceInfo.id = unit.id;
                sentenceInfo.bookId = unit.bookId;
                list.add(sentenceInfo);
            }
        }
        return list;
    }

    /**
     * Produces a two-level list: each unit adds a level-1 header holding only its short name, then
     * one level-2 entry per block with name, unit id as parentId, book id, page number and the
     * book's resource; e.g. units with 3 and 1 blocks give 6 entries in that order.
     */
    public static List<SentenceInfo> converCatalogBean(EnglishBookInfo book) {
        if (book == null || book.units == null || book.units.size() <= 0)
            return null;
        List<Unit> units = book.units;
        List<SentenceInfo> list = new ArrayList<>();
        for (Unit unit : units) {
            List<Blocks> lessons = unit.blocks;
            SentenceInfo temp = new SentenceInfo();
            temp.level = 1;
            temp.simpleName = unit.shortName;
            list.add(temp);
            for (Blocks lesson : lessons) {
                SentenceInfo info = new SentenceInfo();
                info.name = lesson.name;
                info.parentId = lesson.unitId;
                info.bookId = lesson.bookId;
                info.pageNo = lesson.pageNo;
                info.resource = book.resource;
                info.simpleName = unit.shortName;
                info.level = 2;
                list.add(info);
            }
        }
        return list;
    }

}
