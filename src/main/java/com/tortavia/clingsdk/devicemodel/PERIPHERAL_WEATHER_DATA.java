/*
 * Mutable record of one forecast day with a one-line dump. Nothing here checks the month or type
 * ranges, and a new object starts at 0, below the month range.
 */
package com.tortavia.clingsdk.devicemodel;

/**
 * One day's forecast. month runs 1 to 12 and type 0 to 4.
 */
public class PERIPHERAL_WEATHER_DATA {
    public int day;
    public int month;
    public int temperature_high;
    public int temperature_low;
    public int aqi;
    public int type;

    public PERIPHERAL_WEATHER_DATA() {
    }

    @Override
    public String toString(){
        return "PERIPHERAL_WEATHER_DATA{" +
                "day=" + day +
                ", month=" + month +
                ", temperature_high=" + temperature_high +
                ", temperature_low=" + temperature_low +
                ", aqi=" + aqi +
                ", type=" + type +
                '}';
    }
}
