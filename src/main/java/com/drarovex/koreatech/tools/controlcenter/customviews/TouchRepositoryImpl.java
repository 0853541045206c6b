/*
 * Implements TouchRepository by passing each getter and setter to the TouchSharedPreference
 * singleton, so values persist in shared preferences and defaults come from there. It holds no
 * state of its own; TouchSharedPreference.init must have been called before any method here,
 * because every call goes through the preferences handle it sets.
 */
package com.drarovex.koreatech.tools.controlcenter.customviews;

public class TouchRepositoryImpl implements TouchRepository{

    public int getGestureColor() {
        return TouchSharedPreference.getInstance().getGestureColor();
    }

    public int getGestureHeight() {
        return TouchSharedPreference.getInstance().getGestureHeight();
    }

    public int getGestureLocation() {
        return TouchSharedPreference.getInstance().getGestureLocation();
    }

    public int getGestureTransparent() {
        return TouchSharedPreference.getInstance().getGestureTransparent();
    }

    public int getGestureWidth() {
        return TouchSharedPreference.getInstance().getGestureWidth();
    }

    public void setGestureColor(int value) {
        TouchSharedPreference.getInstance().setGestureColor(value);
    }

    public void setGestureHeight(int value) {
        TouchSharedPreference.getInstance().setGestureHeight(value);
    }

    public void setGestureLocation(int value) {
        TouchSharedPreference.getInstance().setGestureLocation(value);
    }

    public void setGestureTransparent(int value) {
        TouchSharedPreference.getInstance().setGestureTransparent(value);
    }

    public void setGestureWidth(int value) {
        TouchSharedPreference.getInstance().setGestureWidth(value);
    }
}
