/*
 * Drives the service's connection rules from outside. Bluetooth state broadcasts,
 * ClingSdk.onResume and Robolectric's virtual clock are the inputs; the band's command counts and
 * the module's static flags are the outputs. Each helper changes one input and lets the main
 * looper run, so a count taken before and after shows only what that change caused. Most tests
 * begin with register() and rely on the 10:30 clock from start() for the sync window checks.
 */
package com.tortavia.clingsdk.bleservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.database.DatabaseUtils;

import com.tortavia.clingsdk.ClingSdk;
import com.tortavia.clingsdk.database.BleControlV2;
import com.tortavia.clingsdk.model.UserProfileModel;
import com.tortavia.clingsdk.util.AppContext;
import com.tortavia.clingsdk.util.ClingUtil;
import com.tortavia.clingsdk.util.LocalCache;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBluetoothAdapter;


import example.TestHost;
import uni.dcloud.io.uniplugin_richalert.VpBluetoothWxModule;

/**
 * Connection and device info (job 16), Bluetooth off/on and return from background (job 28), the
 * periodic tick (job 29), and the rules they rest on.
 */
public class ConnectionTest extends BandTestBase {
    void bluetooth(boolean on) {
        shadowOf(host.adapter).setEnabled(on);
        host.app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE,
                on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF));
        host.pump(200);
    }

    void resume() {
        ClingSdk.onResume(host.app);
        // idle(0) runs only tasks already due, so work posted with a delay is left for later
        // idles.
        idle(0);
    }

    /**
     * Turns on interval sync with a window from hour begin to hour end and a 300 s period. Returns
     * the live config so a test can move the window afterwards.
     */
    UserProfileModel.AppCfgSync autoSync(int begin, int end) {
        host.service.syncType = 2;
        UserProfileModel.AppCfgSync s = AppContext.getInstance().getUserProfile().mTagAppConfiguration.appCfgSync;
        s.bSyncIntervalEnable = true;
        s.nBeginTime = begin;
        s.nEndTime = end;
        s.nSyncPeriod = 300;
        return s;
    }

    @Test
    public void registeredBandIsConnectedOnStartAndResetForgetsIt() throws Exception {
        host = new TestHost();
        ClingUtil.setAppContext(host.app);
        // The band is stored as registered before start(), so start() connects it without a scan.
        LocalCache.getInstance().saveDeviceId(ID);
        // Cleared so that the wait below passes only on info loaded in this test.
        VpBluetoothWxModule.mDeviceInfo = null;
        start();
        assertTrue(host.pumpUntil(() -> VpBluetoothWxModule.mDeviceInfo != null, 10000));
        assertEquals(ID, VpBluetoothWxModule.mDeviceInfo.clingId);
        assertEquals(MAC, LocalCache.getInstance().getMacAddress(ID));
        module.disconnectDevice(true, msgs::add);
        host.pump(100);
        assertFalse(VpBluetoothWxModule.mbDeviceConnected);
        assertFalse(LocalCache.getInstance().isRegistered());
    }

    @Test
    public void bluetoothOffDropsTheBandAndOnBringsItBack() throws Exception {
        register();
        bluetooth(false);
        assertFalse(VpBluetoothWxModule.mbDeviceConnected);
        bluetooth(true);
        assertTrue(host.pumpUntil(() -> VpBluetoothWxModule.mbDeviceConnected, 10000));
        // Two connects: one while registering and one after Bluetooth came back.
        assertEquals(2, count("cwsPeripheralConnect"));
    }

    @Test
    public void backFromBackgroundSyncsTimeAndReloadsOnlyAMinuteAfterTheLastSync() throws Exception {
        register();
        // Commits activities, which this test treats as the last sync, and so starts the
        // one-minute gate.
        host.service.jresCommitActivities();
        int zones = count("cwsSetGmtOffset"), loads = count("cwsReloadData");
        // At exactly 60 s a resume resends the GMT offset but does not reload. One more second and
        // it reloads, so the gap must exceed 60 s.
        idle(60_000);
        resume();
        assertEquals(zones + 1, count("cwsSetGmtOffset"));
        assertEquals(loads, count("cwsReloadData"));
        idle(1000);
        resume();
        assertEquals(loads + 1, count("cwsReloadData"));
    }

    @Test
    public void tickSyncsInTheWindowAndLinkChangesAreSavedAndUploaded() throws Exception {
        register();
        host.service.recordAlarmConnection = true;
        // 10:30 lies inside 9 to 11, so the first tick, within one second, reloads.
        autoSync(9, 11);
        int loads = count("cwsReloadData");
        idle(1000);
        assertEquals(loads + 1, count("cwsReloadData"));
        // With recordAlarmConnection on, the drop is stored as one alarm_connection row and
        // uploaded with mbConnected false.
        host.dropLink(MAC);
        assertTrue(host.pumpUntil(() -> host.cloud.getStored("alarm/connection/upload").size() == 1, 10000));
        JSONObject alarm = host.cloud.getStored("alarm/connection/upload").get(0).getJSONArray("connections").getJSONObject(0);
        assertEquals(ID, alarm.getString("mstrClingId"));
        assertFalse(alarm.getBoolean("mbConnected"));
        assertEquals(1, DatabaseUtils.queryNumEntries(BleControlV2.getInstance().getReadableDatabase(), "alarm_connection"));
    }

    @Test
    public void autoSyncOnlyInsideTheWindowAndOncePerPeriod() throws Exception {
        register();
        UserProfileModel.AppCfgSync s = autoSync(11, 12);
        int loads = count("cwsReloadData");
        // 10:30 is outside 11 to 12, so two seconds of ticks reload nothing.
        idle(2000);
        assertEquals(loads, count("cwsReloadData"));
        // The window is read on each tick, so moving its start to 9 gives a reload within a
        // second.
        s.nBeginTime = 9;
        idle(1000);
        assertEquals(loads + 1, count("cwsReloadData"));
        // Trace of the 300 s period: 299 s after that reload none has followed; 2 s more and the
        // second one has.
        idle(299_000);
        assertEquals(loads + 1, count("cwsReloadData"));
        idle(2000);
        assertEquals(loads + 2, count("cwsReloadData"));
        s.nBeginTime = 22; // 22:00 to 12:00 crosses midnight; 10:35 is in its morning part
        idle(302_000);
        assertEquals(loads + 3, count("cwsReloadData"));
    }

    @Test
    public void serviceWithoutBluetoothIsDestroyedCleanly() {
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        // With Bluetooth unsupported, create and destroy must both return without throwing.
        Robolectric.buildService(ClingCommunicatorService.class).create().destroy();
    }

    @Test
    public void missingDeviceInfoIsAskedForFiveTimesThenTheLinkIsDropped() throws Exception {
        start();
        // With the band's service and the stored device info both null, the info never arrives and
        // the service keeps asking for it.
        host.band.setService(null);
        host.service.setmRegDeviceInfo(null);
        host.service.connectDevice(MAC);
        // Trace: five requests go out in 33 s and the link stays up. 4 s later there are still
        // five and the link is down, so the fifth unanswered request leads to the drop.
        idle(33_000);
        assertEquals(5, count("cwsLoadDeviceInfo"));
        assertTrue(host.service.isBleConnected());
        idle(4000);
        assertEquals(5, count("cwsLoadDeviceInfo"));
        assertFalse(host.service.isBleConnected());
    }

    @Test
    public void paceRunHoldsReloadsForTwoMinutes() throws Exception {
        register();
        ClingUtil.setDeviceType(23);
        try {
            host.service.jresReceivePaceRunningMsg(new byte[] {0, 0, 1, 2, 1, 0}, 6);
            int loads = count("cwsReloadData");
            // After the pace-run message, a resume at 120 s still does not reload, and one at 122
            // s does.
            idle(120_000);
            resume();
            assertEquals(loads, count("cwsReloadData"));
            idle(2000);
            resume();
            assertEquals(loads + 1, count("cwsReloadData"));
        } finally {
            ClingUtil.setDeviceType(22);
        }
    }
}
