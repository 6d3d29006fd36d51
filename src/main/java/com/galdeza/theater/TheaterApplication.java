/*
 * Keeps an app-wide list of live activities in CommonUtils, with the most recently resumed one
 * last. At startup it initialises CommonUtils with the application and then registers itself for
 * activity lifecycle callbacks. Creating an activity appends it, resuming moves it to the end, and
 * destroying removes it.
 */
package com.galdeza.theater;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.galdeza.theater.util.CommonUtils;

import java.util.List;

public class TheaterApplication extends Application implements Application.ActivityLifecycleCallbacks {

    @Override
    public void onCreate() {
        super.onCreate();
        CommonUtils.init(this);
        registerActivityLifecycleCallbacks(this);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        CommonUtils.getActivities().add(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // The last resumed activity is the top one.
        List<Activity> activities = CommonUtils.getActivities();
        // Removing before adding keeps one entry per activity, and remove does nothing when the
        // activity is absent.
        activities.remove(activity);
        activities.add(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        CommonUtils.getActivities().remove(activity);
    }
}
