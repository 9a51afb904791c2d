/*
 * Each test builds a fresh TestHost, sets device type 22, creates and initialises a module and
 * pumps until the service is up. It then calls the service's handlers directly, as though the band
 * had sent the data. setUp commits any pending minutes before clearing the database, so row counts
 * start at zero. Results are read back from the minute table, the AppContext day totals,
 * broadcasts counted by action suffix, the fake band's command log and the fake cloud's stored
 * uploads. Tests that need a registered, connected band call register first.
 */
package com.tortavia.clingsdk.bleservice;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import com.tortavia.clingsdk.database.BleControlV2;
import com.tortavia.clingsdk.devicemodel.*;
import com.tortavia.clingsdk.model.*;
import com.tortavia.clingsdk.util.*;
import example.TestHost;
import java.lang.reflect.Field;
import java.util.*;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import uni.dcloud.io.uniplugin_richalert.*;

/** Band data through the service's jres* handlers into storage, broadcasts and the cloud. */
@RunWith(RobolectricTestRunner.class)
public class ActivitySyncTest {
    TestHost host;
    VpBluetoothWxModule module;
    ClingCommunicatorService s;
    final List<Object> msgs = Collections.synchronizedList(new ArrayList<>());
    /**
     * Seconds rounded down to a whole minute (1000 becomes 960), so expected stamps such as now -
     * 3360 equal the stored minute stamps exactly.
     */
    final long now = AgeCalculator.nowSeconds() / 60 * 60;

    @Before
    public void setUp() throws Exception {
        host = new TestHost();
        ClingUtil.setDeviceType(22);
        module = host.newModule();
        module.init(msgs::add);
        host.pump(500);
        s = host.service;
        s.commitAllMinData(0); // minutes an earlier service left unstored
        // Cleared after the commit, so minutes flushed by that commit never count toward a test's
        // rows.
        BleControlV2.getInstance().clearDatabase();
    }

    @After
    public void tearDown() {
        host.close();
        BleControlV2.getInstance().close();
    }

    /**
     * Sets the module's ready flag, advertises one band and waits up to 10 s for the scan list. It
     * then registers entry 0 and waits for the message the module sends on success.
     */
    void register() throws Exception {
        Field f = VpBluetoothWxModule.class.getDeclaredField("mbClingSdkReady");
        f.setAccessible(true);
        // The field is static, so null is the target, and the flag stays set for any later test in
        // the same process.
        f.set(null, true);
        host.advertise("CLING A1B2C3D4", "C0:FF:EE:00:00:01");
        module.startScanDevice(msgs::add);
        assertTrue(host.pumpUntil(() -> msgs.stream().anyMatch(m -> m instanceof List), 10000));
        module.registerDevice(0, new Air(), msgs::add);
        assertTrue(host.pumpUntil(() -> msgs.contains("注册成功"), 10000));
    }

    /**
     * entries is the number of consecutive minute rows the packet expands to, one per 60 s from
     * epoch, as the row counts below show.
     */
    static PERIPHERAL_STREAMING_DATA min(long epoch, int entries, int steps, int hr) {
        PERIPHERAL_STREAMING_DATA p = new PERIPHERAL_STREAMING_DATA();
        p.epoch = epoch;
        p.entries = entries;
        p.steps = steps;
        p.heartRate = hr;
        return p;
    }

    static PERIPHERAL_STREAMING_DAY_TOTAL total(long epoch, int steps) {
        PERIPHERAL_STREAMING_DAY_TOTAL t = new PERIPHERAL_STREAMING_DAY_TOTAL();
        t.epoch = epoch;
        t.steps = steps;
        return t;
    }

    /**
     * Every stored minute from 0 to Long.MAX_VALUE, in time order; the index-based assertions
     * depend on that order.
     */
    static List<MinuteData> rows() {
        return BleControlV2.getInstance().queryMinuteData(0, Long.MAX_VALUE, false);
    }

