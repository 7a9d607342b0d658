package com.lordavia.core.util;

import android.util.Log;

/**
 * The one logger of the app; Logger, LogUtil and LogHelper hand their messages to it. Debug
 * messages are dropped while debug mode is off, errors are always logged.
 */
public class LogUtils {
    private static final String TAG = "lordavia";
    private static boolean debugMode = false;

    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    public static void debug(String msg) {
        if (debugMode) {
            Log.d(TAG, msg);
        }
    }

    public static void error(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }
}
