/*
 * Plain holder for the character counts of one pinyin syllable or radical, filled by the DAO
 * queries.
 */
package com.kk.union.kkdict.charlookup;

/**
 * 拼音、部首的统计
 */
public class CharStats {
    public int id;//拼音或部首的唯一标识
    public int count;//包含本拼音音节或部首的字数
    public int commonCount;//包含本拼音音节或部首的常用字数
    public int fcCount;
}
