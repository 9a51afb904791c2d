/*
 * Stores a device id and a MAC per key in LocalCache's preferences, under prefixes kept apart from
 * AccountStore's. The getter aliases return the same values.
 */
package com.tortavia.clingsdk.util;

/**
 * The device bound to each user or region: its clingId and MAC address. Records are keyed by the
 * user name or by the user/region id as text (the SDK user's name is its uid).
 */
public class BindingManager {
    private static final String KEY_CLING_ID = "binding_cling_id_";
    private static final String KEY_MAC = "binding_mac_";

    private static final BindingManager INSTANCE = new BindingManager();

    public static BindingManager getInstance() {
        return INSTANCE;
    }

    /**
     * Writes only the id; any MAC stored under that name stays as it was.
     */
    public static void saveBinding(String userName, String clingId) {
        LocalCache.prefs().edit().putString(KEY_CLING_ID + userName, clingId).apply();
    }

    public void saveBinding(int id, String deviceId, String mac) {
        // The id and the MAC go in one edit. An int id keys the same entry as the name
        // String.valueOf(id), so 7 and "7" share one entry.
        LocalCache.prefs().edit().putString(KEY_CLING_ID + id, deviceId).putString(KEY_MAC + id, mac).apply();
    }

    public String getClingId(int userId) {
        return LocalCache.prefs().getString(KEY_CLING_ID + userId, null);
    }

    public String getDeviceId(int regionId) {
        return getClingId(regionId);
    }

    public String getMacAddress(int id) {
        return LocalCache.prefs().getString(KEY_MAC + id, null);
    }

    public String getMac(int userId) {
        return getMacAddress(userId);
    }

    public void removeBinding(int regionId) {
        // Removes both values, including an id saved through the static overload under a name that
        // is this id's text.
        LocalCache.prefs().edit().remove(KEY_CLING_ID + regionId).remove(KEY_MAC + regionId).apply();
    }
}
