package com.galdeza.theater.util;

import java.util.Locale;

public class TimeUtils {

    // mm:ss, or HH:mm:ss from one hour up.
    public static String formatDuration(int seconds) {
        // For example, 3725 s gives 01:02:05 and 125 s gives 02:05.
        int hours = seconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%02d:%02d:%02d", hours, seconds % 3600 / 60, seconds % 60);
        }
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }
}
