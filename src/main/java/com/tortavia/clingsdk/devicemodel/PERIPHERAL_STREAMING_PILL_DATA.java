/*
 * A count plus an array of pill intakes.
 */
package com.tortavia.clingsdk.devicemodel;

import java.util.Arrays;

/**
 * Pill intakes sent by the band. Only the first nSize entries of pillData are used.
 */
public class PERIPHERAL_STREAMING_PILL_DATA {
    public int nSize;
    public PERIPHERAL_STREAMING_PILL_ENTRY_DATA[] pillData;

    @Override
    public String toString() {
        return "PERIPHERAL_STREAMING_PILL_DATA{" +
                "nSize=" + nSize +
                ", pillData=" + Arrays.toString(pillData) +
                '}';
    }
}
