/*
 * Part of the Robolectric stand-ins (the ImageReader and the encoder's input surface): a Surface
 * that keeps each frame drawn into it with lockCanvas and unlockCanvasAndPost as an ARGB_8888
 * bitmap of its size and hands it to onFrame. It turns invalid once released, and a virtual
 * display stops drawing into it.
 */
package com.drarovex.koreatech.tools.controlcenter.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Surface;

abstract class FrameSurface extends Surface {
    private final int width;
    private final int height;
    private Bitmap frame;
    private volatile boolean released;

    FrameSurface(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** Called on the drawing thread with each frame posted. */
    protected abstract void onFrame(Bitmap frame);

    @Override
    public Canvas lockCanvas(Rect inOutDirty) {
        frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        return new Canvas(frame);
    }

    @Override
    public void unlockCanvasAndPost(Canvas canvas) {
        onFrame(frame);
    }

    @Override
    public boolean isValid() {
        return !released;
    }

    @Override
    public void release() {
        released = true;
        super.release();
    }
}
