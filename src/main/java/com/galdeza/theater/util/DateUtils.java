/*
 * Formats a Date as year-month-day hour:minute through CommonUtils.formatDate.
 */
package com.galdeza.theater.util;

import java.util.Date;

public class DateUtils {

    public static String format(Date date) {
        return CommonUtils.formatDate(date.getTime(), "yyyy-MM-dd HH:mm");
    }
}
