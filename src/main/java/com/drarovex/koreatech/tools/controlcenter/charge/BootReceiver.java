package com.drarovex.koreatech.tools.controlcenter.charge;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {

  /**
   * Receiving the broadcast has no effect, since the handler body is empty.
   */
  @Override
  public void onReceive(final Context context, final Intent intent) {
  }
}
