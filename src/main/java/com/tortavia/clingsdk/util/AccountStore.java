/*
 * Keeps a device id and a confirmed flag per account in LocalCache's preferences, under keys made
 * of a prefix plus the account name.
 */
package com.tortavia.clingsdk.util;

/**
 * The device id stored for each account, and whether the server confirmed that binding. An account
 * is keyed by its user name; the SDK user's name is its uid (AppContext.setUserId).
 */
public class AccountStore {
    private static final String KEY_CLING_ID = "account_cling_id_";
    static final String KEY_CONFIRMED = "account_confirmed_";

    private static final AccountStore INSTANCE = new AccountStore();

    public static AccountStore getInstance() {
        return INSTANCE;
    }

    /** A newly stored device id is not confirmed by the server yet. */
    public static void saveDeviceId(String userName, String deviceId) {
        // The write and the removal go in one edit and are applied together.
        LocalCache.prefs().edit().putString(KEY_CLING_ID + userName, deviceId)
                .remove(KEY_CONFIRMED + userName).apply();
    }

    public String getClingId(int userId) {
        // An int id builds the same key as the name String.valueOf(id): 42 gives
        // account_cling_id_42, so this finds what saveDeviceId stored for "42". It returns null
        // when nothing is stored.
        return LocalCache.prefs().getString(KEY_CLING_ID + userId, null);
    }

    public void confirmBinding(int userId) {
        LocalCache.prefs().edit().putBoolean(KEY_CONFIRMED + userId, true).apply();
    }
}
