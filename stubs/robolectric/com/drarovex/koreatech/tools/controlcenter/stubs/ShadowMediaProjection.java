/*
 * Stand-in for a granted media projection (see ShadowMediaProjectionManager). It creates virtual
 * displays that draw the current screen, and tells its callbacks when it is stopped.
 */
package com.drarovex.koreatech.tools.controlcenter.stubs;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.hardware.display.DisplayManagerGlobal;
import android.hardware.display.IVirtualDisplayCallback;
import android.hardware.display.VirtualDisplay;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.LinkedHashMap;
import java.util.Map;

@Implements(MediaProjection.class)
public class ShadowMediaProjection {
    private Context context;
    private final Map<MediaProjection.Callback, Handler> callbacks = new LinkedHashMap<>();
    private boolean stopped;

    @Implementation
    protected void __constructor__(Context context, IMediaProjection impl) {
        this.context = context;
    }

    @Implementation
    protected void __constructor__(Context context, IMediaProjection impl, DisplayManager displayManager) {
        this.context = context;
    }

    /**
     * This stub stores a null callback, where Android rejects one with an exception. A null
     * handler becomes the main looper's here, where Android uses the calling thread's looper.
     */
    @Implementation
    protected void registerCallback(MediaProjection.Callback callback, Handler handler) {
        callbacks.put(callback, handler != null ? handler : new Handler(Looper.getMainLooper()));
    }

    @Implementation
    protected void unregisterCallback(MediaProjection.Callback callback) {
        callbacks.remove(callback);
    }

    /**
     * The name, flags, callback and handler are ignored. VirtualDisplay.Callback therefore never
     * hears onPaused, onResumed or onStopped in this stub, unlike Android, which passes them on to
     * the display manager.
     */
    @Implementation
    protected VirtualDisplay createVirtualDisplay(String name, int width, int height, int dpi, int flags,
                                                  Surface surface, VirtualDisplay.Callback callback,
                                                  Handler handler) {
        if (stopped) {
            throw new IllegalStateException("the projection has been stopped");
        }
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        VirtualDisplay virtualDisplay = ReflectionHelpers.callConstructor(VirtualDisplay.class,
                ClassParameter.from(DisplayManagerGlobal.class, null),
                ClassParameter.from(Display.class, display),
                ClassParameter.from(IVirtualDisplayCallback.class, null),
                ClassParameter.from(Surface.class, null));
        ShadowVirtualDisplay shadow = Shadow.extract(virtualDisplay);
        shadow.resize(width, height, dpi);
        shadow.setSurface(surface);
        return virtualDisplay;
    }

    /** Ends the projection; each registered callback hears onStop on its handler. */
    @Implementation
    protected void stop() {
        if (stopped) {
            return;
        }
        stopped = true;
        for (Map.Entry<MediaProjection.Callback, Handler> entry : new LinkedHashMap<>(callbacks).entrySet()) {
            final MediaProjection.Callback callback = entry.getKey();
            entry.getValue().post(callback::onStop);
        }
    }
}
