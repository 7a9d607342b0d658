/*
 * Formats an int of milliseconds as mm:ss through TimeFormatter.format.
 */
package com.lordavia.core.util.format;

import com.lordavia.core.common.util.TimeFormatter;

public class TimeFormatUtil {
    public static String formatTime(int ms) {
        return TimeFormatter.format(ms);
    }
}
