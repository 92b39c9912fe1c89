/*
 * Public-field holder for one book page: ids, image address, decoded Bitmap and its anchors.
 */
package com.kk.union.kkyingyuk.bean;

import android.graphics.Bitmap;

public class PageInfo {
    public String pageNo;
    public int pageId;
    public int unitId;
    public int bookId;
    public String imgUri;
    public Bitmap bitmapImage;
    public Anchor[] anchors;
}
