/*
 * Static helper that only switches the ringer to silent; nothing here ends the call or restores
 * the previous ringer mode.
 */
package com.tortavia.clingsdk.util.call;

import android.content.Context;
import android.media.AudioManager;

import com.tortavia.clingsdk.util.AppLogger;

/**
 * Last way to reject a ringing call when it cannot be ended: the ringer is silenced.
 */
public final class CallRejector {
    private static final String TAG = "CallRejector";

    private CallRejector() {
    }

    public static void rejectCall(Context context) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Without the audio service it returns quietly, and a refused change below is only logged,
        // so the caller never learns whether silencing worked.
        if (am == null) {
            return;
        }
        try {
            am.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        } catch (SecurityException e) {
            // Silencing needs Do Not Disturb access on Android 7 and later.
            AppLogger.error(TAG, "cannot silence the ringer: " + e.getMessage());
        }
    }
}
