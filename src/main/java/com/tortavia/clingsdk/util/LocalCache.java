/*
 * Wraps one private SharedPreferences file in a process-wide singleton that keeps no state of its
 * own: every getter and setter opens the preferences through the application context when called.
 * All writes use apply(), so they reach memory at once and disk later. Registration, auto-connect
 * and hasRegisteredDeviceId all run the same device-id test, so one cleared id turns all three
 * off. The binding flag and the disk-formatted flag are keyed per user by adding the user id to a
 * fixed prefix. Cached addresses are keyed by the registration prefix plus the device id.
 */
package com.tortavia.clingsdk.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

/**
 * The SDK's settings, kept in SharedPreferences: the registered device id (a cleared id is the text
 * "null"), device addresses by advertised name, sync/calculation/almanac times, the last phone
 * location and city, and flags. BindingManager and AccountStore keep their records in the same file.
 */
public class LocalCache {
    /**
     * Package-private so other classes in this package open the very same file by name.
     */
    static final String PREFS_NAME = "clingsdk_settings";

    private static final String KEY_DEVICE_ID = "registered_device_id";
    private static final String KEY_LAST_SYNC = "last_sync_time";
    private static final String KEY_LAST_CALCULATED = "last_calculated_time";
    private static final String KEY_LAST_SYNCED_MINUTE = "last_synced_minute_time";
    private static final String KEY_FIRST_MINUTE = "first_minute_timestamp";
    private static final String KEY_SYNC_START = "sync_start_timestamp";
    private static final String KEY_SWEAT_SUGAR_DISPLAY = "sweat_sugar_display";
    private static final String KEY_ALERT_TEMPERATURE = "alert_temperature";
    /**
     * A prefix that gets the user id added to it, so user 42 is tracked under disk_formatted_42
     * and every user has a separate flag.
     */
    private static final String KEY_DISK_FORMATTED = "disk_formatted_";
    private static final String KEY_LONGITUDE = "longitude";
    private static final String KEY_LATITUDE = "latitude";
    private static final String KEY_ADDRESS = "address";
    private static final String KEY_CITY = "city";
    private static final String KEY_AREA = "area";
    private static final String KEY_PROVINCE = "province";

    private static final LocalCache INSTANCE = new LocalCache();

    public static LocalCache getInstance() {
        return INSTANCE;
    }

    /**
     * Fetched on every call and never kept in a field; Android returns the same preferences object
     * for the same name, so a read sees an earlier apply() write at once.
     */
    static SharedPreferences prefs() {
        return ClingUtil.getAppContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * A null id removes the key, because putString with a null value acts as remove; after that,
     * hasRegisteredDeviceId answers false.
     */
    public void saveDeviceId(String deviceId) {
        putString(KEY_DEVICE_ID, deviceId);
    }

    public String getRegisteredDeviceId() {
        return prefs().getString(KEY_DEVICE_ID, null);
    }

    /**
     * False for a missing or empty id and for "null" in any letter case: "NULL" gives false,
     * "A1B2" gives true.
     */
    public boolean hasRegisteredDeviceId() {
        String id = getRegisteredDeviceId();
        return !TextUtils.isEmpty(id) && !"null".equalsIgnoreCase(id);
    }

    public boolean isRegistered() {
        return hasRegisteredDeviceId();
    }

    /** The band reconnects by itself whenever one is registered. */
    public boolean isAutoConnectEnabled() {
        return hasRegisteredDeviceId();
    }

    /** Whether the server confirmed the current user's binding (AccountStore.confirmBinding). */
    public boolean isDeviceBound() {
        // The key joins the confirmed prefix with the current user id, so the answer changes when
        // the user id changes, without any write; an unset key reads as false.
        return prefs().getBoolean(AccountStore.KEY_CONFIRMED + AppContext.getInstance().getUserId(), false);
    }

    /** The address cached for the band of this id under its advertised name (see putString). */
    public String getMacAddress(String deviceId) {
        // The key is the registration prefix, one space, then the id; the result is null when
        // nothing was stored under that key.
        return prefs().getString(ClingUtil.getRegistrationPrefix() + " " + deviceId, null);
    }

    public void putString(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    public boolean isDiskFormatted(int userId) {
        return prefs().getBoolean(KEY_DISK_FORMATTED + userId, false);
    }

    /** After the band's disk was formatted: its cached address goes, the user's disk counts as formatted. */
    public void clearDeviceData(String deviceName) {
        // One editor and one apply, so the removal and the flag are applied together; the flag
        // goes to the current user from AppContext, and a null name removes the key "null".
        prefs().edit().remove(String.valueOf(deviceName))
                .putBoolean(KEY_DISK_FORMATTED + AppContext.getInstance().getUserId(), true).apply();
    }

    public void setLastSyncTime(long t) {
        prefs().edit().putLong(KEY_LAST_SYNC, t).apply();
    }

    public long getLastCalculatedTime() {
        // 0 until setLastCalculatedTime is first called.
        return prefs().getLong(KEY_LAST_CALCULATED, 0L);
    }

    public void setLastCalculatedTime(long t) {
        prefs().edit().putLong(KEY_LAST_CALCULATED, t).apply();
    }

    public void setLastSyncedMinuteTime(long t) {
        prefs().edit().putLong(KEY_LAST_SYNCED_MINUTE, t).apply();
    }

    /** A downloaded almanac is stored with the sync time (the service's saveLastSyncTime). */
    public long getLastAlmanacTime() {
        return prefs().getLong(KEY_LAST_SYNC, 0L);
    }

    public void setFirstMinuteTimestamp(long t) {
        prefs().edit().putLong(KEY_FIRST_MINUTE, t).apply();
    }

    public void setSyncStartTimestamp(long t) {
        prefs().edit().putLong(KEY_SYNC_START, t).apply();
    }

    public void setSweatSugarDisplay(boolean b) {
        prefs().edit().putBoolean(KEY_SWEAT_SUGAR_DISPLAY, b).apply();
    }

    public void setAlertTemperature(int temp) {
        prefs().edit().putInt(KEY_ALERT_TEMPERATURE, temp).apply();
    }

    public double getLongitude() {
        // Stored as a float, so only about seven significant digits survive: 116.397128 reads back
        // near 116.39713; 0 means unset but is also a valid coordinate.
        return prefs().getFloat(KEY_LONGITUDE, 0f);
    }

    public double getLatitude() {
        return prefs().getFloat(KEY_LATITUDE, 0f);
    }

    public String getAddress() {
        // This and the next three reads return null until a location has been stored.
        return prefs().getString(KEY_ADDRESS, null);
    }

    public String getCity() {
        return prefs().getString(KEY_CITY, null);
    }

    public String getArea() {
        return prefs().getString(KEY_AREA, null);
    }

    public String getProvince() {
        return prefs().getString(KEY_PROVINCE, null);
    }
}
