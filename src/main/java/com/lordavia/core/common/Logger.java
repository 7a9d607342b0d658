/*
 * Forwards a message to LogUtils.debug at debug level.
 */
package com.lordavia.core.common;

import com.lordavia.core.util.LogUtils;

public class Logger {
    public static void log(String msg) {
        LogUtils.debug(msg);
    }
}