    static DayTotalDataModel day() {
        return AppContext.getInstance().getDayTotalData();
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles the main looper so queued broadcasts go out, then counts all broadcasts so far whose
     * action ends with the suffix; the count is cumulative within a test, and "COMMITED" also
     * matches "MINUTE_DATA_COMMITED".
     */
    long sent(String action) {
        idle();
        return shadowOf(host.app).getBroadcastIntents().stream().filter(i -> i.getAction().endsWith(action)).count();
    }

    /**
     * Counts exact matches of the command name in everything the fake band has received.
     */
    long count(String command) {
        return host.band.commands.stream().filter(command::equals).count();
    }

    List<JSONObject> cloud(String path) {
        return host.cloud.getStored(path);
    }

    @Test // job 17
    public void minutesProgressDayTotalsAndDailyInfoSyncFromTheBand() throws Exception {
        register();
        // Batch 1 of 2 stores now-3600, now-3540 and now-3480 and reports 1 of 2 as 50%; the
        // commit broadcast waits for the last batch.
        s.jresActivityUpdateList(new PERIPHERAL_STREAMING_DATA[] {min(now - 3600, 3, 40, 90)}, 1, 1, 2);
        assertEquals(3, rows().size());
        assertEquals(50, AppContext.getInstance().syncProgress);
        assertEquals(0, sent("MINUTE_DATA_COMMITED"));
        // Batch 2 of 2 adds now-3420 and now-3360 (row 4). Reaching 2 of 2 sends the commit, and
        // each batch sends one progress broadcast.
        s.jresActivityUpdateList(new PERIPHERAL_STREAMING_DATA[] {min(now - 3420, 2, 0, 60)}, 1, 2, 2);
        assertEquals(now - 3360, rows().get(4).minuteTimeStamp);
        assertEquals(2, sent("STREAMING_PROGRESS"));
        assertEquals(1, sent("MINUTE_DATA_COMMITED"));
        PERIPHERAL_STREAMING_DAY_TOTAL t = total(now, 5000);
        // Expected back as 321: the fraction is cut off, not rounded.
        t.calories = 321.7f;
        s.jresActivityDailyUpdated(t);
        assertEquals(5000, day().mnStepTotal);
        assertEquals(321, day().mnCalories);
        assertEquals(1, sent("DAY_TOTAL_UPDATE"));
        // The handler takes no arguments and reads the fake band's daily context, so its fields
        // are filled in before the call.
        PERIPHERAL_DAILY_ACTIVITY_INFO_CONTEXT info = host.band.dailyActivity;
        info.steps = 6000;
        info.caloriesIdle = 100;
        info.caloriesActive = 50;
        info.sleepLightSeconds = 600;
        info.sleepSoundSeconds = 1200;
        info.skinTempeature = 365;
        s.jresDailyActivityInfoAvailable();
        // The daily info replaces the day total: calories are idle plus active (100 + 50 = 150),
        // sleep is light plus sound (600 + 1200 = 1800 s), and skin temperature arrives in tenths
        // (365 becomes 36.5).
        assertEquals(6000, day().mnStepTotal);
        assertEquals(150, day().mnCalories);
        assertEquals(1800, day().mnSleepTime);
        assertEquals(36.5, day().mSkinTemperature, 1e-6);
        assertEquals(1, sent("DAILY_INFO_AVAILABLE"));
    }

    @Test // job 17: streaming modes share one flag
    public void streamingModesStartOneAtATimeAndStop() {
        s.startStreamingMode_V2();
        // Waits for the V2 start to reach the band before the older start is tried.
        assertTrue(host.pumpUntil(() -> Boolean.TRUE.equals(host.band.lastValues.get("cwsSetStreamingMode")), 10000));
        s.startStreamingMode();
        host.pump(100);
        // Zero enable commands proves the older start was refused while V2 was running.
        assertEquals(0, count("cwsEnableStreamingMode"));
        s.stopStreamingMode_V2();
        // Checked without pumping, so the stop reaches the fake band before the call returns;
        // after that the older mode may start.
        assertEquals(false, host.band.lastValues.get("cwsSetStreamingMode"));
        s.startStreamingMode();
        assertTrue(host.pumpUntil(() -> Boolean.TRUE.equals(host.band.lastValues.get("cwsEnableStreamingMode")), 10000));
        s.stopStreamingMode();
        assertEquals(false, host.band.lastValues.get("cwsEnableStreamingMode"));
    }

    @Test // job 18
    public void sleepIsFoundInStoredMinutesAndWrittenBack() throws Exception {
        register();
        // The 40 still minutes end exactly where the 5 active ones start (now-3600 + 40·60 =
        // now-1200), so the 45 rows are contiguous.
        PERIPHERAL_STREAMING_DATA[] night = {min(now - 3600, 40, 0, 60), min(now - 1200, 5, 80, 100)};
        s.jresActivityUpdateList(night, 2, 1, 1);
        List<MinuteData> r = rows();
        assertEquals(45, r.size());
        // The still run gets state 3 and a full 60 sleep seconds per minute; the stepping minutes
        // from row 40 get neither.
        assertEquals(3, r.get(0).sleepState);
        assertEquals(60, r.get(39).sleepSecond);
        assertEquals(0, r.get(40).sleepState);
        assertEquals(0, r.get(44).sleepSecond);
    }

    @Test // job 30
    public void minutesDayTotalAndConnectionsAreUploaded() throws Exception {
        // Set before register so the band's connection is recorded for upload.
        s.recordAlarmConnection = true;
        register();
        s.jresActivityUpdated(min(now - 600, 2, 30, 80), false, 2);
        s.jresActivityDailyUpdated(total(now, 4321));
        assertTrue(host.pumpUntil(() -> cloud("data/minute/upload").size() + cloud("data/sports/upload").size() == 2, 10000));
        // Index 1 is the packet's second minute: now-600 + 60 = now-540.
        assertEquals(now - 540, cloud("data/minute/upload").get(0).getJSONArray("minutes").getJSONObject(1).getLong("minuteTimeStamp"));
        assertEquals(4321, cloud("data/sports/upload").get(0).getJSONObject("day_total").getInt("mnStepTotal"));
        int n = cloud("alarm/connection/upload").size();
        // The static flag is reset so initNetworkState runs again and uploads the recorded
        // connection once.
        ClingCommunicatorService.networkStateInitialized = false;
        s.initNetworkState();
        assertTrue(host.pumpUntil(() -> cloud("alarm/connection/upload").size() == n + 1, 10000));
        JSONObject c = cloud("alarm/connection/upload").get(n).getJSONArray("connections").getJSONObject(0);
        assertEquals("C0:FF:EE:00:00:01", c.getString("mstrMacAddress"));
        assertTrue(c.getBoolean("mbConnected"));
        ClingCommunicatorService.networkStateInitialized = false;
        // A second initialisation with no new connection must add no upload.
        s.initNetworkState();
        host.pump(300);
        assertEquals(n + 1, cloud("alarm/connection/upload").size());
    }

    @Test
    public void minutePacketRules() {
        // Every call in this test posts the band's semaphore once, stored or not, which gives the
        // 5 posts counted at the end.
        s.jresActivityUpdated(min(1388505540L, 1, 5, 70), false, 1); // before 2014: dropped
        PERIPHERAL_STREAMING_DATA p = min(now - 600, 2, 5, 70);
        p.sleepState = 3;
        p.sleepSeconds = 7;
        // Two rows, at now-600 and now-540; with sleep state 3 the stored sleep seconds become 60,
        // whatever the packet's 7.
        s.jresActivityUpdated(p, false, 2);
        p = min(now - 300, 1, 5, 70);
        p.sleepState = 1;
        p.sleepSeconds = 45;
        // With sleep state 1 the given 45 seconds are stored as 0.
        s.jresActivityUpdated(p, false, 1);
        s.jresActivityUpdated(min(now - 120, 1, 5, 70), true, 1); // a real-time reading, no minute
        // An entry count of 0 stores nothing, so only the 3 rows above remain.
        s.jresActivityUpdated(min(now - 60, 0, 5, 70), false, 0);
        List<MinuteData> r = rows();
        assertEquals(3, r.size());
        assertEquals(now - 540, r.get(1).minuteTimeStamp);
        assertEquals(60, r.get(1).sleepSecond);
        assertEquals(0, r.get(2).sleepSecond);
        assertEquals(1, sent("ACTIVITY_UPDATE_RT"));
        assertEquals(5, count("cwsActivityUpdateSemaphorePost"));
    }

    @Test
    public void listAndProgressRules() {
        // a batch shorter than its count is dropped, its progress still counts
        s.jresActivityUpdateList(new PERIPHERAL_STREAMING_DATA[] {min(now - 600, 1, 5, 70)}, 2, 30, 120);
        // Progress is 30 of 120, so 25%, though no minute was stored.
        assertEquals(0, rows().size());
        assertEquals(25, AppContext.getInstance().syncProgress);
        assertEquals(0, sent("COMMITED"));
        // an unknown total counts as done; no second commit without a new packet
        s.jresActivityUpdateList(new PERIPHERAL_STREAMING_DATA[] {min(now - 600, 1, 5, 70)}, 1, 0, 0);
        assertEquals(1, sent("COMMITED"));
        // Both totals are 5: done, but with no packet since the last commit nothing more is
        // committed; each of the three calls sent one progress broadcast.
        s.jresStreamingProgressUpdated(5, 5);
        assertEquals(1, rows().size());
        assertEquals(1, sent("COMMITED"));
        assertEquals(3, sent("STREAMING_PROGRESS"));
    }

    @Test
    public void commitKeepsMinutesUntilTheStoreHoldsThem() {
        SQLiteDatabase db = BleControlV2.getInstance().getWritableDatabase();
        // The trigger empties the table after every insert, so the commit that follows ends with
        // nothing stored.
        db.execSQL("CREATE TRIGGER lose AFTER INSERT ON minute_data BEGIN DELETE FROM minute_data; END");
        s.jresActivityUpdated(min(now - 600, 3, 5, 70), false, 3);
        s.jresCommitActivities();
        assertEquals(0, rows().size());
        db.execSQL("DROP TRIGGER lose");
        // Epoch 1 falls before 2014, so the packet is dropped, but it arms the commit again, and
        // the minutes kept in memory are then written.
        s.jresActivityUpdated(min(1, 1, 0, 0), false, 1); // stores nothing, re-arms the commit
        s.jresCommitActivities();
        assertEquals(3, rows().size());
    }

    @Test
    public void olderDayTotalsAreIgnored() throws Exception {
        register(); // day totals come from a connected band, after its device info
        PERIPHERAL_STREAMING_DAY_TOTAL t = total(now, 100);
        // A sweat sugar value is set on this total so the test can check how it is stored.
        t.sweatsugar = 80;
        s.jresActivityDailyUpdated(t);
        assertEquals(80, day().mdSweatSugar, 0); // no type is a sweat sensor: the value is raw
        // One second before today's start belongs to an earlier day, so its 7 steps must not
        // replace today's 100.
        s.jresActivityDailyUpdated(total(AgeCalculator.todayStart() - 1, 7));
        assertEquals(100, day().mnStepTotal);
    }

    @Test
    public void sleepRunsOncePerConnectionOnNewStoredMinutes() {
        s.loadDeviceData(); // the band's data load marks the connection
        // A dropped packet lets the commit run, but with nothing stored the sleep algorithm is not
        // sent.
        s.jresActivityUpdated(min(1, 1, 0, 0), false, 1);
        s.jresCommitActivities();
        assertEquals(0, count("cwsSleepAlg")); // nothing stored
        s.loadDeviceData();
        // Two 35-minute runs, the first ending where the second begins (now-7200 + 35·60 =
        // now-5100), give rows 0 to 69.
        PERIPHERAL_STREAMING_DATA p = min(now - 7200, 35, 0, 60);
        p.activity_data = 0x8000;
        s.jresActivityUpdated(p, false, 35);
        p = min(now - 5100, 35, 0, 60);
        p.activity_data = 1;
        s.jresActivityUpdated(p, false, 35);
        s.jresCommitActivities();
        assertEquals(3, rows().get(0).sleepState); // bit 15 is no activity
        // Row 69 falls in the run with activity 1 and gets state 2, unlike the state 3 of the run
        // without activity.
        assertEquals(2, rows().get(69).sleepState);
        s.loadDeviceData();
        s.jresActivityUpdated(min(1, 1, 0, 0), false, 1);
        s.jresCommitActivities(); // no new minute since the last run
        s.jresActivityUpdated(min(now - 60, 1, 0, 60), false, 1);
        // Neither commit above adds a run: the first finds no minute newer than the last run, the
        // second is on a connection that already had one.
        s.jresCommitActivities(); // same connection
        assertEquals(1, count("cwsSleepAlg"));
    }
}
