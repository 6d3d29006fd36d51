/*
 * Holds the Application passed to init and a shared list of live activities. On that context it
 * offers small helpers: view visibility, date formatting, inflation, screen metrics, package
 * version, Wi-Fi state and unit conversion. Every helper that reads application needs init to have
 * run first.
 */
package com.galdeza.theater.util;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.LayoutInflater;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CommonUtils {
    private static Application application;
    // Live activities, most recently resumed (or created) last; TheaterApplication keeps it through the lifecycle callbacks.
    private static final List<Activity> activities = new ArrayList<>();

    public static void init(Application app) {
        application = app;
        // A repeated init starts again from an empty list.
        activities.clear();
    }

    public static Context getContext() {
        return application;
    }

    public static List<Activity> getActivities() {
        // The live list itself is returned, so any caller's additions or removals change the
        // shared state.
        return activities;
    }

    public static Activity getTopActivity() {
        // Returns null when no activity is registered; otherwise it returns the last entry.
        return activities.isEmpty() ? null : activities.get(activities.size() - 1);
    }

    public static void setVisible(View view, boolean visible) {
        // GONE rather than INVISIBLE, so a hidden view takes no layout space.
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public static String formatDate(long millis, String pattern) {
        // A new SimpleDateFormat is made on each call, since instances of that class are not
        // thread-safe to share. Locale.CHINA fixes the locale whatever the device setting.
        return new SimpleDateFormat(pattern, Locale.CHINA).format(new Date(millis));
    }

    public static View inflateView(int layoutId) {
        // With a null parent, the layout params of the XML root are not applied.
        return LayoutInflater.from(application).inflate(layoutId, null);
    }

    public static int getScreenWidth() {
        return application.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getVersionCode() {
        try {
            return application.getPackageManager().getPackageInfo(application.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // 0 here, and an empty name below, stand for a failed package lookup.
            return 0;
        }
    }

    public static String getVersionName() {
        try {
            return application.getPackageManager().getPackageInfo(application.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static boolean isWifiConnected() {
        ConnectivityManager cm = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // Returns false with no active network, with a network that is not connected, or with one
        // that is not Wi-Fi, such as mobile data.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static int px2dp(float px) {
        // Adding 0.5 before truncating rounds to the nearest integer. For example, 50 px at
        // density 3 gives 16.67 + 0.5 = 17.17, which becomes 17.
        return (int) (px / application.getResources().getDisplayMetrics().density + 0.5f);
    }

    // Two decimals, e.g. 12.3 shows as 12.30.
    public static String round2(double value) {
        // Locale.US keeps the decimal separator a '.' whatever the device locale.
        return String.format(Locale.US, "%.2f", value);
    }
}
