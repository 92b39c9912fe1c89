/*
 * Plain holder of six public int fields named first to sixth, with no methods.
 */
package com.kk.union.model.item;

public class Metrics {
    public int first;
    public int second;
    public int third;
    public int fourth;
    public int fifth;
    public int sixth;
}
