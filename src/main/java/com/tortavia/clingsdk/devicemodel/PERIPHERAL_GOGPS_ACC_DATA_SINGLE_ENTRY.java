/*
 * Holds one accelerometer reading with its timestamp and heart rate.
 */
package com.tortavia.clingsdk.devicemodel;

public class PERIPHERAL_GOGPS_ACC_DATA_SINGLE_ENTRY {

    public short acc_x;
    public short acc_y;
    public short acc_z;
    public long timestamp_ms;
    public short heartrate;

    /**
     * True when any axis is non-zero. A reading of 0,0,0 counts as empty whatever the timestamp or
     * heart rate holds.
     */
    public boolean isDataAvailable() {
        return (acc_x != 0 || acc_y != 0 || acc_z != 0);
    }

    @Override
    public String toString() {
        return "PERIPHERAL_GOGPS_ACC_DATA_SINGLE_ENTRY{" +
                "acc_x=" + acc_x +
                ", acc_y=" + acc_y +
                ", acc_z=" + acc_z +
                ", timestamp_ms=" + timestamp_ms +
                ", heartrate=" + heartrate +
                '}';
    }
}
