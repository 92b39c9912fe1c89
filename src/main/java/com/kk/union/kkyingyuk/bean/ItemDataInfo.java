/*
 * Groups one press, given as PressDao.PressInfo2, with the books listed under it. Each book is
 * wrapped in BookDataInfo, which pairs the book with an int state that the constructor sets to 0.
 */
package com.kk.union.kkyingyuk.bean;

import com.kk.union.kkyingyuk.dao.PressDao;

import java.util.ArrayList;

public class ItemDataInfo {

    public PressDao.PressInfo2 mPressInfo;
    public ArrayList<BookDataInfo> mListBooks;

    public ItemDataInfo(PressDao.PressInfo2 pressInfo2, ArrayList<BookDataInfo> listBooks) {
        mPressInfo = pressInfo2;
        mListBooks = listBooks;
    }

    public static class BookDataInfo {
        public int mState;
        public EnglishBookInfo mBookInfo;


        public BookDataInfo(EnglishBookInfo bookInfo) {
            mBookInfo = bookInfo;
            mState = 0;
        }

    }
}
