/*
 * Shared fixture for the band tests: start() puts a TestHost band in range, builds and initialises
 * the plug-in module with msgs as its only callback, and sets the SDK-ready flag. scan() and
 * register() then take the module through scanning and registration. Every module message lands in
 * msgs and every command the band receives lands in host.band.commands, so subclasses assert on
 * those two logs. Order matters: start before scan; register() does both and waits for success.
 */
package com.tortavia.clingsdk.bleservice;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import com.tortavia.clingsdk.util.ClingUtil;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import example.TestHost;
import uni.dcloud.io.uniplugin_richalert.Air;
import uni.dcloud.io.uniplugin_richalert.VpBluetoothWxModule;

/**
 * Starts the plug-in with the band in range. AgeCalculator reads Robolectric's clock, set to
 * 10:30 local time on 2 June 2025, so that the service's second-based rules run in virtual time.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.tortavia.clingsdk.util.AgeCalculator")
public abstract class BandTestBase {
    static final String ID = "A1B2C3D4", MAC = "C0:FF:EE:00:00:01", USER = "5115557";
    TestHost host;
    VpBluetoothWxModule module;
    /**
     * Copy-on-write so the predicates given to pumpUntil can stream over the list while callbacks
     * append to it.
     */
    final List<Object> msgs = new CopyOnWriteArrayList<>();

    void start() throws Exception {
        Calendar c = Calendar.getInstance();
        // Calendar months are zero-based, so 5 is June.
        c.set(2025, 5, 2, 10, 30, 0);
        SystemClock.setCurrentTimeMillis(c.getTimeInMillis());
        ClingUtil.setDeviceType(22);
        // A host that a test built beforehand, for example to preload LocalCache, is kept rather
        // than replaced.
        if (host == null) {
            host = new TestHost();
        }
        host.advertise("CLING " + ID, MAC);
        module = host.newModule();
        module.init(msgs::add);
        host.pump(300);
        // The static flag is set true by reflection after the 300 ms pump, so later calls do not
        // depend on whether init set it.
        java.lang.reflect.Field ready = VpBluetoothWxModule.class.getDeclaredField("mbClingSdkReady");
        ready.setAccessible(true);
        ready.set(null, true);
    }

    void scan() {
        module.startScanDevice(msgs::add);
        assertTrue(host.pumpUntil(() -> msgs.stream().anyMatch(m -> m instanceof List), 10000));
        module.registerDevice(0, new Air(), msgs::add);
    }

    void register() throws Exception {
        start();
        scan();
        assertTrue(host.pumpUntil(() -> msgs.contains("注册成功"), 10000));
    }

    void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    int count(String command) {
        // Counting holds the list's lock, so an append during the count cannot break the
        // iteration.
        synchronized (host.band.commands) {
            return Collections.frequency(host.band.commands, command);
        }
    }

    @After
    public void close() {
        if (host != null) {
            host.close();
        }
    }
}
