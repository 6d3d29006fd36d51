package com.galdeza.theater.util;

import android.text.TextUtils;

public class PhoneUtils {

    // A mainland mobile number: 11 digits starting with 1.
    public static boolean isValidPhone(String text) {
        // matches must cover the whole string, so "12345678901" passes and a leading "+" or space
        // fails.
        return !TextUtils.isEmpty(text) && text.matches("1\\d{10}");
    }
}
