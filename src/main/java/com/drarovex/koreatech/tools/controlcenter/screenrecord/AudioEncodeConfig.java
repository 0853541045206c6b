/*
 * Holds the microphone encoder's settings and builds the MediaFormat for them. The codec name and
 * mime type live in a BaseEncoder.Config. ScreenRecorder also reads sampleRate and channelCount
 * directly, to open AudioRecord and to time-stamp the PCM.
 */
package com.drarovex.koreatech.tools.controlcenter.screenrecord;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;

/**
 * Microphone audio settings for one recording.
 */
class AudioEncodeConfig {
    final int bitRate;
    final int sampleRate;
    final int channelCount;
    /**
     * Stored under KEY_AAC_PROFILE, so it is an AAC profile value from
     * MediaCodecInfo.CodecProfileLevel.
     */
    final int profile;
    final BaseEncoder.Config baseConfig;

    AudioEncodeConfig(String codecName, String mimeType, int bitRate, int sampleRate,
                      int channelCount, int profile) {
        this.bitRate = bitRate;
        this.sampleRate = sampleRate;
        this.channelCount = channelCount;
        this.profile = profile;
        this.baseConfig = new BaseEncoder.Config(codecName, mimeType);
    }

    MediaFormat createMediaFormat() {
        // The sample rate and channel count set here must match what the microphone delivers.
        MediaFormat format = MediaFormat.createAudioFormat(baseConfig.mimeType, sampleRate, channelCount);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, profile);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        return format;
    }
}
