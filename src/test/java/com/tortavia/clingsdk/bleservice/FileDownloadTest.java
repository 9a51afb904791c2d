/*
 * Covers downloads of files to the band. updateClockFace and updateAlmanac start a download and
 * return whether it was accepted. Once the main looper runs, the band holds the parameters under
 * updateFileDownloadParams, and jres calls then reach the listener, whose calls rec() records into
 * heard. One download runs at a time, completion and most failures detach the listener, and only
 * type 23 makes checkAlmanac fetch from the cloud.
 */
package com.tortavia.clingsdk.bleservice;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.tortavia.clingsdk.ClingSdk;
import com.tortavia.clingsdk.listener.OnBleListener.OnBleFildDownloadListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;

/** Job 24: files downloaded to the band (clock face, almanac). */
@RunWith(RobolectricTestRunner.class)
public class FileDownloadTest extends SdkTest {
    OnBleFildDownloadListener listener;

    @Before
    public void setUp() throws Exception {
        start();
        connect();
        listener = rec(OnBleFildDownloadListener.class);
    }

    Object[] sent() {
        // Two virtual seconds let the parameters reach the band. remove() clears them, so a later
        // call returns null unless a new download was started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return (Object[]) host.band.lastValues.remove("updateFileDownloadParams");
    }

    @Test
    public void clockFaceThenAlmanacReachTheBand() {
        byte[] face = {7, 8, 9};
        // The clock face is accepted, and the almanac asked for right after is refused while the
        // face is pending.
        assertTrue(s.updateClockFace(face, 3, 2, listener));
        assertFalse(s.updateAlmanac(new byte[4], 4, listener));
        // The order is file name, marker file, data, then the last two arguments swapped: (face,
        // 3, 2) gives 2, 3.
        assertArrayEquals(new Object[] {"clockface.bin", "clockface_ok.txt", face, 2, 3}, sent());
        s.jresFileDownloadProgress(0.5);
        // A repeated progress value is reported once, and nothing after completion is heard.
        s.jresFileDownloadProgress(0.5);
        s.jresFileDownloadCompleted();
        s.jresFileDownloadProgress(0.75);
        assertEquals(List.of("onFileDownloadProgress[0.5]", "onFileDownloadSucceeded"), heard);

        byte[] almanac = {1, 2, 3, 4};
        assertTrue(s.updateAlmanac(almanac, 4, listener));
        assertArrayEquals(new Object[] {"ephemeris.bin", "ephemeris_fail.txt", almanac, 0, 4}, sent());
    }

    @Test
    public void firstLoadTimeoutKeepsListenerOtherFailuresDropIt() {
        s.updateClockFace(new byte[3], 3, 1, listener);
        // Code 7 the first time leaves the listener attached; the second 7 detaches it, so
        // progress 0.3 is lost.
        s.jresFileDownloadFailed(7);
        s.jresFileDownloadFailed(7);
        s.jresFileDownloadProgress(0.3);
        assertTrue(s.updateClockFace(new byte[3], 3, 1, listener));
        s.jresFileDownloadFailed(5);
        s.jresFileDownloadCompleted();
        String failed = "onFileDownloadFailed[%d, download file failed]";
        assertEquals(List.of(String.format(failed, 7), String.format(failed, 7), String.format(failed, 5)), heard);
    }

    @Test
    public void gpsWatchFetchesTheAlmanacSendsItAndWaitsForTheNextRefresh() {
        ClingSdk.setClingDeviceType(23);
        try {
            byte[] almanac = {1, 2, 3, 4};
            host.cloud.setAlmanac(almanac);
            // On type 23 the check fetches the cloud almanac and sends it; after completion, a
            // second check sends nothing.
            s.checkAlmanac();
            assertTrue(host.pumpUntil(() -> host.band.lastValues.containsKey("updateFileDownloadParams"), 10000));
            assertArrayEquals(new Object[] {"ephemeris.bin", "ephemeris_fail.txt", almanac, 0, 4}, sent());
            s.jresFileDownloadCompleted();
            s.checkAlmanac();
            host.pump(500);
            assertNull(sent());
        } finally {
            ClingSdk.setClingDeviceType(22);
        }
    }

    @Test
    public void almanacIsNotFetchedForThePluginsBand() {
        host.cloud.setAlmanac(new byte[] {1, 2, 3, 4});
        s.checkAlmanac();
        host.pump(500);
        assertNull(sent());
    }
}
