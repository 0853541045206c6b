/*
 * Drives ScreenRecordSettingActivity under Robolectric, with the test encoders that
 * Encoders.register installs before each test. Each test opens the activity through open(), which
 * waits for the codec lists. It then changes spinners or the audio switch and lets the main looper
 * run. It reads the outcome from the views, through position(), and from the preferences file that
 * saved() opens. Choices are stored as spinner indexes, so a second open() is expected to show the
 * same indexes. The ad test checks only that setup leaves an interstitial field set and that
 * showing an ad returns.
 */
package com.drarovex.koreatech.tools.controlcenter.screenrecord;

import static com.drarovex.koreatech.tools.controlcenter.TestSupport.idle;
import static com.drarovex.koreatech.tools.controlcenter.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;

import com.drarovex.koreatech.tools.controlcenter.Encoders;
import com.drarovex.koreatech.tools.controlcenter.R;
import com.drarovex.koreatech.tools.controlcenter.TestSupport;
import com.suke.widget.SwitchButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The screen-record settings: encoder lists, checks against the encoder, saved choices, ads. */
@RunWith(RobolectricTestRunner.class)
public class ScreenRecordSettingActivityTest {

    @Before
    public void setUp() {
        Encoders.register();
    }

    /**
     * setup() runs the activity through create, start and resume and makes it visible, but the
     * codec spinners' adapters can still be null afterwards. So the helper waits for both adapters
     * and then idles, so that callers never read empty lists.
     */
    private static ScreenRecordSettingActivity open() throws InterruptedException {
        ActivityController<ScreenRecordSettingActivity> controller =
                Robolectric.buildActivity(ScreenRecordSettingActivity.class).setup().visible();
        ScreenRecordSettingActivity activity = controller.get();
        NamedSpinner videoCodec = activity.findViewById(R.id.video_codec);
        NamedSpinner audioCodec = activity.findViewById(R.id.audio_codec);
        waitFor(() -> videoCodec.getAdapter() != null && audioCodec.getAdapter() != null);
        idle();
        return activity;
    }

