/*
 * Record of one connection change, filled in full by its only constructor; its fields are public
 * and can still be changed afterwards.
 */
package com.tortavia.clingsdk.model;

/**
 * A change of the band's connection, for the disconnect alarm: which band, when (epoch
 * seconds), and whether it connected or disconnected.
 */
public class ClingBleAlarmConnectionModel {
    public String mstrClingId;
    public String mstrMacAddress;
    public long mlTimestamp;
    public boolean mbConnected;

    public ClingBleAlarmConnectionModel(String clingId, String macAddress, long timestamp, boolean connected) {
        mstrClingId = clingId;
        mstrMacAddress = macAddress;
        mlTimestamp = timestamp;
        mbConnected = connected;
    }
}
