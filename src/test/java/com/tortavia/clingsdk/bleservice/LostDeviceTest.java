/*
 * Checks that the lost-device list kept by the fake cloud reaches LostDeviceManager once the SDK
 * starts. It then checks that only a band advertising an id on that list produces a found report,
 * and that the report's lost_id is the id the cloud gave when the device was added. The device
 * type is changed only for this test and put back in finally, so later tests again run with type
 * 22.
 */
package com.tortavia.clingsdk.bleservice;

import static org.junit.Assert.*;

import com.tortavia.clingsdk.ClingSdk;
import com.tortavia.clingsdk.util.LostDeviceManager;
import example.TestHost;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 26: the cloud's lost list is polled; a scanned band on it is reported found. */
@RunWith(RobolectricTestRunner.class)
public class LostDeviceTest {
    @Test
    public void scannedLostBandIsReportedFound() throws Exception {
        ClingSdk.setClingDeviceType(23); // the GPS watch tracks lost devices (the plug-in's 22 does not)
        TestHost host = new TestHost();
        try {
            long lostId = host.cloud.addLostDevice("A1B2C3D4");
            host.newModule().init(o -> { });
            // the service's periodic tick asks for the list and starts a lost-device scan
            assertTrue(host.pumpUntil(() -> !LostDeviceManager.getInstance().getLostDevices().isEmpty(), 8000));
            host.advertise("CLING 0BADBEEF", "C0:FF:EE:00:00:02");
            host.pump(300);
            // 0BADBEEF is not on the list, so 300 ms after its advertisement there must still be
            // no report; a report here would mean any scanned band gets reported.
            assertTrue(host.cloud.getFoundReports().isEmpty());
            host.advertise("CLING A1B2C3D4", "C0:FF:EE:00:00:01");
            assertTrue(host.pumpUntil(() -> !host.cloud.getFoundReports().isEmpty(), 10000));
            assertEquals(lostId, host.cloud.getFoundReports().get(0).getLong("lost_id"));
        } finally {
            host.close();
            ClingSdk.setClingDeviceType(22);
        }
    }
}
