/*
 * Supplies the overlay window settings shared by floating views and declares the lifecycle each
 * subclass implements: attach to the window manager, refresh the layout, and remove itself.
 * Subclasses start from initContainerViewBaseLLP and then adjust size and gravity.
 */
package com.drarovex.koreatech.tools.controlcenter.customviews;

import android.graphics.PixelFormat;
import android.os.Build;
import android.view.WindowManager;

public abstract class BaseContainerView {
    private static final String TAG = "BaseContainerView";

    public int getLayoutFlag() {
        // API 26 and later require TYPE_APPLICATION_OVERLAY for windows drawn over other apps;
        // older releases use TYPE_SYSTEM_ALERT.
        int alertFlag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        return alertFlag;
    }

    public WindowManager.LayoutParams initContainerViewBaseLLP() {
        // FLAG_NOT_FOCUSABLE keeps key input going to the app underneath, and TRANSLUCENT lets the
        // overlay contain transparent pixels.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                getLayoutFlag(),
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                // Transparent
                PixelFormat.TRANSLUCENT
        );
        return params;
    }

    public abstract void attachToWindowManager();

    public abstract void updateView();

    public abstract void removeItSelf();
}
