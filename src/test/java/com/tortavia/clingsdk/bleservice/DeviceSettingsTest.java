/*
 * Checks what ClingCommunicatorService sends to the band, as read from the TestHost band's log.
 * commands lists command names in order, and lastValues holds each command's latest argument, as
 * an Object[] when there are several. Tests call a set or update method and then a send or
 * Directly method, and expect both commands; invalid values and calls without a link must leave
 * the log empty. connect() registers the band where a command needs the link, and close() resets
 * the device configuration because the user profile outlives a test.
 */
package com.tortavia.clingsdk.bleservice;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.tortavia.clingsdk.ClingSdk;
import com.tortavia.clingsdk.database.BleControlV2;
import com.tortavia.clingsdk.devicemodel.*;
import com.tortavia.clingsdk.listener.OnBleListener;
import com.tortavia.clingsdk.model.DeviceConfiguration;
import com.tortavia.clingsdk.model.UserProfileModel;
import com.tortavia.clingsdk.util.AppContext;
import com.tortavia.clingsdk.util.LocalCache;

import example.TestHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

/** Settings the service sends to the band (job 20) and acc data the band sends back (job 22). */
@RunWith(RobolectricTestRunner.class)
public class DeviceSettingsTest {
    private TestHost host;
    private ClingCommunicatorService s;

    @Before
    public void start() throws Exception {
        host = new TestHost();
        host.newModule().init(m -> { });
        host.pump(500);
        s = host.service;
        // Type 22 is the plug-in's band; tests that switch to 23 set it back in finally.
        ClingSdk.setClingDeviceType(22);
    }

    @After
    public void close() {
        // The profile lives in the AppContext singleton, so a fresh DeviceConfiguration keeps one
        // test's settings out of the next.
        AppContext.getInstance().getUserProfile().mTagDeviceCFG = new DeviceConfiguration();
        host.close();
    }

    /** Registers the band as the plug-in does, then forgets what connecting sent it. */
    private void connect() {
        // A one-element array so the anonymous listener can set the flag.
        boolean[] ok = {false};
        ClingSdk.registerDevice(5115557, host.advertise("CLING A1B2C3D4", "C0:FF:EE:00:00:01"),
                new OnBleListener.OnRegisterDeviceListener() {
                    public void onRegisterDeviceSucceed() { ok[0] = true; }
                    public void onRegisterDeviceFailed(int i, String m) { }
                });
        assertTrue(host.pumpUntil(() -> ok[0], 10000));
        host.band.commands.clear();
    }

    private Object sent(String command) {
        assertTrue(command + " in " + host.band.commands, host.band.commands.contains(command));
        // lastValues is a map, so it holds only the latest value for each command name.
        return host.band.lastValues.get(command);
    }

    private Object[] args(String command) {
        return (Object[]) sent(command);
    }

    @Test
    public void environmentDataReachesBand() {
        PERIPHERAL_WEATHER_DATA today = new PERIPHERAL_WEATHER_DATA(), tomorrow = new PERIPHERAL_WEATHER_DATA();
        s.setPeripheralWeatherInfo(new ArrayList<>(Arrays.asList(today, tomorrow)));
        s.sendWeatherDirectly();
        // Of the two days, only tomorrow reaches the band, with 1 as the second argument.
        assertArrayEquals(new Object[]{tomorrow, 1}, args("cwsUpdateWeatherForecast"));
        PERIPHERAL_VOC_AIRINFO air = new PERIPHERAL_VOC_AIRINFO();
        s.setPeripheralAirInfo(air);
        s.sendAirInfoDirectly();
        PERIPHERAL_VOC_LOCATIONINFO loc = new PERIPHERAL_VOC_LOCATIONINFO();
        // 2254 passes the latitude check that rejects 9001 in invalidDataIsDropped.
        loc.latitude = 2254;
        s.setPeripheralLocationInfo(loc);
        s.sendLocationInfoDirectly();
        PERIPHERAL_GOGPS_ARROW arrow = new PERIPHERAL_GOGPS_ARROW();
        s.setPeripheralArrowData(arrow);
        s.sendArrowDirectly();
        PERIPHERAL_GOGPS_VIBRATION vibra = new PERIPHERAL_GOGPS_VIBRATION();
        s.setPeripheralVibraData(vibra);
        s.sendVibraDirectly();
        PERIPHERAL_GOGPS_ACCDATACONFIG acc = new PERIPHERAL_GOGPS_ACCDATACONFIG();
        s.setPeripheralAccDataConfig(acc);
        s.sendAccDataConfigDirectly();
        // assertSame shows that the service hands the band the same objects it was given.
        assertSame(air, sent("cwsUpdateAirData"));
        assertSame(loc, sent("cwsUpdateLocationData"));
        assertSame(arrow, sent("cwsUpdateArrowData"));
        assertSame(vibra, sent("cwsUpdateVibraData"));
        assertSame(acc, sent("cwsUpdateAccDataConfig"));
        // Each kind of data also gets its own cwsSend command.
        for (String c : new String[]{"Weather", "AirData", "LocationData", "ArrowData", "VibraData", "AccDataConfig"}) {
            sent("cwsSend" + c);
        }
    }

