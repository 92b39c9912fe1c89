/*
 * Every public method forwards to one of three private formatters (event, page or error), each of
 * which writes one log line under TAG. Many public names share the same behaviour, and the
 * overload chosen depends on the parameter types, not the name. A Context first argument gives an
 * event, while a String first argument gives an error, so report(Context, String) and
 * report(String, String) log different kinds of line. The Context passed to the event methods is
 * not used, and install only logs the package name.
 */
package com.kk.union.log;

import android.content.Context;
import android.util.Log;

/**
 * Records the app's usage events and caught errors locally, in the log under the tag
 * "ErrorReporter" (the analytics and crash-report SDKs the app once sent them to are not part of
 * it). Events come as (context, event[, key, value]); errors as (where, message[, event, key]),
 * where is the file:line that caught it.
 */
public class ErrorReporter {

    private static final String TAG = "ErrorReporter";

    public static void install(Context context) {
        Log.i(TAG, "installed for " + context.getPackageName());
    }

    // Events

    public static void onEvent(Context context, String event) { event(event, null, null); }
    /**
     * Overloads that take four arguments add a key=value pair to the event line; the two-argument
     * forms pass a null key, which drops the pair.
     */
    public static void onEvent(Context context, String event, String key, String value) { event(event, key, value); }
    public static void logEvent(Context context, String event) { event(event, null, null); }
    public static void record(Context context, String event) { event(event, null, null); }
    public static void recordEvent(Context context, String event) { event(event, null, null); }
    public static void report(Context context, String event) { event(event, null, null); }
    public static void report(Context context, String event, String key, String value) { event(event, key, value); }
    public static void reportEvent(Context context, String event) { event(event, null, null); }
    public static void reportEvent(Context context, String event, String key, String value) { event(event, key, value); }
    public static void reportValue(Context context, String event, String key, String value) { event(event, key, value); }

    // Pages

    public static void onResume(Context context) { page("resume", context); }
    /**
     * Each page method logs "resume" or "pause" followed by the simple class name of the context
     * it was given.
     */
    public static void onPause(Context context) { page("pause", context); }
    public static void onActivityResume(Context context) { page("resume", context); }
    public static void onActivityPause(Context context) { page("pause", context); }

    // Errors

    public static void logError(String where, String message) { error(where, message, null, null); }
    /**
     * Same name as record(Context, String), but because the first argument is a String this logs
     * an error, not an event.
     */
    public static void record(String where, String message) { error(where, message, null, null); }
    public static void report(String where, String message) { error(where, message, null, null); }
    public static void report(String where, String message, String event, String key) { error(where, message, event, key); }
    public static void reportError(String where, String message) { error(where, message, null, null); }
    public static void reportError(String where, String message, String event, String key) { error(where, message, event, key); }
    /**
     * Although it is named reportEvent, the all-String four-argument form writes an error line at
     * error level, not an event line.
     */
    public static void reportEvent(String where, String message, String event, String key) { error(where, message, event, key); }

    private static void event(String event, String key, String value) {
        // Example: event("share", "type", "wx") logs "event share type=wx". With a null key the
        // value is not logged, even if one was given.
        Log.i(TAG, key == null ? "event " + event : "event " + event + " " + key + "=" + value);
    }

    private static void page(String what, Context context) {
        // A null context is logged as the text "null", e.g. "resume null".
        Log.i(TAG, what + " " + (context == null ? null : context.getClass().getSimpleName()));
    }

    private static void error(String where, String message, String event, String key) {
        // Example: error("A.java:12", "timeout", "load", "id") logs "error load/id A.java:12
        // timeout". Without an event it logs "error A.java:12 timeout". Unlike events and pages,
        // these use Log.e.
        Log.e(TAG, "error " + (event == null ? "" : event + "/" + key + " ") + where + " " + message);
    }
}
