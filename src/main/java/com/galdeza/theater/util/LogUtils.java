package com.galdeza.theater.util;

import android.util.Log;

public class LogUtils {

    public static void log(String msg) {
        // Off unless the tag is switched on (adb shell setprop log.tag.theater DEBUG): messages
        // carry server replies, login sessions among them.
        if (Log.isLoggable("theater", Log.DEBUG)) {
            // The tag "theater" is within the 23-character limit isLoggable enforces on older
            // platforms.
            Log.d("theater", msg);
        }
    }
}
