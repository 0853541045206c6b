/*
 * Receives the AVC encoders found asynchronously and stores them on the service. It then starts
 * the AAC search and passes itself to AudioCodecCallback, so the projection result code and data
 * travel on.
 */
package com.drarovex.koreatech.tools.controlcenter.screenrecord;

import android.content.Intent;
import android.media.MediaCodecInfo;

class VideoCodecCallback implements Utils.Callback {
    final int resultCode;
    final Intent resultData;
    final ScreenRecordService service;
    VideoCodecCallback(ScreenRecordService service, final int resultCode, Intent resultData) {
        this.service = service;
        this.resultCode = resultCode;
        this.resultData = resultData;
    }

    @Override
    public void onResult(MediaCodecInfo[] codecs) {
        service.mAvcCodecInfos = codecs;
        Utils.findEncodersByTypeAsync("audio/mp4a-latm", new AudioCodecCallback(this));
    }
}
