/*
 * Mirrors a status/message/data reply whose data lists book groups, each holding a press name and
 * its books.
 */
package com.kk.union.kkyingyuk.bean;

import java.util.List;

public class EnglishBook {

    public int status;
    public String message;
    public Data data;
    public class Data{
        public List<BookGroup> list;
    }
    public class BookGroup{
        public String pressName;
        public List<EnglishBookInfo> books;
    }



}
