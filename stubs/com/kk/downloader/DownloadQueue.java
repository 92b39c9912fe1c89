// Part of the stand-in for the maker's download library com.kk.downloader (own code): the
// jobs of all downloaders (resources, media, databases, deletions), by kind and name, and the
// thread that runs listener callbacks (the main thread).
package com.kk.downloader;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

public class DownloadQueue {
    static final String KIND_RESOURCE = "resource";
    static final String KIND_MEDIA = "media";
    static final String KIND_DB = "db";
    static final String KIND_DELETE = "delete";
    static final String KIND_MEDIA_DELETE = "media_delete";

    static final class Job implements Transfer.StopFlag {
        final String kind;
        final String name;
        /** Another key the job answers to (a file path), or null. */
        final String alias;
        volatile boolean started;
        volatile boolean stopped;

        Job(String kind, String name, String alias) {
            this.kind = kind;
            this.name = name;
            this.alias = alias;
        }

        @Override
        public boolean isStopped() {
            return stopped;
        }
    }

    private static final Map<String, Job> JOBS = new LinkedHashMap<String, Job>();
    private static Handler mainHandler;

    /** Adds a job, or returns null when one of that kind and name is there already. */
    static synchronized Job add(String kind, String name, String alias) {
        String key = kind + "|" + name;
        if (JOBS.containsKey(key)) {
            return null;
        }
        Job job = new Job(kind, name, alias);
        JOBS.put(key, job);
        return job;
    }

    static synchronized Job get(String kind, String name) {
        Job job = JOBS.get(kind + "|" + name);
        if (job == null && name != null) {
            for (Job j : JOBS.values()) {
                if (j.kind.equals(kind) && name.equals(j.alias)) {
                    return j;
                }
            }
        }
        return job;
    }

    static synchronized void remove(Job job) {
        JOBS.remove(job.kind + "|" + job.name);
    }

    static synchronized List<String> names(String kind, boolean startedOnly) {
        List<String> names = new ArrayList<String>();
        for (Job job : JOBS.values()) {
            if (job.kind.equals(kind) && (!startedOnly || job.started)) {
                names.add(job.name);
            }
        }
        return names;
    }

    /** Names of every download waiting or running (deletions not counted). */
    public static synchronized List<String> getActiveDownloads() {
        List<String> names = new ArrayList<String>();
        for (Job job : JOBS.values()) {
            if (!job.kind.equals(KIND_DELETE) && !job.kind.equals(KIND_MEDIA_DELETE)) {
                names.add(job.name);
            }
        }
        return names;
    }

    static void post(Runnable r) {
        synchronized (DownloadQueue.class) {
            if (mainHandler == null) {
                mainHandler = new Handler(Looper.getMainLooper());
            }
        }
        mainHandler.post(r);
    }

    static Executor orDefault(Executor executor) {
        return executor != null ? executor : ExecutorFactory.shared();
    }
}
