/*
 * Callbacks of a GPS upload: onGetGPSData receives each point and onGetGpsTotal the trail's
 * summary.
 */
package com.tortavia.clingsdk.listener;

import com.tortavia.clingsdk.devicemodel.PERIPHERAL_GOGPS_UPSTREAMDATA;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_GOGPS_UP_STREAM_TRACK_INFO_V2;

/**
 * GPS data and track totals uploaded by the band.
 */
public interface OnGetGPSDataListener {
    void onGetGPSData(PERIPHERAL_GOGPS_UPSTREAMDATA data);

    void onGetGpsTotal(PERIPHERAL_GOGPS_UP_STREAM_TRACK_INFO_V2 total);
}
