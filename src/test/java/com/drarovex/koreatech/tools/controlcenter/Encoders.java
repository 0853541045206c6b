/*
 * Adds fake encoders to Robolectric's codec list, so code that scans MediaCodecList, such as
 * Utils.findEncodersByType, finds an AVC encoder and an AAC encoder during tests.
 */
package com.drarovex.koreatech.tools.controlcenter;

import android.media.MediaCodecInfo;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaFormat;

import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.MediaCodecInfoBuilder.CodecCapabilitiesBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;

/** The phone's encoders: one AVC encoder up to 1280 px, 30 fps and 4 Mbps, one AAC encoder. */
public final class Encoders {
    /**
     * Codec names tests can compare with the encoder the app picks.
     */
    public static final String AVC = "test.avc.encoder";
    public static final String AAC = "test.aac.encoder";

    private Encoders() {
    }

    public static void register() {
        MediaFormat video = new MediaFormat();
        video.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_AVC);
        // Capabilities are given as the strings the codec capability parser reads: sizes as
        // min-max pairs of width by height, and rates and bitrates as min-max.
        video.setString("size-range", "32x32-1280x1280");
        video.setString("frame-rate-range", "1-30");
        video.setString("bitrate-range", "1-4000000");
        CodecProfileLevel high = new CodecProfileLevel();
        high.profile = CodecProfileLevel.AVCProfileHigh;
        high.level = CodecProfileLevel.AVCLevel41;
        CodecProfileLevel baseline = new CodecProfileLevel();
        baseline.profile = CodecProfileLevel.AVCProfileBaseline;
        baseline.level = CodecProfileLevel.AVCLevel31;
        // Baseline at level 3.1 is listed before High at level 4.1, so code that walks the profile
        // levels in array order sees Baseline first.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(AVC).setIsEncoder(true)
                .setCapabilities(CodecCapabilitiesBuilder.newBuilder().setMediaFormat(video).setIsEncoder(true)
                        .setProfileLevels(new CodecProfileLevel[]{baseline, high})
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface})
                        .build())
                .build());
        // The AAC encoder goes through the public method, which tests can also call to add more
        // AAC encoders under other names.
        registerAac(AAC);
    }

    /** An AAC encoder up to 320 kbps, 48 kHz and two channels, under this name. */
    public static void registerAac(String name) {
        MediaFormat audio = new MediaFormat();
        audio.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_AAC);
        audio.setString("bitrate-range", "8000-320000");
        audio.setString("sample-rate-ranges", "22050,44100,48000");
        audio.setString("max-channel-count", "2");
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(true)
                .setCapabilities(CodecCapabilitiesBuilder.newBuilder().setMediaFormat(audio).setIsEncoder(true)
                        .setProfileLevels(new CodecProfileLevel[0]).build())
                .build());
    }
}
