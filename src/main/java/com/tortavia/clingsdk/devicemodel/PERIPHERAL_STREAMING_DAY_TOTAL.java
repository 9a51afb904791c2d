/*
 * Mutable record of one day's streamed totals, keyed by epoch. Calories, distance, skinTemperature
 * and atm are floats and the rest are ints; toString dumps them on one line for logging.
 */
package com.tortavia.clingsdk.devicemodel;

/**
 * Day totals sent by the band. sweatsugar and lacticacid are raw values.
 */
public class PERIPHERAL_STREAMING_DAY_TOTAL {
    public long epoch;
    public float calories;
    public float distance;
    public int heartRate;
    public int sleepSeconds;
    public int steps;
    public int acttype;
    public int uv;
    public int bplp;
    public int bphp;
    public int spo2;
    public float skinTemperature;
    /**
     * Held as ints, unlike the float sweatsugar and lacticacid in
     * PERIPHERAL_DAILY_ACTIVITY_INFO_CONTEXT and PERIPHERAL_STREAMING_DATA, so mixing them needs
     * an explicit conversion.
     */
    public int sweatsugar;
    public int lacticacid;
    public float atm;

    @Override
    public String toString() {
        return "PERIPHERAL_STREAMING_DAY_TOTAL{" +
                "epoch=" + epoch +
                ", calories=" + calories +
                ", distance=" + distance +
                ", heartRate=" + heartRate +
                ", sleepSeconds=" + sleepSeconds +
                ", steps=" + steps +
                ", acttype=" + acttype +
                ", uv=" + uv +
                ", bplp=" + bplp +
                ", bphp=" + bphp +
                ", spo2=" + spo2 +
                ", skinTemperature=" + skinTemperature +
                ", sweatsugar=" + sweatsugar +
                ", lacticacid=" + lacticacid +
                ", atm=" + atm +
                '}';
    }
}
