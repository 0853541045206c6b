package com.drarovex.koreatech.tools.controlcenter.controlservice;

import static com.drarovex.koreatech.tools.controlcenter.TestSupport.idle;
import static com.drarovex.koreatech.tools.controlcenter.TestSupport.idleFor;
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
import android.view.View;

import com.drarovex.koreatech.tools.controlcenter.R;
import com.drarovex.koreatech.tools.controlcenter.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Screenshot: consent, capture handed to ControlService, finish.capture, preview, finish. */
@RunWith(RobolectricTestRunner.class)
// In native graphics mode ImageReader.acquireLatestImage never returns on SDK 35 (Robolectric
// 4.18.1), so the capture runs with legacy graphics, whose bitmaps hold no real pixels.
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class TakeScreenShotActivityTest {
    private final java.util.List<String> captured = new java.util.ArrayList<>();

    @Before
    public void setUp() {
        TestSupport.resetLocalBroadcasts();
    }

    private Intent consent(Activity activity) {
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertNotNull("asks for capture consent", request);
        return request;
    }

    @Test
    public void grantedConsentHandsTheCaptureToControlService() {
        TakeScreenShotActivity activity = Robolectric.buildActivity(TakeScreenShotActivity.class).setup().get();
        shadowOf(activity).receiveResult(consent(activity), Activity.RESULT_OK, new Intent());

        Intent command = shadowOf(activity).getNextStartedService();
        assertEquals(ControlService.COMMAND_CAPTURE_SCR, command.getIntExtra(ControlService.BUNDLE_KEY_COMMAND, -1));
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                captured.add(intent.getStringExtra("CapturedFileUrl"));
            }
        }, new IntentFilter(TakeScreenShotActivity.BROADCAST_ACTION_FINISH_CAPTURE), Context.RECEIVER_NOT_EXPORTED);
        Robolectric.buildService(ControlService.class, command).create().startCommand(0, 1);
        idleFor(600);
        idle();

        // The projection mirrored the screen into the service's ImageReader. Robolectric's images
        // carry no pixel planes, so the service takes its failure path: finish.capture, no path.
        assertEquals(1, captured.size());
        assertNull(captured.get(0));
        idleFor(400);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aFinishedCaptureIsPreviewedThenRemoved() throws Exception {
        TakeScreenShotActivity activity = Robolectric.buildActivity(TakeScreenShotActivity.class).setup().get();
        shadowOf(activity).receiveResult(consent(activity), Activity.RESULT_OK, new Intent());
        File png = File.createTempFile("shot", ".png");
        activity.sendBroadcast(new Intent(TakeScreenShotActivity.BROADCAST_ACTION_FINISH_CAPTURE)
                .putExtra("CapturedFileUrl", png.getPath()));
        idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.previewImage).getVisibility());
        idleFor(600);
        assertTrue(activity.isFinishing());
        assertFalse("the private copy is removed after the preview", png.exists());
    }

    @Test
    public void refusedConsentTellsTheUserAndFinishes() {
        TakeScreenShotActivity activity = Robolectric.buildActivity(TakeScreenShotActivity.class).setup().get();
        shadowOf(activity).receiveResult(consent(activity), Activity.RESULT_CANCELED, null);
        assertEquals(activity.getString(R.string.no_record_permission), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        assertEquals(null, shadowOf(activity).getNextStartedService());
    }
}
