/*
 * Compares the running SDK level with Android 9 in a static method; the class has no instances.
 */
package com.tortavia.clingsdk.util;

import android.os.Build;

/**
 * Platform version checks.
 */
public final class VersionUtils {
    private VersionUtils() {
    }

    /** TelecomManager.endCall() exists from API 28 (Android 9). */
    public static boolean isTelecomEndCallSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    }
}
