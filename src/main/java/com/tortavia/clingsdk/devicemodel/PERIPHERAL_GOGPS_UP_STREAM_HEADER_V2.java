/*
 * Holds the header values of a workout upload block and normalises raw device values into usable
 * ranges. setByModel copies another header and then runs check, so a copy always comes out
 * normalised. check can also be called on its own after the fields are filled, and running it
 * twice gives the same result.
 */
package com.tortavia.clingsdk.devicemodel;

import com.tortavia.clingsdk.util.AgeCalculator;
import com.tortavia.clingsdk.util.AppLogger;

public class PERIPHERAL_GOGPS_UP_STREAM_HEADER_V2 {


    private static final String TAG = PERIPHERAL_GOGPS_UP_STREAM_HEADER_V2.class.getSimpleName();
    public int blkIndex;
    public long timestamp;
    public int workoutType;
    public double longitude;
    public double latitude;
    public double calories;
    public int lapdistance;



    public PERIPHERAL_GOGPS_UP_STREAM_HEADER_V2() {
    }


    public PERIPHERAL_GOGPS_UP_STREAM_HEADER_V2(PERIPHERAL_GOGPS_UP_STREAM_HEADER_V2 source)
    {
        setByModel(source);
    }

    /**
     * workoutType keeps 8 bits, and blkIndex and lapdistance keep 16 bits. The 64-bit mask leaves
     * timestamp unchanged.
     */
    public void check()
    {
        AppLogger.trace(TAG);
        workoutType  = (int)(workoutType & 0xFFL);
        blkIndex = (int)(blkIndex & 0xFFFFL);
        lapdistance = (int)(lapdistance & 0xFFFFL);
        timestamp = timestamp & 0xFFFFFFFFFFFFFFFFL;

        // A coordinate above 2^31 is read as an unsigned 32-bit value and turned negative, so
        // 4294967196.0 becomes -(4294967296 - 4294967196) = -100. A value of exactly 2147483648.0
        // is not converted.
        if (longitude > 2147483648.0)
        {
            AppLogger.debug(TAG, "PERIPHERAL_GOGPS_UP_STREAM_HEADER_V2 check longitude match");
            longitude = (4294967296.0 - longitude);
            longitude = -longitude;
        }

        if(latitude > 2147483648.0)
        {
            AppLogger.debug(TAG, "PERIPHERAL_GOGPS_UP_STREAM_HEADER_V2 check latitude match");
            latitude = (4294967296.0 - latitude);
            latitude = -latitude;
        }
    }

    /**
     * lapdistance is copied unmasked here and gets its 16-bit mask from check.
     */
    public void setByModel(PERIPHERAL_GOGPS_UP_STREAM_HEADER_V2 source)
    {
        workoutType  = (int)(source.workoutType & 0xFFL);
        blkIndex = (int)(source.blkIndex & 0xFFFFL);
        timestamp = source.timestamp & 0xFFFFFFFFFFFFFFFFL;
        longitude = source.longitude;
        latitude = source.latitude;
        calories = source.calories;
        lapdistance = source.lapdistance;

        check();
    }

    @Override
    public String toString() {

        String ret = "";
        ret += String.format("timestamp:%d(%s), ", timestamp, AgeCalculator.formatTimestamp(timestamp));


        ret += String.format(", workoutType:%d, ", workoutType);

        ret += String.format("blkIndex:%d, ",   blkIndex);
        ret += String.format("longitude:%f, ",   longitude);
        ret += String.format("latitude:%f, ",   latitude);
        ret += String.format("calories:%f, ",calories);
        ret += String.format("lapdistance:%d ",   lapdistance);
        return  ret;
    }
}
