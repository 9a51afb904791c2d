/*
 * Checks how CallSmsParser turns an SDK notification intent into a ClingCallSmsModel. The action
 * sets mnType, the name and text extras are copied as given, and the parser returns null for the
 * email action or when both extras are missing.
 */
package com.tortavia.clingsdk.systembroadcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import com.tortavia.clingsdk.model.ClingCallSmsModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CallSmsParserTest {
    private static ClingCallSmsModel parse(String action, String name, String text) {
        return CallSmsParser.parse(new Intent(action).putExtra(CallSmsParser.EXTRA_NAME_OR_PHONE_NO, name)
                .putExtra(CallSmsParser.EXTRA_TEXT, text));
    }

    @Test
    public void typeComesFromTheAction() {
        assertEquals(1, parse(ClingSystemBroadcastService.ACTION_CLING_SN_MSG_INCOMING_CALL, "Ann", null).mnType);
        assertEquals(2, parse(ClingSystemBroadcastService.ACTION_CLING_SN_MSG_MISSED_CALL, "Ann", null).mnType);
        // An SMS with text but no sender still parses, and the missing name stays null rather than
        // being filled in.
        ClingCallSmsModel sms = parse(ClingSystemBroadcastService.ACTION_CLING_SN_MSG_SMS, null, "hi");
        assertEquals(4, sms.mnType);
        assertNull(sms.mstrNameOrPhoneNo);
        assertEquals("hi", sms.mstrText);
        assertNull(parse(ClingSystemBroadcastService.ACTION_CLING_SN_MSG_EMAIL, "Ann", "hi"));
    }

    @Test
    public void nullWithoutNameAndText() {
        assertNull(parse(ClingSystemBroadcastService.ACTION_CLING_SN_MSG_SMS, null, null));
    }
}
