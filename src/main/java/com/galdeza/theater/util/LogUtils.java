package com.galdeza.theater.util;

import android.util.Log;

public class LogUtils {

    public static void log(String msg) {
        Log.d("theater", msg);
    }

    public static void d(String msg) {
        log(msg);
    }

    public static void debug(String msg) {
        log(msg);
    }

    public static void print(String msg) {
        log(msg);
    }
}
