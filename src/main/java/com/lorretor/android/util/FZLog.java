/*
 * Thin static wrappers over android.util.Log; String.valueOf turns a null message or throwable
 * into the text "null".
 */
package com.lorretor.android.util;

import android.util.Log;

/**
 * Log wrapper that accepts null messages.
 */
public class FZLog {
    public static void v(final String tag, final String message) {
        Log.v(tag, String.valueOf(message));
    }

    public static void d(final String tag, final String message) {
        Log.d(tag, String.valueOf(message));
    }

    public static void e(final String tag, final String message) {
        Log.e(tag, String.valueOf(message));
    }

    public static void throwable(final String tag, final Throwable throwable) {
        // The throwable's toString is the message, and its stack trace is logged with it.
        Log.e(tag, String.valueOf(throwable), throwable);
    }
}
