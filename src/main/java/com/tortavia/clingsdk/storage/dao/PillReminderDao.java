/*
 * Reads pill reminders from the pill_reminder table of the shared BleControlV2 database; both
 * public lookups go through query, which turns each row into a PillReminderInforModel.
 */
package com.tortavia.clingsdk.storage.dao;

import android.database.Cursor;

import com.tortavia.clingsdk.database.BleControlV2;
import com.tortavia.clingsdk.model.PillReminderInforModel;

import java.util.ArrayList;

/**
 * The stored pill reminders. The band knows a reminder by its local id; reminder_id is the
 * reminder's id on the server.
 */
public class PillReminderDao {

    private static final PillReminderDao instance = new PillReminderDao();

    public static PillReminderDao getInstance() {
        return instance;
    }

    /** The reminder with this local id, or null. */
    public PillReminderInforModel getReminder(int localId) {
        // The id is passed as a bound argument, not pasted into the SQL; if several rows share it,
        // the one first in local_id order is returned.
        ArrayList<PillReminderInforModel> list = query("local_id = ?", new String[]{String.valueOf(localId)});
        return list.isEmpty() ? null : list.get(0);
    }

    /** Every stored reminder, in local id order. */
    public ArrayList<PillReminderInforModel> getPillReminders() {
        return query(null, null);
    }

    /**
     * Selects all columns sorted by local_id and returns an empty list, never null, when nothing
     * matches; a missing column makes getColumnIndexOrThrow throw, and the finally block still
     * closes the cursor.
     */
    private ArrayList<PillReminderInforModel> query(String selection, String[] selectionArgs) {
        ArrayList<PillReminderInforModel> list = new ArrayList<PillReminderInforModel>();
        Cursor c = BleControlV2.getInstance().getReadableDatabase().query("pill_reminder", null, selection,
                selectionArgs, null, null, "local_id");
        try {
            while (c.moveToNext()) {
                // Arguments go in the order reminder_id, local_id, hour, minute, weekday, each
                // read as an int.
                list.add(new PillReminderInforModel(c.getInt(c.getColumnIndexOrThrow("reminder_id")),
                        c.getInt(c.getColumnIndexOrThrow("local_id")), c.getInt(c.getColumnIndexOrThrow("hour")),
                        c.getInt(c.getColumnIndexOrThrow("minute")), c.getInt(c.getColumnIndexOrThrow("weekday"))));
            }
        } finally {
            c.close();
        }
        return list;
    }
}
