/*
 * Writes GPS track summaries into the gps_track_info table through the SDK's shared database
 * helper, using one eagerly created singleton that holds no state of its own.
 */
package com.tortavia.clingsdk.control.gps;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.tortavia.clingsdk.database.BleControlV2;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_GOGPS_UP_STREAM_TRACK_INFO_V2;

/**
 * Stores the track infos (summaries) of GPS tracks, one per track start.
 */
public class GpsTrackStore {

    /**
     * Created when the class loads, so getInstance never returns null and needs no locking.
     */
    private static final GpsTrackStore instance = new GpsTrackStore();

    public static GpsTrackStore getInstance() {
        return instance;
    }

    /** Stores the track info; one with the same start is replaced. */
    public void saveTrackInfo(PERIPHERAL_GOGPS_UP_STREAM_TRACK_INFO_V2 info) {
        ContentValues values = new ContentValues();
        values.put("timestamp", info.timestamp);
        values.put("total_time", info.totalTime);
        values.put("total_distance", info.totalDistance);
        values.put("total_cal", info.totalCal);
        values.put("type", info.type);
        // timestamp is the primary key of gps_track_info, so REPLACE deletes a stored row with the
        // same start and inserts the new one whole; no fields are merged.
        BleControlV2.getInstance().getWritableDatabase()
                .insertWithOnConflict("gps_track_info", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
