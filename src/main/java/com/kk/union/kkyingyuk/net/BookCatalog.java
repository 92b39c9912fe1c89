/*
 * Gson target for the book catalog reply: a status, a message, and a data object holding one
 * EnglishBookInfo.
 */
package com.kk.union.kkyingyuk.net;

import com.kk.union.kkyingyuk.bean.EnglishBookInfo;

/**
 * {
 'status' : 200,
 'message' : 'success',
 'data' : {
 'book' : {} // 参见book的定义
 }
 }
 */
public class BookCatalog {
    public int status;
    public String message;
    public Data data;

    public class Data {
        public EnglishBookInfo book;
    }
}
