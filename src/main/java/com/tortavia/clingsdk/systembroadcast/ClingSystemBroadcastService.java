package com.tortavia.clingsdk.systembroadcast;

/**
 * Intent actions of the phone events that the SDK forwards to the band (calls, SMS and app
 * notification categories). CallSmsParser names the extras they carry.
 */
public final class ClingSystemBroadcastService {
    private static final String PREFIX = "com.tortavia.cling.systembroadcast.";

    public static final String ACTION_CLING_SN_MSG_SMS = PREFIX + "ACTION_CLING_SN_MSG_SMS";
    public static final String ACTION_CLING_SN_MSG_INCOMING_CALL = PREFIX + "ACTION_CLING_SN_MSG_INCOMING_CALL";
    public static final String ACTION_CLING_SN_MSG_MISSED_CALL = PREFIX + "ACTION_CLING_SN_MSG_MISSED_CALL";
    public static final String ACTION_CLING_SN_MSG_INCOMING_CALL_OFFHOOK = PREFIX + "ACTION_CLING_SN_MSG_INCOMING_CALL_OFFHOOK";
    public static final String ACTION_CLING_SN_MSG_VOICE_MAIL = PREFIX + "ACTION_CLING_SN_MSG_VOICE_MAIL";
    public static final String ACTION_CLING_SN_MSG_CALENDAR = PREFIX + "ACTION_CLING_SN_MSG_CALENDAR";
    public static final String ACTION_CLING_SN_MSG_EMAIL = PREFIX + "ACTION_CLING_SN_MSG_EMAIL";
    public static final String ACTION_CLING_SN_MSG_NEWS = PREFIX + "ACTION_CLING_SN_MSG_NEWS";
    public static final String ACTION_CLING_SN_MSG_FITNESS_HEALTH = PREFIX + "ACTION_CLING_SN_MSG_FITNESS_HEALTH";
    public static final String ACTION_CLING_SN_MSG_BUSSNESS_FINANCE = PREFIX + "ACTION_CLING_SN_MSG_BUSSNESS_FINANCE";
    public static final String ACTION_CLING_SN_MSG_LOCATION = PREFIX + "ACTION_CLING_SN_MSG_LOCATION";
    public static final String ACTION_CLING_SN_MSG_ENTERTAINMENT = PREFIX + "ACTION_CLING_SN_MSG_ENTERTAINMENT";

    private ClingSystemBroadcastService() {
    }
}
