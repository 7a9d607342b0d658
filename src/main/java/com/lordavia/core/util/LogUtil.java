/*
 * Passes debug messages and errors on to LogUtils, errors tagged "LogUtil".
 */
package com.lordavia.core.util;

public class LogUtil {
    public static void log(String msg) {
        LogUtils.debug(msg);
    }

    public static void error(String msg, Throwable tr) {
        LogUtils.error("LogUtil", msg, tr);
    }
}
