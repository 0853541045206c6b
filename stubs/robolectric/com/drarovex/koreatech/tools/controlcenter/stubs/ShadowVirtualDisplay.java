/*
 * Stand-in for a virtual display of the media projection stand-in. While it holds a valid Surface
 * and is not released, it draws the current screen into it 30 times a second, on the main thread:
 * every window that is attached, at its place on the screen, scaled to the display's size.
 */
package com.drarovex.koreatech.tools.controlcenter.stubs;

import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.display.VirtualDisplay;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.View;
import android.view.WindowManagerGlobal;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;

/**
 * Redraws attached window views into the set Surface every 33 ms on the main looper, rescheduling
 * after each frame until release or an invalid surface ends the loop.
 */
@Implements(VirtualDisplay.class)
public class ShadowVirtualDisplay {
    private static final long FRAME_INTERVAL_MS = 1000 / 30;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable frameLoop = this::drawFrame;
    private Surface surface;
    private int width;
    private int height;
    private boolean released;

    @Implementation
    protected void setSurface(Surface surface) {
        this.surface = surface;
        handler.removeCallbacks(frameLoop);
        if (surface != null) {
            handler.post(frameLoop);
        }
    }

    @Implementation
    protected void resize(int width, int height, int densityDpi) {
        // Only records the size for frame scaling; densityDpi is ignored, unlike the real resize,
        // which also applies it.
        this.width = width;
        this.height = height;
    }

    @Implementation
    protected void release() {
        released = true;
        surface = null;
    }

    private void drawFrame() {
        Surface target = surface;
        if (released || target == null || !target.isValid()) {
            return;
        }
        DisplayMetrics metrics = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics();
        Canvas canvas = target.lockCanvas(null);
        try {
            canvas.drawColor(Color.BLACK);
            canvas.scale((float) width / metrics.widthPixels, (float) height / metrics.heightPixels);
            ArrayList<View> views = WindowManagerGlobal.getInstance().getWindowViews();
            for (View view : views) {
                if (view.getVisibility() != View.VISIBLE || view.getWidth() == 0 || view.getHeight() == 0) {
                    continue;
                }
                int[] location = new int[2];
                view.getLocationOnScreen(location);
                canvas.save();
                canvas.translate(location[0], location[1]);
                view.draw(canvas);
                canvas.restore();
            }
        } finally {
            target.unlockCanvasAndPost(canvas);
        }
        handler.postDelayed(frameLoop, FRAME_INTERVAL_MS);
    }
}
