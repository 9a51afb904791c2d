/*
 * A single SQLiteOpenHelper serves the whole SDK; getInstance ties it to the context ClingUtil
 * reports, and onCreate builds all eight tables at schema version 1. Minute records are written in
 * one transaction, read back by inclusive time range, counted, summed and reduced to their oldest
 * and newest time, and later only their sleep columns are rewritten. Reminders and GPS points are
 * only read here. Alarm connections are inserted on a database the caller passes in. clearDatabase
 * wipes every table named in TABLES.
 */
package com.tortavia.clingsdk.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.tortavia.clingsdk.devicemodel.PERIPHERAL_USER_REMINDER_CONTEXT;
import com.tortavia.clingsdk.model.ClingBleAlarmConnectionModel;
import com.tortavia.clingsdk.model.MinuteData;
import com.tortavia.clingsdk.util.ClingUtil;

import java.util.ArrayList;

/**
 * The SDK's one SQLite database: minute data, user reminders, pill reminders and records, alarm
 * connections, trail records, GPS points and GPS track infos. The DAOs work on its tables.
 * It opens on the context that ClingSdk.init hands the SDK, and reopens when that context changes.
 */
public class BleControlV2 extends SQLiteOpenHelper {

    /**
     * Must name every table that onCreate makes; a table left out keeps its rows after
     * clearDatabase.
     */
    private static final String[] TABLES = {"minute_data", "user_reminder", "pill_reminder", "pill_record",
            "alarm_connection", "trail_record", "gps_point", "gps_track_info"};

    /**
     * Read and replaced only inside the synchronized getInstance.
     */
    private static BleControlV2 instance;

    /**
     * Compared by reference in getInstance to decide whether the helper must be rebuilt.
     */
    private final Context context;

    private BleControlV2(Context context) {
        // Version 1 with an empty onUpgrade: raising the number would open the database without
        // changing any table.
        super(context, "clingsdk.db", null, 1);
        this.context = context;
    }

