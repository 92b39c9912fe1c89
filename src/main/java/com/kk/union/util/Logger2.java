/*
 * Funnels every named logging method into one print routine. That routine picks a tag, builds the
 * message and writes it with Log.println at DEBUG, WARN or ERROR. The named methods differ only in
 * priority and in the label they pass. A label, or an empty argument list, puts the caller's
 * file:line in front. The debug flag is false until init runs, so nothing is written before then.
 */
package com.kk.union.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

/**
 * The app's debug log. Every call writes to android.util.Log, and only when the app is a debug
 * build (init reads the debuggable flag). A call with two or more arguments whose first is a
 * String takes that as the tag; a Throwable last is printed with its stack trace. A call with
 * no message names the caller (file:line) and what was met there.
 */
public class Logger2 {

    /**
     * Default tag, used when the first argument is not taken as one.
     */
    private static final String TAG = "kkunion";

    private static boolean debug = false;

    public static void init(Context context) {
        debug = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static boolean isDebug() {
        return debug;
    }

    /**
     * DEBUG group down to logCode. log, debug, print and logMessage pass no label, so their
     * messages carry the caller only when called with no arguments.
     */
    public static void log(Object... args) { print(Log.DEBUG, null, args); }
    public static void debug(Object... args) { print(Log.DEBUG, null, args); }
    public static void print(Object... args) { print(Log.DEBUG, null, args); }
    public static void trace(Object... args) { print(Log.DEBUG, "trace", args); }
    public static void logMessage(Object... args) { print(Log.DEBUG, null, args); }
    public static void logValue(Object... args) { print(Log.DEBUG, "value", args); }
    public static void logCode(Object... args) { print(Log.DEBUG, "code", args); }

    public static void warn(Object... args) { print(Log.WARN, "warning", args); }
    public static void logWarning(Object... args) { print(Log.WARN, "warning", args); }
    public static void logEmpty(Object... args) { print(Log.WARN, "empty", args); }
    public static void logEmptyQueue(Object... args) { print(Log.WARN, "empty queue", args); }
    public static void logMissingData(Object... args) { print(Log.WARN, "missing data", args); }
    public static void logInvalidParams(Object... args) { print(Log.WARN, "invalid params", args); }
    public static void logInvalidResource(Object... args) { print(Log.WARN, "invalid resource", args); }
    public static void logUnknown(Object... args) { print(Log.WARN, "unknown", args); }
    public static void logUnknownFilter(Object... args) { print(Log.WARN, "unknown filter", args); }
    public static void logUnknownState(Object... args) { print(Log.WARN, "unknown state", args); }
    public static void logUnknownStatus(Object... args) { print(Log.WARN, "unknown status", args); }
    public static void logUnknownType(Object... args) { print(Log.WARN, "unknown type", args); }
    public static void logUnknownValue(Object... args) { print(Log.WARN, "unknown value", args); }
    public static void logUnknownWhat(Object... args) { print(Log.WARN, "unknown what", args); }
    public static void logUnhandled(Object... args) { print(Log.WARN, "unhandled", args); }

    /**
     * ERROR group, labelled the same way. error, logError and reportError share the label "error".
     */
    public static void error(Object... args) { print(Log.ERROR, "error", args); }
    public static void logError(Object... args) { print(Log.ERROR, "error", args); }
    public static void logErrorCode(Object... args) { print(Log.ERROR, "error code", args); }
    public static void reportError(Object... args) { print(Log.ERROR, "error", args); }
    public static void reportInvalidCall(Object... args) { print(Log.ERROR, "invalid call", args); }
    public static void reportUnexpected(Object... args) { print(Log.ERROR, "unexpected", args); }
    public static void reportUnknownType(Object... args) { print(Log.ERROR, "unknown type", args); }
    public static void logUnexpected(Object... args) { print(Log.ERROR, "unexpected", args); }
    public static void logUnexpectedValue(Object... args) { print(Log.ERROR, "unexpected value", args); }
    public static void logUnreachable(Object... args) { print(Log.ERROR, "unreachable", args); }
    public static void unexpected(Object... args) { print(Log.ERROR, "unexpected", args); }
    public static void unexpectedNull(Object... args) { print(Log.ERROR, "unexpected null", args); }
    public static void unexpectedValue(Object... args) { print(Log.ERROR, "unexpected value", args); }
    public static void badValue(Object... args) { print(Log.ERROR, "bad value", args); }
    public static void nullArgument(Object... args) { print(Log.ERROR, "null argument", args); }
    public static void assertFailed(Object... args) { print(Log.ERROR, "assert failed", args); }

    /**
     * Both attach a fresh Throwable, so the current call stack is printed. A Throwable among the
     * arguments replaces it.
     */
    public static void logStackTrace(Object... args) { print(Log.DEBUG, "stack", args, new Throwable("stack trace")); }
    public static void dumpCurrent(Object... args) { print(Log.DEBUG, "stack", args, new Throwable("current stack")); }

    private static void print(int priority, String what, Object[] args) {
        print(priority, what, args, null);
    }

    /**
     * Example: warn("Net", "code ", 404) has three arguments and the first is a String. The tag
     * becomes "Net" and the message "Caller.java:N warning code 404".
     */
    private static void print(int priority, String what, Object[] args, Throwable stack) {
        if (!debug) {
            return;
        }
        String tag = TAG;
        int from = 0;
        // A lone String is a message, not a tag: log("hi") prints "hi" under the default tag.
        if (args.length >= 2 && args[0] instanceof String) {
            tag = (String) args[0];
            from = 1;
        }
        StringBuilder message = new StringBuilder();
        // The caller's position is added when a label is given, or when there is no argument to
        // print.
        if (what != null || args.length == 0) {
            message.append(caller()).append(' ');
            if (what != null) {
                message.append(what).append(' ');
            }
        }
        for (int i = from; i < args.length; i++) {
            Object arg = args[i];
            // A Throwable argument is not appended as text. The last one wins, and its stack trace
            // is printed after the message.
            if (arg instanceof Throwable) {
                stack = (Throwable) arg;
            } else {
                message.append(arg);
            }
        }
        if (stack != null) {
            message.append('\n').append(Log.getStackTraceString(stack));
        }
        // trim drops the space left after the caller or label when no further text follows.
        Log.println(priority, tag, message.toString().trim());
    }

    /** file:line of the code that called Logger2. */
    private static String caller() {
        // The Throwable is created here, so its first frames lie inside Logger2. The first frame
        // of another class is the code that called the logger.
        for (StackTraceElement element : new Throwable().getStackTrace()) {
            if (!element.getClassName().equals(Logger2.class.getName())) {
                return element.getFileName() + ":" + element.getLineNumber();
            }
        }
        return "";
    }
}
