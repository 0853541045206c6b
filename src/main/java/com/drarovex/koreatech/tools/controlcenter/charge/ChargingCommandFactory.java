/*
 * Builds explicit intents for ChargingService that carry an int command in the extra that
 * ChargingService.parseCommandFlag reads back.
 */
package com.drarovex.koreatech.tools.controlcenter.charge;

import android.content.Context;
import android.content.Intent;

public class ChargingCommandFactory {
  private  Context mContext;

  public ChargingCommandFactory(Context context){
    mContext = context;
  }

  public Intent createCommand(int command){
    Intent intent;
    intent = new Intent(mContext, ChargingService.class);
    // Only STOP changes anything in the service; any other value just starts it or keeps it
    // running.
    intent.putExtra(ChargingService.CHARGE_SERVICE_COMMAND_EXTRAS, command);
    return intent;
  }
}
