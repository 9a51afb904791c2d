/*
 * Turns one of the SDK's call or SMS broadcasts back into a ClingCallSmsModel; parse is the only
 * entry point, and the extra keys here are the ones ClingSystemBroadcastService.send writes.
 */
package com.tortavia.clingsdk.systembroadcast;

import android.content.Intent;

import com.tortavia.clingsdk.model.ClingCallSmsModel;

/**
 * Reads a call or SMS event from a ClingSystemBroadcastService broadcast: the type from the action
 * (1 incoming call, 2 missed call, 4 SMS), the caller's name or number and the text from the extras.
 */
public final class CallSmsParser {
    public static final String EXTRA_NAME_OR_PHONE_NO = "com.tortavia.cling.systembroadcast.EXTRA_NAME_OR_PHONE_NO";
    public static final String EXTRA_TEXT = "com.tortavia.cling.systembroadcast.EXTRA_TEXT";

    private CallSmsParser() {
    }

    /** Null for another action, or when the intent carries neither name/number nor text. */
    public static ClingCallSmsModel parse(Intent intent) {
        String action = intent.getAction();
        int type;
        // The answered-call action is not matched here, so its broadcast, like any other action,
        // yields null.
        if (ClingSystemBroadcastService.ACTION_CLING_SN_MSG_INCOMING_CALL.equals(action)) {
            type = 1;
        } else if (ClingSystemBroadcastService.ACTION_CLING_SN_MSG_MISSED_CALL.equals(action)) {
            type = 2;
        } else if (ClingSystemBroadcastService.ACTION_CLING_SN_MSG_SMS.equals(action)) {
            type = 4;
        } else {
            return null;
        }
        String nameOrNumber = intent.getStringExtra(EXTRA_NAME_OR_PHONE_NO);
        String text = intent.getStringExtra(EXTRA_TEXT);
        // Either extra alone is enough. A missed call whose number never arrived carries neither,
        // so it gives null, while an SMS with a null sender but some text still gives a model.
        if (nameOrNumber == null && text == null) {
            return null;
        }
        // The model's fields are set directly; a missing extra stays null in the model.
        ClingCallSmsModel model = new ClingCallSmsModel();
        model.mnType = type;
        model.mstrNameOrPhoneNo = nameOrNumber;
        model.mstrText = text;
        return model;
    }
}
