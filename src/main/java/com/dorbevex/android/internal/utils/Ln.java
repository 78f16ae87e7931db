package com.dorbevex.android.internal.utils;

import android.util.Log;

/**
 * The SDK's log. Debug lines show only in verbose mode; warnings and errors always show.
 */
public final class Ln {

    private static boolean verbose = false;

    private Ln() {
    }

    public static void setVerbose(boolean enabled) {
        verbose = enabled;
    }

    public static void d(String tag, String message) {
        if (verbose) {
            Log.d(tag, message);
        }
    }

    public static void w(String tag, String message) {
        Log.w(tag, message);
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }

    public static void e(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }
}
