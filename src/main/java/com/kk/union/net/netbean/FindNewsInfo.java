/*
 * Public fields describe one news item, and four of them (name, imageUrl, cateName and createTime)
 * can also be read through getters.
 */
package com.kk.union.net.netbean;

/**
 * One news item of the Find tab.
 */
public class FindNewsInfo {
    public int id;
    public String name;
    public String imageUrl;
    public int cateId;
    public String cateName;
    public long createTime;

    public String getName() {
        return name;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getCateName() {
        return cateName;
    }

    public long getCreateTime() {
        return createTime;
    }
}
