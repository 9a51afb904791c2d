/*
 * Each test builds a TestHost, initialises a module with a no-op callback and pumps until the
 * service exists. It then calls one handler on that service and checks a single effect: a static
 * module flag, the shadow vibrator, the EndCallShadow counter, a broadcast with an exact action,
 * database rows or a fake cloud upload. Handlers that post to the main thread need the main looper
 * idled before the check. The EndCallShadow config replaces the platform's call ending so that
 * calls can be counted.
 */
package com.tortavia.clingsdk.bleservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Looper;
import android.os.Vibrator;

import com.tortavia.clingsdk.database.BleControlV2;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_STREAMING_PILL_DATA;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_STREAMING_PILL_ENTRY_DATA;
import com.tortavia.clingsdk.telephony.CallEnderTest.EndCallShadow;
import com.tortavia.clingsdk.util.AgeCalculator;
import com.tortavia.clingsdk.util.AppContext;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import example.TestHost;
import uni.dcloud.io.uniplugin_richalert.VpBluetoothWxModule;

/** What the band sends on its own, entering through the service's jres handlers. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = EndCallShadow.class)
public class BandMessagesTest {
    private TestHost host;
    private ClingCommunicatorService band;

    @Before
    public void start() throws Exception {
        host = new TestHost();
        host.newModule().init(m -> { });
        host.pump(500);
        band = host.service;
    }

    @After
    public void close() {
        host.close();
    }

    /**
     * Idles the main looper, then returns the first broadcast whose action matches exactly, or
     * null; a test that reads an extra from the result fails with an exception when the result is
     * null.
     */
    private Intent sent(String action) {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent i : shadowOf(host.app).getBroadcastIntents()) {
            if (action.equals(i.getAction())) {
                return i;
            }
        }
        return null;
    }

    @Test
    public void sosReachesTheModule() {
        // The flag is static and outlives a test, so it is cleared first.
        VpBluetoothWxModule.mbRevSos = false;
        band.jresReceivedSosMsg();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(VpBluetoothWxModule.mbRevSos);
    }

    /** The phone alerts (vibrates here: no tone), and again only after 15 s. */
    @Test
    public void findPhoneAlertsThePhoneOncePer15s() {
        // The throttle time is static, so it is reset; otherwise an alert from an earlier test
        // could hold back this one.
        ReflectionHelpers.setStaticField(ClingCommunicatorService.class, "lastFindPhoneTime", 0L);
        Vibrator vibrator = (Vibrator) host.app.getSystemService(Context.VIBRATOR_SERVICE);
        band.jresReceiveFindPhoneMsg();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(vibrator).isVibrating());
        assertEquals(5000, shadowOf(vibrator).getMilliseconds());

        // Cancelled so that the second check sees only a new vibration; a second message within 15
        // s starts none.
        vibrator.cancel();
        band.jresReceiveFindPhoneMsg();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shadowOf(vibrator).isVibrating());
    }

    @Test
    public void rejectCallEndsThePhoneCall() {
        // A static counter, so it is reset before the single expected end.
        EndCallShadow.ended = 0;
        band.jresReceivedRejectCallMsg();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, EndCallShadow.ended);
    }

    @Test
    public void temperatureAlarmIsBroadcast() {
        band.jresReceivedTempAlarmMsg(38);

        assertNotNull(sent(ClingCommunicatorService.ACTION_CLING_TEMP_ALARM));
    }

    @Test
    public void paceRunningIsBroadcast() {
        // The byte array and its length 6 go in; the parsed values arrive as the paceInfo bundle
        // extra of the broadcast.
        band.jresReceivePaceRunningMsg(new byte[] {0, 0, 1, 2, 3, 1}, 6);

        Bundle pace = sent(ClingCommunicatorService.ACTION_CLING_PACE_RUNNING_MESSAGE_RECEIVED).getBundleExtra("paceInfo");
        assertEquals(258, pace.getLong("paceId"));
        assertEquals(3, pace.getInt("sportType"));
    }

    @Test
    public void pillTakenIsStoredAndConfirmedToTheCloud() throws Exception {
        AppContext.getInstance().setUserId(42);
        SQLiteDatabase db = BleControlV2.getInstance().getWritableDatabase();
        // Local reminder 3 is stored with cloud id 77, so the test can check that a band report of
        // 3 is saved and confirmed as 77.
        db.execSQL("INSERT INTO pill_reminder (local_id, reminder_id, hour, minute, weekday) VALUES (?, ?, ?, ?, ?)",
                new Object[] {3, 77, 8, 30, 127});
        PERIPHERAL_STREAMING_PILL_DATA pills = new PERIPHERAL_STREAMING_PILL_DATA();
        pills.nSize = 1;
        pills.pillData = new PERIPHERAL_STREAMING_PILL_ENTRY_DATA[] {new PERIPHERAL_STREAMING_PILL_ENTRY_DATA()};
        pills.pillData[0].reminderId = 3;
        pills.pillData[0].timestamp = 1700000000L;
        // Expected time taken: the reminder's 8:30 on the day of the band's timestamp, not the
        // timestamp itself.
        long taken = AgeCalculator.dayStart(1700000000L) + 8 * 3600 + 30 * 60;

        band.jresReceivedPillStreamingData(pills);

        // Reads the first row only, joining time, cloud reminder id and the current user 42.
        assertEquals(taken + ",77,42", DatabaseUtils.stringForQuery(db,
                "SELECT time || ',' || reminder_id || ',' || user_id FROM pill_record", null));
        assertTrue(host.pumpUntil(() -> !host.cloud.getStored("pill/confirm").isEmpty(), 10000));
        JSONObject confirm = host.cloud.getStored("pill/confirm").get(0);
        // The user id goes to the cloud as text, "42", while the record id and time are numbers.
        assertEquals("42", confirm.getString("userid"));
        assertEquals(77, confirm.getJSONArray("records").getJSONObject(0).getInt("id"));
        assertEquals(taken, confirm.getJSONArray("records").getJSONObject(0).getLong("time"));
    }

    /** Sport type 0 saves nothing; 2 saves a trail of type 4001 with the body and breath states. */
    @Test
    public void bodyAndSportTypeSaveATrail() {
        band.jresSetBodyAnswerAndSportType(1, 1, 0);
        band.jresSetBodyAnswerAndSportType(3, 2, 2);

        // group_concat joins every row into one string, so this exact value also proves the first
        // call saved no row; from (3, 2, 2), breath_state reads 3.
        assertEquals("4001,2,3", DatabaseUtils.stringForQuery(BleControlV2.getInstance().getReadableDatabase(),
                "SELECT group_concat(sport_type || ',' || body_state || ',' || breath_state) FROM trail_record", null));
    }
}
