/*
 * Holds vibration settings and validates them against fixed ranges.
 */
package com.tortavia.clingsdk.devicemodel;

public class PERIPHERAL_GOGPS_VIBRATION {
    private static final String TAG = PERIPHERAL_GOGPS_VIBRATION.class.getSimpleName();

    public short vibra_interval = 1;
    public short vibra_during = 1;
    public byte vibra_freq = 80;
    public boolean vibra_enable = true;


    /**
     * Only reports whether the settings are valid and never changes a field. vibra_freq must be 1
     * to 100, vibra_interval 1 to 3600, and vibra_during from 1 up to the interval, so a duration
     * of 5 with an interval of 3 fails. vibra_enable is not checked, and the defaults (1, 1, 80)
     * pass.
     */
    public boolean checkData()
    {
        boolean ret = true;
        if(vibra_freq < 1 || vibra_freq > 100) {
            ret = false;
        }

        if(vibra_interval < 1  || vibra_interval > 3600) {
            ret = false;
        }

        if(vibra_during < 1  || vibra_during > vibra_interval) {
            ret = false;
        }

        return ret;
    }

    @Override
    public String toString() {
        return "PERIPHERAL_GOGPS_VIBRATION{" +
                "vibra_freq=" + vibra_freq +
                ", vibra_interval=" + vibra_interval +
                ", vibra_during=" + vibra_during +
                ", vibra_enable=" + vibra_enable +
                '}';
    }
}
