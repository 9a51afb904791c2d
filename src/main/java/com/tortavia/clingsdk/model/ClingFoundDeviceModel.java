/*
 * Plain holder for a found-device report; DeviceListRequester.reportFoundDevice sends its fields
 * and takes the user id from mnUserId, not from the current user.
 */
package com.tortavia.clingsdk.model;

/**
 * A report that the lost device mlLostId was found by user mnUserId at this place.
 */
public class ClingFoundDeviceModel {
    public long mlLostId;
    public double mdLng;
    public double mdLat;
    public String mstrAddress;
    public int mnUserId;

    public ClingFoundDeviceModel() {
    }
}
