/*
 * Drives the screenshot flow through TakeScreenShotActivity and ControlService under Robolectric.
 * The activity asks for capture consent, and on a granted result it starts ControlService with the
 * capture command. The capture ends with a broadcast naming the saved PNG, after which the
 * activity shows a preview and later finishes. Robolectric only records started services, so each
 * test builds ControlService itself from the intent the activity recorded. It then moves the
 * main-looper clock forward with idleFor so the delayed steps run. The cases cover success,
 * refused consent, and a folder that cannot be written.
 */
package com.drarovex.koreatech.tools.controlcenter.controlservice;

import static com.drarovex.koreatech.tools.controlcenter.TestSupport.idle;
import static com.drarovex.koreatech.tools.controlcenter.TestSupport.idleFor;
import static com.drarovex.koreatech.tools.controlcenter.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.View;

import com.drarovex.koreatech.tools.controlcenter.FakeMediaStore;
import com.drarovex.koreatech.tools.controlcenter.R;
import com.drarovex.koreatech.tools.controlcenter.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Screenshot: consent, capture in ControlService, saved PNG, finish.capture, preview, finish. */
@RunWith(RobolectricTestRunner.class)
public class TakeScreenShotActivityTest {
    /**
     * Paths from the CapturedFileUrl extra of each finish-capture broadcast; its size counts how
     * many captures completed.
     */
    private final List<String> captured = new ArrayList<>();

    @Before
    public void setUp() {
        TestSupport.resetLocalBroadcasts();
    }

    /**
     * Takes the next activity started for a result, which is the consent request, and removes it
     * from the shadow's queue, so it is called once per activity.
     */
    private static Intent consent(Activity activity) {
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertNotNull("asks for capture consent", request);
        return request;
    }

    @Test
    public void grantedConsentSavesOnePngOfTheScreenAndPreviewsIt() throws Exception {
        // media.rows and media.files are read below to check the gallery copy of the screenshot.
        FakeMediaStore media = FakeMediaStore.install();
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // Gives the activity an accelerometer to listen to; the listener count of 1 below depends
        // on this sensor being present.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        ActivityController<TakeScreenShotActivity> controller = Robolectric.buildActivity(TakeScreenShotActivity.class).setup();
        TakeScreenShotActivity activity = controller.get();
        assertEquals("the orientation listener", 1, shadowOf(sensors).getListeners().size());
        // Consent is granted with an empty data intent, which is enough for the service to start
        // capturing.
        shadowOf(activity).receiveResult(consent(activity), Activity.RESULT_OK, new Intent());

        Intent command = shadowOf(activity).getNextStartedService();
        // The -1 default makes an intent without the command extra fail the check.
        assertEquals(ControlService.COMMAND_CAPTURE_SCR, command.getIntExtra(ControlService.BUNDLE_KEY_COMMAND, -1));
        // The finish-capture broadcast goes through the application context rather than
        // LocalBroadcastManager, so the receiver is registered there as not exported.
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                captured.add(intent.getStringExtra("CapturedFileUrl"));
            }
        }, new IntentFilter(TakeScreenShotActivity.BROADCAST_ACTION_FINISH_CAPTURE), Context.RECEIVER_NOT_EXPORTED);
        // Start flags 0 and start id 1, as the system would pass for a first start.
        Robolectric.buildService(ControlService.class, command).create().startCommand(0, 1);
        // 600 ms of looper time lets the delayed capture steps run; idle() then drains whatever
        // they posted.
        idleFor(600);
        idle();

        assertEquals(1, captured.size());
        File png = new File(captured.get(0));
        assertTrue(png.getParentFile().getPath().endsWith("MagiController ScreenShots"));
        // The PNG must match the display metrics exactly, and pixel (0, 0) is black because
        // nothing is drawn on the mirrored screen.
        Bitmap saved = BitmapFactory.decodeFile(png.getPath());
        DisplayMetrics screen = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics();
        assertEquals(screen.widthPixels, saved.getWidth());
        assertEquals(screen.heightPixels, saved.getHeight());
        assertEquals("the mirrored screen", Color.BLACK, saved.getPixel(0, 0));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.previewImage).getVisibility());

        // Polls until the single gallery row exists and IS_PENDING reads 0, meaning the insert has
        // finished; Integer.valueOf(0).equals also treats a missing value as not done.
        waitFor(() -> media.rows.size() == 1
                && Integer.valueOf(0).equals(media.rows.get(0).getAsInteger(MediaStore.MediaColumns.IS_PENDING)));
        assertEquals("image/png", media.rows.get(0).getAsString(MediaStore.MediaColumns.MIME_TYPE));
        // The gallery copy has the same byte length as the private PNG.
        assertEquals(png.length(), media.files.get(0).length());

        // One more second of looper time ends the preview: the activity finishes and the private
        // PNG is deleted.
        idleFor(1000);
        assertTrue(activity.isFinishing());
        assertFalse("the private copy is removed after the preview", png.exists());
        controller.destroy();
        // Destroying the activity must unregister its orientation listener.
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
    }

    @Test
    public void refusedConsentTellsTheUserAndFinishes() {
        TakeScreenShotActivity activity = Robolectric.buildActivity(TakeScreenShotActivity.class).setup().get();
        // A cancelled result with null data shows the no-permission toast, finishes, and starts no
        // service.
        shadowOf(activity).receiveResult(consent(activity), Activity.RESULT_CANCELED, null);
        assertEquals(activity.getString(R.string.no_record_permission), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedService());
    }

    @Test
    public void aScreenshotThatCannotBeSavedSaysSoAndStillEndsTheScreen() throws Exception {
        // A file stands where the screenshot folder belongs, so the PNG cannot be written.
        File folder = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                TakeScreenShotActivity.MAGIC_CONTROLLER_FOLDER);
        // createNewFile returns true only if nothing existed at that path, so the folder is known
        // to be blocked by a plain file.
        assertTrue(folder.createNewFile());
        TakeScreenShotActivity activity = Robolectric.buildActivity(TakeScreenShotActivity.class).setup().get();
        shadowOf(activity).receiveResult(consent(activity), Activity.RESULT_OK, new Intent());
        Robolectric.buildService(ControlService.class, shadowOf(activity).getNextStartedService()).create().startCommand(0, 1);
        idleFor(600);
        idle();
        // The failed save shows the record_error toast; 400 ms more of looper time is still needed
        // before the activity is finishing.
        assertEquals(activity.getString(R.string.record_error), ShadowToast.getTextOfLatestToast());
        idleFor(400);
        assertTrue(activity.isFinishing());
    }
}
