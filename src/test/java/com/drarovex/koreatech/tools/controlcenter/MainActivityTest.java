/*
 * Drives MainActivity under Robolectric through its buttons and checks what each one sends: the
 * command extra on service intents, the activities started, the overlay window that ControlService
 * adds and the values written for TouchRepositoryImpl and shared preferences. Each test builds a
 * new activity. Robolectric records started activities and services in order, and each
 * getNextStarted call takes and removes the oldest unread one, so a test must drain earlier starts
 * before checking a later one.
 */
package com.drarovex.koreatech.tools.controlcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.drarovex.koreatech.tools.controlcenter.charge.ChargingService;
import com.drarovex.koreatech.tools.controlcenter.controlservice.ControlService;
import com.drarovex.koreatech.tools.controlcenter.controlsettings.CustomizedControlActivity;
import com.drarovex.koreatech.tools.controlcenter.controlsettings.MusicAppChoosenActivity;
import com.drarovex.koreatech.tools.controlcenter.customviews.TouchRepositoryImpl;
import com.drarovex.koreatech.tools.controlcenter.screenrecord.ScreenRecordSettingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startButtonAttachesTheHandleOverlay() {
        // Phone-state permission is granted and overlays are not allowed, so the first screen the
        // activity starts is the overlay permission settings.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                shadowOf(activity).getNextStartedActivity().getAction());

        activity.findViewById(R.id.btnStart).performClick();
        Intent command = shadowOf(activity).getNextStartedService();
        assertEquals(ControlService.COMMAND_ADD_VIEW, command.getIntExtra(ControlService.BUNDLE_KEY_COMMAND, -1));
        // Robolectric only records the startService call, so the test builds the service itself
        // and hands it the same intent with flags 0 and start id 1.
        Robolectric.buildService(ControlService.class, command).create().startCommand(0, 1);
        // Runs what the service posted to the main looper before the window list is searched.
        shadowOf(Looper.getMainLooper()).idle();

        View handle = null;
        // The handle is the window whose tree holds actualView; the loop keeps the last such
        // window.
        for (View view : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (view.findViewById(R.id.actualView) != null) {
                handle = view;
            }
        }
        assertNotNull("handle window attached", handle);
    }

    /**
     * Clicks the button and returns the command extra of the service it started, or -1 when the
     * extra is missing, so a missing command fails the comparison.
     */
    private static int command(MainActivity activity, int buttonId) {
        activity.findViewById(buttonId).performClick();
        return shadowOf(activity).getNextStartedService().getIntExtra(ControlService.BUNDLE_KEY_COMMAND, -1);
    }

    @Test
    public void controlsMoveAndStyleTheHandleAndWriteWhatThePanelReads() {
        // Overlays are allowed here, so only the phone-state permission is asked for.
        ShadowSettings.setCanDrawOverlays(true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(Manifest.permission.READ_PHONE_STATE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Robolectric reports the permission request as a started activity; taking it off the
        // queue lets the next check see only later starts.
        shadowOf(activity).getNextStartedActivity(); // the phone-state permission dialog
        assertNull("no other permission screen once overlays are allowed", shadowOf(activity).getNextStartedActivity());

        assertEquals(ControlService.COMMAND_CHANGE_HANDLER_POS_LEFT, command(activity, R.id.btnLeft));
        assertEquals(ControlService.COMMAND_CHANGE_HANDLER_POS_RIGHT, command(activity, R.id.btnRight));
        assertEquals(ControlService.COMMAND_CHANGE_HANDLER_POS_BOTTOM, command(activity, R.id.btnBottom));

        ((SeekBar) activity.findViewById(R.id.sbWidth)).setProgress(20);
        ((SeekBar) activity.findViewById(R.id.sbHeight)).setProgress(300);
        ((SeekBar) activity.findViewById(R.id.sbTransparency)).setProgress(50);
        ((EditText) activity.findViewById(R.id.etColor)).setText("#FF0000");
        // The repository is made after the click and reads back width 20, height 300 and
        // transparency 50, and "#FF0000" comes back as Color.RED, so the apply button must have
        // saved the fields before or while sending the refresh.
        assertEquals(ControlService.COMMAND_REFRESH_HANDLER, command(activity, R.id.btnApplyHandle));
        TouchRepositoryImpl repository = new TouchRepositoryImpl();
        assertEquals(20, repository.getGestureWidth());
        assertEquals(300, repository.getGestureHeight());
        assertEquals(50, repository.getGestureTransparent());
        assertEquals(Color.RED, repository.getGestureColor());

        ((CheckBox) activity.findViewById(R.id.cbTurnOn)).performClick();
        ((CheckBox) activity.findViewById(R.id.cbVibration)).performClick();
        ((Spinner) activity.findViewById(R.id.spBackground)).setSelection(3);
        ((EditText) activity.findViewById(R.id.etBgLink)).setText("https://example.org/bg.png");
        activity.findViewById(R.id.btnSaveBackground).performClick();
        // The preference file name and key prefix must match the ones the app writes; the defaults
        // in the turn.on, vibration.enable, control.bg and control.bg.link checks differ from the
        // expected values, so a key never written fails those checks.
        SharedPreferences prefs = activity.getSharedPreferences(
                "com.drarovex.androidtools.colorfulphonecall.defaultvalues", Context.MODE_PRIVATE);
        String key = "com.drarovex.androidtools.controlcenter.";
        assertFalse(prefs.getBoolean(key + "turn.on", true));
        assertFalse(prefs.getBoolean(key + "vibration.enable", true));
        assertTrue(prefs.getBoolean(key + "hide.full.enable", true));
        assertEquals(3, prefs.getInt(key + "control.bg", 0));
        assertEquals("https://example.org/bg.png", prefs.getString(key + "control.bg.link", ""));
    }

    @Test
    public void chargingAndSettingsButtonsStartTheirComponents() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Takes the permission screen started at launch off the queue so the button checks below
        // see only their own starts.
        shadowOf(activity).getNextStartedActivity();
        activity.findViewById(R.id.btnChargingStart).performClick();
        Intent start = shadowOf(activity).getNextStartedService();
        // The start intent names ChargingService explicitly, not through an action.
        assertEquals(ChargingService.class.getName(), start.getComponent().getClassName());
        assertEquals(ChargingService.CHARGE_SERVICE_COMMAND_START,
                start.getIntExtra(ChargingService.CHARGE_SERVICE_COMMAND_EXTRAS, -1));
        activity.findViewById(R.id.btnChargingStop).performClick();
        assertEquals(ChargingService.CHARGE_SERVICE_COMMAND_STOP, shadowOf(activity).getNextStartedService()
                .getIntExtra(ChargingService.CHARGE_SERVICE_COMMAND_EXTRAS, -1));

        // Buttons and the screens they open are paired by index in the two arrays.
        int[] buttons = {R.id.btnCustomize, R.id.btnMusicApp, R.id.btnRecordSettings};
        Class<?>[] screens = {CustomizedControlActivity.class, MusicAppChoosenActivity.class,
                ScreenRecordSettingActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            activity.findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
