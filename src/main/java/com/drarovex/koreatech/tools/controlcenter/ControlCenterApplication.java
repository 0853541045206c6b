package com.drarovex.koreatech.tools.controlcenter;

import android.app.Application;

import com.drarovex.koreatech.tools.controlcenter.customviews.TouchSharedPreference;

/**
 * Prepares the handle preferences for the whole process and keeps whether one of the app's
 * screens is in front, as its activities report from onResume and onPause.
 */
public class ControlCenterApplication extends Application {
    private static boolean activityVisible;

    @Override
    public void onCreate() {
        super.onCreate();
        TouchSharedPreference.getInstance().init(this);
    }

    public static void activityResumed() {
        activityVisible = true;
    }

    public static void activityPaused() {
        activityVisible = false;
    }
}
