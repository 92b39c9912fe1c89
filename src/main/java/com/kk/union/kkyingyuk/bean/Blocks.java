/*
 * Public-field holder for a named block of a book page, with its ids, audio address and sentences.
 */
package com.kk.union.kkyingyuk.bean;

import java.util.List;

public class Blocks {
    public int id;
    public int sequence;
    public String pageNo;
    public String name;
    public int unitId;
    public int bookId;
    public String audioUri;
    public List<SentenceInfo> sentences;
}
