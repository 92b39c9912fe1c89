/*
 * Holds a status, a message and a Data object with a list of PageInfo pages and a list of Unit
 * units.
 */
package com.kk.union.kkyingyuk.bean.request;

import com.kk.union.kkyingyuk.bean.PageInfo;
import com.kk.union.kkyingyuk.bean.Unit;

import java.util.List;

public class PageInfoRequestBean {

    public int status;
    public String message;
    public Data data;

    public class Data {
        public List<PageInfo> pages;
        public List<Unit> units;
    }
}
