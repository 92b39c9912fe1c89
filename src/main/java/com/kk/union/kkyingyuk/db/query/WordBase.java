package com.kk.union.kkyingyuk.db.query;

/**
 * Columns shared by the dictionary word tables.
 */
public class WordBase {
    /**
     * These fields keep their defaults, id 0 and null strings, when no row or column is read.
     */
    public int id;
    public String word;
    public String pinyin;
    public String detail;
}
