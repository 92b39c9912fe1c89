/*
 * Holds statuc, a message and a Data object whose words list carries BookWordInfo entries.
 */
package com.kk.union.kkyingyuk.bean.request;

import com.kk.union.kkyingyuk.bean.BookWordInfo;

import java.util.List;

public class BookWordRequestBean {

    public int statuc;
    public String message;
    public Data data;


    public class Data {
        public List<BookWordInfo> words;
    }
}
