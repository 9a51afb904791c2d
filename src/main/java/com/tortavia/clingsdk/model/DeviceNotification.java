/*
 * Plain holder of three switches; in a new instance all of them are off.
 */
package com.tortavia.clingsdk.model;

/**
 * Notification switches, 0 meaning off.
 */
public class DeviceNotification {
    public int incomingcall;
    public int social;
    public int missedcall;
}
