/*
 * Mutable record of one trail point as the band uploads it. TrailRecordDao.savePoint stores it and
 * getLastUpData rebuilds it, and toString dumps every field on one line for logging.
 */
package com.tortavia.clingsdk.devicemodel;

/**
 * One GPS or swim point. timestamp is the trail start and secondindex the seconds since then.
 * The swim fields are set only for swim laps.
 */
public class PERIPHERAL_GOGPS_UPSTREAMDATA {
    /**
     * In objects rebuilt by TrailRecordDao.getLastUpData, this holds the point's own time
     * multiplied by 1000, not the trail start, so code reading it must know where the object came
     * from.
     */
    public long timestamp;
    public int secondindex;
    public int mSport_type;
    public float distance_km;
    public float kcal;
    public short heartrate;
    public double latitude;
    public double longitude;
    public float speed;
    public float deltadis;
    public int steps;
    public long altitude;

    /**
     * Saved for every point, so a GPS point stores these as 0 unless they are set;
     * TrailRecordDao.saveUpstreamDataForTrail is the path that files swim laps.
     */
    public int swimtimeonelap;
    public int swimstrokeonelap;
    public int swimtype;
    public int swimavgstrokefreqonelap;
    public int swimmaxstrokefreqonelap;
    public int swimswolfonelap;
    public int swimavgpaceonelap;
    public int swimlapindex;

    public PERIPHERAL_GOGPS_UPSTREAMDATA() {
    }

    @Override
    public String toString() {
        return "PERIPHERAL_GOGPS_UPSTREAMDATA{" +
                "timestamp=" + timestamp +
                ", secondindex=" + secondindex +
                ", mSport_type=" + mSport_type +
                ", distance_km=" + distance_km +
                ", kcal=" + kcal +
                ", heartrate=" + heartrate +
                ", latitude=" + latitude +
                ", longitude=" + longitude +
                ", speed=" + speed +
                ", deltadis=" + deltadis +
                ", steps=" + steps +
                ", altitude=" + altitude +
                ", swimtimeonelap=" + swimtimeonelap +
                ", swimstrokeonelap=" + swimstrokeonelap +
                ", swimtype=" + swimtype +
                ", swimavgstrokefreqonelap=" + swimavgstrokefreqonelap +
                ", swimmaxstrokefreqonelap=" + swimmaxstrokefreqonelap +
                ", swimswolfonelap=" + swimswolfonelap +
                ", swimavgpaceonelap=" + swimavgpaceonelap +
                ", swimlapindex=" + swimlapindex +
                '}';
    }
}
