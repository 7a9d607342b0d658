/*
 * Forwards a message from the ad code to LogUtils.debug.
 */
package com.lordavia.core.ad;

import com.lordavia.core.util.LogUtils;

public class LogHelper {
    public static void log(String msg) {
        LogUtils.debug(msg);
    }
}
