/*
 * Runs screen recording as a foreground service driven by start intents that carry a command. A
 * start command looks up AVC and then AAC encoders asynchronously through VideoCodecCallback and
 * AudioCodecCallback. Those callbacks store the lists in mAvcCodecInfos and mAacCodecInfos and
 * then call startRecording, and only after that can the video and audio configs be built from
 * spinner positions saved in shared preferences. A ScreenRecorder then writes an MP4 from a
 * virtual display of the media projection and refreshes the notification with elapsed time. A stop
 * by command, by the notification action, by the projection ending or by a recorder error finishes
 * the file, publishes it to the gallery and tears down the display and projection.
 */
package com.drarovex.koreatech.tools.controlcenter.screenrecord;

import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodecInfo;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.format.DateUtils;
import android.util.Range;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.drarovex.koreatech.tools.controlcenter.MainActivity;
import com.drarovex.koreatech.tools.controlcenter.R;
import com.drarovex.koreatech.tools.controlcenter.controlservice.FilterCommandParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ScreenRecordService extends Service {
    private FilterCommandParser filterCommandParser = new FilterCommandParser();
    /**
     * Every call to createNupdateNotif posts under this one id, so progress updates replace the
     * same foreground notification instead of adding new ones.
     */
    public static final int NOTIF_ID = 9981;
    /**
     * Values of the BUNDLE_KEY_COMMAND extra. Any other value, including the -1 default when the
     * extra is absent, is ignored by commandAction.
     */
    public static final int COMMAND_START_RECORD = 0;
    public static final int COMMAND_STOP_RECORD = 1;
    public static final String BUNDLE_KEY_COMMAND = "ulsan.korea.key.screen.record.COMMAND";
    /**
     * Extra holding the result code of the screen capture consent. The matching data intent
     * travels under Intent.EXTRA_INTENT, and both end up in getMediaProjection.
     */
    public static final String BUNDLE_KEY_REQ_RESULT = "ulsan.korea.key.screen.record.req.result";
    Notification notification;
    /**
     * Folder name used for the storage directory from getSavingDir and for the MediaStore relative
     * path under Movies.
     */
    public static final String MAGIC_CONTROLLER_FOLDER = "MagiController SCreen Record";
    /**
     * Name of the shared preferences file that every setting below is read from.
     */
    public static final String DEFAULT_PREF_RECORD_SCREEN = "com.drarovex.androidtools.colorfulphonecall.defaultvalues.screen.record";

    /**
     * Whether use audio during screen-record.
     */
    public static final String PRE_KEY_IS_AUDIO_USED = "com.drarovex.koreatech.tools.magicontroller.is.audio.used";

    /**
     * Each KEY_DEFAULT_* entry stores an int spinner position, not a value. The getters below map
     * it to a codec, a resource array entry or a capability list. An out-of-range position throws,
     * which the config builders turn into null.
     */
    public static final String KEY_DEFAULT_CODEC =
            "com.drarovex.koreatech.tools.magicontroller.avc.codec";
    public static final String KEY_DEFAULT_RESOLUTION =
            "com.drarovex.koreatech.tools.magicontroller.avc.resolution";
    public static final String KEY_DEFAULT_FRAME_RATE =
            "com.drarovex.koreatech.tools.magicontroller.avc.frame.rate";
    public static final String KEY_DEFAULT_FRAME_INTERVAL =
            "com.drarovex.koreatech.tools.magicontroller.avc.frame.interval";
    public static final String KEY_DEFAULT_PROFILE_LEVEL =
            "com.drarovex.koreatech.tools.magicontroller.avc.profile.level";
    public static final String KEY_DEFAULT_BIT_RATE =
            "com.drarovex.koreatech.tools.magicontroller.avc.bit.rate";


    public static final String KEY_DEFAULT_AUDIO =
            "com.drarovex.koreatech.tools.magicontroller.avc.audio";
    public static final String KEY_DEFAULT_AUDIO_BIT_RATE =
            "com.drarovex.koreatech.tools.magicontroller.avc.audio.bit.rate";
    public static final String KEY_DEFAULT_AUDIO_SAMPLE_RATE =
            "com.drarovex.koreatech.tools.magicontroller.avc.audio.sample.rate";
    public static final String KEY_DEFAULT_AUDIO_CHANNEL_COUNT =
            "com.drarovex.koreatech.tools.magicontroller.avc.audio.channel.count";
    public static final String KEY_DEFAULT_AUDIO_PROFILE =
            "com.drarovex.koreatech.tools.magicontroller.avc.audio.profile";

    // for screen cast
    private MediaProjectionManager mMediaProjectionManager;
    /**
     * Kept so that onDestroy and the projection callback can unregister and stop it.
     */
    private MediaProjection mMediaProjection;
    /**
     * Created once and reused across recordings, and resized when the configured size changes.
     */
    private VirtualDisplay mVirtualDisplay;
    /**
     * Non-null only while a recording is set up or running. startRecording treats a non-null value
     * as a request to stop.
     */
    private ScreenRecorder mRecorder;
    /**
     * Filled by the encoder lookup callbacks before startRecording runs. While these are unset,
     * the getters that need them throw IllegalStateException or return null.
     */
    MediaCodecInfo[] mAvcCodecInfos; // avc codecs
    MediaCodecInfo[] mAacCodecInfos; // aac codecs

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * Reports an error and ends the service. When no recorder exists yet, onDestroy releases the
     * projection. Otherwise it also saves what was recorded and leaves the foreground.
     */
    private void cancelRecorder() {
        if (mRecorder == null) {
            Toast.makeText(this, getText(R.string.record_error), Toast.LENGTH_SHORT).show();
            stopSelf();
            return;
        }
        Toast.makeText(this, getText(R.string.record_error), Toast.LENGTH_SHORT).show();
        stopRecorder();
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            stopForeground(true);
        }
        stopSelf();
    }

    /**
     * Returns the names in the same order as infos, so a saved codec index selects the matching
     * entry in both arrays.
     */
    private static String[] codecInfoNames(final MediaCodecInfo[] infos) {
        final String[] names = new String[infos.length];
        for (int i = 0; i < infos.length; i++)
            names[i] = infos[i].getName();
        return names;
    }

    /**
     * A start does not record at once: initRecording only begins the asynchronous encoder lookup,
     * and recording begins later from AudioCodecCallback. The notification's Stop action is what
     * sends COMMAND_STOP_RECORD.
     */
    private void commandAction(Intent intent) {
        int cmd = intent.getIntExtra(BUNDLE_KEY_COMMAND, -1);
        int requestResult = intent.getIntExtra(BUNDLE_KEY_REQ_RESULT, -1);
        Intent data = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        switch (cmd) {
            case COMMAND_START_RECORD:
                initRecording(requestResult, data);
                showWaitingDialog();
                break;
            case COMMAND_STOP_RECORD:
                try {
                    stopRecorder();
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        stopForeground(true);
                    }
                    stopSelf();
                } catch (Exception e) {

                }
                break;
        }
    }

    /**
     * Returns null, meaning record without audio, in three cases: the audio preference is off (it
     * defaults to on), no AAC encoder was found, or any lookup throws, for example on a saved
     * index past the end of a list.
     */
    @Nullable
    private AudioEncodeConfig createAudioConfig() {
        try {
            boolean isAudioUsed = getSharedPreferences(DEFAULT_PREF_RECORD_SCREEN,
                    Context.MODE_PRIVATE).getBoolean(PRE_KEY_IS_AUDIO_USED, true);
            if (!isAudioUsed) {
                return null;
            }

            final String codec = getSelectedAudioCodec();
            if (codec == null) {
                return null;
            }
            final String mimeType = "audio/mp4a-latm";
            final int bitRate = getSelectedAudioBitrate();
            final int sampleRate = getSelectedAudioSampleRate();
            final int channelCount = getSelectedAudioChannelCount();
            final int profile = getSelectedAudioProfile();

            return new AudioEncodeConfig(codec, mimeType, bitRate,
                    sampleRate, channelCount, profile);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Rebuilds the whole notification each time and calls startForeground with NOTIF_ID. That
     * keeps the service in the foreground and replaces the shown text; progress, when given,
     * becomes the summary line.
     */
    private void createNupdateNotif(@Nullable final String progress) {
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setClass(this, MainActivity.class);
        // Tapping the notification opens MainActivity in a new task.
        PendingIntent mainIntent = PendingIntent.getActivity(this, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "notify_002");
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.setBigContentTitle(getResources().getString(R.string.app_name));
        bigTextStyle.bigText(getResources().getString(R.string.bigtxt_notif_record));
        if (progress != null)
            bigTextStyle.setSummaryText(progress);

        builder.setContentIntent(mainIntent);
        builder.setSmallIcon(R.drawable.ic_splash);
        builder.setContentTitle(getResources().getString(R.string.app_name));
        builder.setContentText(getResources().getString(R.string.bigtxt_notif_record));
        builder.setPriority(4);
        builder.setStyle(bigTextStyle);

        // The Stop action restarts this service with COMMAND_STOP_RECORD, which onStartCommand
        // routes through commandAction.
        Intent stopRecordIntent = new Intent(this, ScreenRecordService.class);
        stopRecordIntent.putExtra(ScreenRecordService.BUNDLE_KEY_COMMAND, ScreenRecordService.COMMAND_STOP_RECORD);
        PendingIntent stopRecordPendingIntent = PendingIntent.getService(
                this, 1, stopRecordIntent, PendingIntent.FLAG_UPDATE_CURRENT
        );
        builder.addAction(R.drawable.ic_remove, getResources().getString(R.string.notif_stop_record), stopRecordPendingIntent);

        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel serviceChannel = null;
        // Channels exist only on Android O and later. Creating a channel with an existing id
        // updates it rather than adding another, so this can run on every progress update.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            serviceChannel = new NotificationChannel(
                    "magicontrollerincallid2",
                    getResources().getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_LOW
            );
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(serviceChannel);
        }
        // The compat builder ignores the channel id on versions before O.
        builder.setChannelId("magicontrollerincallid2");

        notification = builder.build();
        startForeground(NOTIF_ID, notification);
    }

    /**
     * Width and height are read swapped. For an entry "1280x720", getSelectedWidthHeight returns
     * {1280, 720}, so portrait gives 720x1280 and landscape swaps back to 1280x720. Any exception
     * yields null, and startCapturing then stops the service.
     */
    @Nullable
    private VideoEncodeConfig createVideoConfig() {
        try {
            final String codec = getSelectedVideoCodec();
            if (codec == null) {
                return null;
            }
            final String mimeType = "video/avc";
            final int[] selectedWidthHeight = getSelectedWidthHeight();
            int width = selectedWidthHeight[1];
            int height = selectedWidthHeight[0];

            if (isLandscape()) {
                int tmp = width;
                width = height;
                height = tmp;
            }
            // Frame rate, key-frame interval and bitrate throw when the AVC list is unset.
            // profileLevel is null for the spinner's Default entry.
            final int framerate = getSelectedFrameRate();
            final int iframe = getSelectedIFrameInterval();
            final int bitrate = getSelectedVideoBitrate();
            final MediaCodecInfo.CodecProfileLevel profileLevel = getSelectedProfileLevel();
            return new VideoEncodeConfig(width, height, bitrate,
                    framerate, iframe, codec, mimeType, profileLevel);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The first call creates a public virtual display at the config size with no surface attached.
     * Later calls resize that same display only when its current size differs, e.g. a 720x1280
     * display is resized when a rotation yields a 1280x720 config.
     */
    private VirtualDisplay getOrCreateVirtualDisplay(MediaProjection mediaProjection, VideoEncodeConfig config) {
        if (mVirtualDisplay == null) {
            mVirtualDisplay = mediaProjection.createVirtualDisplay("ScreenRecorder-display0",
                    config.width, config.height, 1 /*dpi*/,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC,
                    null /*surface*/, null, null);
        } else {
            // resize if size changed
            Point size = new Point();
            mVirtualDisplay.getDisplay().getSize(size);
            int currentWidth = size.x;
            int currentHeight = size.y;
            if (currentWidth != config.width || currentHeight != config.height) {
                mVirtualDisplay.resize(config.width, config.height, 1);
            }
        }
        return mVirtualDisplay;
    }

    /**
     * Up to Android Q the folder sits in shared external storage. Later versions use the app's own
     * Movies directory, and stopRecorder copies the finished file into MediaStore from there.
     * mkdir creates only the last level, so a missing parent or any creation failure returns null.
     */
    private File getSavingDir() {
        File ret = null;
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
            ret = new File(Environment.getExternalStorageDirectory() + File.separator + MAGIC_CONTROLLER_FOLDER);
        } else {
            ret = new File(getExternalFilesDir(Environment.DIRECTORY_MOVIES) + File.separator + MAGIC_CONTROLLER_FOLDER);
        }
        if (!ret.exists()) {
            try {
                final boolean result = ret.mkdir();
                if (result) {
                    return ret;
                } else {
                    return null;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        } else {
            return ret;
        }
    }

    /**
     * Builds the same bitrate list the settings spinner shows, from the encoder's range in kbps:
     * it steps by the lower bound (at least 80) and adds the upper bound last. For a range of 8000
     * to 320000 bps: smallest is 80, largest is 320, the list is 80, 160, 240, 320, so index 2
     * yields 240000 bps.
     */
    private int getSelectedAudioBitrate() {
        if (mAacCodecInfos == null) throw new IllegalStateException();
        int codecIdx = getSharedPreferences(DEFAULT_PREF_RECORD_SCREEN,
                Context.MODE_PRIVATE).getInt(KEY_DEFAULT_AUDIO, 0);
        int audioBitRateSpinnerIdx = getSharedPreferences(DEFAULT_PREF_RECORD_SCREEN,
                Context.MODE_PRIVATE).getInt(KEY_DEFAULT_AUDIO_BIT_RATE, 0);
        MediaCodecInfo ci = mAacCodecInfos[codecIdx];
        MediaCodecInfo.CodecCapabilities cap = ci.getCapabilitiesForType("audio/mp4a-latm");
        MediaCodecInfo.AudioCapabilities ac = cap.getAudioCapabilities();
        Range<Integer> bitrateRange = ac.getBitrateRange();
        int smallest = Math.max(bitrateRange.getLower() / 1000, 80);
        int largest = bitrateRange.getUpper() / 1000;
        List<Integer> bitRate = new ArrayList<>();
        for (int i = smallest; i < largest; i += smallest) {
            bitRate.add(i);
        }
        bitRate.add(largest);
        final int selectedBitRate = bitRate.get(audioBitRateSpinnerIdx) * 1000;
        return selectedBitRate;
    }

    /**
     * Parses the channel count straight from the audio_channels resource entry at the saved
     * position.
     */
    private int getSelectedAudioChannelCount() {
        if (mAacCodecInfos == null) throw new IllegalStateException();
        int channelCountSpinnerIdx = getSharedPreferences(DEFAULT_PREF_RECORD_SCREEN,
                Context.MODE_PRIVATE).getInt(KEY_DEFAULT_AUDIO_CHANNEL_COUNT, 0);
        final String selectedAudioChannelCount = getResources().getStringArray(R.array.audio_channels)[channelCountSpinnerIdx];
        return Integer.parseInt(selectedAudioChannelCount);
    }

    /**
     * The index comes from KEY_DEFAULT_AUDIO, the same key the bitrate and sample-rate getters
     * use, so all three read the same encoder.
     */
    @Nullable
    private String getSelectedAudioCodec() {
        if (mAacCodecInfos == null){
            return null;
        }
        String[] audioCodecs = codecInfoNames(mAacCodecInfos);
        int codecIdx = getSharedPreferences(DEFAULT_PREF_RECORD_SCREEN,
                Context.MODE_PRIVATE).getInt(KEY_DEFAULT_AUDIO, 0);
        if (audioCodecs.length > 0) {
            return audioCodecs[codecIdx];
        } else {
            return null;
        }
    }

    /**
     * Maps the saved position to a name from Utils.aacProfiles, then to that profile's constant
     * through Utils.toProfileLevel. A null name falls back to AAC Main.
     */
    private int getSelectedAudioProfile() {
        if (mAacCodecInfos == null) throw new IllegalStateException();
        final int profile = getSharedPreferences(DEFAULT_PREF_RECORD_SCREEN,
                Context.MODE_PRIVATE).getInt(KEY_DEFAULT_AUDIO_PROFILE, 0);
        final String[] profiles = Utils.aacProfiles();
        final String selectedAudioProfile = profiles[profile];
        final MediaCodecInfo.CodecProfileLevel codecProfileLevel =  Utils.toProfileLevel(selectedAudioProfile);
        return selectedAudioProfile == null ? MediaCodecInfo.CodecProfileLevel.AACObjectMain :codecProfileLevel.profile;
    }

    /**
     * Position 0 means 44100 Hz whenever the encoder supports it; otherwise the position indexes
     * the encoder's supported rates directly. With rates {8000, 16000, 44100, 48000}, position 0
     * gives 44100, position 1 gives 16000 and position 3 gives 48000.
     */
    private int getSelectedAudioSampleRate() {
        if (mAacCodecInfos == null) throw new IllegalStateException();
        int codecIdx = getSharedPreferences(DEFAULT_PREF_RECORD_SCREEN,
                Context.MODE_PRIVATE).getInt(KEY_DEFAULT_AUDIO, 0);
        int sampleRateSpinnerIdx = getSharedPreferences(DEFAULT_PREF_RECORD_SCREEN,
                Context.MODE_PRIVATE).getInt(KEY_DEFAULT_AUDIO_SAMPLE_RATE, 0);
        MediaCodecInfo ci = mAacCodecInfos[codecIdx];
        MediaCodecInfo.CodecCapabilities cap = ci.getCapabilitiesForType("audio/mp4a-latm");
        MediaCodecInfo.AudioCapabilities ac = cap.getAudioCapabilities();
        int[] sampleRates = ac.getSupportedSampleRates();
        int idx = -1;
        List<Integer> list = new ArrayList<>(sampleRates.length);
        for (int i = 0; i < sampleRates.length; ++i) {
            if (sampleRates[i] == 44100) {
                idx = i;
            }
            list.add(sampleRates[i]);
        }
        if (sampleRateSpinnerIdx == 0 && idx != -1) {
            return list.get(idx);
        }
        return list.get(sampleRateSpinnerIdx);
    }

    /**
     * Parses the video_framerates resource entry at the saved position.
     */
    private int getSelectedFrameRate() {
        if (mAvcCodecInfos == null) throw new IllegalStateException();
        int framerateSpinnerIdx = getSharedPreferences(DEFAULT_PREF_RECORD_SCREEN,
                Context.MODE_PRIVATE).getInt(KEY_DEFAULT_FRAME_RATE, 0);
        final String frameRate = getResources().getStringArray(R.array.video_framerates)[framerateSpinnerIdx];
        return Integer.parseInt(frameRate);
    }

    /**
     * Parses the iframeintervals resource entry at the saved position.
     */
    private int getSelectedIFrameInterval() {
        if (mAvcCodecInfos == null) throw new IllegalStateException();
        int iframeIntervalSpinnerIdx = getSharedPreferences(DEFAULT_PREF_RECORD_SCREEN,
                Context.MODE_PRIVATE).getInt(KEY_DEFAULT_FRAME_INTERVAL, 0);
        final String iFrameInterval = getResources().getStringArray(R.array.iframeintervals)[iframeIntervalSpinnerIdx];
        return Integer.parseInt(iFrameInterval);
    }

    /**
     * Returns null for the Default entry or for an unset or empty AVC list. Otherwise position n
     * picks profileLevels[n - 1] of the encoder chosen by KEY_DEFAULT_CODEC, so position 1 is the
     * first level.
     */
    private MediaCodecInfo.CodecProfileLevel getSelectedProfileLevel() {
        if (mAvcCodecInfos == null) {
            return null;
        }
        int codecIdx = getSharedPreferences(DEFAULT_PREF_RECORD_SCREEN,
                Context.MODE_PRIVATE).getInt(KEY_DEFAULT_CODEC, 0);
        int profileSpinnerIdx = getSharedPreferences(DEFAULT_PREF_RECORD_SCREEN,
                Context.MODE_PRIVATE).getInt(KEY_DEFAULT_PROFILE_LEVEL, 0);
        if (mAvcCodecInfos.length > 0) {
            MediaCodecInfo ci = mAvcCodecInfos[codecIdx];
            MediaCodecInfo.CodecCapabilities cap = ci.getCapabilitiesForType("video/avc");
            // The settings spinner puts "Default" at position 0, before the codec's profile levels.
            if (profileSpinnerIdx == 0) {
                return null;
            }
            return cap.profileLevels[profileSpinnerIdx - 1];
        } else {
            return null;
        }
    }

    /**
     * Multiplies the video_bitrates entry by 1000, so an entry of 800 gives 800000.
     */
    private int getSelectedVideoBitrate() {
        if (mAvcCodecInfos == null) throw new IllegalStateException();
        int bitrateSpinnerIdx = getSharedPreferences(DEFAULT_PREF_RECORD_SCREEN,
                Context.MODE_PRIVATE).getInt(KEY_DEFAULT_BIT_RATE, 0);
        final String videoBitRate = getResources().getStringArray(R.array.video_bitrates)[bitrateSpinnerIdx];
        return 1000 * Integer.parseInt(videoBitRate);
    }

    /**
     * Returns null when the lookup has not filled the list or found no encoder, which makes
     * createVideoConfig return null.
     */
    private String getSelectedVideoCodec() {
        if (mAvcCodecInfos == null){
            return null;
        }
        String[] videoCodecs = codecInfoNames(mAvcCodecInfos);
        int codecIdx = getSharedPreferences(DEFAULT_PREF_RECORD_SCREEN,
                Context.MODE_PRIVATE).getInt(KEY_DEFAULT_CODEC, 0);
        if (videoCodecs.length > 0) {
            return videoCodecs[codecIdx];
        } else {
            return null;
        }
    }

    /**
     * Splits a resource entry such as "1280x720" into {1280, 720}. An entry that does not split
     * into exactly two parts throws IllegalArgumentException.
     */
    @Nullable
    private int[] getSelectedWidthHeight() {
        if (mAvcCodecInfos == null) {
            return null;
        }
        int resolutionSpinnerIdx = getSharedPreferences(DEFAULT_PREF_RECORD_SCREEN,
                Context.MODE_PRIVATE).getInt(KEY_DEFAULT_RESOLUTION, 0);
        final String[] videoResolutions = getResources().getStringArray(R.array.video_resolutions);
        final String resolution = videoResolutions[resolutionSpinnerIdx];
        String[] wh = resolution.split("x");
        if (wh.length != 2) {
            throw new IllegalArgumentException();
        }
        int width = Integer.parseInt(wh[0]);
        int height = Integer.parseInt(wh[1]);
        return new int[] {width, height};
    }

    /**
     * PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so OR-ing the two checks stays 0 only
     * when both are granted. The audio permission counts as granted when the audio preference is
     * off.
     */
    private boolean hasPermissions() {
        PackageManager pm = getPackageManager();
        String packageName = getPackageName();
        int granted = getSharedPreferences(DEFAULT_PREF_RECORD_SCREEN, Context.MODE_PRIVATE).getBoolean(PRE_KEY_IS_AUDIO_USED, true) ? pm.checkPermission(RECORD_AUDIO, packageName) : PackageManager.PERMISSION_GRANTED;
        granted |= pm.checkPermission(WRITE_EXTERNAL_STORAGE, packageName);
        return granted == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Only starts the AVC lookup. VideoCodecCallback carries resultCode and data until
     * AudioCodecCallback hands them to startRecording.
     */
    private void initRecording(final int resultCode, final Intent data) {
        // get media projection
        mMediaProjectionManager = (MediaProjectionManager) getApplicationContext().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        Utils.findEncodersByTypeAsync("video/avc", new VideoCodecCallback(this, resultCode, data));
    }

    /**
     * Any orientation other than portrait, including undefined, counts as landscape.
     */
    private boolean isLandscape() {
        return getResources()
                .getConfiguration().orientation
                != Configuration.ORIENTATION_PORTRAIT;
    }

    private void showWaitingDialog() {
    }

    final void hideWaitingDialog() {
    }

    /**
     * Builds the recorder on the shared virtual display and wires its callback to the notification
     * and to teardown.
     */
    private ScreenRecorder newRecorder(MediaProjection mediaProjection, VideoEncodeConfig video,
                                       AudioEncodeConfig audio, final File output) {

        final VirtualDisplay display = getOrCreateVirtualDisplay(mediaProjection, video);
        ScreenRecorder r = new ScreenRecorder(video, audio, display, output.getAbsolutePath());
        r.setCallback(new ScreenRecorder.Callback() {
            long startTime = 0;
            final Service service = ScreenRecordService.this;

            // The first reported timestamp becomes the start. Later timestamps give elapsed
            // microseconds, divided down to milliseconds and then seconds: 65,000,000 us after the
            // start gives 65 s, shown as 01:05.
            @Override
            public void onRecording(long presentationTimeUs) {
                if (startTime <= 0) {
                    startTime = presentationTimeUs;
                }
                long time = (presentationTimeUs - startTime) / 1000;
                createNupdateNotif(DateUtils.formatElapsedTime(time / 1000));
            }

            @Override
            public void onStart() {
                createNupdateNotif("0");
            }

            // On error the output file is deleted and an error toast is shown. In every case the
            // service leaves the foreground and stops, and onDestroy then releases the display and
            // projection.
            @Override
            public void onStop(Throwable error) {
                stopRecorder();
                if (error != null) {
                    Toast.makeText(service, getText(R.string.record_error), Toast.LENGTH_SHORT).show();
                    error.printStackTrace();
                    output.delete();
                }
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    stopForeground(true);
                }
                stopSelf();
            }
        });
        return r;
    }

    /**
     * Order matters. Configs come first, since without a video config there is nothing to record;
     * then the folder, the file name and the recorder. The permission check comes last, so
     * cancelRecorder finds mRecorder set and runs the full teardown.
     */
    private void startCapturing(MediaProjection mediaProjection) {
        VideoEncodeConfig video = createVideoConfig();
        AudioEncodeConfig audio = createAudioConfig(); // audio can be null
        if (video == null) {
            Toast.makeText(this, getText(R.string.record_error), Toast.LENGTH_SHORT).show();
            stopSelf();
            return;
        }
        File dir = getSavingDir();
        if (dir == null || (!dir.exists() && !dir.mkdirs())) {
            cancelRecorder();
            return;
        }
        // Locale.US keeps the timestamp digits ASCII in any device language. The name also ends
        // with the encoded size, e.g. "-720x1280.mp4" for a portrait 1280x720 setting.
        final SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US);
        final String fileName = "MagiController_Record-"
                + format.format(new Date()) + "-" + video.width + "x" + video.height + ".mp4";
        final File file = new File(dir, fileName);
        mRecorder = newRecorder(mediaProjection, video, audio, file);
        if (hasPermissions()) {
            startRecorder();
        } else {
            cancelRecorder();
        }
    }

    /**
     * Does nothing when no recorder exists.
     */
    private void startRecorder() {
        if (mRecorder == null) return;
        mRecorder.start();
    }

    /**
     * Acts as a toggle: if a recorder already exists, it stops and ends the service instead of
     * starting. Otherwise it turns the consent result into a projection, registers
     * mProjectionCallback on a Handler for the calling thread's looper, and starts capturing.
     */
    final void startRecording(final int resultCode, Intent data) {
        if (mRecorder != null) {
            stopRecorder();
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                stopForeground(true);
            }
            stopSelf();
        } else {
            mMediaProjection = mMediaProjectionManager.getMediaProjection(resultCode, data);
            mMediaProjection.registerCallback(mProjectionCallback, new Handler());
            startCapturing(mMediaProjection);
        }

    }

    /**
     * Quits the recorder, saves the finished file and sends the local STOP broadcast. Exceptions
     * are swallowed so that teardown paths keep going.
     */
    private void stopRecorder() {
        try {
            if (mRecorder != null) {
                // The recorder finishes the file before it is scanned or copied.
                mRecorder.quit();
                // Up to Q the file already sits in shared storage, so it is only announced to the
                // media scanner: once by file URI and, on N and later, again by FileProvider URI.
                // Later versions copy it into MediaStore in the background.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
                    Toast.makeText(this, getText(R.string.save_record_success)
                            + mRecorder.getSavedPath(), Toast.LENGTH_SHORT).show();
                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                            Uri.fromFile(new File(mRecorder.getSavedPath()))));
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".provider", new File(mRecorder.getSavedPath()));
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
                    }
                } else {
                    Toast.makeText(this, getText(R.string.save_record_success) + " " + getText(R.string.bg_gallery), Toast.LENGTH_SHORT).show();
                    video2Public(new File(mRecorder.getSavedPath()));
                }
            }
            // Cleared even when no recorder existed, so repeated calls from onStop, onDestroy and
            // the projection callback save only once; the STOP broadcast still goes out on each
            // call.
            mRecorder = null;
            Intent intent = new Intent();
            intent.setAction("com.drarovex.koreatech.tools.controlcenter.action.STOP");
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        } catch (Exception e) {

        }
    }

    /**
     * Copies the recording into MediaStore under Movies/<folder> on a new thread so the copy does
     * not block the caller, then deletes the app-private original.
     */
    private void video2Public(final File originVideo) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ContentResolver resolver = getContentResolver();

                    String displayName = String.format("MagiController_Screen_Record_%s.mp4",
                            new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(System.currentTimeMillis()));

                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Video.Media.RELATIVE_PATH, "Movies/" + MAGIC_CONTROLLER_FOLDER);
                    values.put(MediaStore.Video.Media.TITLE, displayName);
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, displayName);
                    values.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
                    // DATE_ADDED is in seconds, DATE_TAKEN in milliseconds.
                    values.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis()/1000);
                    values.put(MediaStore.MediaColumns.DATE_TAKEN, System.currentTimeMillis());

                    // IS_PENDING 1 hides the entry from other apps while the bytes are written; it
                    // is reset to 0 after the copy to publish the video.
                    values.put(MediaStore.MediaColumns.IS_PENDING, 1);
                    Uri insertUri = resolver.insert(MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY),values);

                    ParcelFileDescriptor parcelFileDescriptor = getContentResolver().openFileDescriptor(insertUri, "w");

                    FileOutputStream fileOutputStream = new FileOutputStream(parcelFileDescriptor.getFileDescriptor());
                    FileInputStream fileInputStream = new FileInputStream(originVideo);

                    // Copies in 8 KB chunks until read returns -1 at end of file.
                    byte[] buf = new byte[8192];
                    int len = 0;
                    while ((len = fileInputStream.read(buf)) > 0) {
                        fileOutputStream.write(buf, 0, len);
                    }
                    fileOutputStream.close();

                    fileInputStream.close();

                    parcelFileDescriptor.close();

                    values.clear();
                    values.put(MediaStore.Video.Media.IS_PENDING, 0);
                    getContentResolver().update(insertUri, values, null, null);

                    if (originVideo != null) {
                        originVideo.delete();
                    }
                } catch (Exception e) {}
            }
        }).start();
    }

    /**
     * Called when the projection stops. It acts only while a recorder exists, runs the same
     * teardown as onDestroy, and unregisters itself before stopping the projection.
     */
    private MediaProjection.Callback mProjectionCallback = new MediaProjection.Callback() {
        @Override
        public void onStop() {
            if (mRecorder != null) {
                stopRecorder();
                if (mVirtualDisplay != null) {
                    mVirtualDisplay.setSurface(null);
                    mVirtualDisplay.release();
                    mVirtualDisplay = null;
                }
                if (mMediaProjection != null) {
                    mMediaProjection.unregisterCallback(mProjectionCallback);
                    mMediaProjection.stop();
                    mMediaProjection = null;
                }
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    stopForeground(true);
                }
                stopSelf();
            }
        }
    };

    /**
     * Enters the foreground with a notification without progress before any command is handled.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        createNupdateNotif(null);
        mMediaProjectionManager = (MediaProjectionManager) getApplicationContext().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
    }

    /**
     * Saves any running recording first, then releases the virtual display before stopping the
     * projection that backs it.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        stopRecorder();
        if (mVirtualDisplay != null) {
            mVirtualDisplay.setSurface(null);
            mVirtualDisplay.release();
            mVirtualDisplay = null;
        }
        if (mMediaProjection != null) {
            mMediaProjection.unregisterCallback(mProjectionCallback);
            mMediaProjection.stop();
            mMediaProjection = null;
        }
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            stopForeground(true);
        }
        stopSelf();
    }

    /**
     * Re-posts the notification on every start so the service is in the foreground before a
     * command runs. A null intent, as delivered after a sticky restart, only shows the
     * notification.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        createNupdateNotif(null);
        if (intent != null) commandAction(intent);
        return START_STICKY;
    }
}
