package com.kk.union.log;

import android.content.Context;

/**
 * Debug builds' uncaught-exception handler: records the crash with ErrorReporter, then hands it
 * on to the handler that was the default before (which ends the process).
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private final Context context;
    private final Thread.UncaughtExceptionHandler previous;

    public CrashHandler(Context context, Thread.UncaughtExceptionHandler previous) {
        this.context = context;
        this.previous = previous;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable e) {
        StackTraceElement[] trace = e.getStackTrace();
        String where = trace.length > 0 ? trace[0].getFileName() + ":" + trace[0].getLineNumber() : thread.getName();
        ErrorReporter.report(where, android.util.Log.getStackTraceString(e), "crash", context.getPackageName());
        if (previous != null) {
            previous.uncaughtException(thread, e);
        }
    }
}
