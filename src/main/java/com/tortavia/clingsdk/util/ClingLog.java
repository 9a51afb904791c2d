/*
 * Forwards to AppLogger.debug unchanged, so the same debug-mode and tag checks decide whether a
 * line is written.
 */
package com.tortavia.clingsdk.util;

/**
 * Short form of AppLogger.debug, the same log.
 */
public final class ClingLog {
    private ClingLog() {
    }

    public static void d(String tag, String fmt, Object... args) {
        AppLogger.debug(tag, fmt, args);
    }
}
