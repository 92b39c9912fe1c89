package com.kk.union.net.netbean;

import java.util.List;

/**
 * A book and its catalog. Each catalog entry is one lesson: i server id, n number, m title,
 * u unit name, b lesson count of the unit, t lesson type.
 */
public class YuwenCatagoryResp {
    public int status;
    public String message;
    public Data data;

    public static class Data {
        public BookInfo book;
        public List<Catagories> categories;
    }

    public static class BookInfo {
        public int id;
        public int gradeId;
        public int termId;
        public int pressId;
        public String image;
        public String pressName;
        public String gradeName;
        public String termName;
        public String alias = "";
    }

    public static class Catagories {
        public String i;
        public String m;
        public String n;
        public String u;
        public String b;
        public String t;
    }
}
