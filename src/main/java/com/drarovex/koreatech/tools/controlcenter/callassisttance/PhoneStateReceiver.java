/*
 * Reacts to phone-state broadcasts by registering a fresh CustomizedPhoneListener for call state
 * changes, which removes itself again on every state but a new ringing.
 */
package com.drarovex.koreatech.tools.controlcenter.callassisttance;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

public class PhoneStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try{
            TelephonyManager telephony = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            // Any exception from getting the service or registering is dropped, so the broadcast
            // then ends without effect.
            telephony.listen(new CustomizedPhoneListener(context), PhoneStateListener.LISTEN_CALL_STATE);
        }
        catch (Exception ignored){

        }

    }
}
