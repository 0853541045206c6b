/*
 * Ends the encoder lookup chain: stores the AAC encoders on the service, hides the waiting dialog,
 * then starts recording with the projection result kept by the video callback.
 */
package com.drarovex.koreatech.tools.controlcenter.screenrecord;

import android.media.MediaCodecInfo;

class AudioCodecCallback implements Utils.Callback {
    final VideoCodecCallback outer;
    AudioCodecCallback(VideoCodecCallback outer) {
        this.outer = outer;
    }

    @Override
    public void onResult(MediaCodecInfo[] codecs) {
        outer.service.mAacCodecInfos = codecs;
        outer.service.hideWaitingDialog();
        outer.service.startRecording(outer.resultCode, outer.resultData);
    }
}
