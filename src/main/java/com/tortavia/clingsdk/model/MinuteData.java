/*
 * Holds one minute of band data and renders it for logs, either as a pipe-separated row or as a
 * full field dump. The data is either filled in by hand after the empty constructor or copied from
 * a streaming packet.
 */
package com.tortavia.clingsdk.model;

import com.tortavia.clingsdk.devicemodel.PERIPHERAL_STREAMING_DATA;
import com.tortavia.clingsdk.util.AgeCalculator;

/**
 * One minute of activity, stamped with its start in epoch seconds.
 */
public class MinuteData {
    public long minuteTimeStamp;
    public int wSteps;
    public int heartRate;
    public int activity_data;
    public int acttype;
    public int sleepState;
    public int sleepSecond;
    public float distance;
    public float skinTemperature;
    public int bphp;
    public int bplp;
    public int skin_touch;
    public int isWear;
    public float sweatsugar;
    public float lacticacid;

    /**
     * Leaves every value at 0 until fields are set.
     */
    public MinuteData() {
    }

    /**
     * The minute at the packet's current epoch, with the packet's values.
     */
    public MinuteData(PERIPHERAL_STREAMING_DATA data) {
        // Each packet value is copied into a primitive field, so later changes to the packet do
        // not reach this minute; steps goes to wSteps and sleepSeconds goes to sleepSecond.
        minuteTimeStamp = data.epoch;
        wSteps = data.steps;
        heartRate = data.heartRate;
        activity_data = data.activity_data;
        acttype = data.acttype;
        sleepState = data.sleepState;
        sleepSecond = data.sleepSeconds;
        distance = data.distance;
        skinTemperature = data.skinTemperature;
        bphp = data.bphp;
        bplp = data.bplp;
        skin_touch = data.skin_touch;
        isWear = data.isWear;
        sweatsugar = data.sweatsugar;
        lacticacid = data.lacticacid;
    }

    /**
     * One line for the log: time | steps | hr | activity | type | sleep state/seconds | distance |
     * skin temp | bp high/low | touch | wear | sweat sugar | lactic acid.
     */
    public String toTableString() {
        // activity_data prints with at least four hex digits, so 300 gives 0x012c and -1 gives
        // 0xffffffff; decimals follow the default locale, so some locales print a comma instead of
        // a point.
        return String.format("%s | %d | %d | 0x%04x | %d | %d/%d | %.1f | %.1f | %d/%d | %d | %d | %.2f | %.2f",
                AgeCalculator.formatTimestamp(minuteTimeStamp), wSteps, heartRate, activity_data, acttype,
                sleepState, sleepSecond, distance, skinTemperature, bphp, bplp, skin_touch, isWear,
                sweatsugar, lacticacid);
    }

    @Override
    public String toString() {
        // Lists every field in declaration order without the formatting that toTableString
        // applies.
        return "MinuteData{" +
                "minuteTimeStamp=" + minuteTimeStamp +
                ", wSteps=" + wSteps +
                ", heartRate=" + heartRate +
                ", activity_data=" + activity_data +
                ", acttype=" + acttype +
                ", sleepState=" + sleepState +
                ", sleepSecond=" + sleepSecond +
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
