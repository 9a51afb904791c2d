/*
 * Holds the settings for periodic accelerometer sampling and checks them against fixed ranges
 * before use.
 */
package com.tortavia.clingsdk.devicemodel;

public class PERIPHERAL_GOGPS_ACCDATACONFIG {
    private static final String TAG = PERIPHERAL_GOGPS_ACCDATACONFIG.class.getSimpleName();

    public short sample_interval = 30  * 60;
    public short sample_during = 15  * 60;
    public byte sample_rate = 50;
    public boolean autosync_enable = false;

    /**
     * Only reports whether the settings are valid and never changes a field. The interval must be
     * 300 to 3600, and the duration 60 to 1200 and strictly below the interval. The rate must be
     * exactly 50 or 100. The defaults (1800, 900, 50) pass, but an interval of 600 with a duration
     * of 600 fails.
     */
    public boolean checkData()
    {
        boolean ret = true;

        if(sample_interval < 5  * 60 || sample_interval > 60 * 60)
             ret =false;

        if(sample_during >= sample_interval ||sample_during < 60 || sample_during > 20 * 60)
            ret =false;

        if(sample_rate != 50  &&
                sample_rate != 100) {
            ret = false;
        }

        return ret;
    }

    @Override
    public String toString() {
        return "PERIPHERAL_GOGPS_ACCDATACONFIG{" +
                "sample_interval=" + sample_interval +
                ", sample_during=" + sample_during +
                ", sample_rate=" + sample_rate +
                ", autosync_enable=" + autosync_enable +
                '}';
    }
}
