/*
 * Fixed pair of GPS entries sharing one timestamp; check narrows both in turn and toString dumps
 * them.
 */
package com.tortavia.clingsdk.devicemodel;

/**
 * One block of GPS samples: two entries after the trail start timestamp. An entry whose
 * secIndex is 0xFFFF is empty.
 */
public class PERIPHERAL_GOGPS_UP_STREAM_BODY_V2 {
    public static final int ENTRY_SIZE = 2;

    public long timestamp;
    /**
     * Both slots are filled at construction, so check and toString meet a null entry only if a
     * caller replaces one. ENTRY_SIZE must equal this array's length, or check fails with an index
     * error.
     */
    public PERIPHERAL_GOGPS_UP_STREAM_SINGLE_ENTRY_V2[] gpsdata = {
            new PERIPHERAL_GOGPS_UP_STREAM_SINGLE_ENTRY_V2(),
            new PERIPHERAL_GOGPS_UP_STREAM_SINGLE_ENTRY_V2()
    };

    /**
     * Narrows the raw values of both entries, see PERIPHERAL_GOGPS_UP_STREAM_SINGLE_ENTRY_V2.check.
     */
    public void check()
    {
        for (int i = 0; i < ENTRY_SIZE; i++) {
            gpsdata[i].check();
        }
    }

    @Override
    public String toString() {
        return "PERIPHERAL_GOGPS_UP_STREAM_BODY_V2{" +
                "timestamp=" + timestamp +
                ", gpsdata=" + gpsdata[0] + gpsdata[1] +
                '}';
    }
}
