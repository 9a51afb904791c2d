/*
 * Plain holder of band settings as public ints that callers read and write directly; a new
 * instance has every field 0, so all switches start off, language starts as English and every
 * interval starts at 0.
 */
package com.tortavia.clingsdk.model;

/**
 * Working-mode settings of the band. Intervals are in minutes; the b... fields are switches,
 * 0 meaning off. language: 0 English, 1 simplified Chinese, other traditional Chinese.
 */
public class DeviceConfiguration {
    public int language;
    public int hrDayInterval;
    public int hrNightInterval;
    public int tempDayInterval;
    public int tempNightInterval;
    public int bActFlipWristEn;
    public int bActHoldEn;
    public int nActHoldInterval;
    public int bActTapEn;
    public int bNavTapEn;
    public int bNavShakeWrist;
    public int bIdleAlertEn;
    public int idleAlertInterval;
    public int idleAlertHourStart;
    public int idleAlertHourEnd;
    public int nScreenOffNormal;
    public int nScreenOffHR;
    public int nSleepSensitivity;
    public int nStepSensitivity;
    public int bWeekendAlarmDisabled;
    public int nVocSampleRate;
    public int nAlcoholSensitivity;
    public int nHrBroadcast;
}
