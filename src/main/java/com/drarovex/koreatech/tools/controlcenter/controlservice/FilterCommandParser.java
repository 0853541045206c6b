/*
 * Reads the command int written by FilterCommandFactory, returning -1 for a null intent or a
 * missing extra.
 */
package com.drarovex.koreatech.tools.controlcenter.controlservice;

import android.content.Intent;

public class FilterCommandParser {
    public int parseCommandFlag(Intent intent){
      if(intent == null) {
        return -1;
      }
      return intent.getIntExtra("ulsan.korea.key.COMMAND",-1);
    }

}
