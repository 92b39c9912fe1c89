/*
 * Tracks one book download. The constructor copies the book's resource name and keeps the book;
 * status, step and list position are left at 0.
 */
package com.kk.union.kkyingyuk.bean;

/**
 * 描述：下载的项目
 */

public class ItemDownloadInfo {

    public String mResourceName;
    public int mDownloadStatus;//下载状态
    public int mDownloadStep;//下载步骤
    public int mItemPosition;//该项目的位置
    public EnglishBookInfo mBookInfo;

    /**
     * bookInfo must not be null, because its resource field is read at once.
     */
    public ItemDownloadInfo(EnglishBookInfo bookInfo) {
        mResourceName = bookInfo.resource;
        mBookInfo = bookInfo;
    }

}
