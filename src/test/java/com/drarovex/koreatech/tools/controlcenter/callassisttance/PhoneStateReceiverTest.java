/*
 * Sends phone-state broadcasts with Robolectric's call state set and reads
 * CustomizedPhoneListener's static fields by reflection to follow a call. The static fields
 * outlive a single test, so setUp puts lastState and isIncoming back to idle and not incoming
 * before each test.
 */
package com.drarovex.koreatech.tools.controlcenter.callassisttance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Phone-state broadcasts: each registers a listener that follows the call. */
@RunWith(RobolectricTestRunner.class)
public class PhoneStateReceiverTest {
    private Application app;
    private TelephonyManager telephony;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        ReflectionHelpers.setStaticField(CustomizedPhoneListener.class, "lastState", TelephonyManager.CALL_STATE_IDLE);
        ReflectionHelpers.setStaticField(CustomizedPhoneListener.class, "isIncoming", false);
    }

    private void phoneState(int state, String number) {
        // The call state and number are what the listener reads; idling the main looper delivers
        // the broadcast to the receiver before the fields are read.
        shadowOf(telephony).setCallState(state, number);
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * The result is cast to whatever type the caller assigns it to, so a field of another type
     * throws ClassCastException at that assignment.
     */
    private static <T> T field(String name) {
        return ReflectionHelpers.getStaticField(CustomizedPhoneListener.class, name);
    }

    @Test
    public void anAnsweredCallKeepsWhatItsRingingSaved() {
        phoneState(TelephonyManager.CALL_STATE_RINGING, "0101234");
        assertEquals(TelephonyManager.CALL_STATE_RINGING, (int) field("lastState"));
        assertTrue(field("isIncoming"));
        // The start time saved on ringing, compared later to show that answering keeps it.
        java.util.Date ringing = field("callStartTime");

        // A repeated state is ignored.
        phoneState(TelephonyManager.CALL_STATE_RINGING, "0109999");
        // The second ringing, with another number, left the first number saved.
        assertEquals("0101234", field("savedNumber"));

        // Ringing followed by off-hook is an answered incoming call: isIncoming stays true and the
        // ringing time is kept as the start.
        phoneState(TelephonyManager.CALL_STATE_OFFHOOK, "0101234");
        assertTrue("answered, still incoming", field("isIncoming"));
        assertEquals(ringing, field("callStartTime"));
        phoneState(TelephonyManager.CALL_STATE_IDLE, "");
        assertEquals(TelephonyManager.CALL_STATE_IDLE, (int) field("lastState"));
    }

    @Test
    public void offHookWithoutRingingIsAnOutgoingCall() {
        // Going from idle straight to off-hook, with no ringing before it, marks the call as
        // outgoing.
        phoneState(TelephonyManager.CALL_STATE_OFFHOOK, "");
        assertFalse(field("isIncoming"));
        assertEquals(TelephonyManager.CALL_STATE_OFFHOOK, (int) field("lastState"));
    }
}
