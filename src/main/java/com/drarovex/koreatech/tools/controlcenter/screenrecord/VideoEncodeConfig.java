/*
 * Holds the numbers one video recording is encoded with and turns them into a MediaFormat for the
 * encoder. The codec name and MIME type go into a BaseEncoder.Config that the encoder's base class
 * takes. createMediaFormat reads only fields set in the constructor, so each call builds a new
 * format from the same values.
 */
package com.drarovex.koreatech.tools.controlcenter.screenrecord;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;

/**
 * Video settings for one recording. A null profileLevel leaves the encoder's default.
 */
class VideoEncodeConfig {
    final int width;
    final int height;
    final int bitrate;
    final int framerate;
    final int iframeInterval;
    final MediaCodecInfo.CodecProfileLevel codecProfileLevel;
    final BaseEncoder.Config baseConfig;

    VideoEncodeConfig(int width, int height, int bitrate, int framerate, int iframeInterval,
                      String codecName, String mimeType, MediaCodecInfo.CodecProfileLevel codecProfileLevel) {
        this.width = width;
        this.height = height;
        this.bitrate = bitrate;
        this.framerate = framerate;
        this.iframeInterval = iframeInterval;
        this.codecProfileLevel = codecProfileLevel;
        this.baseConfig = new BaseEncoder.Config(codecName, mimeType);
    }

    /**
     * Frames come in through the encoder's input surface.
     */
    MediaFormat createMediaFormat() {
        MediaFormat format = MediaFormat.createVideoFormat(baseConfig.mimeType, width, height);
        // Declares that frames arrive through a surface rather than through byte buffers, which
        // matches the input surface VideoEncoder creates after configuring.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, framerate);
        // MediaFormat reads this interval in seconds between key frames, not in frames.
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, iframeInterval);
        // Profile and level are written only as a pair and only when both are nonzero, so a
        // CodecProfileLevel with level 0 adds neither key and the encoder keeps its own default.
        if (codecProfileLevel != null && codecProfileLevel.profile != 0 && codecProfileLevel.level != 0) {
            format.setInteger(MediaFormat.KEY_PROFILE, codecProfileLevel.profile);
            format.setInteger(MediaFormat.KEY_LEVEL, codecProfileLevel.level);
        }
        return format;
    }
}
