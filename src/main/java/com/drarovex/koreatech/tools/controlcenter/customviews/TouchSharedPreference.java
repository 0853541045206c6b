/*
 * Stores the edge bar's width, height, edge, color and transparency in a private SharedPreferences
 * file, and returns fixed defaults when a key is absent. A single lazily created instance is
 * shared, and init(Context) must run before any getter or setter because they all use mSharedPref,
 * which starts null.
 */
package com.drarovex.koreatech.tools.controlcenter.customviews;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

public class TouchSharedPreference {
    private static TouchSharedPreference instance = null;
    /**
     * Null until init is called; after that, all reads and writes go through it.
     */
    private SharedPreferences mSharedPref;

    private TouchSharedPreference() {
    }

    /**
     * Singleton design pattern
     */
    public static TouchSharedPreference getInstance() {
        if (instance == null) instance = new TouchSharedPreference();
        return instance;
    }


    private final String KEY_SHARED_PREFERENCE_NAME = "control_center_custom_view_preferences";
    private final String KEY_GESTURE_WIDTH = "gesture_width";
    private final String KEY_GESTURE_HEIGHT = "gesture_height";
    private final String KEY_GESTURE_LOCATION = "gesture_location";
    private final String KEY_GESTURE_COLOR = "gesture_color";
    private final String KEY_GESTURE_TRANSPARENT = "gesture_transparent";


    private void putBoolean(String key, boolean value) {
        SharedPreferences.Editor editor = mSharedPref.edit();
        editor.putBoolean(key, value);
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // getter called right after sees the new value.
        editor.apply();
    }

    private void putInt(String key, int value) {
        SharedPreferences.Editor editor = mSharedPref.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    private void putString(String key, String value) {
        SharedPreferences.Editor editor = mSharedPref.edit();
        editor.putString(key, value);
        editor.apply();
    }

    public int getGestureColor() {
        return mSharedPref.getInt(KEY_GESTURE_COLOR, Color.parseColor("#00b6e8"));
    }

    public int getGestureHeight() {
        // The default bar is 12 wide and 368 tall, matching getGestureWidth's default.
        return mSharedPref.getInt(KEY_GESTURE_HEIGHT, 368);
    }

    public int getGestureLocation() {
        // The default 0 selects the right edge in CustomHandlerWrapper.
        return mSharedPref.getInt(KEY_GESTURE_LOCATION, 0);
    }

    public int getGestureTransparent() {
        return mSharedPref.getInt(KEY_GESTURE_TRANSPARENT, 68);
    }

    public int getGestureWidth() {
        return mSharedPref.getInt(KEY_GESTURE_WIDTH, 12);
    }

    /**
     * Since Preference initialization has obtaining contents from Context
     * variable, we need to init preference before get access to anything
     */
    public void init(Context context) {
        // MODE_PRIVATE limits the file to this app; calling init again replaces the handle with
        // one for the same file.
        mSharedPref = context.getSharedPreferences(KEY_SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    public void setGestureColor(int value) {
        putInt(KEY_GESTURE_COLOR, value);
    }

    public void setGestureHeight(int value) {
        putInt(KEY_GESTURE_HEIGHT, value);
    }

    public void setGestureLocation(int value) {
        putInt(KEY_GESTURE_LOCATION, value);
    }

    public void setGestureTransparent(int value) {
        putInt(KEY_GESTURE_TRANSPARENT, value);
    }

    public void setGestureWidth(int value) {
        putInt(KEY_GESTURE_WIDTH, value);
    }

}
