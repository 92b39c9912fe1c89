/*
 * Maps a book type and a resource type to the product name and secret the downloader uses for a
 * resource. For bookType 1 the resourceType picks one of two products, and any other resourceType
 * leaves both fields null. bookTypes 2 and 6 ignore resourceType.
 */
package com.kk.union.download;

import com.kk.union.util.Logger2;

public class DownloadPaths {

    public static final String YUWEN_BOOK_PRODUCT = "yuwenbook";
    public static final String YUWEN_BOOK_SECRET = "YOUR_YUWENBOOK_SECRET";

    public static final String KKYUWEN_PRODUCT = "kkyuwen";
    public static final String KKYUWEN_SECRET = "YOUR_KKYUWEN_SECRET";

    public static final String KKYINGYU_PRODUCT = "kkyingyu";
    public static final String KKYINGYU_SECRET = "YOUR_KKYINGYU_SECRET";

    public static final String KKUNION_PRODUCT = "kkunion";
    public static final String KKUNION_SECRET = "YOUR_KKUNION_SECRET";

    public static PathPair getPathPair(int bookType, int resourceType) {
        PathPair pathPair = new PathPair();
        if (bookType == 1) {
            if (resourceType == 101) {
                pathPair.product = YUWEN_BOOK_PRODUCT;
                pathPair.secret = YUWEN_BOOK_SECRET;
            } else if (resourceType == 102) {
                pathPair.product = KKYUWEN_PRODUCT;
                pathPair.secret = KKYUWEN_SECRET;
            }
        } else if (bookType == 2) {
            pathPair.product = KKYINGYU_PRODUCT;
            pathPair.secret = KKYINGYU_SECRET;
        } else if (bookType == 6) {
            pathPair.product = KKUNION_PRODUCT;
            pathPair.secret = KKUNION_SECRET;
        } else {
            // Unknown book types are logged and get a PathPair whose fields are both null.
            Logger2.logUnexpected();
        }
        return pathPair;
    }

    public static class PathPair {
        public String product;
        public String secret;
    }
}
