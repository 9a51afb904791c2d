/*
 * Holds one sample entry of a workout upload (heart rate, coordinate deltas, distance, steps and
 * altitude) and normalises raw device values. As with the header, setByModel copies the fields and
 * then calls check, and running check again does not change the result.
 */
package com.tortavia.clingsdk.devicemodel;

public class PERIPHERAL_GOGPS_UP_STREAM_SINGLE_ENTRY_V2 {
    public int secIndex;
    public int heartrate;
    public int latDelta;
    public int lonDelta;
    public int distance;
    public int steps;
    public long altitude;

    public PERIPHERAL_GOGPS_UP_STREAM_SINGLE_ENTRY_V2() {

    }

    public PERIPHERAL_GOGPS_UP_STREAM_SINGLE_ENTRY_V2(PERIPHERAL_GOGPS_UP_STREAM_SINGLE_ENTRY_V2 source)
    {
        setByModel(source);
    }

    /**
     * heartrate keeps 8 bits and the other int fields keep 16 bits. The 64-bit mask leaves
     * altitude unchanged.
     */
    public void check()
    {
        secIndex  = (int)(secIndex & 0xFFFFL);
        heartrate = (int)(heartrate & 0xFFL);
        latDelta = (int)(latDelta & 0xFFFFL);
        lonDelta = (int)(lonDelta & 0xFFFFL);
        distance = (int)(distance & 0xFFFFL);
        steps = (int)(steps & 0xFFFFL);
        altitude = altitude & 0xFFFFFFFFFFFFFFFFL;

        // The deltas arrive as unsigned 16-bit values. Above 32768 they have 65536 subtracted, so
        // 65535 becomes -1 and 40000 becomes -25536, while 32768 stays positive.
        if(latDelta > 32*1024)
            latDelta -= 65536;

        if(lonDelta > 32*1024)
            lonDelta -= 65536;

    }


    /**
     * check repeats these masks and also applies the sign conversion to the deltas.
     */
    public void setByModel(PERIPHERAL_GOGPS_UP_STREAM_SINGLE_ENTRY_V2 source)
    {
        heartrate  = (int)(source.heartrate & 0xFFL);
        secIndex  = (int)(source.secIndex & 0xFFFFL);
        latDelta = (int)(source.latDelta & 0xFFFFL);
        lonDelta = (int)(source.lonDelta & 0xFFFFL);
        distance = (int)(source.distance & 0xFFFFL);
        steps = (int)(source.steps & 0xFFFFL);
        altitude = source.altitude & 0xFFFFFFFFFFFFFFFFL;
        check();

    }



    @Override
    public String toString() {


        String ret = "[";
        ret +=  String.format("secIndex:%d, ",  secIndex);
        ret +=  String.format("heartrate:%d, ",  heartrate);
        ret +=  String.format("latDelta:%d, ",  latDelta);
        ret +=  String.format("lonDelta:%d,",  lonDelta);
        ret +=  String.format("distance:%d,",  distance);
        ret +=  String.format("steps:%d,",  steps);
        ret +=  String.format("altitude:%d]",altitude);
        return  ret ;

    }
}
