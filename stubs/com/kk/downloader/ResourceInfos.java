// Part of the stand-in for the maker's download library com.kk.downloader (own code): what the
// server tells of a downloadable resource (content package).
package com.kk.downloader;

public class ResourceInfos {
    public static class Info {
        public String resourceName;
        public int serviceVersion;
        public String serviceUserversion;
        public int supportVersion;
        public String updateContent;
        public String downloadUrl;
        public int resourceSize;
        public String resourceMd5;
    }
}
