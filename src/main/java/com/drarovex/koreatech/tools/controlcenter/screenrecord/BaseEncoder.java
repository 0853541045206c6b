/*
 * Subclasses supply the format and may use the hook between configure and start. prepare creates,
 * configures and starts the codec in one go, and may run again only after release. The callback
 * has to be a BaseEncoder.Callback and has to be set before prepare, since prepare only links the
 * codec when one is present. The buffer helpers pass the indices from the callbacks straight to
 * the codec. The teardown order is stop, then release.
 */
package com.drarovex.koreatech.tools.controlcenter.screenrecord;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Creates the named MediaCodec, configures it as an encoder from getMediaFormat() and runs it in
 * asynchronous mode: the codec's events reach the Callback on the looper of the thread that
 * called prepare().
 */
abstract class BaseEncoder implements Encoder {

    /**
     * The settings every encoder needs: which codec, for which type.
     */
    static class Config {
        /**
         * Must name a codec present on the device; createByCodecName throws otherwise.
         */
        final String codecName;
        final String mimeType;

        Config(String codecName, String mimeType) {
            this.codecName = codecName;
            this.mimeType = mimeType;
        }
    }

    /**
     * Encoder events, with the encoder they come from.
     */
    abstract static class Callback implements Encoder.Callback {
        /**
         * The event methods are empty defaults so a subclass overrides only what it handles.
         * onError comes from Encoder.Callback and is left to the subclass.
         */
        void onInputBufferAvailable(BaseEncoder encoder, int index) {
        }

        void onOutputFormatChanged(BaseEncoder encoder, MediaFormat format) {
        }

        void onOutputBufferAvailable(BaseEncoder encoder, int index, MediaCodec.BufferInfo info) {
        }
    }

    private final Config mConfig;
    private MediaCodec mEncoder;
    private Callback mCallback;

    BaseEncoder(Config config) {
        mConfig = config;
    }

    protected abstract MediaFormat getMediaFormat();

    /**
     * Called between configure and start, for work that needs a configured codec.
     */
    protected void onEncoderConfigured(MediaCodec encoder) {
    }

    @Override
    public void setCallback(Encoder.Callback callback) {
        // Any other Encoder.Callback type throws ClassCastException here. null is accepted and
        // means no events.
        mCallback = (Callback) callback;
    }

    @Override
    public void prepare() throws IOException {
        // A second prepare without release in between fails.
        if (mEncoder != null) {
            throw new IllegalStateException("prepared already");
        }
        mEncoder = MediaCodec.createByCodecName(mConfig.codecName);
        // MediaCodec requires setCallback before configure for asynchronous mode. Without a
        // callback, no events are delivered.
        if (mCallback != null) {
            mEncoder.setCallback(new MediaCodec.Callback() {
                @Override
                public void onInputBufferAvailable(MediaCodec codec, int index) {
                    mCallback.onInputBufferAvailable(BaseEncoder.this, index);
                }

                @Override
                public void onOutputBufferAvailable(MediaCodec codec, int index, MediaCodec.BufferInfo info) {
                    mCallback.onOutputBufferAvailable(BaseEncoder.this, index, info);
                }

                @Override
                public void onError(MediaCodec codec, MediaCodec.CodecException e) {
                    mCallback.onError(BaseEncoder.this, e);
                }

                @Override
                public void onOutputFormatChanged(MediaCodec codec, MediaFormat format) {
                    mCallback.onOutputFormatChanged(BaseEncoder.this, format);
                }
            });
        }
        // There is no output surface and no crypto; the flag makes the codec an encoder.
        mEncoder.configure(getMediaFormat(), null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        // E.g. MediaCodec.createInputSurface is only allowed in this window.
        onEncoderConfigured(mEncoder);
        mEncoder.start();
    }

    ByteBuffer getInputBuffer(int index) {
        // The index must come from onInputBufferAvailable, and the buffer must be given back once
        // through queueInputBuffer.
        return mEncoder.getInputBuffer(index);
    }

    void queueInputBuffer(int index, int size, long presentationTimeUs, int flags) {
        // Offset 0: the data is expected at the start of the buffer.
        mEncoder.queueInputBuffer(index, 0, size, presentationTimeUs, flags);
    }

    ByteBuffer getOutputBuffer(int index) {
        return mEncoder.getOutputBuffer(index);
    }

    void releaseOutputBuffer(int index) {
        // false means nothing is rendered; the buffer just returns to the codec.
        mEncoder.releaseOutputBuffer(index, false);
    }

    @Override
    public void stop() {
        // Does nothing before prepare or after release.
        if (mEncoder != null) {
            mEncoder.stop();
        }
    }

    @Override
    public void release() {
        if (mEncoder != null) {
            mEncoder.release();
            // Clearing the field makes a repeated release harmless and allows prepare again.
            mEncoder = null;
        }
    }
}
