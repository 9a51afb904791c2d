/*
 * Mutable record of one streaming packet: its start epoch and entry count, plus values for steps,
 * heart rate, activity, sleep, distance, skin temperature, the bplp and bphp fields, wear state
 * and sweat readings. It holds fields only; the empty constructor leaves all at 0, and toString
 * prints them on one line.
 */
package com.tortavia.clingsdk.devicemodel;

/**
 * One streaming packet: the values of each minute from epoch on, for entries minutes. A
 * MinuteData is built from it per minute.
 */
public class PERIPHERAL_STREAMING_DATA {
    public long epoch;
    public int entries;
    public int steps;
    public int heartRate;
    public int activity_data;
    public int acttype;
    public int sleepState;
    public int sleepSeconds;
    public float distance;
    public float skinTemperature;
    public int bphp;
    public int bplp;
    public int skin_touch;
    public int isWear;
    /**
     * These are floats here, unlike the int raw values in PERIPHERAL_STREAMING_DAY_TOTAL.
     */
    public float sweatsugar;
    public float lacticacid;

    public PERIPHERAL_STREAMING_DATA() {
    }

    @Override
    public String toString() {
        return "PERIPHERAL_STREAMING_DATA{" +
                "epoch=" + epoch +
                ", entries=" + entries +
                ", steps=" + steps +
                ", heartRate=" + heartRate +
                ", activity_data=" + activity_data +
                ", acttype=" + acttype +
                ", sleepState=" + sleepState +
                ", sleepSeconds=" + sleepSeconds +
                ", distance=" + distance +
                ", skinTemperature=" + skinTemperature +
                ", bphp=" + bphp +
                ", bplp=" + bplp +
                ", skin_touch=" + skin_touch +
                ", isWear=" + isWear +
                ", sweatsugar=" + sweatsugar +
                ", lacticacid=" + lacticacid +
                '}';
    }
}
