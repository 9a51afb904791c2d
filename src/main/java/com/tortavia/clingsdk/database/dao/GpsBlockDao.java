/*
 * Reads one row of the gps_track_info table back into a PERIPHERAL_GOGPS_UP_STREAM_TRACK_INFO_V2,
 * through the shared database that BleControlV2 hands out. The class holds no state of its own, so
 * its one eagerly built instance serves every caller.
 */
package com.tortavia.clingsdk.database.dao;

import android.database.Cursor;

import com.tortavia.clingsdk.database.BleControlV2;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_GOGPS_UP_STREAM_TRACK_INFO_V2;

/**
 * Looks up the GPS tracks already stored: a track counts as stored once its track info, which the
 * band sends after the track's last block, is saved by GpsTrackStore.
 */
public class GpsBlockDao {

    private static final GpsBlockDao instance = new GpsBlockDao();

    public static GpsBlockDao getInstance() {
        return instance;
    }

    /** The stored track info of the track that starts at {@code timestamp}, or null. */
    public PERIPHERAL_GOGPS_UP_STREAM_TRACK_INFO_V2 findByTimestamp(long timestamp) {
        // The timestamp goes in as a bound argument. The query has no ordering, so if several rows
        // share a timestamp, whichever SQLite returns first is used.
        Cursor c = BleControlV2.getInstance().getReadableDatabase().query("gps_track_info", null, "timestamp = ?",
                new String[]{String.valueOf(timestamp)}, null, null, null);
        try {
            if (!c.moveToFirst()) {
                return null;
            }
            PERIPHERAL_GOGPS_UP_STREAM_TRACK_INFO_V2 info = new PERIPHERAL_GOGPS_UP_STREAM_TRACK_INFO_V2();
            info.timestamp = c.getLong(c.getColumnIndexOrThrow("timestamp"));
            info.totalTime = c.getLong(c.getColumnIndexOrThrow("total_time"));
            info.totalDistance = c.getFloat(c.getColumnIndexOrThrow("total_distance"));
            info.totalCal = c.getFloat(c.getColumnIndexOrThrow("total_cal"));
            info.type = c.getInt(c.getColumnIndexOrThrow("type"));
            return info;
        } finally {
            // Runs after both the null return and the filled return, so the cursor is never left
            // open. A missing column throws from getColumnIndexOrThrow and still reaches this
            // close.
            c.close();
        }
    }
}
