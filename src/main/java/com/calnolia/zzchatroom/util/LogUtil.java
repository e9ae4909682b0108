/*
 * Wraps android.util.Log so every message goes out under one tag with the caller's file and line
 * appended, taken from a fresh stack trace. Each level prints only when LOGLEVEL exceeds its
 * threshold, so at 1 only e() prints.
 */
package com.calnolia.zzchatroom.util;

import android.util.Log;

/**
 * Log 工具类
 */
@SuppressWarnings("unused")
public class LogUtil {
    private static final String LOG_TAG = "ZZCHATROOM";
    /**
     * The thresholds are: v needs more than 4, d more than 3, i more than 2 and e more than 0.
     */
    private static final int LOGLEVEL = 1;

    /**
     * 详细信息
     */
    public static void v(String msg) {
        if (LOGLEVEL > 4) {
            // Index 0 is this method, so index 1 is the frame of its caller.
            StackTraceElement ste = new Throwable().getStackTrace()[1];
            Log.v(LOG_TAG, msg + " -- (" + ste.getFileName() + ":" + ste.getLineNumber() + ")");
        }
    }

    /**
     * 调试信息
     */
    public static void d(String msg) {
        if (LOGLEVEL > 3) {
            StackTraceElement ste = new Throwable().getStackTrace()[1];
            Log.d(LOG_TAG, msg + " -- (" + ste.getFileName() + ":" + ste.getLineNumber() + ")");
        }
    }

    /**
     * 提示信息
     */
    public static void i(String msg) {
        if (LOGLEVEL > 2) {
            StackTraceElement ste = new Throwable().getStackTrace()[1];
            Log.i(LOG_TAG, msg + " -- (" + ste.getFileName() + ":" + ste.getLineNumber() + ")");
        }
    }

    /**
     * 错误信息
     */
    public static void e(String msg) {
        if (LOGLEVEL > 0) {
            StackTraceElement ste = new Throwable().getStackTrace()[1];
            Log.e(LOG_TAG, msg + " -- (" + ste.getFileName() + ":" + ste.getLineNumber() + ")");
        }
    }
}
