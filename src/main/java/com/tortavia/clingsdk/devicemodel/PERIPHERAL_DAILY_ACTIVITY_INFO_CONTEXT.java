/*
 * Mutable holder of one day's totals, with public fields only. The empty constructor leaves every
 * number at 0; sweatsugar, lacticacid and atm are floats and the rest are ints.
 */
package com.tortavia.clingsdk.devicemodel;

/**
 * Today's activity totals as the band reports them. skinTempeature is in tenths of a degree.
 */
public class PERIPHERAL_DAILY_ACTIVITY_INFO_CONTEXT {
    public int caloriesIdle;
    public int caloriesActive;
    public int distance;
    public int heartRate;
    public int sleepLightSeconds;
    public int sleepRemSeconds;
    public int sleepSoundSeconds;
    public int steps;
    public int acttype;
    public int uv;
    public int bplp;
    public int bphp;
    public int spo2;
    public int skinTempeature;
    public float sweatsugar;
    public float lacticacid;
    public float atm;

    public PERIPHERAL_DAILY_ACTIVITY_INFO_CONTEXT() {
    }
}
