/*
 * Public-field holder for one book: name, volume, resource name, stage, press, grade, cover and
 * units, plus word count and resource size.
 */
package com.kk.union.kkyingyuk.bean;

import java.util.List;

public class EnglishBookInfo  {
    public int id;
    public String name;
    public int volume;
    public String resource;
    public List<Unit> units;
    public String stage;
    public String pressName;
    public int pressId;
    public int sequnce;
    public int wordCount;
    public int grade;
    public String cover;
    public int resourceSize;

}
