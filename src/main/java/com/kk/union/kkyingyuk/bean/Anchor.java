/*
 * Public-field holder for a page area bounded by x1, y1, x2, y2 and tied to a sentence, both as an
 * object and by id.
 */
package com.kk.union.kkyingyuk.bean;

public class Anchor {
    public int pid;
    public int sequence;
    public int x1;
    public int y1;
    public int x2;
    public int y2;
    public String pageNo;
    public SentenceInfo sentence;
    public int sentenceId;
}
