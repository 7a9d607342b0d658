package com.lordavia.core.common.util;

import java.util.Locale;

public class TimeFormatter {
    /**
     * "mm:ss" of a time in ms; 65000 gives "01:05". Minutes go past 59 rather than into hours.
     */
    public static String format(long ms) {
        long seconds = ms / 1000;
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }
}
