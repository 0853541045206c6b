/*
 * Follows call state changes and keeps a small record of the current call: whether it is incoming,
 * when it started and, for a ringing call, the caller's number. PhoneStateReceiver builds a new
 * listener on every phone-state broadcast, so the record lives in static fields shared by all
 * instances. A listener takes itself off the TelephonyManager on every report except a change to
 * ringing.
 */
package com.drarovex.koreatech.tools.controlcenter.callassisttance;

import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import java.util.Date;

public class CustomizedPhoneListener extends PhoneStateListener {

    /**
     * Starts at idle, so the first ringing or off-hook report counts as a change; it is written
     * only at the end of onCallStateChanged, so every case compares against the previous state.
     */
    private static int lastState = TelephonyManager.CALL_STATE_IDLE;
    private static Date callStartTime;
    private static boolean isIncoming;
    private static String savedNumber;

    Context appContext;

    public CustomizedPhoneListener(Context c) {
        appContext = c;
    }

    private void unRegisterPhoneListener(){
        try{
            TelephonyManager telephony = (TelephonyManager)appContext.getSystemService(Context.TELEPHONY_SERVICE);
            telephony.listen(this,PhoneStateListener.LISTEN_NONE);
        }catch (Exception ignored){

        }
    }

    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
        super.onCallStateChanged(state, incomingNumber);
        // A repeated report of the same state is ignored, so the cases below only run on a real
        // transition. The listener is dropped then, as the next broadcast registers a new one.
        if (lastState == state) {
            unRegisterPhoneListener();
            return;
        }
        SharedPreferences prefs = appContext.getSharedPreferences("com.drarovex.androidtools.colorfulphonecall.defaultvalues", Context.MODE_PRIVATE);
        boolean isTurnOn = prefs.getBoolean("com.drarovex.androidtools.controlcenter.assistant.turn.on", true);

        switch (state) {
            case TelephonyManager.CALL_STATE_RINGING: {
                isIncoming = true;
                callStartTime = new Date();
                savedNumber = incomingNumber;

                break;
            }
            case TelephonyManager.CALL_STATE_OFFHOOK: {
                unRegisterPhoneListener();
                // Off-hook right after ringing means the call was answered; the incoming flag,
                // number and ringing start time are kept as set by the ringing case.
                if (lastState == TelephonyManager.CALL_STATE_RINGING){
                    break;
                }
                //Outgoing call
                isIncoming = false;
                callStartTime = new Date();

                break;
            }
            // Traced: idle, ringing, off-hook, idle leaves lastState off-hook with isIncoming
            // still true here, so the second branch is taken; idle, ringing, idle takes the first.
            case TelephonyManager.CALL_STATE_IDLE: {
                unRegisterPhoneListener();
                if (lastState == TelephonyManager.CALL_STATE_RINGING) {
                    //Ring but no pickup-  a miss
                } else if (isIncoming) {
                }

                break;
            }
            default: {
                unRegisterPhoneListener();
                break;
            }
        }
        lastState = state;
    }

}
