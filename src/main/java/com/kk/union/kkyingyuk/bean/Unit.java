/*
 * Plain data holder for one unit: ids, page number, word count, names, sequence and blocks.
 */
package com.kk.union.kkyingyuk.bean;

import java.util.List;

public class Unit {
    public int id;
    public String pageNo;
    public int bookId;
    public int wordCount;
    public String shortName;
    public String sequence;
    public List<Blocks> blocks;
}
