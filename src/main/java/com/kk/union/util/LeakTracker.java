package com.kk.union.util;

import android.content.Context;

import com.kk.union.UnionApplication;
import com.squareup.leakcanary.RefWatcher;

public class LeakTracker {

    /**
     * Does nothing unless both arguments are non-null, Logger2.isDebug() is true and the
     * application provides a RefWatcher.
     */
    public static void watchLeak(Context context, Object object) {
        if(context != null && object != null && Logger2.isDebug()) {
            RefWatcher refWatcher = UnionApplication.getRefWatcher(context);
            if(refWatcher != null) {
                refWatcher.watch(object);
            }
        }
    }

}
