/*
 * Groups the callback interfaces the SDK calls on band events: file downloads, data sync,
 * connection changes, registration, deregistration and scanning. Several callbacks take Object, so
 * the receiver must cast to the type named in each comment; a wrong cast throws
 * ClassCastException.
 */
package com.tortavia.clingsdk.listener;

import com.tortavia.clingsdk.model.DayTotalDataModel;

/**
 * Container of the listeners through which the SDK reports band events to the app.
 */
public interface OnBleListener {

    /**
     * Progress of a file download to the band (almanac, clock face).
     */
    interface OnBleFildDownloadListener {
        void onFileDownloadSucceeded();

        /**
         * code and msg give the reason the download stopped; register and deregister failures use
         * the same pair.
         */
        void onFileDownloadFailed(int code, String msg);

        /**
         * progress is a Double between 0 and 1.
         */
        void onFileDownloadProgress(Object progress);

        void onFileDownloadBleDisconnected();

        void onFileDownloadBleConnected();
    }

    interface OnBleDataListener {
        /**
         * o is the MinuteData just streamed from the band.
         */
        void onDataSyncingMinuteData(Object o);

        void onGetDayTotalData(DayTotalDataModel dayData);

        void onDataSyncedFromDevice();

        void onGotSosMessage();

        /**
         * o is the sync progress in percent (Integer), -1 when the total is unknown.
         */
        void onDataSyncingProgress(Object o);
    }

    interface OnDeviceConnectedListener {
        /**
         * o is the band's PERIPHERAL_DEVICE_INFO_CONTEXT.
         */
        void onDeviceInfoReceived(Object o);

        void onDeviceDisconnected();

        void onDeviceConnected();
    }

    interface OnRegisterDeviceListener {
        void onRegisterDeviceSucceed();

        void onRegisterDeviceFailed(int code, String msg);
    }

    interface OnDeregisterDeviceListener {
        void onDeregisterDeviceSucceed();

        void onDeregisterDeviceFailed(int code, String msg);
    }

    /**
     * Scan results of ClingSdk.startScan.
     */
    interface OnScanDeviceListener {
        /**
         * devices is an ArrayList of BluetoothDeviceInfo: every band found so far by this scan.
         */
        void onDevicesFound(Object devices);
    }
}
