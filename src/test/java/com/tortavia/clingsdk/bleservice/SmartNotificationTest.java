/*
 * Sends the SDK's own notification broadcasts, and Android's phone-state and SMS broadcasts, into
 * a started SDK. It then checks which smart-notification command the fake band records and with
 * which arguments. start turns on social and incoming-call pushes in AppContext and clears the
 * recorded commands, so each test sees only what its own broadcasts cause. In the asserted
 * argument arrays the third value is the type: 4 for an SMS, 1 for a ringing call and 2 for a
 * missed call. The fifth and sixth values are the sender and the text.
 */
package com.tortavia.clingsdk.bleservice;

import static com.tortavia.clingsdk.systembroadcast.ClingSystemBroadcastService.ACTION_CLING_SN_MSG_INCOMING_CALL;
import static com.tortavia.clingsdk.systembroadcast.ClingSystemBroadcastService.ACTION_CLING_SN_MSG_SMS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.Telephony;
import android.telephony.TelephonyManager;

import com.tortavia.clingsdk.ClingSdk;
import com.tortavia.clingsdk.model.DeviceNotification;
import com.tortavia.clingsdk.systembroadcast.CallSmsParser;
import com.tortavia.clingsdk.util.AppContext;
import com.tortavia.clingsdk.util.ClingUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HexFormat;
import java.util.List;

import example.TestHost;

@RunWith(RobolectricTestRunner.class)
public class SmartNotificationTest {
    private TestHost host;

    @Before
    public void start() throws Exception {
        host = new TestHost();
        host.newModule().init(m -> { });
        host.pump(500);
        // Type 22 is the type whose band gets the content form; a test that sets 0 afterwards gets
        // the bare form.
        ClingUtil.setDeviceType(22);
        AppContext.getInstance().getProperty().mTagDevicePush.social = 1;
        AppContext.getInstance().getProperty().mTagDevicePush.incomingcall = 1;
        host.band.commands.clear();
    }

    @After
    public void close() {
        host.close();
    }

    private void phone(String action, String name, String text) {
        host.app.sendBroadcast(new Intent(action).putExtra(CallSmsParser.EXTRA_NAME_OR_PHONE_NO, name)
                .putExtra(CallSmsParser.EXTRA_TEXT, text));
        // Idling the main looper delivers the broadcast and runs everything it posts, so the
        // band's commands are final before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void smsReachesTheBandWithItsContent() {
        phone(ACTION_CLING_SN_MSG_SMS, "Ann", "see you at 8");

        // No band is connected here, yet the SMS is sent; only incoming calls need a link.
        assertArrayEquals(new Object[] {true, 0, 4, 1, "Ann", "see you at 8"},
                (Object[]) host.band.lastValues.get("cwsTrySmartNotificationWithContent"));
    }

    /** Content goes only to a band that shows it, and only with a sender; else the band just hears of an SMS. */
    @Test
    public void smsWithoutSenderOrContentSupportIsSentBare() {
        // Sent with no sender, so the bare form is used even on type 22.
        phone(ACTION_CLING_SN_MSG_SMS, null, "see you at 8");
        ClingUtil.setDeviceType(0);
        phone(ACTION_CLING_SN_MSG_SMS, "Ann", "see you at 8");

        // Both SMS produce the bare command, whose arguments are the first four of the content
        // form.
        assertEquals("[cwsTrySmartNotification, cwsTrySmartNotification]", host.band.commands.toString());
        assertArrayEquals(new Object[] {true, 0, 4, 1}, (Object[]) host.band.lastValues.get("cwsTrySmartNotification"));
    }

    /** An incoming call needs a link; any notification is dropped while the band is busy (here a firmware upgrade). */
    @Test
    public void notificationsAreDroppedWithoutLinkOrWhileBusy() {
        // Sent before any band is connected, so this call must be dropped.
        phone(ACTION_CLING_SN_MSG_INCOMING_CALL, "Ann", null);
        ClingSdk.connectDevice(host.advertise("CLING A1B2C3D4", "C0:FF:EE:00:00:01"));
        assertTrue(host.pumpUntil(() -> host.service.isBleConnected(), 10000));
        // 0 means the upgrade parameters were accepted, so the service stays busy for the two
        // broadcasts that follow.
        assertEquals(0, host.service.setFirmwareParams(new byte[] {1}, 1));
        phone(ACTION_CLING_SN_MSG_SMS, "Ann", "see you at 8");
        phone(ACTION_CLING_SN_MSG_INCOMING_CALL, "Ann", null);

        assertFalse(host.band.commands.toString().contains("cwsTrySmartNotification"));
    }

    private void callState(String state) {
        host.app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "5551234"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Job: a call ringing, then missed, and an SMS arriving on the phone, as Android sends them, reach the band. */
    @Test
    public void phoneCallAndSmsReachTheBand() {
        ClingSdk.connectDevice(host.advertise("CLING A1B2C3D4", "C0:FF:EE:00:00:01"));
        assertTrue(host.pumpUntil(() -> host.service.isBleConnected(), 10000));
        DeviceNotification on = new DeviceNotification();
        on.incomingcall = 1;
        on.social = 1;
        on.missedcall = 1;
        // These switches in the service decide which of the call and SMS events below are
        // forwarded to the band.
        host.service.setDeviceNotification(on);

        callState(TelephonyManager.EXTRA_STATE_RINGING);
        Object[] call = (Object[]) host.band.lastValues.get("cwsTrySmartNotificationWithContent");
        assertEquals(List.of(1, "5551234"), List.of(call[2], call[4]));
        // not answered: a missed call from that number
        callState(TelephonyManager.EXTRA_STATE_IDLE);
        call = (Object[]) host.band.lastValues.get("cwsTrySmartNotificationWithContent");
        assertEquals(List.of(2, "5551234"), List.of(call[2], call[4]));

        // an SMS-DELIVER from 5551234, UCS-2 text "see you at 8"
        byte[] pdu = HexFormat.of().parseHex("00040781551532F40008526021010300001800730065006500200079006F0075"
                + "00200061007400200038");
        // The SMS arrives as raw PDUs under "pdus" together with their "format", so the SDK has to
        // take the sender and text out of the PDU itself.
        host.app.sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", new Object[] {pdu})
                .putExtra("format", "3gpp"));
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new Object[] {true, 0, 4, 1, "5551234", "see you at 8"},
                (Object[]) host.band.lastValues.get("cwsTrySmartNotificationWithContent"));
    }
}
