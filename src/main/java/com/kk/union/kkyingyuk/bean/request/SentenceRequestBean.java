/*
 * Holds a status, a message and a Data object carrying a list of Blocks.
 */
package com.kk.union.kkyingyuk.bean.request;

import com.kk.union.kkyingyuk.bean.Blocks;

import java.util.List;

public class SentenceRequestBean {

    public int status;
    public String message;
    public Data data;


    public class Data {
        public List<Blocks> blocks;
    }
}
