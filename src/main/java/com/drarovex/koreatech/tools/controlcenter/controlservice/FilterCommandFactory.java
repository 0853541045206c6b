/*
 * Builds explicit intents for ControlService that carry a layout command under the same extra key
 * FilterCommandParser reads.
 */
package com.drarovex.koreatech.tools.controlcenter.controlservice;

import android.content.Context;
import android.content.Intent;

public class FilterCommandFactory {
  private Context mContext;

  public FilterCommandFactory(Context c){
    mContext = c;
  }

  public Intent createCommand(int commandFromLayout) {
    Intent intent = null;
    // A negative command gives null, so callers must check the result before starting the service.
    if(commandFromLayout < 0){

    }
    else {
      intent = new Intent(mContext, ControlService.class);
      intent.putExtra("ulsan.korea.key.COMMAND", commandFromLayout);
    }
    return intent;
  }
}
