/*
 * Holds a status code and a list of FindNewsInfo items from a server reply; getData returns that
 * list as it is held.
 */
package com.kk.union.net.netbean;

import java.util.List;

/**
 * A page of news items.
 */
public class FindInfoResp {
    private int status;
    private String message;
    private List<FindNewsInfo> data;

    public int getStatus() {
        return status;
    }

    public List<FindNewsInfo> getData() {
        return data;
    }
}
