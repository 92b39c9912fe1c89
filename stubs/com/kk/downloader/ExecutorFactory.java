// Part of the stand-in for the maker's download library com.kk.downloader (own code): thread
// pools for the downloads.
package com.kk.downloader;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class ExecutorFactory {
    private static Executor shared;

    public static Executor create(int threads) {
        return newExecutor(threads);
    }

    public static Executor newExecutor(int threads) {
        ExecutorService pool = Executors.newFixedThreadPool(threads, new ThreadFactory() {
            private int count;

            @Override
            public synchronized Thread newThread(Runnable r) {
                Thread t = new Thread(r, "kk-download-" + (++count));
                t.setDaemon(true);
                return t;
            }
        });
        return pool;
    }

    static synchronized Executor shared() {
        if (shared == null) {
            shared = newExecutor(3);
        }
        return shared;
    }
}
