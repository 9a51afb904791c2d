/*
 * Plain holder of one reminder's time, day mask and two flags; a new object is all 0 and false.
 */
package com.tortavia.clingsdk.devicemodel;

/**
 * One user reminder. weekday is a bit mask of the days it rings on.
 */
public class PERIPHERAL_USER_REMINDER_CONTEXT {
    public int hour;
    public int minute;
    public int weekday;
    public boolean isOclockAlarm;
    public boolean isEnable;
}
