/*
 * Appends rows to the pill_record table of the shared BleControlV2 database, one row per call.
 */
package com.tortavia.clingsdk.storage.dao;

import android.content.ContentValues;

import com.tortavia.clingsdk.database.BleControlV2;

/**
 * The pills taken, as the band reports them.
 */
public class PillRecordDao {

    private static final PillRecordDao instance = new PillRecordDao();

    public static PillRecordDao getInstance() {
        return instance;
    }

    /**
     * Each call inserts a new row with no check for an existing one, so a repeated report is
     * stored twice; the row id that insert returns is not used.
     */
    public void addPillRecord(long timeUtc, int reminderId, int userId) {
        ContentValues values = new ContentValues();
        values.put("time", timeUtc);
        values.put("reminder_id", reminderId);
        values.put("user_id", userId);
        BleControlV2.getInstance().getWritableDatabase().insert("pill_record", null, values);
    }
}
