/*
 * Ends the current phone call. endCall stores the context and clears callEnded, then uses
 * TelecomManager when VersionUtils reports it supported, and otherwise reaches the phone service
 * through reflection. If the reflective path throws, the listener falls back to CallRejector with
 * the stored context. The state is static and shared, so each endCall overwrites what the previous
 * one stored.
 */
package com.tortavia.clingsdk.telephony;

import android.content.Context;
import android.os.Binder;
import android.os.IBinder;
import android.telecom.TelecomManager;

import com.tortavia.clingsdk.util.AppLogger;
import com.tortavia.clingsdk.util.VersionUtils;

import java.lang.reflect.Method;

public class CallEnder {
    private interface CallEndListener {
        void onFallbackEnd();

        void onEndCallFinished();
    }

    private static final String TAG = "a";
    private static boolean callEnded;
    private static Context context;
    /**
     * The fallback uses the static context set by endCall, not the context passed to
     * endCallViaTelephony. Calling that method directly, without endCall first, can leave the
     * fallback with a null or stale context.
     */
    private static CallEndListener listener = new CallEndListener() {
        @Override
        public void onFallbackEnd() {
            callEnded = true;
            com.tortavia.clingsdk.util.call.CallRejector.rejectCall(context);
        }

        @Override
        public void onEndCallFinished() {
            if (callEnded == true) {
            } else {
            }
        }
    };

    private CallEnder() {
    }

    public static void endCall(final Context context) {
        CallEnder.context = context;
        callEnded = false;
        if (VersionUtils.isTelecomEndCallSupported()) {
            endCallViaTelecom(context);
        } else {
            endCallViaTelephony(context, listener);
        }
    }

    public static void endCallViaTelephony(Context context, CallEndListener listener) {
        AppLogger.trace(TAG);
        AppLogger.debug(TAG, "rejectCall4 entered");
        try {
            Class<?> iTelephonyClass = Class.forName("com.android.internal.telephony.ITelephony");
            // Takes the first nested class returned for ITelephony as the stub, and its
            // asInterface later wraps the phone binder.
            Class<?> iTelephonyStubClass = iTelephonyClass.getClasses()[0];
            Class<?> serviceManagerClass = Class.forName("android.os.ServiceManager");
            Class<?> serviceManagerNativeClass = Class.forName("android.os.ServiceManagerNative");

            Method getServiceMethod = serviceManagerClass.getMethod("getService", String.class);
            Method serviceManagerAsInterface = serviceManagerNativeClass.getMethod("asInterface", IBinder.class);

            Binder localBinder = new Binder();
            localBinder.attachInterface(null, "fake");

            Object serviceManagerObject = serviceManagerAsInterface.invoke(null, localBinder);
            IBinder phoneBinder = (IBinder) getServiceMethod.invoke(serviceManagerObject, "phone");

            Method telephonyAsInterface = iTelephonyStubClass.getMethod("asInterface", IBinder.class);
            Object telephonyObject = telephonyAsInterface.invoke(null, phoneBinder);

            // Ends the call through the hidden ITelephony interface via reflection
            Method endCallMethod = iTelephonyClass.getMethod("endCall");
            endCallMethod.invoke(telephonyObject);

        } catch (Exception e) {
            // Any failure, such as a missing hidden class or method, triggers the listener's
            // fallback. The finally block then reports completion whether the call ended or not.
            AppLogger.error(TAG, "FATAL ERROR: could not connect to telephony subsystem");
            if (listener != null)
                listener.onFallbackEnd();
        } finally {
            if (listener != null)
                listener.onEndCallFinished();
        }
    }


    /**
     * Checks support again, so a direct call on an unsupported version does nothing. A null
     * service is skipped, and any exception from endCall is printed and swallowed with no fallback
     * to CallRejector.
     */
    public static void endCallViaTelecom(Context context) {
        if (VersionUtils.isTelecomEndCallSupported()) {
            TelecomManager telecomManager =
                    (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
            if (telecomManager != null) {
                try {
                    telecomManager.endCall();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