    @Test
    public void remindersFromStoredRows() {
        connect();
        SQLiteDatabase db = BleControlV2.getInstance().getWritableDatabase();
        db.insert("user_reminder", null, row("hour", 7, "minute", 30, "weekday", 0x1f, "is_oclock_alarm", 0, "is_enable", 1));
        db.insert("user_reminder", null, row("hour", 22, "minute", 5, "weekday", 0x7f, "is_oclock_alarm", 1, "is_enable", 0));
        // insert returns the new row id; the pill sent to the band carries that id, not the stored
        // reminder_id 900.
        long local = db.insert("pill_reminder", null, row("reminder_id", 900, "hour", 8, "minute", 15, "weekday", 3));
        s.setPeripheralUserReminderInfo();
        s.setOclockAlarm();
        s.setPillReminderInfo();
        s.sendPillReminderInfo();
        // Only the last value per command survives, so r is the second reminder in slot 1: 22:05,
        // weekday 0x7f = 127, o'clock alarm, disabled.
        Object[] r = args("cwsSetUserReminder");
        PERIPHERAL_USER_REMINDER_CONTEXT last = (PERIPHERAL_USER_REMINDER_CONTEXT) r[0];
        assertEquals("22:5 127 true false slot 1", last.hour + ":" + last.minute + " " + last.weekday + " "
                + last.isOclockAlarm + " " + last.isEnable + " slot " + r[1]);
        sent("cwsSendUserReminder");
        Object[] p = args("cwsSetPillReminder");
        PERIPHERAL_PILL_REMINDER_CONTEXT pill = (PERIPHERAL_PILL_REMINDER_CONTEXT) p[0];
        assertEquals("8:15 3 id " + local + " slot 0", pill.hour + ":" + pill.minute + " " + pill.weekday
                + " id " + pill.reminderId + " slot " + p[1]);
        sent("cwsSendPillReminder");
    }

    /**
     * Turns name, value pairs into a row. Each value must be an Integer, and an odd count throws
     * on kv[i + 1].
     */
    private static ContentValues row(Object... kv) {
        ContentValues v = new ContentValues();
        for (int i = 0; i < kv.length; i += 2) {
            v.put((String) kv[i], (Integer) kv[i + 1]);
        }
        return v;
    }

    @Test
    public void profileLanguageAndDeviceConfig() {
        UserProfileModel profile = AppContext.getInstance().getUserProfile();
        profile.mMemberHight = 172;
        // hrDayInterval 5 comes out as PPGDayIntervalMilliSec 300000, which is five minutes in
        // milliseconds.
        profile.mTagDeviceCFG.hrDayInterval = 5;
        // Hold enabled with interval 1 sets the 1 s press-hold flag; the idle alert, being
        // enabled, keeps its 45 minutes.
        profile.mTagDeviceCFG.bActHoldEn = 1;
        profile.mTagDeviceCFG.nActHoldInterval = 1;
        profile.mTagDeviceCFG.bIdleAlertEn = 1;
        profile.mTagDeviceCFG.idleAlertInterval = 45;
        s.updateUserProfile();
        s.setUserProfileDirectly();
        // Language 2 is sent to the band and also written back to mTagDeviceCFG.language.
        s.updateLanguageType(2);
        s.setLanguageTypeDirectly();
        s.setDeviceCfgCtx(false);
        assertEquals(172, ((PERIPHERAL_USER_PROFILE) sent("cwsUpdateUserProfileCfg")).height_in_cm);
        sent("cwsSetUserProfileDirectly");
        assertEquals(2, sent("cwsSetLanguageType"));
        assertEquals(2, profile.mTagDeviceCFG.language);
        sent("cwsSetLanguageTypeDirectly");
        PERIPHERAL_DEVICE_CONFIG_CONTEXT cfg = (PERIPHERAL_DEVICE_CONFIG_CONTEXT) sent("cwsConfigureDevice");
        assertEquals(300000, cfg.PPGDayIntervalMilliSec);
        assertTrue(cfg.bUIScreenActivatePressHold1s);
        assertEquals(45, cfg.idleAlertTimeInMinutes);
    }

