package com.galdeza.theater.util;

import android.widget.Toast;

public class ToastUtils {

    public static void showToast(String text) {
        // Uses the application context. Toast needs a Looper thread, so call this from the main
        // thread.
        Toast.makeText(CommonUtils.getContext(), text, Toast.LENGTH_SHORT).show();
    }
}
