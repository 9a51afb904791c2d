/*
 * Declares the three calls an almanac download reports through; it holds no state and no logic of
 * its own.
 */
package com.tortavia.clingsdk.network.callback;

/**
 * Result of an almanac download, on the main looper: onProgress with the bytes read so far, then
 * onSuccess with the almanac bytes or onFailure.
 */
public interface AlmanacCallback {
    void onProgress(long l);

    void onFailure();

    void onSuccess(byte[] data);
}
