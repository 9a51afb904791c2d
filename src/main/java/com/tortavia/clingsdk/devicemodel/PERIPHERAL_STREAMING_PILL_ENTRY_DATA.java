/*
 * Mutable pair of a reminder id and a timestamp for one pill intake, with a one-line dump.
 */
package com.tortavia.clingsdk.devicemodel;

public class PERIPHERAL_STREAMING_PILL_ENTRY_DATA {
    public int reminderId;
    public long timestamp;

    @Override
    public String toString() {
        return "PERIPHERAL_STREAMING_PILL_ENTRY_DATA{" +
                "reminderId=" + reminderId +
                ", timestamp=" + timestamp +
                '}';
    }
}
