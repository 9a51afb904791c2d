/*
 * Drives the firmware upgrade through updatePeripheralFirmware and the jres firmware callbacks,
 * with every ClingCommunicatorCallback call recorded into heard by rec(). firmware() narrows that
 * log to firmware and disconnect events. The returned status is 0 when the image went out, 1
 * before any connection and 3 for an image that is too large.
 */
package com.tortavia.clingsdk.bleservice;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Job 23: the firmware upgrade, observed through the service's callback. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareTest extends SdkTest {
    @Before
    public void setUp() throws Exception {
        start();
        s.SetCommCallback(rec(ClingCommunicatorService.ClingCommunicatorCallback.class));
    }

    List<String> firmware() {
        return heard.stream().filter(h -> h.contains("Firmware") || h.contains("Disconn")).toList();
    }

    @Test
    public void upgradeSendsImageAndReportsProgressAndCompletion() {
        connect();
        byte[] image = {1, 2, 3};
        assertEquals(0, s.updatePeripheralFirmware(image, 301));
        assertArrayEquals(new Object[] {image, 301}, (Object[]) host.band.lastValues.get("cwsUpdatePeripheralFirmware"));
        s.jresFirmwareUpdateProgress(0.25);
        s.jresFirmwareUpdateCompleted();
        assertEquals(List.of("onFirmwareUpgradeProgress[0.25]", "onFirmwareUpgradeComplete"), firmware());
    }

    @Test
    public void firstTimeoutDisconnectsLaterFailuresAreReported() {
        connect();
        s.updatePeripheralFirmware(new byte[8], 301);
        // Code 5 is reported. The first 3 is not, but after the pump a disconnect is; the next 3
        // is reported.
        s.jresFirmwareUpdateFailed(5);
        s.jresFirmwareUpdateFailed(3);
        host.pump(300);
        s.jresFirmwareUpdateFailed(3);
        assertEquals(List.of("onFirmwareUpgradeFailed[5]", "onDeviceDisconnected", "onFirmwareUpgradeFailed[3]"),
                firmware());
    }

    @Test
    public void startFailuresAndMemoryFull() {
        assertEquals(1, s.updatePeripheralFirmware(new byte[8], 301));
        assertFalse(host.band.commands.contains("cwsUpdatePeripheralFirmware"));
        assertEquals(1, s.setFirmwareParams(new byte[4], 4));
        connect();
        // A 600 KiB image returns 3 and reports memory full; the failure heard before it is the
        // code 1 from the unconnected attempt.
        assertEquals(3, s.updatePeripheralFirmware(new byte[600 * 1024], 301));
        assertEquals(List.of("onFirmwareUpgradeFailed[1]", "onFirmwareUpgradeMemoryFull"), firmware());
    }
}
