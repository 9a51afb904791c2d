/*
 * Plain holder of one reminder's time, day mask and id; the empty constructor leaves all four at
 * 0.
 */
package com.tortavia.clingsdk.devicemodel;

/**
 * One pill reminder as sent to the band. weekday is a bit mask of the days it rings on.
 */
public class PERIPHERAL_PILL_REMINDER_CONTEXT {
    public int hour;
    public int minute;
    public int weekday;
    public int reminderId;

    public PERIPHERAL_PILL_REMINDER_CONTEXT() {
    }
}
