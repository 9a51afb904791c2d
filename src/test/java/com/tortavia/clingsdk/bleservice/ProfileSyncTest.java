/*
 * Registers the standard band, feeds the service one GPS run header and track plus twelve minutes
 * of activity, and commits them. It then waits for the profile command to reach the band and
 * checks that the stride and step rate derived from the run appear both in the cloud profile and
 * in the profile the band received. start and rec come from SdkTest, and the register listener's
 * calls land in heard.
 */
package com.tortavia.clingsdk.bleservice;

import static org.junit.Assert.*;

import com.tortavia.clingsdk.ClingSdk;
import com.tortavia.clingsdk.devicemodel.*;
import com.tortavia.clingsdk.listener.OnBleListener.OnRegisterDeviceListener;
import com.tortavia.clingsdk.util.AgeCalculator;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 27: the stride of the newest trail goes to the cloud profile, and from there to the band. */
@RunWith(RobolectricTestRunner.class)
public class ProfileSyncTest extends SdkTest {
    @Test
    public void trailStrideIsEditedFetchedAndPushedToBand() throws Exception {
        start();
        ClingSdk.registerDevice(5115557, host.advertise("CLING A1B2C3D4", "C0:FF:EE:00:00:01"),
                rec(OnRegisterDeviceListener.class));
        assertTrue(host.pumpUntil(() -> heard.contains("onRegisterDeviceSucceed"), 10000));
        // The current time is rounded down to a whole minute and an hour is taken off, so the run
        // lies in the past and starts on a minute boundary; e.g. now = 10000030 s gives 10000020 -
        // 3600 = 9996420.
        long t = AgeCalculator.nowSeconds() / 60 * 60 - 3600;
        s.jresUpdateGoGPSUpHeader(new PERIPHERAL_GOGPS_UP_STREAM_HEADER_V2());
        PERIPHERAL_GOGPS_UP_STREAM_TRACK_INFO_V2 run = new PERIPHERAL_GOGPS_UP_STREAM_TRACK_INFO_V2();
        run.timestamp = t;
        run.totalTime = 600;
        run.totalDistance = 1.35f;
        s.jresUpdateGoGPSUpTrackInfo(run);
        PERIPHERAL_STREAMING_DATA minutes = new PERIPHERAL_STREAMING_DATA();
        minutes.epoch = t - 60; // 12 minutes, 10 of them in the run
        minutes.steps = 160;
        s.jresActivityUpdated(minutes, false, 12);
        // Clearing the recorded commands means the later contains check only sees commands sent
        // after the commit, not ones left over from registration.
        host.band.commands.clear();
        s.jresCommitActivities();
        assertTrue(host.pumpUntil(() -> host.band.commands.contains("cwsUpdateUserProfileCfg"), 10000));
        assertEquals(84, host.cloud.getProfile("5115557").getInt("runlength"));
        assertEquals(160, host.cloud.getProfile("5115557").getInt("runsteprate"));
        // lastValues keeps the last argument sent with each command, here the whole profile
        // object.
        PERIPHERAL_USER_PROFILE p = (PERIPHERAL_USER_PROFILE) host.band.lastValues.get("cwsUpdateUserProfileCfg");
        assertEquals(84, p.stride_length_run_in_cm);
        assertEquals(160, p.stepRateForRunLength);
    }
}