    @Test
    public void workoutGpsCommandsDiskAndTimeZone() {
        connect();
        TimeZone zone = TimeZone.getDefault();
        // Asia/Kolkata is UTC+5:30 with no daylight saving, hence offsets of 19800 s and 0.
        // finally restores the default zone for later tests.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        try {
            s.sendWorkoutGpsStatus(1);
            s.sendWorkoutMsg(1200, 9);
            s.sendGpsDataInfo(1700000000L, 113.9, 22.5, 3.5);
            byte[] payload = {1, 2};
            s.sendCommand(7, payload, 2);
            s.sendFinanceCommand(payload, 2);
            s.formatDisk();
            ClingSdk.onResume(host.app);
            // idle() lets the looper run whatever the resume queued, so both offsets are sent
            // before the asserts.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(1, sent("cwsSendWorkoutGpsStatus"));
            assertArrayEquals(new Object[]{1200, 9}, args("cwsSendWorkoutMsg"));
            assertArrayEquals(new Object[]{1700000000L, 113.9, 22.5, 3.5}, args("cwsSendGpsDataInfo"));
            assertArrayEquals(new Object[]{7, payload, 2}, args("cwsSendCommand"));
            assertArrayEquals(new Object[]{payload, 2}, args("cwsSendFinanceCommand"));
            sent("cwsFormatDisk");
            // formatDisk also records the format against the current user id in LocalCache.
            assertTrue(LocalCache.getInstance().isDiskFormatted(AppContext.getInstance().getUserId()));
            assertEquals(19800, sent("cwsSetGmtOffset"));
            assertEquals(0, sent("cwsSetDstOffset"));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void accDataReachesListener() {
        List<String> got = new ArrayList<>();
        // One packet yields two callback events, acc0 at timestamp0 and acc1 at timestamp1, both
        // with the packet's heart rate. Unset axes stay 0, hence 0,0,980.
        s.setmAccCallback(e -> got.add(e.acc_x + "," + e.acc_y + "," + e.acc_z + "@" + e.timestamp_ms + " hr" + e.heartrate));
        PERIPHERAL_GOGPS_ACC_DATA d = bandAccData();
        d.acc0_x = 1; d.acc0_y = -2; d.acc0_z = 3; d.timestamp0_ms = 1000;
        d.acc1_z = 980; d.timestamp1_ms = 1020; d.heartrate = 88;
        s.jresReceivedAccData(d);
        assertEquals(Arrays.asList("1,-2,3@1000 hr88", "0,0,980@1020 hr88"), got);
    }

    @Test
    public void invalidDataIsDropped() {
        PERIPHERAL_VOC_AIRINFO air = new PERIPHERAL_VOC_AIRINFO(), bad = new PERIPHERAL_VOC_AIRINFO();
        s.setPeripheralAirInfo(air);
        host.band.commands.clear();
        // An aqi of 501 is rejected: nothing is sent, and AppContext still holds the earlier air
        // object.
        bad.air_aqi = 501;
        s.setPeripheralAirInfo(bad);
        // An empty weather list, latitude 9001, shine_freq 6 and vibra_during 2 are rejected in
        // the same way.
        s.setPeripheralWeatherInfo(new ArrayList<>());
        PERIPHERAL_VOC_LOCATIONINFO loc = new PERIPHERAL_VOC_LOCATIONINFO();
        loc.latitude = 9001;
        s.setPeripheralLocationInfo(loc);
        PERIPHERAL_GOGPS_ARROW arrow = new PERIPHERAL_GOGPS_ARROW();
        arrow.shine_freq = 6;
        s.setPeripheralArrowData(arrow);
        PERIPHERAL_GOGPS_VIBRATION vibra = new PERIPHERAL_GOGPS_VIBRATION();
        vibra.vibra_during = 2;
        s.setPeripheralVibraData(vibra);
        assertEquals("[]", host.band.commands.toString());
        assertSame(air, AppContext.getInstance().airInfo);
        List<Short> got = new ArrayList<>();
        s.setmAccCallback(e -> got.add(e.acc_x));
        PERIPHERAL_GOGPS_ACC_DATA d = bandAccData();
        d.timestamp0_ms = 1000;
        d.heartrate = 70;
        // Only the acc1 sample, with acc_x 5, reaches the callback; the acc0 sample with all axes
        // 0 is dropped even though its timestamp is set.
        d.acc1_x = 5;
        s.jresReceivedAccData(d);
        assertEquals(Arrays.asList((short) 5), got);
    }

    @Test
    public void deviceConfigRules() {
        // The city name sent is the province without its last character: 广东, with length 6, the
        // UTF-8 byte count of two such characters.
        LocalCache.getInstance().putString("province", "广东省");
        DeviceConfiguration c = new DeviceConfiguration();
        c.bActHoldEn = 1;
        c.nActHoldInterval = 3;
        c.idleAlertInterval = 45;
        c.idleAlertHourStart = 9;
        s.setDeviceCfgCtx(c);
        PERIPHERAL_DEVICE_CONFIG_CONTEXT x = (PERIPHERAL_DEVICE_CONFIG_CONTEXT) sent("cwsConfigureDevice");
        // Trace: hold with interval 3 sets the 3 s flag, not the 1 s one. bIdleAlertEn is left 0,
        // so the idle minutes and start hour come out 0.
        assertEquals("false true 0 0 广东 6", x.bUIScreenActivatePressHold1s + " " + x.bUIScreenActivatePressHold3s + " "
                + x.idleAlertTimeInMinutes + " " + x.idleAlertTimeStart + " " + x.cityname + " " + x.cityname_len);
        // Interval 2 matches neither hold flag.
        c.nActHoldInterval = 2;
        s.setDeviceCfgCtx(c);
        x = (PERIPHERAL_DEVICE_CONFIG_CONTEXT) sent("cwsConfigureDevice");
        assertFalse(x.bUIScreenActivatePressHold1s || x.bUIScreenActivatePressHold3s);
        // With hold disabled, interval 1 no longer sets the 1 s flag.
        c.bActHoldEn = 0;
        c.nActHoldInterval = 1;
        s.setDeviceCfgCtx(c);
        assertFalse(((PERIPHERAL_DEVICE_CONFIG_CONTEXT) sent("cwsConfigureDevice")).bUIScreenActivatePressHold1s);
    }

    @Test
    public void remindersClearAndSendsNeedTheLink() {
        connect();
        // With the link up, setting reminders first clears both lists on the band.
        s.setPeripheralUserReminderInfo();
        s.setPillReminderInfo();
        sent("cwsClearUserReminders");
        sent("cwsClearPillReminders");
        host.dropLink("C0:FF:EE:00:00:01");
        assertTrue(host.pumpUntil(() -> !s.isBleConnected(), 10000));
        // The log is emptied after the drop, so the final check shows that none of these calls
        // sends anything without a link.
        host.band.commands.clear();
        s.sendWorkoutGpsStatus(1);
        s.sendWorkoutMsg(1, 1);
        s.sendGpsDataInfo(1, 1, 1, 1);
        s.sendUserReminder();
        s.sendPillReminderInfo();
        s.setPillReminderInfo();
        s.setupDeviceDirectly();
        assertEquals("[]", host.band.commands.toString());
    }

    @Test
    public void goGpsCalibrationAndDownstreamLimits() throws Exception {
        connect();
        PERIPHERAL_GOGPS_DOWNSTREAMDATA down = new PERIPHERAL_GOGPS_DOWNSTREAMDATA();
        s.setGoGPSBloodPressureCalibrationData(120, 80);
        s.setGoGPSDownStreamData(host.app, down);
        // On type 22 neither call sends anything, even with valid values.
        assertEquals("[]", host.band.commands.toString());
        ClingSdk.setClingDeviceType(23);
        try {
            // Under type 23, pressures of 0 or 256 and a checksumsize of 65 are rejected; 255, 1
            // and 64 are the accepted edges.
            s.setGoGPSBloodPressureCalibrationData(0, 80);
            s.setGoGPSBloodPressureCalibrationData(256, 80);
            s.setGoGPSBloodPressureCalibrationData(120, 0);
            s.setGoGPSBloodPressureCalibrationData(120, 256);
            down.checksumsize = 65;
            s.setGoGPSDownStreamData(host.app, down);
            assertEquals("[]", host.band.commands.toString());
            s.setGoGPSBloodPressureCalibrationData(255, 1);
            s.sendBloodPressureCalibrationDirectly();
            down.checksumsize = 64;
            s.setGoGPSDownStreamData(host.app, down);
            s.sendGoGPSDownStreamData();
            assertArrayEquals(new Object[]{255, 1}, args("cwsSetGoGPSBloodPressureCalibration"));
            sent("cwsSendGoGPSBloodPressureCalibration");
            assertSame(down, sent("cwsSetGoGPSDownStreamData"));
            sent("cwsSendGoGPSDownStreamData");
        } finally {
            ClingSdk.setClingDeviceType(22);
        }
    }

    /** An acc packet as the band's engine hands it over (it has no constructor of its own). */
    private static PERIPHERAL_GOGPS_ACC_DATA bandAccData() {
        // An anonymous subclass with an empty setByModel; fields start at their defaults, and
        // tests set them directly.
        return new PERIPHERAL_GOGPS_ACC_DATA(null) {
            @Override
            public void setByModel(PERIPHERAL_GOGPS_ACC_DATA source) { }
        };
    }
}
