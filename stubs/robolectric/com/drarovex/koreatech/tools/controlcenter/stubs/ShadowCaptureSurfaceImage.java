/*
 * Stand-in for the images of ShadowCaptureImageReader: the size of their reader and one plane
 * holding the frame's pixels, four bytes each, row after row.
 */
package com.drarovex.koreatech.tools.controlcenter.stubs;

import android.graphics.Bitmap;
import android.media.Image;
import android.media.ImageReader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.reflect.Array;
import java.nio.ByteBuffer;

@Implements(className = "android.media.ImageReader$SurfaceImage")
public class ShadowCaptureSurfaceImage {
    @RealObject
    private Image image;

    private ImageReader reader() {
        return ReflectionHelpers.getField(image, "this$0");
    }

    @Implementation
    protected int nativeGetWidth() {
        return reader().getWidth();
    }

    @Implementation
    protected int nativeGetHeight() {
        return reader().getHeight();
    }

    /**
     * Ignores numPlanes, format and usage and always builds one plane with a pixel stride of 4 and
     * the bitmap's row bytes. Android builds the planes that the image's format calls for.
     */
    @Implementation
    protected Object nativeCreatePlanes(int numPlanes, int format, long usage) throws Exception {
        ShadowCaptureImageReader shadowReader = Shadow.extract(reader());
        Bitmap frame = shadowReader.frameOf(image);
        ByteBuffer pixels = ByteBuffer.allocateDirect(frame.getByteCount());
        frame.copyPixelsToBuffer(pixels);
        pixels.rewind();
        Class<?> planeClass = Class.forName("android.media.ImageReader$SurfaceImage$SurfacePlane");
        Object planes = Array.newInstance(planeClass, 1);
        Array.set(planes, 0, ReflectionHelpers.callConstructor(planeClass,
                ClassParameter.from(image.getClass(), image),
                ClassParameter.from(int.class, frame.getRowBytes()),
                ClassParameter.from(int.class, 4),
                ClassParameter.from(ByteBuffer.class, pixels)));
        return planes;
    }
}
