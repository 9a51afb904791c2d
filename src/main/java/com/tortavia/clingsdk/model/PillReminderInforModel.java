/*
 * Immutable value object: the constructor sets all five fields and only getters follow, so a
 * changed reminder needs a new instance.
 */
package com.tortavia.clingsdk.model;

/**
 * A stored pill reminder. reminderID is the server's id; localID is the id the band knows it by.
 * weekday is a bit mask of the days it rings on.
 */
public class PillReminderInforModel {
    private int reminderID;
    private int localID;
    private int hour;
    private int minute;
    private int weekday;

    /**
     * The arguments are stored as given, with no range check on hour, minute or weekday.
     */
    public PillReminderInforModel(int reminderID, int localID, int hour, int minute, int weekday) {
        this.reminderID = reminderID;
        this.localID = localID;
        this.hour = hour;
        this.minute = minute;
        this.weekday = weekday;
    }

    public int getReminderID() {
        return reminderID;
    }

    public int getLocalID() {
        return localID;
    }

    public int getHour() {
        return hour;
    }

    public int getMinute() {
        return minute;
    }

    public int getWeekday() {
        return weekday;
    }
}
