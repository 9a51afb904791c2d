/*
 * Mutable record of one swim lap: its timestamp, heart rate, stroke counts and pace values, plus a
 * one-line dump for logging.
 */
package com.tortavia.clingsdk.devicemodel;

/**
 * One swim lap. A swimlapindex of 0 means the entry is empty.
 */
public class PERIPHERAL_GOGPS_UP_STREAM_BODY_SWIM {
    public long timestamp;
    /**
     * No constructor sets this field, so a freshly built object has 0 here and counts as empty
     * until it is filled.
     */
    public int swimlapindex;
    public int heartrate;
    public int swimtime;
    public int swimstrokes;
    public int swimtype;
    public int swimavgstrokefreq;
    public int swimmaxstrokefreq;
    public int swimswolf;
    public int swimavgpace;

    @Override
    public String toString() {
        return "PERIPHERAL_GOGPS_UP_STREAM_BODY_SWIM{" +
                "timestamp=" + timestamp +
                ", swimlapindex=" + swimlapindex +
                ", heartrate=" + heartrate +
                ", swimtime=" + swimtime +
                ", swimstrokes=" + swimstrokes +
                ", swimtype=" + swimtype +
                ", swimavgstrokefreq=" + swimavgstrokefreq +
                ", swimmaxstrokefreq=" + swimmaxstrokefreq +
                ", swimswolf=" + swimswolf +
                ", swimavgpace=" + swimavgpace +
                '}';
    }
}
