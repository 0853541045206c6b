/*
 * Stand-in for an encoder's input surface, which Robolectric 4.18.1's MediaCodec lacks (its
 * createInputSurface gives null), registered with the media projection stand-in for the project's
 * Robolectric runs. Everything else stays Robolectric's MediaCodec, which passes bytes through.
 * Each frame drawn into the surface with lockCanvas and unlockCanvasAndPost is stamped with the
 * monotonic clock in microseconds, as a phone's display stamps its frames, and queued into the
 * codec, on the thread that created the surface, as one input buffer holding the frame's RGBA
 * pixels; a frame that comes while the codec holds no free input buffer is dropped.
 */
package com.drarovex.koreatech.tools.controlcenter.stubs;

import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.util.List;

@Implements(MediaCodec.class)
public class ShadowSurfaceMediaCodec extends ShadowMediaCodec {

    @Implementation
    protected Surface createInputSurface() {
        MediaFormat format = getInputFormat();
        Looper looper = Looper.myLooper();
        return new CodecSurface(format.getInteger(MediaFormat.KEY_WIDTH), format.getInteger(MediaFormat.KEY_HEIGHT),
                new Handler(looper != null ? looper : Looper.getMainLooper()));
    }

    private void queueFrame(Bitmap frame, long presentationTimeUs) {
        // Robolectric's codec keeps the input buffers that the client may fill in this list.
        List<Integer> free = ReflectionHelpers.getField(this, "inputBuffersPendingQueuing");
        if (free.isEmpty()) {
            return;
        }
        int index = free.get(0);
        int size = frame.getByteCount();
        ByteBuffer[] inputs = ReflectionHelpers.getField(this, "inputBuffers");
        ByteBuffer[] outputs = ReflectionHelpers.getField(this, "outputBuffers");
        if (inputs[index].capacity() < size) {
            inputs[index] = ByteBuffer.allocateDirect(size);
            outputs[index] = ByteBuffer.allocateDirect(size);
        }
        inputs[index].clear();
        frame.copyPixelsToBuffer(inputs[index]);
        native_queueInputBuffer(index, 0, size, presentationTimeUs, 0);
    }

    private class CodecSurface extends FrameSurface {
        private final Handler codecThread;

        CodecSurface(int width, int height, Handler codecThread) {
            super(width, height);
            this.codecThread = codecThread;
        }

        @Override
        protected void onFrame(final Bitmap frame) {
            final long presentationTimeUs = System.nanoTime() / 1000;
            codecThread.post(() -> {
                if (isValid()) {
                    queueFrame(frame, presentationTimeUs);
                }
            });
        }
    }
}
