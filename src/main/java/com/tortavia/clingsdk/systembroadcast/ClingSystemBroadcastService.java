/*
 * Listens for the system's phone-state and SMS-received broadcasts and re-broadcasts each
 * meaningful event as an SDK action to this app only. Call events pass through onCallState, which
 * keeps the current call's number and two flags across broadcasts to turn the raw state sequence
 * into incoming, answered and missed events. SMS go through onSmsReceived, and both paths end in
 * send. The receiver is registered in onCreate and removed in onDestroy, so events are seen only
 * between the two.
 */
package com.tortavia.clingsdk.systembroadcast;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.provider.Telephony;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;

/**
 * While it runs, turns the phone's call-state and SMS broadcasts into the SDK's own actions (an
 * incoming call, the call answered, a missed call, an SMS), with the extras that CallSmsParser
 * reads; ClingCommunicatorService forwards them to the band. Also names the actions of the app
 * notification categories.
 */
public class ClingSystemBroadcastService extends Service {
    private static final String PREFIX = "com.tortavia.cling.systembroadcast.";

    public static final String ACTION_CLING_SN_MSG_SMS = PREFIX + "ACTION_CLING_SN_MSG_SMS";
    public static final String ACTION_CLING_SN_MSG_INCOMING_CALL = PREFIX + "ACTION_CLING_SN_MSG_INCOMING_CALL";
    public static final String ACTION_CLING_SN_MSG_MISSED_CALL = PREFIX + "ACTION_CLING_SN_MSG_MISSED_CALL";
    public static final String ACTION_CLING_SN_MSG_INCOMING_CALL_OFFHOOK = PREFIX + "ACTION_CLING_SN_MSG_INCOMING_CALL_OFFHOOK";
    /**
     * These notification-category actions are only named here; nothing in this class sends them.
     */
    public static final String ACTION_CLING_SN_MSG_VOICE_MAIL = PREFIX + "ACTION_CLING_SN_MSG_VOICE_MAIL";
    public static final String ACTION_CLING_SN_MSG_CALENDAR = PREFIX + "ACTION_CLING_SN_MSG_CALENDAR";
    public static final String ACTION_CLING_SN_MSG_EMAIL = PREFIX + "ACTION_CLING_SN_MSG_EMAIL";
    public static final String ACTION_CLING_SN_MSG_NEWS = PREFIX + "ACTION_CLING_SN_MSG_NEWS";
    public static final String ACTION_CLING_SN_MSG_FITNESS_HEALTH = PREFIX + "ACTION_CLING_SN_MSG_FITNESS_HEALTH";
    public static final String ACTION_CLING_SN_MSG_BUSSNESS_FINANCE = PREFIX + "ACTION_CLING_SN_MSG_BUSSNESS_FINANCE";
    public static final String ACTION_CLING_SN_MSG_LOCATION = PREFIX + "ACTION_CLING_SN_MSG_LOCATION";
    public static final String ACTION_CLING_SN_MSG_ENTERTAINMENT = PREFIX + "ACTION_CLING_SN_MSG_ENTERTAINMENT";

    // the call now: its number, and whether it rang and was answered
    private String callNumber;
    /**
     * Both flags and callNumber live across broadcasts and are cleared together on IDLE, so each
     * call starts from a clean state.
     */
    private boolean ringing;
    private boolean offHook;

    private final BroadcastReceiver phoneReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every action other than SMS is treated as a phone-state change, which holds because
            // the filter admits only these two.
            if (Telephony.Sms.Intents.SMS_RECEIVED_ACTION.equals(intent.getAction())) {
                onSmsReceived(intent);
            } else {
                onCallState(intent.getStringExtra(TelephonyManager.EXTRA_STATE),
                        intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER));
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter filter = new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        filter.addAction(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
        // both are sent by the system only
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // API 33 added the flag argument; below it the older overload is used, where the flag
            // does not exist.
            registerReceiver(phoneReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(phoneReceiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(phoneReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Null means the service cannot be bound and runs only when started.
        return null;
    }

    /**
     * Android repeats a state, once with the number and once without, to apps that may read call
     * logs: a number is sent once a call, and each change of state once.
     */
    private void onCallState(String state, String number) {
        // Example: RINGING without a number, then RINGING with it, sends one incoming-call event
        // carrying the number; a third RINGING with the same number sends nothing more.
        if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
            ringing = true;
            if (number != null && !number.equals(callNumber)) {
                callNumber = number;
                send(ACTION_CLING_SN_MSG_INCOMING_CALL, number, null);
            }
        } else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
            // Sent once per call on the first OFFHOOK, also for an outgoing call, which reaches
            // OFFHOOK without ringing.
            if (!offHook) {
                offHook = true;
                send(ACTION_CLING_SN_MSG_INCOMING_CALL_OFFHOOK, null, null);
            }
        } else if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
            // Missed means it rang and was never answered; an outgoing or answered call ends with
            // no event. The number is null if no RINGING carried one.
            if (ringing && !offHook) {
                send(ACTION_CLING_SN_MSG_MISSED_CALL, callNumber, null);
            }
            ringing = false;
            offHook = false;
            callNumber = null;
        }
    }

    /** The parts of one SMS, joined. */
    private void onSmsReceived(Intent intent) {
        // A long SMS arrives as several parts in one intent; a null or empty array gives no event.
        SmsMessage[] parts = Telephony.Sms.Intents.getMessagesFromIntent(intent);
        if (parts == null || parts.length == 0) {
            return;
        }
        StringBuilder text = new StringBuilder();
        for (SmsMessage part : parts) {
            text.append(part.getDisplayMessageBody());
        }
        // The sender is taken from the first part only.
        send(ACTION_CLING_SN_MSG_SMS, parts[0].getDisplayOriginatingAddress(), text.toString());
    }

    private void send(String action, String nameOrNumber, String text) {
        // setPackage keeps the broadcast inside this app; a null extra is still put and reads back
        // as null.
        sendBroadcast(new Intent(action).setPackage(getPackageName())
                .putExtra(CallSmsParser.EXTRA_NAME_OR_PHONE_NO, nameOrNumber)
                .putExtra(CallSmsParser.EXTRA_TEXT, text));
    }
}
