/*
 * Carries one download's name, type codes, credentials and optional extra into
 * BaseDbManager.startDownload, which refuses it unless isValid passes.
 */
package com.kk.union.download;

import android.text.TextUtils;

public class DownloadRequest {

    public String resourceName;
    public int resourceType;
    public int bookType;
    public String product;
    public String secret;
    public Object extra;

    /**
     * Fills in the fixed type 102, book type 6 and kkunion credentials; only the name comes from
     * the caller.
     */
    public void setResource(String resourceName) {
        this.resourceName = resourceName;
        this.resourceType = 102;
        this.bookType = 6;
        this.product = DownloadPaths.KKUNION_PRODUCT;
        this.secret = DownloadPaths.KKUNION_SECRET;
    }

    public boolean isValid() {
        return !TextUtils.isEmpty(resourceName)
                && (resourceType == 101 || resourceType == 103 || resourceType == 102)
                && (bookType == 1 || bookType == 2 || bookType == 6)
                && !TextUtils.isEmpty(product)
                && !TextUtils.isEmpty(secret);
    }
}
