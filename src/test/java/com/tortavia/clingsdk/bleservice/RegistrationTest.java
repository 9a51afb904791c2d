/*
 * Runs registration and deregistration through ClingSdk and checks the outcome in three places:
 * the fake band's recorded commands, the fake cloud's bindings and LocalCache. Register outcomes
 * are collected in msgs through the shared listener, and deregister outcomes in dereg. Some tests
 * first connect a band with no user, so that registration has to reuse or replace an existing
 * link. Others stop the cloud or drop the link to make one side fail and read the retries and
 * messages that result.
 */
package com.tortavia.clingsdk.bleservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import com.tortavia.clingsdk.ClingSdk;
import com.tortavia.clingsdk.listener.OnBleListener;
import com.tortavia.clingsdk.network.ClingNetWorkService;
import com.tortavia.clingsdk.network.NetworkRequest;
import com.tortavia.clingsdk.util.AppContext;
import com.tortavia.clingsdk.util.LocalCache;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Registration (job 14) and deregistration (job 15) in the service, and the rules they rest on. */
public class RegistrationTest extends BandTestBase {
    /**
     * Holds "ok" for a successful deregistration, or the failure message, in the order the
     * outcomes arrive.
     */
    final List<String> dereg = new CopyOnWriteArrayList<>();

    /**
     * Register listener shared by the tests: success adds "registered" and failure adds its
     * message to msgs, so a test can wait on either one.
     */
    final OnBleListener.OnRegisterDeviceListener registered = new OnBleListener.OnRegisterDeviceListener() {
        public void onRegisterDeviceSucceed() {
            msgs.add("registered");
        }

        public void onRegisterDeviceFailed(int code, String msg) {
            msgs.add(msg);
        }
    };

    /** A band connected before any user registers: the connection binds nothing. */
    void connectWithoutUser() throws Exception {
        start();
        // User id 0 leaves the connection with no user to bind, and the zero count of
        // cwsStartBindingWithUserId below confirms that.
        AppContext.getInstance().setUserId(0);
        ClingSdk.connectDevice(host.adapter.getRemoteDevice(MAC));
        assertTrue(host.pumpUntil(host.service::isBleConnected, 10000));
        assertEquals(0, count("cwsStartBindingWithUserId"));
    }

    void deregister() {
        ClingSdk.deregisterDevice(new OnBleListener.OnDeregisterDeviceListener() {
            public void onDeregisterDeviceSucceed() {
                dereg.add("ok");
            }

            public void onDeregisterDeviceFailed(int code, String msg) {
                dereg.add(msg);
            }
        });
    }

    @Test
    public void registrationBindsBandAndCloud() throws Exception {
        register();
        assertEquals(ID, host.cloud.getBoundClingId(USER));
        assertEquals(5115557, host.band.lastValues.get("cwsStartBindingWithUserId"));
        assertEquals(ID, LocalCache.getInstance().getRegisteredDeviceId());
    }

    /** A band already connected is registered without a new connection; another one connected is dropped first. */
    @Test
    public void registeringTheConnectedBandBindsIt() throws Exception {
        connectWithoutUser();
        ClingSdk.registerDevice(5115557, host.adapter.getRemoteDevice(MAC), registered);
        assertTrue(host.pumpUntil(() -> msgs.contains("registered"), 10000));
        assertEquals(ID, host.cloud.getBoundClingId(USER));
    }

    @Test
    public void registeringAnotherBandDropsTheConnectedOne() throws Exception {
        connectWithoutUser();
        String other = "C0:FF:EE:00:00:02";
        ClingSdk.registerDevice(5115557, host.advertise("CLING 0BADBEEF", other), registered);
        assertTrue(host.pumpUntil(() -> msgs.contains("registered"), 10000));
        // The service now holds the second band's address, so the link to the first band was
        // replaced rather than kept.
        assertEquals(other, host.service.getPeripheralMacAddress());
        assertEquals("0BADBEEF", host.cloud.getBoundClingId(USER));
    }

