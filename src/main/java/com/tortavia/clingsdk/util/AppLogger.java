/*
 * debug, trace and dumpBytes all pass through debug, which checks the global flag and the tag set
 * on every call; info, warn and error always write. Tags can be added but never removed.
 */
package com.tortavia.clingsdk.util;

import android.util.Log;

import java.util.Collections;
import java.util.HashSet;
import java.util.IllegalFormatException;
import java.util.Locale;
import java.util.Set;

/**
 * Tagged logging through android.util.Log. Messages take String.format arguments; a message whose
 * format does not fit its arguments is logged as it is. Debug-level lines (debug, trace, dumpBytes)
 * are written when debug mode is on (ClingSdk.enableDebugMode) or their tag was registered/enabled.
 */
public final class AppLogger {
    /**
     * A volatile flag and a synchronized set let one thread switch logging on while other threads
     * log.
     */
    private static volatile boolean debugEnabled = false;
    private static final Set<String> enabledTags = Collections.synchronizedSet(new HashSet<String>());

    private AppLogger() {
    }

    public static void setDebugEnabled(boolean enabled) {
        debugEnabled = enabled;
    }

    public static void registerTag(String tag) {
        enabledTags.add(tag);
    }

    public static void enableTag(String tag) {
        registerTag(tag);
    }

    public static void debug(String tag, String fmt, Object... args) {
        if (debugEnabled || enabledTags.contains(tag)) {
            Log.d(tag, format(fmt, args));
        }
    }

    public static void info(String tag, String fmt, Object... args) {
        Log.i(tag, format(fmt, args));
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }

    /** Logs the name of the calling method. */
    public static void trace(String tag) {
        // Index 0 of the stack trace is trace itself, so index 1 is its caller.
        debug(tag, "%s() entered", new Throwable().getStackTrace()[1].getMethodName());
    }

    public static void dumpBytes(String tag, byte[] data) {
        if (data == null) {
            debug(tag, "null");
            return;
        }
        // The hex text is built before debug checks the gate, even when the line is then dropped.
        // For {0x01, 0xff} it logs "[2] 01 ff"; the & 0xff keeps a negative byte from printing
        // sign-extended.
        StringBuilder sb = new StringBuilder(data.length * 3);
        for (byte b : data) {
            sb.append(String.format("%02x ", b & 0xff));
        }
        debug(tag, "[%d] %s", data.length, sb.toString().trim());
    }

    private static String format(String fmt, Object... args) {
        // With no arguments the text is logged as it is, so a literal % needs no escaping and a
        // null message logs "null".
        if (fmt == null || args == null || args.length == 0) {
            return String.valueOf(fmt);
        }
        try {
            return String.format(Locale.US, fmt, args);
        } catch (IllegalFormatException e) {
            return fmt;
        }
    }
}
