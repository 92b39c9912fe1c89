// Part of the stand-in for the maker's download library com.kk.downloader (own code): a resource
// (content package) download task, named by the resource.
package com.kk.downloader;

public class ResourceTasks {
    public static class Task {
        public final String resourceName;
        /** What the app handed to start (its tag). */
        public final Object options;
        /** Bytes downloaded so far. */
        public int downloadedSize;

        Task(String resourceName, Object options) {
            this.resourceName = resourceName;
            this.options = options;
        }
    }
}