    @Test
    public void percentFollowsTheBandsRegistrationState() throws Exception {
        start();
        scan();
        List<Integer> seen = new ArrayList<>();
        // Runs one main-looper task at a time and samples the percent after each one, stopping at
        // cwsFinishBinding or after 500 tasks.
        for (int i = 0; i < 500 && !host.band.commands.contains("cwsFinishBinding"); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            int p = host.service.getRegistrationPercent();
            // p is an int, so the comparison unboxes and compares values; only changes are kept,
            // so the list is the distinct percents in the order they appeared.
            if (seen.isEmpty() || seen.get(seen.size() - 1) != p) {
                seen.add(p);
            }
        }
        // connected 10, authorizing 70; an authorized band counts 0
        assertEquals(List.of(0, 10, 70, 0), seen);
    }

    @Test
    public void failedCloudBindIsRetriedFiveTimesWithGrowingDelays() throws Exception {
        start();
        List<Long> binds = new CopyOnWriteArrayList<>();
        // Wraps the network service so that it records the uptime of every bindDevice request
        // before passing the request on unchanged.
        host.service.setNetworkService(new ClingNetWorkService() {
            @Override
            public void addRequest(NetworkRequest r) {
                if ("bindDevice".equals(r.requestName)) {
                    binds.add(SystemClock.uptimeMillis());
                }
                super.addRequest(r);
            }
        });
        // With the cloud stopped, every bind fails, so the first attempt and all five retries
        // reach addRequest.
        host.cloud.stop();
        scan();
        // The failure message arrives after the first failed bind; the retries go on after it.
        assertTrue(host.pumpUntil(() -> msgs.contains("注册失败"), 10000));
        // 110 rounds of 180 ms come to about 19.8 s, more than the 1+2+3+4+5 = 15 s of retry
        // delays.
        for (int i = 0; i < 110; i++) {
            host.pump(0);
            idle(180);
        }
        assertEquals(6, binds.size());
        // Gap k must be k seconds with under 500 ms of slack; e.g. retry 3 must come 3000 to 3499
        // ms after retry 2.
        for (int k = 1; k < 6; k++) {
            long gap = binds.get(k) - binds.get(k - 1);
            assertTrue("retry " + k + " after " + gap, gap >= k * 1000 && gap < k * 1000 + 500);
        }
    }

    @Test
    public void deregistrationUnbindsBandAndCloud() throws Exception {
        register();
        deregister();
        assertTrue(host.pumpUntil(() -> count("cwsUnbindPeripheral") == 1, 10000));
        assertNull(host.cloud.getBoundClingId(USER));
        // No outcome is reported within 4800 ms of the unbind being seen, and one is reported by
        // 5100 ms.
        idle(4800);
        assertTrue(dereg.isEmpty());
        idle(300);
        assertEquals(List.of("ok"), dereg);
        assertFalse(host.service.isBleConnected());
        assertFalse(LocalCache.getInstance().isRegistered());
    }

    @Test
    public void deregistrationReportsWhatFailed() throws Exception {
        // init deregisters at once: the cloud has no binding, the band is not asked
        start();
        assertTrue(host.pumpUntil(() -> shadowOf(host.app).getBroadcastIntents().stream().map(Intent::getAction)
                .anyMatch(ClingCommunicatorService.ACTION_CLING_SERVER_UNBIND_DEVICE_FAILED::equals), 10000));
        assertEquals(0, count("cwsUnbindPeripheral"));
        scan();
        assertTrue(host.pumpUntil(() -> msgs.contains("注册成功"), 10000));
        // With the link dropped the band cannot be reached, so the device side fails while the
        // cloud unbind succeeds, which is what the message below records.
        host.dropLink(MAC);
        host.pump(100);
        deregister();
        assertTrue(host.pumpUntil(() -> !dereg.isEmpty(), 10000));
        assertEquals(List.of("net: true, device: false"), dereg);
        assertNull(host.cloud.getBoundClingId(USER));
    }
}
