/*
 * Audio encoder built on BaseEncoder: hands the shared base settings to the parent and builds its
 * MediaFormat from the audio config.
 */
package com.drarovex.koreatech.tools.controlcenter.screenrecord;

import android.media.MediaFormat;

/**
 * Audio encoder class for encoding audio.
 */
class AudioEncoder extends BaseEncoder {

    private final AudioEncodeConfig mConfig;

    AudioEncoder(AudioEncodeConfig config) {
        super(config.baseConfig);
        mConfig = config;
    }

    @Override
    protected MediaFormat getMediaFormat() {
        return mConfig.createMediaFormat();
    }
}
