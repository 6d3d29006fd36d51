/*
 * Reports whether the user allows notifications for this app, using the support-library compat
 * check.
 */
package com.galdeza.theater.util;

import android.content.Context;
import android.support.v4.app.NotificationManagerCompat;

public class NotificationUtils {

    public static boolean isNotificationEnabled(Context context) {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }
}
