/*
 * Follows ChargingService from a boot broadcast to its stop: the broadcast must ask for the
 * service, the test then runs it through one ServiceController, checks the foreground notification
 * title, and sends further start commands with rising start ids. The controller keeps the same
 * service instance across every startCommand call.
 */
package com.drarovex.koreatech.tools.controlcenter.charge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;

import com.drarovex.koreatech.tools.controlcenter.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The charging service, started after boot or from the launcher screen and stopped by STOP. */
@RunWith(RobolectricTestRunner.class)
public class ChargingServiceTest {

    @Test
    public void bootStartsTheServiceWhichShowsItsNotificationUntilStop() {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The boot receiver only asks for the start; Robolectric records it, and the test runs the
        // service itself below.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(ChargingService.class.getName(), start.getComponent().getClassName());

        ServiceController<ChargingService> controller =
                Robolectric.buildService(ChargingService.class, start).create().startCommand(0, 1);
        // The title must be the app_charging_screen string, which shows that startCommand put the
        // service in the foreground.
        Notification notification = shadowOf(controller.get()).getLastForegroundNotification();
        assertEquals(app.getString(R.string.app_charging_screen),
                notification.extras.getString(Notification.EXTRA_TITLE));

        // Anything but STOP, a missing command included, leaves it running.
        controller.withIntent(new Intent(app, ChargingService.class)).startCommand(0, 2);
        assertFalse(shadowOf(controller.get()).isStoppedBySelf());

        // The stop intent comes from ChargingCommandFactory, so this checks the factory's extras
        // together with how the service reads them.
        controller.withIntent(new ChargingCommandFactory(app)
                .createCommand(ChargingService.CHARGE_SERVICE_COMMAND_STOP)).startCommand(0, 3);
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        // A stop ends both the service and its foreground state.
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
    }
}
