/*
 * Holds one LE scan result: the device, its advertised name and a signal reading, printed by
 * toString as name, address and rssi.
 */
package com.tortavia.clingsdk.bleservice;

import android.bluetooth.BluetoothDevice;

/**
 * One device found by an LE scan: the device, the name it advertises and its latest signal
 * strength.
 */
public class BluetoothDeviceInfo {
    final BluetoothDevice mBleDevice;
    final String mDeviceName;
    /**
     * Not final, unlike the other two fields, so code in this package can overwrite it with a
     * newer reading.
     */
    int mRssi;

    BluetoothDeviceInfo(BluetoothDevice device, String deviceName, int rssi) {
        mBleDevice = device;
        mDeviceName = deviceName;
        mRssi = rssi;
    }

    public BluetoothDevice getmBleDevice() {
        return mBleDevice;
    }

    @Override
    public String toString() {
        return mDeviceName + " (" + mBleDevice.getAddress() + ", rssi " + mRssi + ")";
    }
}
