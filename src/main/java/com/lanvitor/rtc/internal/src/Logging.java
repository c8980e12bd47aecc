/*
 * Filters messages by one global threshold before passing them to android.util.Log. d is gated at
 * info level and both e variants at error level.
 */
package com.lanvitor.rtc.internal.src;

import android.util.Log;

/**
 * SDK 日志输出，写到 android.util.Log，低于设定等级的日志不输出。
 */
public class Logging {

    public enum Severity {
        LS_VERBOSE, LS_INFO, LS_WARNING, LS_ERROR, LS_NONE
    }

    private static volatile Severity sSeverity = Severity.LS_INFO;

    public static void enableLogToDebugOutput(Severity severity) {
        sSeverity = severity;
    }

    private static boolean loggable(Severity severity) {
        // Ordinals follow declaration order, so with threshold LS_WARNING, d is dropped and e is
        // printed, while LS_NONE drops everything.
        return sSeverity != Severity.LS_NONE && severity.ordinal() >= sSeverity.ordinal();
    }

    public static void d(String tag, String message) {
        if (loggable(Severity.LS_INFO)) {
            Log.d(tag, message);
        }
    }

    public static void e(String tag, String message) {
        if (loggable(Severity.LS_ERROR)) {
            Log.e(tag, message);
        }
    }

    public static void e(String tag, String message, Throwable e) {
        if (loggable(Severity.LS_ERROR)) {
            Log.e(tag, message, e);
        }
    }
}
