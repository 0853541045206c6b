package com.drarovex.koreatech.tools.controlcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManagerGlobal;

import com.drarovex.koreatech.tools.controlcenter.controlservice.ControlService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startButtonAttachesTheHandleOverlay() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                shadowOf(activity).getNextStartedActivity().getAction());

        activity.findViewById(R.id.btnStart).performClick();
        Intent command = shadowOf(activity).getNextStartedService();
        assertEquals(ControlService.COMMAND_ADD_VIEW, command.getIntExtra(ControlService.BUNDLE_KEY_COMMAND, -1));
        Robolectric.buildService(ControlService.class, command).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();

        View handle = null;
        for (View view : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (view.findViewById(R.id.actualView) != null) {
                handle = view;
            }
        }
        assertNotNull("handle window attached", handle);
    }
}
