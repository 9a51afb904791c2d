/*
 * Mutable summary of one trail. GpsBlockDao.findByTimestamp fills it in full, but
 * TrailRecordDao.getLastTrackInfo leaves totalCal and type at 0.
 */
package com.tortavia.clingsdk.devicemodel;

/**
 * Summary of one trail: start time, duration in seconds, distance and calories.
 */
public class PERIPHERAL_GOGPS_UP_STREAM_TRACK_INFO_V2 {
    public long timestamp;
    public long totalTime;
    public float totalDistance;
    public float totalCal;
    public int type;

    @Override
    public String toString() {
        return "PERIPHERAL_GOGPS_UP_STREAM_TRACK_INFO_V2{" +
                "timestamp=" + timestamp +
                ", totalTime=" + totalTime +
                ", totalDistance=" + totalDistance +
                ", totalCal=" + totalCal +
                ", type=" + type +
                '}';
    }
}