    public static synchronized BleControlV2 getInstance() {
        Context context = ClingUtil.getAppContext();
        // The check is by reference, so any different Context object yields a new helper, while
        // callers that kept the earlier instance go on using it.
        if (instance == null || instance.context != context) {
            instance = new BleControlV2(context);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // minute_time is the primary key; the REPLACE in saveMinuteData and the lookup in
        // updateMinuteData both depend on it.
        db.execSQL("CREATE TABLE minute_data (minute_time INTEGER PRIMARY KEY, activity_data INTEGER, steps INTEGER,"
                + " heart_rate INTEGER, skin_touch INTEGER, is_wear INTEGER, acttype INTEGER, sweatsugar REAL,"
                + " lacticacid REAL, sleep_state INTEGER, sleep_second INTEGER, distance REAL, skin_temperature REAL,"
                + " bphp INTEGER, bplp INTEGER)");
        db.execSQL("CREATE TABLE user_reminder (_id INTEGER PRIMARY KEY AUTOINCREMENT, hour INTEGER, minute INTEGER,"
                + " weekday INTEGER, is_oclock_alarm INTEGER, is_enable INTEGER)");
        db.execSQL("CREATE TABLE pill_reminder (local_id INTEGER PRIMARY KEY AUTOINCREMENT, reminder_id INTEGER,"
                + " hour INTEGER, minute INTEGER, weekday INTEGER)");
        db.execSQL("CREATE TABLE pill_record (_id INTEGER PRIMARY KEY AUTOINCREMENT, time INTEGER, reminder_id INTEGER,"
                + " user_id INTEGER)");
        db.execSQL("CREATE TABLE alarm_connection (_id INTEGER PRIMARY KEY AUTOINCREMENT, cling_id TEXT, mac_address TEXT,"
                + " time INTEGER, connected INTEGER, uploaded INTEGER)");
        db.execSQL("CREATE TABLE trail_record (start_time INTEGER PRIMARY KEY, sport_type INTEGER, end_time INTEGER,"
                + " duration INTEGER, distance REAL, kcal REAL, body_state INTEGER, breath_state INTEGER)");
        // No primary key, but UNIQUE (trail_start, time) rejects a second point with the same
        // trail start and time.
        db.execSQL("CREATE TABLE gps_point (trail_start INTEGER, time INTEGER, second_index INTEGER, sport_type INTEGER,"
                + " latitude REAL, longitude REAL, altitude INTEGER, heart_rate INTEGER, speed REAL, distance REAL,"
                + " delta_distance REAL, kcal REAL, steps INTEGER, swim_time INTEGER, swim_strokes INTEGER,"
                + " swim_type INTEGER, swim_avg_stroke_freq INTEGER, swim_max_stroke_freq INTEGER, swim_swolf INTEGER,"
                + " swim_avg_pace INTEGER, swim_lap_index INTEGER, UNIQUE (trail_start, time))");
        // timestamp is the key that GpsTrackStore's REPLACE relies on.
        db.execSQL("CREATE TABLE gps_track_info (timestamp INTEGER PRIMARY KEY, total_time INTEGER,"
                + " total_distance REAL, total_cal REAL, type INTEGER)");
    }

    /**
     * Left empty because only version 1 exists.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Stores the minutes; a minute already stored is replaced. */
    public boolean saveMinuteData(ArrayList<MinuteData> list) {
        // An SQLException from opening the database or from any insert ends in false. Before it is
        // caught, the finally block ends the transaction without success, so the minutes already
        // inserted in this call are rolled back. An empty list commits nothing and returns true.
        try {
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();
            try {
                for (MinuteData m : list) {
                    ContentValues values = new ContentValues();
                    values.put("minute_time", m.minuteTimeStamp);
                    values.put("activity_data", m.activity_data);
                    values.put("steps", m.wSteps);
                    values.put("heart_rate", m.heartRate);
                    values.put("skin_touch", m.skin_touch);
                    values.put("is_wear", m.isWear);
                    values.put("acttype", m.acttype);
                    values.put("sweatsugar", m.sweatsugar);
                    values.put("lacticacid", m.lacticacid);
                    values.put("sleep_state", m.sleepState);
                    values.put("sleep_second", m.sleepSecond);
                    values.put("distance", m.distance);
                    values.put("skin_temperature", m.skinTemperature);
                    values.put("bphp", m.bphp);
                    values.put("bplp", m.bplp);
                    // A minute already stored is replaced whole: saving minute 1000 twice keeps
                    // only the second call's values.
                    db.insertWithOnConflict("minute_data", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                }
                // endTransaction commits only when this was reached; if an insert throws first,
                // the whole batch is rolled back.
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            return true;
        } catch (SQLException e) {
            return false;
        }
    }

    /** Minutes stored from {@code from} to {@code to}, both included. */
    public int countMinuteData(long from, long to) {
        // BETWEEN includes both ends: with minutes stored at 60, 120 and 180, from 60 to 120 gives
        // 2. If from is greater than to, the result is 0.
        return (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), "minute_data",
                "minute_time BETWEEN ? AND ?", new String[]{String.valueOf(from), String.valueOf(to)});
    }

    /** Steps of the minutes stored from {@code from} to {@code to}, both included. */
    public int getSteps(long from, long to) {
        // SUM over no rows is NULL, so IFNULL turns it into 0. The cast to int truncates a sum
        // beyond the int range.
        return (int) DatabaseUtils.longForQuery(getReadableDatabase(), "SELECT IFNULL(SUM(steps), 0) FROM minute_data"
                + " WHERE minute_time BETWEEN ? AND ?", new String[]{String.valueOf(from), String.valueOf(to)});
    }

    /** The oldest stored minute, 0 when none is stored. */
    public long getMinTimestamp() {
        // A real minute at time 0 cannot be told apart from an empty table.
        return DatabaseUtils.longForQuery(getReadableDatabase(), "SELECT IFNULL(MIN(minute_time), 0) FROM minute_data", null);
    }

    /** The newest stored minute, 0 when none is stored. */
    public long getMaxTimestamp() {
        return DatabaseUtils.longForQuery(getReadableDatabase(), "SELECT IFNULL(MAX(minute_time), 0) FROM minute_data", null);
    }

    /** Minutes from {@code from} to {@code to}, both included, oldest first unless {@code descending}. */
    public ArrayList<MinuteData> queryMinuteData(long from, long to, boolean descending) {
        ArrayList<MinuteData> list = new ArrayList<MinuteData>();
        // Passing null as the column list selects every column, which the reads below fetch by
        // name.
        Cursor c = getReadableDatabase().query("minute_data", null, "minute_time BETWEEN ? AND ?",
                new String[]{String.valueOf(from), String.valueOf(to)}, null, null,
                descending ? "minute_time DESC" : "minute_time ASC");
        try {
            while (c.moveToNext()) {
                MinuteData m = new MinuteData();
                // getColumnIndexOrThrow throws if a column is missing, so a renamed column fails
                // loudly here.
                m.minuteTimeStamp = c.getLong(c.getColumnIndexOrThrow("minute_time"));
                m.activity_data = c.getInt(c.getColumnIndexOrThrow("activity_data"));
                m.wSteps = c.getInt(c.getColumnIndexOrThrow("steps"));
                m.heartRate = c.getInt(c.getColumnIndexOrThrow("heart_rate"));
                m.skin_touch = c.getInt(c.getColumnIndexOrThrow("skin_touch"));
                m.isWear = c.getInt(c.getColumnIndexOrThrow("is_wear"));
                m.acttype = c.getInt(c.getColumnIndexOrThrow("acttype"));
                m.sweatsugar = c.getFloat(c.getColumnIndexOrThrow("sweatsugar"));
                m.lacticacid = c.getFloat(c.getColumnIndexOrThrow("lacticacid"));
                m.sleepState = c.getInt(c.getColumnIndexOrThrow("sleep_state"));
                m.sleepSecond = c.getInt(c.getColumnIndexOrThrow("sleep_second"));
                m.distance = c.getFloat(c.getColumnIndexOrThrow("distance"));
                m.skinTemperature = c.getFloat(c.getColumnIndexOrThrow("skin_temperature"));
                m.bphp = c.getInt(c.getColumnIndexOrThrow("bphp"));
                m.bplp = c.getInt(c.getColumnIndexOrThrow("bplp"));
                list.add(m);
            }
        } finally {
            // Closed in finally so the cursor is released even when a getter throws.
            c.close();
        }
        return list;
    }

    /** Writes back the sleep state and sleep seconds of each minute. */
    public void updateMinuteData(ArrayList<MinuteData> list) {
        // Only sleep_state and sleep_second change. A minute that is not stored matches no row and
        // is skipped without error. Unlike saveMinuteData, exceptions are not caught: they
        // propagate after the transaction rolls back.
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (MinuteData m : list) {
                ContentValues values = new ContentValues();
                values.put("sleep_state", m.sleepState);
                values.put("sleep_second", m.sleepSecond);
                db.update("minute_data", values, "minute_time = ?", new String[]{String.valueOf(m.minuteTimeStamp)});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** Stores a connection change of the band, marked as uploaded or not. */
    public void saveAlarmConnection(SQLiteDatabase db, ClingBleAlarmConnectionModel alarm, boolean uploaded) {
        // Uses the caller's database so the insert can join a transaction the caller has already
        // begun. Booleans are stored as 1 and 0.
        ContentValues values = new ContentValues();
        values.put("cling_id", alarm.mstrClingId);
        values.put("mac_address", alarm.mstrMacAddress);
        values.put("time", alarm.mlTimestamp);
        values.put("connected", alarm.mbConnected ? 1 : 0);
        values.put("uploaded", uploaded ? 1 : 0);
        // insert reports a failure as -1 instead of throwing, and that value is discarded here.
        db.insert("alarm_connection", null, values);
    }

    /** The stored user reminders in the order they were stored; only the enabled ones unless {@code all}. */
    public ArrayList<PERIPHERAL_USER_REMINDER_CONTEXT> getUserReminders(boolean all) {
        ArrayList<PERIPHERAL_USER_REMINDER_CONTEXT> list = new ArrayList<PERIPHERAL_USER_REMINDER_CONTEXT>();
        // With all false only rows with is_enable = 1 are returned. Ordering by the AUTOINCREMENT
        // _id gives insertion order.
        Cursor c = getReadableDatabase().query("user_reminder", null, all ? null : "is_enable = 1",
                null, null, null, "_id");
        try {
            while (c.moveToNext()) {
                PERIPHERAL_USER_REMINDER_CONTEXT r = new PERIPHERAL_USER_REMINDER_CONTEXT();
                r.hour = c.getInt(c.getColumnIndexOrThrow("hour"));
                r.minute = c.getInt(c.getColumnIndexOrThrow("minute"));
                r.weekday = c.getInt(c.getColumnIndexOrThrow("weekday"));
                // Any nonzero value reads as true, matching the 1 and 0 written for booleans.
                r.isOclockAlarm = c.getInt(c.getColumnIndexOrThrow("is_oclock_alarm")) != 0;
                r.isEnable = c.getInt(c.getColumnIndexOrThrow("is_enable")) != 0;
                list.add(r);
            }
        } finally {
            c.close();
        }
        return list;
    }

    /** Sum of the distances between the stored GPS points timed from {@code from} to {@code to} (seconds). */
    public float getGpsDistance(long from, long to) {
        // The filter is on time alone, so points from different trails inside the window are
        // summed together. IFNULL makes an empty window give 0.
        Cursor c = getReadableDatabase().rawQuery("SELECT IFNULL(SUM(delta_distance), 0) FROM gps_point WHERE time BETWEEN ? AND ?",
                new String[]{String.valueOf(from), String.valueOf(to)});
        try {
            // An aggregate query always returns exactly one row, so moveToFirst finds a row even
            // when no point matches.
            c.moveToFirst();
            return c.getFloat(0);
        } finally {
            c.close();
        }
    }

    /** Empties every table of the SDK (after a device is deregistered). */
    public void clearDatabase() {
        // Rows are deleted but the tables stay. This runs without a transaction, so a failure
        // partway leaves the earlier tables already emptied.
        SQLiteDatabase db = getWritableDatabase();
        for (String table : TABLES) {
            db.delete(table, null, null);
        }
    }
}
