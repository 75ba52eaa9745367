/*
 * Static wrappers that pass each tag and message, and an optional throwable, unchanged to
 * android.util.Log at the same level.
 */
package com.fendenia.eblagh.util;

/**
 * The app's log calls, written to Android's log.
 */
public class Log {

    public static void d(String tag, String message) {
        android.util.Log.d(tag, message);
    }

    public static void i(String tag, String message) {
        android.util.Log.i(tag, message);
    }

    public static void e(String tag, String message) {
        android.util.Log.e(tag, message);
    }

    public static void e(String tag, String message, Throwable throwable) {
        android.util.Log.e(tag, message, throwable);
    }
}
