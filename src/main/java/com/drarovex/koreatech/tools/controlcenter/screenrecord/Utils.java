package com.drarovex.koreatech.tools.controlcenter.screenrecord;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * Encoder lookup and the profile and level names shown in the settings screen.
 */
class Utils {

    interface Callback {
        void onResult(MediaCodecInfo[] infos);
    }

    private static final String AVC_PROFILE = "AVCProfile";
    private static final String AVC_LEVEL = "AVCLevel";
    private static final String AAC_OBJECT = "AACObject";

    /**
     * Looks the encoders up on a worker thread and delivers them on the main thread.
     */
    static void findEncodersByTypeAsync(final String mimeType, final Callback callback) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final MediaCodecInfo[] infos = findEncodersByType(mimeType);
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(infos);
                    }
                });
            }
        }, "EncoderFinder").start();
    }

    /**
     * Every encoder that takes mimeType, in the order the codec list reports them.
     */
    static MediaCodecInfo[] findEncodersByType(String mimeType) {
        MediaCodecList codecList = new MediaCodecList(MediaCodecList.ALL_CODECS);
        List<MediaCodecInfo> infos = new ArrayList<>();
        for (MediaCodecInfo info : codecList.getCodecInfos()) {
            if (!info.isEncoder()) {
                continue;
            }
            for (String type : info.getSupportedTypes()) {
                if (type.equalsIgnoreCase(mimeType)) {
                    infos.add(info);
                    break;
                }
            }
        }
        return infos.toArray(new MediaCodecInfo[0]);
    }

    /**
     * Names of the AAC object types, such as "AACObjectLC", ordered by their value.
     */
    static String[] aacProfiles() {
        List<Field> fields = constants(AAC_OBJECT);
        String[] names = new String[fields.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = fields.get(i).getName();
        }
        return names;
    }

    /**
     * "AVCProfileHigh-AVCLevel41" for an AVC pair; the raw numbers for one without a name.
     */
    static String avcProfileLevelToString(MediaCodecInfo.CodecProfileLevel profileLevel) {
        String profile = nameOf(AVC_PROFILE, profileLevel.profile);
        String level = nameOf(AVC_LEVEL, profileLevel.level);
        return (profile == null ? String.valueOf(profileLevel.profile) : profile) + "-"
                + (level == null ? String.valueOf(profileLevel.level) : level);
    }

    /**
     * Parses a name made by avcProfileLevelToString, or an AAC object type name, which gives a
     * profile with level 0. Null, "Default" and unknown names give null.
     */
    static MediaCodecInfo.CodecProfileLevel toProfileLevel(String name) {
        if (name == null) {
            return null;
        }
        String[] parts = name.split("-");
        Integer profile = valueOf(parts[0]);
        Integer level = parts.length > 1 ? valueOf(parts[1]) : Integer.valueOf(0);
        if (profile == null || level == null || parts.length > 2) {
            return null;
        }
        MediaCodecInfo.CodecProfileLevel profileLevel = new MediaCodecInfo.CodecProfileLevel();
        profileLevel.profile = profile;
        profileLevel.level = level;
        return profileLevel;
    }

    private static Integer valueOf(String name) {
        if (!name.startsWith(AVC_PROFILE) && !name.startsWith(AVC_LEVEL) && !name.startsWith(AAC_OBJECT)) {
            return null;
        }
        try {
            return MediaCodecInfo.CodecProfileLevel.class.getField(name).getInt(null);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    private static String nameOf(String prefix, int value) {
        for (Field field : constants(prefix)) {
            try {
                if (field.getInt(null) == value) {
                    return field.getName();
                }
            } catch (IllegalAccessException ignored) {
            }
        }
        return null;
    }

    /**
     * The public int constants of CodecProfileLevel whose name starts with prefix, by value.
     */
    private static List<Field> constants(String prefix) {
        List<Field> fields = new ArrayList<>();
        for (Field field : MediaCodecInfo.CodecProfileLevel.class.getFields()) {
            if (Modifier.isStatic(field.getModifiers()) && field.getType() == int.class
                    && field.getName().startsWith(prefix)) {
                fields.add(field);
            }
        }
        fields.sort((a, b) -> {
            try {
                return Integer.compare(a.getInt(null), b.getInt(null));
            } catch (IllegalAccessException e) {
                return 0;
            }
        });
        return fields;
    }
}
