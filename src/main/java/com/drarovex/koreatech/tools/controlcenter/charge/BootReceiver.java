/*
 * Starts ChargingService as a foreground service on each broadcast received, with a start command
 * built by ChargingCommandFactory.
 */
package com.drarovex.koreatech.tools.controlcenter.charge;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

public class BootReceiver extends BroadcastReceiver {

  /**
   * Starts ChargingService after the phone has booted.
   */
  @Override
  public void onReceive(final Context context, final Intent intent) {
    // On API 26 and above the service must call startForeground soon after, which ChargingService
    // does from onCreate through refreshForegroundNotification.
    ContextCompat.startForegroundService(context, new ChargingCommandFactory(context)
        .createCommand(ChargingService.CHARGE_SERVICE_COMMAND_START));
  }
}
