/*
 * Mutable holder of the settings written to the band: sampling intervals, screen wake and
 * navigation gestures, idle alert, sensitivities, city name and heart-rate broadcast. It has
 * public fields only and no checks, so every value is taken exactly as set. The empty constructor
 * leaves numbers at 0, flags false and cityname null.
 */
package com.tortavia.clingsdk.devicemodel;

/**
 * Working-mode configuration sent to the band. Intervals are in milliseconds; cityname_len is
 * the byte length of cityname.
 */
public class PERIPHERAL_DEVICE_CONFIG_CONTEXT {
    /**
     * Day and night intervals are separate fields, so both need setting; a 0 left by the
     * constructor is kept as is.
     */
    public int PPGDayIntervalMilliSec;
    public int PPGNightIntervalMilliSec;
    public int SkinTempDayIntervalMilliSec;
    public int SkinTempNightIntervalMilliSec;
    public boolean bUIScreenActivateWristFlip;
    public boolean bUIScreenActivatePressHold1s;
    public boolean bUIScreenActivatePressHold3s;
    public boolean bUIScreenTapping;
    public boolean bUINavigationTapping;
    public boolean bUINavigationWristShaking;
    public int idleAlertTimeInMinutes;
    public int idleAlertTimeStart;
    public int idleAlertTimeEnd;
    public int screenOnTimeGeneral;
    public int screenOnTimeHeartRate;
    public int sleepSensitivity;
    public int stepSensitivity;
    public boolean bReminderOffWeekends;
    public int vocSampleRate;
    public int alcoholSensitivity;
    /**
     * Setting cityname does not update cityname_len, so the caller must set both together.
     */
    public String cityname;
    public int cityname_len;
    public int hrbroadcast;

    public PERIPHERAL_DEVICE_CONFIG_CONTEXT() {
    }

    @Override
    public String toString() {
        return "PERIPHERAL_DEVICE_CONFIG_CONTEXT{" +
                "PPGDayIntervalMilliSec=" + PPGDayIntervalMilliSec +
                ", PPGNightIntervalMilliSec=" + PPGNightIntervalMilliSec +
                ", SkinTempDayIntervalMilliSec=" + SkinTempDayIntervalMilliSec +
                ", SkinTempNightIntervalMilliSec=" + SkinTempNightIntervalMilliSec +
                ", bUIScreenActivateWristFlip=" + bUIScreenActivateWristFlip +
                ", bUIScreenActivatePressHold1s=" + bUIScreenActivatePressHold1s +
                ", bUIScreenActivatePressHold3s=" + bUIScreenActivatePressHold3s +
                ", bUIScreenTapping=" + bUIScreenTapping +
                ", bUINavigationTapping=" + bUINavigationTapping +
                ", bUINavigationWristShaking=" + bUINavigationWristShaking +
                ", idleAlertTimeInMinutes=" + idleAlertTimeInMinutes +
                ", idleAlertTimeStart=" + idleAlertTimeStart +
                ", idleAlertTimeEnd=" + idleAlertTimeEnd +
                ", screenOnTimeGeneral=" + screenOnTimeGeneral +
                ", screenOnTimeHeartRate=" + screenOnTimeHeartRate +
                ", sleepSensitivity=" + sleepSensitivity +
                ", stepSensitivity=" + stepSensitivity +
                ", bReminderOffWeekends=" + bReminderOffWeekends +
                ", vocSampleRate=" + vocSampleRate +
                ", alcoholSensitivity=" + alcoholSensitivity +
                ", cityname=" + cityname +
                ", cityname_len=" + cityname_len +
                ", hrbroadcast=" + hrbroadcast +
                '}';
    }
}
