/*
 * Stand-in for the ImageReader of Robolectric 4.18.1 on SDK 35, registered with the media
 * projection stand-in for the project's Robolectric runs. Robolectric's own ImageReader either
 * ignores what is drawn into its surface (native graphics) or hands out images without pixel
 * planes (legacy graphics). This one keeps each frame drawn with lockCanvas and
 * unlockCanvasAndPost as a bitmap, tells the reader's listener, and hands the frames out, oldest
 * first, as RGBA_8888 images with one plane.
 */
package com.drarovex.koreatech.tools.controlcenter.stubs;

import android.graphics.Bitmap;
import android.media.Image;
import android.media.ImageReader;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;

@Implements(ImageReader.class)
public class ShadowCaptureImageReader {
    // The return codes of ImageReader's native image setup.
    private static final int ACQUIRE_SUCCESS = 0;
    private static final int ACQUIRE_NO_BUFS = 1;
    private static final int ACQUIRE_MAX_IMAGES = 2;

    @RealObject
    private ImageReader reader;
    private final Queue<Bitmap> frames = new ArrayDeque<>();
    private final Map<Image, Bitmap> acquired = new HashMap<>();
    private Surface surface;

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected Surface nativeGetSurface() {
        if (surface == null) {
            surface = new ReaderSurface();
        }
        return surface;
    }

    @Implementation
    protected int nativeImageSetup(Image image) {
        if (acquired.size() >= reader.getMaxImages()) {
            return ACQUIRE_MAX_IMAGES;
        }
        Bitmap frame = frames.poll();
        if (frame == null) {
            return ACQUIRE_NO_BUFS;
        }
        acquired.put(image, frame);
        return ACQUIRE_SUCCESS;
    }

    @Implementation
    protected void nativeReleaseImage(Image image) {
        acquired.remove(image);
    }

    @Implementation
    protected void nativeClose() {
        frames.clear();
        acquired.clear();
    }

    Bitmap frameOf(Image image) {
        return acquired.get(image);
    }

    private class ReaderSurface extends FrameSurface {
        ReaderSurface() {
            super(reader.getWidth(), reader.getHeight());
        }

        @Override
        protected void onFrame(Bitmap frame) {
            frames.add(frame);
            ReflectionHelpers.callStaticMethod(ImageReader.class, "postEventFromNative",
                    ClassParameter.from(Object.class, new WeakReference<>(reader)));
        }
    }
}
