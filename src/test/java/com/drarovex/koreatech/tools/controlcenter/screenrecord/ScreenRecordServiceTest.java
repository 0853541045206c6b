/*
 * Exercises screen recording end to end. ScreenRecordDummyActivity obtains permissions and
 * projection consent and starts ScreenRecordService, which turns saved spinner positions into
 * video and audio encoder configs and runs a ScreenRecorder that writes an MP4. The service
 * reports elapsed time in its foreground notification, and on stop the recording lands in the
 * media store and a local ControlService.ACTION_STOP broadcast goes out. setUp registers test
 * encoders, a fake media store, granted permissions, a timed silent microphone and a counter for
 * stop broadcasts; tearDown destroys any started service. Private fields such as mRecorder,
 * mMediaProjection, mVideoConfig and mAudioConfig are read by reflection, so renaming them breaks
 * these tests.
 */
package com.drarovex.koreatech.tools.controlcenter.screenrecord;

import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static com.drarovex.koreatech.tools.controlcenter.TestSupport.idle;
import static com.drarovex.koreatech.tools.controlcenter.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.drarovex.koreatech.tools.controlcenter.Encoders;
import com.drarovex.koreatech.tools.controlcenter.FakeMediaStore;
import com.drarovex.koreatech.tools.controlcenter.R;
import com.drarovex.koreatech.tools.controlcenter.TestSupport;
import com.drarovex.koreatech.tools.controlcenter.controlservice.ControlService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;

/** Screen recording: consent, encoder lookup, configs from the settings, recorder, stop, save. */
@RunWith(RobolectricTestRunner.class)
public class ScreenRecordServiceTest {
    private Application app;
    private FakeMediaStore media;
    /**
     * Set only by tests that start the service; tearDown destroys it when set.
     */
    private ServiceController<ScreenRecordService> controller;
    /**
     * Counts ACTION_STOP broadcasts; the refused-consent test expects exact totals of 1 and then
     * 2.
     */
    private int stops;
    /**
     * Written on whichever thread reads the microphone while the test thread polls it, hence the
     * atomic counter.
     */
    private final AtomicLong micBytes = new AtomicLong();

