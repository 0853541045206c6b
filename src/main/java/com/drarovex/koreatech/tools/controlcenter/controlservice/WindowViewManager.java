package com.drarovex.koreatech.tools.controlcenter.controlservice;

import android.view.View;
import android.view.WindowManager;

/**
 * Removes overlay windows from the window manager they were added to.
 */
public class WindowViewManager {
    private final WindowManager mWindowManager;

    public WindowViewManager(WindowManager windowManager) {
        mWindowManager = windowManager;
    }

    /**
     * A view that is not attached has no window token and is left alone.
     */
    public void closeWindow(View view) {
        if (view != null && view.getWindowToken() != null) {
            mWindowManager.removeView(view);
        }
    }
}
