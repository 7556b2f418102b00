/*
 * Static wrapper over android.util.Log covering the verbose, error, info, warning and debug
 * levels, each with and without a Throwable. Every method forwards its call only while LOG_ENABLE
 * is true.
 */
package com.zendaza.argo.Utils;

import android.util.Log;

/**
 * LOG_ENABLE keeps the boolean default of false unless code in this class assigns it.
 */
public final class CustomLog {

    //Logging control value
    private static boolean LOG_ENABLE;

    public static void v(String tag, String msg) {
        if (LOG_ENABLE) {
            Log.v(tag, msg);
        }
    }

    /**
     * The Throwable is passed to Log, which appends its stack trace to the message.
     */
    public static void v(String tag, String msg, Throwable e) {
        if (LOG_ENABLE) {
            Log.v(tag, msg, e);
        }
    }

    /**
     * Errors use the same flag as the other levels, so they are dropped too when it is false.
     */
    public static void e(String tag, String msg) {
        if (LOG_ENABLE) {
            Log.e(tag, msg);
        }
    }

    public static void e(String tag, String msg, Throwable e) {
        if (LOG_ENABLE) {
            Log.e(tag, msg, e);
        }
    }

    public static void i(String tag, String msg) {
        if (LOG_ENABLE) {
            Log.i(tag, msg);
        }
    }

    public static void i(String tag, String msg, Throwable e) {
        if (LOG_ENABLE) {
            Log.i(tag, msg, e);
        }
    }

    public static void w(String tag, String msg) {
        if (LOG_ENABLE) {
            Log.w(tag, msg);
        }
    }

    public static void w(String tag, String msg, Throwable e) {
        if (LOG_ENABLE) {
            Log.w(tag, msg, e);
        }
    }

    public static void d(String tag, String msg) {
        if (LOG_ENABLE) {
            Log.d(tag, msg);
        }
    }

    public static void d(String tag, String msg, Throwable e) {
        if (LOG_ENABLE) {
            Log.d(tag, msg, e);
        }
    }
}
