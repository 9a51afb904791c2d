/*
 * Writes and reads sport trails in two tables: trail_record holds one summary row per trail, and
 * gps_point holds one row per point, tied to its trail by trail_start. Summaries come from
 * explicit values or from a band track info through updateTrackInfo, and both paths end in
 * saveTrailRecord. GPS points and swim laps both pass through savePoint, which stores an absolute
 * time beside the second index so reads can order by time. Reads and point writes use the caller's
 * SQLiteDatabase, while saveTrailRecord fetches the writable database from BleControlV2 itself.
 */
package com.tortavia.clingsdk.database.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.tortavia.clingsdk.database.BleControlV2;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_GOGPS_UPSTREAMDATA;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_GOGPS_UP_STREAM_TRACK_INFO_V2;

/**
 * Sport trails: one trail_record row per trail start, and the trail's GPS or swim points in
 * gps_point. A point's time is its trail start plus its second index, in seconds.
 */
public class TrailRecordDao {

    /**
     * Built when the class loads; it has no fields, so all callers share it and all data lives in
     * the database.
     */
    private static final TrailRecordDao instance = new TrailRecordDao();

    public static TrailRecordDao getInstance() {
        return instance;
    }

    /** Stores the trail; a trail with the same start is replaced. */
    public void saveTrailRecord(int sportType, long start, long end, long duration, float distance, float kcal,
                                int bodyState, int breathState) {
        ContentValues values = new ContentValues();
        values.put("start_time", start);
        values.put("sport_type", sportType);
        values.put("end_time", end);
        values.put("duration", duration);
        values.put("distance", distance);
        values.put("kcal", kcal);
        values.put("body_state", bodyState);
        values.put("breath_state", breathState);
        // On a clash, CONFLICT_REPLACE deletes the stored row outright instead of updating it, so
        // nothing from the earlier row is kept.
        BleControlV2.getInstance().getWritableDatabase()
                .insertWithOnConflict("trail_record", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** Stores the trail that a track info sums up. */
    public void updateTrackInfo(int sportType, PERIPHERAL_GOGPS_UP_STREAM_TRACK_INFO_V2 info) {
        // End time is start plus duration: timestamp 1000 and totalTime 600 give end 1600. The
        // band's type field is ignored, sportType comes from the caller, and body and breath
        // states are stored as 0.
        saveTrailRecord(sportType, info.timestamp, info.timestamp + info.totalTime, info.totalTime,
                info.totalDistance, info.totalCal, 0, 0);
    }

    /** The newest stored trail: its start, duration and distance; null when none is stored. */
    public PERIPHERAL_GOGPS_UP_STREAM_TRACK_INFO_V2 getLastTrackInfo(SQLiteDatabase db) {
        // Sorting by start_time descending with a limit of one picks the trail with the latest
        // start. totalCal and type stay 0 in the result because their columns are not read.
        Cursor c = db.query("trail_record", null, null, null, null, null, "start_time DESC", "1");
        try {
            if (!c.moveToFirst()) {
                return null;
            }
            PERIPHERAL_GOGPS_UP_STREAM_TRACK_INFO_V2 info = new PERIPHERAL_GOGPS_UP_STREAM_TRACK_INFO_V2();
            info.timestamp = c.getLong(c.getColumnIndexOrThrow("start_time"));
            info.totalTime = c.getLong(c.getColumnIndexOrThrow("duration"));
            info.totalDistance = c.getFloat(c.getColumnIndexOrThrow("distance"));
            return info;
        } finally {
            c.close();
        }
    }

    /** Stores a GPS point of the trail that starts at the point's timestamp. */
    public void saveUpstreamData(SQLiteDatabase db, PERIPHERAL_GOGPS_UPSTREAMDATA data, float progress) {
        // The point's own timestamp doubles as the trail start it is filed under.
        savePoint(db, data, data.timestamp);
    }

    /** Stores a swim lap of the trail that starts at {@code trailTimeStamp}. */
    public void saveUpstreamDataForTrail(SQLiteDatabase db, PERIPHERAL_GOGPS_UPSTREAMDATA data, long trailTimeStamp) {
        // Files the row under the given trail start, but savePoint still computes the time column
        // from data.timestamp.
        savePoint(db, data, trailTimeStamp);
    }

    /**
     * Shared by both save paths: it maps every field to a gps_point column, swim fields included
     * even for GPS points. The time column is data.timestamp + secondindex, so 1000 + 30 gives
     * 1030. A clash on a unique or primary key replaces the stored row.
     */
    private void savePoint(SQLiteDatabase db, PERIPHERAL_GOGPS_UPSTREAMDATA data, long trailStart) {
        ContentValues values = new ContentValues();
        values.put("trail_start", trailStart);
        values.put("time", data.timestamp + data.secondindex);
        values.put("second_index", data.secondindex);
        values.put("sport_type", data.mSport_type);
        values.put("latitude", data.latitude);
        values.put("longitude", data.longitude);
        values.put("altitude", data.altitude);
        values.put("heart_rate", data.heartrate);
        values.put("speed", data.speed);
        values.put("distance", data.distance_km);
        values.put("delta_distance", data.deltadis);
        values.put("kcal", data.kcal);
        values.put("steps", data.steps);
        values.put("swim_time", data.swimtimeonelap);
        values.put("swim_strokes", data.swimstrokeonelap);
        values.put("swim_type", data.swimtype);
        values.put("swim_avg_stroke_freq", data.swimavgstrokefreqonelap);
        values.put("swim_max_stroke_freq", data.swimmaxstrokefreqonelap);
        values.put("swim_swolf", data.swimswolfonelap);
        values.put("swim_avg_pace", data.swimavgpaceonelap);
        values.put("swim_lap_index", data.swimlapindex);
        db.insertWithOnConflict("gps_point", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** The trail's latest point, null when it has none; its timestamp is the point's time in milliseconds. */
    public PERIPHERAL_GOGPS_UPSTREAMDATA getLastUpData(SQLiteDatabase db, long trailStart) {
        // The trail_start filter keeps other trails' points out, and ordering by time descending
        // with a limit of one picks the latest point.
        Cursor c = db.query("gps_point", null, "trail_start = ?", new String[]{String.valueOf(trailStart)},
                null, null, "time DESC", "1");
        try {
            if (!c.moveToFirst()) {
                return null;
            }
            PERIPHERAL_GOGPS_UPSTREAMDATA data = new PERIPHERAL_GOGPS_UPSTREAMDATA();
            // The stored time is multiplied by 1000. A point saved with timestamp 1000 and
            // secondindex 30 comes back with timestamp 1030000, which is the point's own time, not
            // the trail start this field holds elsewhere. secondindex still reads 30.
            data.timestamp = c.getLong(c.getColumnIndexOrThrow("time")) * 1000;
            data.secondindex = c.getInt(c.getColumnIndexOrThrow("second_index"));
            data.mSport_type = c.getInt(c.getColumnIndexOrThrow("sport_type"));
            data.latitude = c.getDouble(c.getColumnIndexOrThrow("latitude"));
            data.longitude = c.getDouble(c.getColumnIndexOrThrow("longitude"));
            data.altitude = c.getLong(c.getColumnIndexOrThrow("altitude"));
            data.heartrate = c.getShort(c.getColumnIndexOrThrow("heart_rate"));
            data.speed = c.getFloat(c.getColumnIndexOrThrow("speed"));
            data.distance_km = c.getFloat(c.getColumnIndexOrThrow("distance"));
            data.deltadis = c.getFloat(c.getColumnIndexOrThrow("delta_distance"));
            data.kcal = c.getFloat(c.getColumnIndexOrThrow("kcal"));
            data.steps = c.getInt(c.getColumnIndexOrThrow("steps"));
            data.swimtimeonelap = c.getInt(c.getColumnIndexOrThrow("swim_time"));
            data.swimstrokeonelap = c.getInt(c.getColumnIndexOrThrow("swim_strokes"));
            data.swimtype = c.getInt(c.getColumnIndexOrThrow("swim_type"));
            data.swimavgstrokefreqonelap = c.getInt(c.getColumnIndexOrThrow("swim_avg_stroke_freq"));
            data.swimmaxstrokefreqonelap = c.getInt(c.getColumnIndexOrThrow("swim_max_stroke_freq"));
            data.swimswolfonelap = c.getInt(c.getColumnIndexOrThrow("swim_swolf"));
            data.swimavgpaceonelap = c.getInt(c.getColumnIndexOrThrow("swim_avg_pace"));
            data.swimlapindex = c.getInt(c.getColumnIndexOrThrow("swim_lap_index"));
            return data;
        } finally {
            c.close();
        }
    }

    /** The trail's distance: the largest running total that its points carry, 0 without points. */
    public float getTrailDistance(SQLiteDatabase db, long trailStart) {
        // An aggregate without GROUP BY always yields exactly one row, and IFNULL turns the NULL
        // that MAX gives for no matching points into 0, so the cursor below is never empty.
        Cursor c = db.rawQuery("SELECT IFNULL(MAX(distance), 0) FROM gps_point WHERE trail_start = ?",
                new String[]{String.valueOf(trailStart)});
        try {
            c.moveToFirst();
            return c.getFloat(0);
        } finally {
            c.close();
        }
    }
}
