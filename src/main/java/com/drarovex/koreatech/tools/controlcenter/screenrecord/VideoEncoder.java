/*
 * Encodes video drawn into a Surface: the base class configures the codec with the format from
 * VideoEncodeConfig, then the configured hook creates the input surface that getInputSurface hands
 * out.
 */
package com.drarovex.koreatech.tools.controlcenter.screenrecord;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.Surface;

/**
 * Video encoder fed through its input surface, which the virtual display draws into.
 */
class VideoEncoder extends BaseEncoder {
    private final VideoEncodeConfig mConfig;
    private Surface mSurface;

    VideoEncoder(VideoEncodeConfig config) {
        super(config.baseConfig);
        mConfig = config;
    }

    @Override
    protected MediaFormat getMediaFormat() {
        return mConfig.createMediaFormat();
    }

    @Override
    protected void onEncoderConfigured(MediaCodec encoder) {
        // MediaCodec allows createInputSurface only after configure and before start, hence this
        // hook.
        mSurface = encoder.createInputSurface();
    }

    Surface getInputSurface() {
        // Null until the encoder is configured and again after release.
        return mSurface;
    }

    @Override
    public void release() {
        if (mSurface != null) {
            mSurface.release();
            mSurface = null;
        }
        super.release();
    }
}
