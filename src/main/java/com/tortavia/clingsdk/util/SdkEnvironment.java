/*
 * Answers a compile-time constant through a static getter; the private constructor keeps the class
 * from being instantiated.
 */
package com.tortavia.clingsdk.util;

/**
 * Build-wide switches of the SDK.
 */
public final class SdkEnvironment {
    /** Streaming (real-time) mode is part of this SDK build. */
    private static final boolean STREAMING_ENABLED = true;

    private SdkEnvironment() {
    }

    public static boolean isStreamingEnabled() {
        return STREAMING_ENABLED;
    }
}