    @Before
    public void setUp() {
        TestSupport.resetLocalBroadcasts();
        app = RuntimeEnvironment.getApplication();
        // Makes an encoder named Encoders.AVC findable, as encoderLookupAndProfileNames checks.
        Encoders.register();
        media = FakeMediaStore.install();
        // With both permissions granted, the helper screen goes straight to the consent request;
        // the refused test denies RECORD_AUDIO to take the other path.
        shadowOf(app).grantPermissions(RECORD_AUDIO, WRITE_EXTERNAL_STORAGE);
        // The microphone gives 10 ms of silence every 10 ms.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                try {
                    // The sleep paces reads at about one per 10 ms; an interrupt returns 0 bytes
                    // so a reader being shut down is not held.
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    return 0;
                }
                // At most 882 bytes per read, about 100 reads a second, gives 88200 bytes per
                // second, the rate the stop test counts against.
                int read = Math.min(sizeInBytes, 882);
                micBytes.addAndGet(read);
                return read;
            }
        });
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                stops++;
            }
        }, new IntentFilter(ControlService.ACTION_STOP));
    }

    @After
    public void tearDown() {
        if (controller != null) {
            // Destroying the service ends a recording a test left running so it cannot affect the
            // next test.
            controller.destroy();
        }
    }

    private SharedPreferences settings() {
        return app.getSharedPreferences(ScreenRecordService.DEFAULT_PREF_RECORD_SCREEN, Context.MODE_PRIVATE);
    }

    /** The record button's helper screen, with consent given; returns what it starts. */
    private Intent consentToRecord() {
        ScreenRecordDummyActivity activity = Robolectric.buildActivity(ScreenRecordDummyActivity.class).setup().get();
        // Answers the consent request with RESULT_OK; the helper must then finish and leave the
        // service intent it started, which the caller builds the service from.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent());
        assertTrue(activity.isFinishing());
        return shadowOf(activity).getNextStartedService();
    }

    private String progress() {
        Notification notification = shadowOf(controller.get()).getLastForegroundNotification();
        // The elapsed time is the notification's summary text; null when the notification has
        // none.
        CharSequence summary = notification.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT);
        return summary == null ? null : summary.toString();
    }

    /** Starts through the helper screen and waits for the notification to show progress. */
    private ScreenRecorder startRecording(String progress) throws InterruptedException {
        // Start id 1 for the first start; the stop test later uses start id 2 for the stop intent.
        controller = Robolectric.buildService(ScreenRecordService.class, consentToRecord()).create().startCommand(0, 1);
        // Polls until the summary shows the expected text, which is "00:00" in portrait and "0" in
        // the landscape test.
        waitFor(() -> progress.equals(progress()));
        return ReflectionHelpers.getField(controller.get(), "mRecorder");
    }

    @Test
    public void stopFromTheNotificationSavesTheRecordingToTheGallery() throws Exception {
        // The recorder's saved path is fixed as soon as recording starts, before anything is
        // written.
        ScreenRecorder recorder = startRecording("00:00");
        File file = new File(recorder.getSavedPath());
        assertTrue(file.getName().startsWith("MagiController_Record-"));
        // The name ends in width x height; with no saved settings in portrait that is 360x640.
        assertTrue("default resolution, portrait", file.getName().endsWith("-360x640.mp4"));
        // While the main thread sleeps the screen sends no frames, so the progress comes from the
        // microphone's time stamps: after 1.2 s of audio (44100 Hz, mono) it shows "00:01".
        while (micBytes.get() < 88200 * 6 / 5) {
            Thread.sleep(10);
        }
        // idle() delivers the pending notification update, which rounds 1.2 s down to "00:01".
        idle();
        assertEquals("00:01", progress());
        // Ten rounds of 33 ms looper time plus 33 ms real time let screen frames and microphone
        // audio both advance for about a third of a second.
        for (int i = 0; i < 10; i++) {
            TestSupport.idleFor(33);
            Thread.sleep(33);
        }

        Notification notification = shadowOf(controller.get()).getLastForegroundNotification();
        // The first notification action's PendingIntent holds the stop intent, which is delivered
        // as a second start command.
        Intent stop = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        controller.withIntent(stop).startCommand(0, 2);
        idle();

        // Polls until the single gallery row exists and IS_PENDING is 0, meaning the copy has
        // finished.
        waitFor(() -> media.rows.size() == 1
                && Integer.valueOf(0).equals(media.rows.get(0).getAsInteger(MediaStore.MediaColumns.IS_PENDING)));
        assertEquals("video/mp4", media.rows.get(0).getAsString(MediaStore.MediaColumns.MIME_TYPE));
        // The silent microphone writes zeros; each frame of the screen (black, no window on it) is
        // 360x640 opaque RGBA pixels, each with one 0xFF byte.
        long opaque = 0;
        for (byte b : Files.readAllBytes(media.files.get(0).toPath())) {
            opaque += b == (byte) 0xFF ? 1 : 0;
        }
        // Two full frames need at least 2 * 360 * 640 = 460800 bytes of 0xFF.
        assertTrue("video frames of the screen were written", opaque >= 2 * 360 * 640);
        // Each frame byte of 0xFF comes with three other pixel bytes, so frames alone account for
        // about four bytes per counted 0xFF; a longer file must also hold the microphone's zeros.
        assertTrue("microphone audio was written", media.files.get(0).length() > opaque * 4);
        // The private recording is deleted once the gallery copy is done.
        waitFor(() -> !file.exists());
        assertTrue(stops > 0);
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }

    @Test
    public void theProjectionEndingStopsAndSavesTheRecording() throws InterruptedException {
        startRecording("00:00");
        MediaProjection projection = ReflectionHelpers.getField(controller.get(), "mMediaProjection");
        // Ending the projection directly, not through the notification, must give the same stop
        // broadcast, stopSelf, cleared recorder and gallery row.
        projection.stop();
        idle();
        assertTrue(stops > 0);
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        assertNull(ReflectionHelpers.getField(controller.get(), "mRecorder"));
        waitFor(() -> media.rows.size() == 1);
    }

    @Test
    public void withoutAFolderToSaveInItSaysSoAndEnds() throws Exception {
        // A file stands where the Movies folder belongs, so the recordings folder cannot be made.
        File movies = app.getExternalFilesDir(Environment.DIRECTORY_MOVIES);
        // getExternalFilesDir made an empty folder, so delete succeeds, and a plain file takes its
        // place at the same path.
        assertTrue(movies.delete());
        assertTrue(new File(movies.getPath()).createNewFile());
        controller = Robolectric.buildService(ScreenRecordService.class, consentToRecord()).create().startCommand(0, 1);
        // The service stops itself with the record_error toast and never keeps a recorder.
        waitFor(() -> shadowOf(controller.get()).isStoppedBySelf());
        assertEquals(app.getString(R.string.record_error), ShadowToast.getTextOfLatestToast());
        assertNull(ReflectionHelpers.getField(controller.get(), "mRecorder"));
    }

    @Test
    public void savedSettingsBecomeTheRecorderConfigs() throws InterruptedException {
        // Spinner positions, not values; the assertions below pin down what each position becomes.
        settings().edit()
                .putInt(ScreenRecordService.KEY_DEFAULT_RESOLUTION, 2)
                .putInt(ScreenRecordService.KEY_DEFAULT_BIT_RATE, 1)
                .putInt(ScreenRecordService.KEY_DEFAULT_FRAME_RATE, 2)
                .putInt(ScreenRecordService.KEY_DEFAULT_FRAME_INTERVAL, 3)
                .putInt(ScreenRecordService.KEY_DEFAULT_PROFILE_LEVEL, 2)
                .putInt(ScreenRecordService.KEY_DEFAULT_AUDIO_BIT_RATE, 2)
                .putInt(ScreenRecordService.KEY_DEFAULT_AUDIO_SAMPLE_RATE, 0)
                .putInt(ScreenRecordService.KEY_DEFAULT_AUDIO_CHANNEL_COUNT, 1)
                .putInt(ScreenRecordService.KEY_DEFAULT_AUDIO_PROFILE, 1)
                .commit();
        ScreenRecorder recorder = startRecording("00:00");
        VideoEncodeConfig video = ReflectionHelpers.getField(recorder, "mVideoConfig");
        AudioEncodeConfig audio = ReflectionHelpers.getField(recorder, "mAudioConfig");

        // "1280x720" in portrait is 720 wide.
        assertEquals(720, video.width);
        assertEquals(1280, video.height);
        assertEquals(1200 * 1000, video.bitrate);
        assertEquals(30, video.framerate);
        assertEquals(10, video.iframeInterval);
        // Position 0 of the profile spinner is "Default"; position 2 is the codec's second level.
        assertEquals(MediaCodecInfo.CodecProfileLevel.AVCProfileHigh, video.codecProfileLevel.profile);
        // The config names the only AVC encoder that setUp registered.
        assertEquals(Encoders.AVC, video.baseConfig.codecName);

        // 8..320 kbps gives 80, 160, 240, 320.
        assertEquals(240000, audio.bitRate);
        assertEquals("position 0 prefers 44100 Hz", 44100, audio.sampleRate);
        assertEquals(2, audio.channelCount);
        assertEquals(MediaCodecInfo.CodecProfileLevel.AACObjectLC, audio.profile);
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeKeepsTheResolutionAsWrittenAndAudioCanBeOff() throws InterruptedException {
        // The same resolution position as the previous test, but in landscape, with the audio flag
        // turned off.
        settings().edit().putInt(ScreenRecordService.KEY_DEFAULT_RESOLUTION, 2)
                .putBoolean(ScreenRecordService.PRE_KEY_IS_AUDIO_USED, false).commit();
        ScreenRecorder recorder = startRecording("0");
        // In landscape the size keeps its written order, 1280x720.
        assertTrue(recorder.getSavedPath().endsWith("-1280x720.mp4"));
        assertNull("audio off records video only", ReflectionHelpers.getField(recorder, "mAudioConfig"));
    }

    @Test
    public void refusedConsentOrPermissionsRecordNothing() {
        ScreenRecordDummyActivity activity = Robolectric.buildActivity(ScreenRecordDummyActivity.class).setup().get();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Cancelled consent shows the no-permission toast and sends exactly one stop broadcast so
        // the record button resets, without starting the service.
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals(app.getString(R.string.no_record_permission), ShadowToast.getTextOfLatestToast());
        assertEquals("the record button is reset", 1, stops);
        assertNull(shadowOf(activity).getNextStartedService());

        // With the microphone denied, a new helper screen asks for RECORD_AUDIO before asking for
        // consent.
        shadowOf(app).denyPermissions(RECORD_AUDIO);
        activity = Robolectric.buildActivity(ScreenRecordDummyActivity.class).setup().get();
        assertEquals(RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Removes the permission screen from the queue of started activities, so the final null
        // check concerns only the consent request.
        shadowOf(activity).getNextStartedActivityForResult(); // the permission screen
        // A denied result finishes the helper, sends the second stop broadcast and never asks for
        // consent.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[]{RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_DENIED});
        idle();
        assertTrue(activity.isFinishing());
        assertEquals(2, stops);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void encoderLookupAndProfileNames() {
        // A decoder of the same type is added, so the lookup must skip non-encoders and return
        // only the one registered encoder.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName("test.avc.decoder").setIsEncoder(false)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat("video/avc", 64, 64))
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface}).build())
                .build());
        MediaCodecInfo[] avc = Utils.findEncodersByType("video/avc");
        assertEquals(1, avc.length);
        assertEquals(Encoders.AVC, avc[0].getName());
        assertEquals(0, Utils.findEncodersByType("video/hevc").length);

        MediaCodecInfo.CodecProfileLevel high = new MediaCodecInfo.CodecProfileLevel();
        high.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;
        high.level = MediaCodecInfo.CodecProfileLevel.AVCLevel41;
        // Names are the profile and level constant names joined with a dash, and toProfileLevel
        // parses them back.
        String name = Utils.avcProfileLevelToString(high);
        assertEquals("AVCProfileHigh-AVCLevel41", name);
        assertEquals(high.level, Utils.toProfileLevel(name).level);
        // "Default" and null both mean no profile level, so the encoder's own choice applies.
        assertNull(Utils.toProfileLevel("Default"));
        assertNull(Utils.toProfileLevel(null));
        // The AAC profile names start with AACObjectMain, contain no AVC names, and toProfileLevel
        // turns an AAC name into its profile field.
        assertEquals("AACObjectMain", Utils.aacProfiles()[0]);
        assertEquals(MediaCodecInfo.CodecProfileLevel.AACObjectLC, Utils.toProfileLevel("AACObjectLC").profile);
        assertFalse(Arrays.asList(Utils.aacProfiles()).contains("AVCProfileHigh"));
    }
}
