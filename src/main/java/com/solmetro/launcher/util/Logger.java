package com.solmetro.launcher.util;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.util.Log;

/**
 * Facade over android.util.Log. A source is a class, an object (its class is used) or a tag
 * string; with an extra tag the tag becomes the log tag and the source's name prefixes the
 * message. Debug messages are dropped once init has found the host app not debuggable.
 */
public class Logger {
    /**
     * True until init runs, so debug messages written before init are always logged.
     */
    private static volatile boolean debugEnabled = true;

    public static void init(Application application) {
        // Taken from the host app's debuggable flag; only the debug level is ever filtered.
        debugEnabled = (application.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static void debug(Object source, String message) {
        write(Log.DEBUG, name(source), message, null);
    }

    public static void debug(Object source, String tag, String message) {
        // The source name goes in brackets: source MainActivity with tag "Auth" logs under "Auth"
        // as "[MainActivity] ...".
        write(Log.DEBUG, tag, "[" + name(source) + "] " + message, null);
    }

    public static void info(Object source, String message) {
        write(Log.INFO, name(source), message, null);
    }

    public static void info(Object source, String tag, String message) {
        write(Log.INFO, tag, "[" + name(source) + "] " + message, null);
    }

    public static void warn(Object source, String message) {
        write(Log.WARN, name(source), message, null);
    }

    public static void warn(Object source, String tag, String message) {
        write(Log.WARN, tag, "[" + name(source) + "] " + message, null);
    }

    public static void error(Object source, String message) {
        write(Log.ERROR, name(source), message, null);
    }

    public static void error(Object source, String tag, String message) {
        write(Log.ERROR, tag, "[" + name(source) + "] " + message, null);
    }

    public static void error(Object source, String tag, String message, Throwable t) {
        write(Log.ERROR, tag, "[" + name(source) + "] " + message, t);
    }

    public static void logException(Object source, String tag, String method, Throwable t) {
        error(source, tag, "Exception in " + method, t);
    }

    public static void i(Object source, String tag, String message) { info(source, tag, message); }

    public static void w(Object source, String tag, String message) { warn(source, tag, message); }

    /**
     * log and logWithTag write at debug level, so they are dropped along with debug messages.
     */
    public static void log(Object source, String message) { debug(source, message); }

    public static void logWithTag(Object source, String tag, String message) { debug(source, tag, message); }

    public static void infoTagged(Object source, String tag, String message) { info(source, tag, message); }

    public static void errorTagged(Object source, String tag, String message) { error(source, tag, message); }

    /**
     * Hides user data (addresses, names) for logs: keeps only the first character.
     */
    public static String mask(String value) {
        // Null gives "null" and empty stays empty; otherwise "value" gives "v***", so the length
        // is hidden as well.
        if (value == null || value.isEmpty()) return String.valueOf(value);
        return value.charAt(0) + "***";
    }

    private static String name(Object source) {
        // A null source becomes the tag "null"; a string is used as the tag itself.
        if (source == null || source instanceof String) return String.valueOf(source);
        Class<?> type = source instanceof Class ? (Class<?>) source : source.getClass();
        // Anonymous classes have no simple name.
        return type.getSimpleName().isEmpty() ? type.getName() : type.getSimpleName();
    }

    private static void write(int priority, String tag, String message, Throwable t) {
        if (priority == Log.DEBUG && !debugEnabled) return;
        // The stack trace is appended after a newline, so message and trace go out as one log
        // entry.
        Log.println(priority, tag, t == null ? message : message + '\n' + Log.getStackTraceString(t));
    }
}