    /**
     * The values stored here are list indexes. Tests read them with -1 as the default, so a key
     * that was never written fails the equality checks.
     */
    private static SharedPreferences saved() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(
                ScreenRecordService.DEFAULT_PREF_RECORD_SCREEN, Context.MODE_PRIVATE);
    }

    /**
     * Idling after the programmatic selection lets the activity's own handling run before the
     * caller asserts. That handling checks the choice against the encoder, saves it and may step
     * back.
     */
    private static void choose(ScreenRecordSettingActivity activity, int id, int position) {
        ((NamedSpinner) activity.findViewById(id)).setSelectedPosition(position);
        idle();
    }

    /**
     * Matches items by toString rather than by identity, so a list rebuilt on reopen still
     * matches. It returns -1 when no item matches. If getSelectedItem gives null, item.toString()
     * throws.
     */
    private static int position(ScreenRecordSettingActivity activity, int id) {
        NamedSpinner spinner = activity.findViewById(id);
        Object item = spinner.getSelectedItem();
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            if (spinner.getAdapter().getItem(i).toString().equals(item.toString())) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void encoderListsFillAndEveryChoiceIsSavedAndRestored() throws InterruptedException {
        ScreenRecordSettingActivity activity = open();
        assertEquals(Encoders.AVC, ((NamedSpinner) activity.findViewById(R.id.video_codec)).getSelectedItem());
        assertEquals(Encoders.AAC, ((NamedSpinner) activity.findViewById(R.id.audio_codec)).getSelectedItem());
        // "Default" and the encoder's two profile levels.
        assertEquals(3, ((NamedSpinner) activity.findViewById(R.id.avc_profile)).getAdapter().getCount());
        // 8..320 kbps in steps of 80.
        assertEquals(4, ((NamedSpinner) activity.findViewById(R.id.audio_bitrate)).getAdapter().getCount());

        // Each index chosen here is expected back unchanged under its key below. For example,
        // resolution 1 is read back as 1.
        choose(activity, R.id.resolution, 1);
        choose(activity, R.id.framerate, 1);
        choose(activity, R.id.video_bitrate, 2);
        choose(activity, R.id.avc_profile, 2);
        choose(activity, R.id.sample_rate, 2);
        choose(activity, R.id.audio_channel_count, 1);
        // Turning audio off must hide the whole audio format chooser. The check waits for
        // idleFor(500) first.
        SwitchButton audio = activity.findViewById(R.id.swAudioEnable);
        audio.setChecked(false);
        TestSupport.idleFor(500);
        assertEquals(View.GONE, activity.findViewById(R.id.audio_format_chooser).getVisibility());

        // Each read uses a default that differs from the expected value: -1, or true for the audio
        // flag. A missing key therefore fails the check.
        assertEquals(1, saved().getInt(ScreenRecordService.KEY_DEFAULT_RESOLUTION, -1));
        assertEquals(1, saved().getInt(ScreenRecordService.KEY_DEFAULT_FRAME_RATE, -1));
        assertEquals(2, saved().getInt(ScreenRecordService.KEY_DEFAULT_BIT_RATE, -1));
        assertEquals(2, saved().getInt(ScreenRecordService.KEY_DEFAULT_PROFILE_LEVEL, -1));
        assertEquals(2, saved().getInt(ScreenRecordService.KEY_DEFAULT_AUDIO_SAMPLE_RATE, -1));
        assertEquals(1, saved().getInt(ScreenRecordService.KEY_DEFAULT_AUDIO_CHANNEL_COUNT, -1));
        assertFalse(saved().getBoolean(ScreenRecordService.PRE_KEY_IS_AUDIO_USED, true));

        // A fresh activity reads the same preferences file. Equal indexes show that the saved
        // choices are restored into the spinners.
        ScreenRecordSettingActivity reopened = open();
        TestSupport.idleFor(500);
        assertEquals(1, position(reopened, R.id.resolution));
        assertEquals(1, position(reopened, R.id.framerate));
        assertEquals(2, position(reopened, R.id.video_bitrate));
        assertEquals(2, position(reopened, R.id.avc_profile));
        SwitchButton reopenedAudio = reopened.findViewById(R.id.swAudioEnable);
        assertFalse(reopenedAudio.isChecked());
        assertEquals(View.GONE, reopened.findViewById(R.id.audio_format_chooser).getVisibility());

        // Sample rate and channel count are checked only after audio is back on, when their
        // chooser is visible again.
        reopenedAudio.setChecked(true);
        TestSupport.idleFor(500);
        assertEquals(View.VISIBLE, reopened.findViewById(R.id.audio_format_chooser).getVisibility());
        assertEquals(2, position(reopened, R.id.sample_rate));
        assertEquals(1, position(reopened, R.id.audio_channel_count));
    }

    @Test
    public void aSecondAudioEncoderIsChosenAndSaved() throws InterruptedException {
        // Registered before open() so that the audio codec list holds two entries and position 1
        // exists.
        Encoders.registerAac("test.aac.encoder2");
        ScreenRecordSettingActivity activity = open();
        ((NamedSpinner) activity.findViewById(R.id.audio_codec)).setSelectedPosition(1);
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Runs main-looper tasks one at a time, at most 200. If the selection kept posting new
        // work, the loop would end and the assertion below would fail instead of the test hanging.
        for (int i = 0; i < 200 && !looper.isIdle(); i++) {
            looper.runOneTask();
        }
        assertTrue("the choice settles", looper.isIdle());
        assertEquals("test.aac.encoder2", ((NamedSpinner) activity.findViewById(R.id.audio_codec)).getSelectedItem());
        // The encoder is saved as its list index, 1, not as its name.
        assertEquals(1, saved().getInt(ScreenRecordService.KEY_DEFAULT_AUDIO, -1));
    }

    @Test
    public void choicesTheEncoderCannotDoAreRefusedAndStepBack() throws InterruptedException {
        ScreenRecordSettingActivity activity = open();
        // 1920x1080 is beyond the encoder's 1280 px.
        choose(activity, R.id.resolution, 3);
        // A refused choice shows a toast and steps the spinner back one place, from 3 to 2. The
        // saved value is that stepped-back index.
        idle();
        assertEquals(activity.getString(R.string.does_not_support), ShadowToast.getTextOfLatestToast());
        assertEquals(2, position(activity, R.id.resolution));
        assertEquals(2, saved().getInt(ScreenRecordService.KEY_DEFAULT_RESOLUTION, -1));

        // Reset so that the next toast read comes from the frame-rate step, not the resolution
        // one.
        ShadowToast.reset();
        // 60 fps is beyond its 30.
        choose(activity, R.id.framerate, 3);
        idle();
        // Frame-rate and bit-rate refusals show record_error, where a refused resolution shows
        // does_not_support.
        assertEquals(activity.getString(R.string.record_error), ShadowToast.getTextOfLatestToast());
        assertEquals(2, position(activity, R.id.framerate));

        ShadowToast.reset();
        // 8000 kbps is beyond its 4 Mbps; 4000 kbps is not.
        choose(activity, R.id.video_bitrate, 4);
        idle();
        assertEquals(activity.getString(R.string.record_error), ShadowToast.getTextOfLatestToast());
        assertEquals(3, position(activity, R.id.video_bitrate));
        // The bit rate steps back from 4 to 3, and 3 is what gets saved.
        assertEquals(3, saved().getInt(ScreenRecordService.KEY_DEFAULT_BIT_RATE, -1));
    }

    @Test
    public void withoutAFacebookAdTheOtherNetworksAreSetUp() throws InterruptedException {
        ScreenRecordSettingActivity activity = open();
        // The private field is read by its name, so renaming mInterstitialAd in the activity
        // breaks this test. No ad network serves an ad in these runs, and showAdsRandom must still
        // return without throwing.
        assertNotNull(ReflectionHelpers.getField(activity, "mInterstitialAd"));
        activity.showAdsRandom();
    }
}
