package com.tortavia.clingsdk.bleservice;

import static org.junit.Assert.*;

import com.tortavia.clingsdk.ClingSdk;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_USER_PROFILE;
import com.tortavia.clingsdk.listener.OnBleListener;
import com.tortavia.clingsdk.network.DeviceListRequester;
import com.tortavia.clingsdk.network.NetworkResponseListener;
import com.tortavia.clingsdk.util.ClingUtil;
import example.TestHost;
import java.lang.reflect.Field;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 27: a stride edited in the cloud profile is fetched back and pushed to the band. */
@RunWith(RobolectricTestRunner.class)
public class ProfileSyncTest {
    @Test
    public void editedStrideIsFetchedAndPushedToBand() throws Exception {
        TestHost host = new TestHost();
        try {
            host.newModule().init(o -> { });
            host.pump(500);
            ClingUtil.setDeviceType(22);
            List<String> reg = Collections.synchronizedList(new ArrayList<>());
            ClingSdk.registerDevice(77, host.advertise("CLING A1B2C3D4", "C0:FF:EE:00:00:01"),
                    new OnBleListener.OnRegisterDeviceListener() {
                        public void onRegisterDeviceSucceed() { reg.add("ok"); }
                        public void onRegisterDeviceFailed(int code, String msg) { reg.add(msg); }
                    });
            assertTrue(reg.toString(), host.pumpUntil(() -> reg.contains("ok"), 10000));
            host.band.commands.clear();
            // autoCalibrateStride's send: the SDK keeps no pace-running record, so its stride is always null
            HashMap<String, Object> stride = new HashMap<>();
            stride.put("runlength", 93);
            stride.put("runsteprate", 168);
            ((DeviceListRequester) field("networkHelper").get(null)).updateProfile(stride,
                    (NetworkResponseListener) field("lostDeviceSender").get(host.service));
            assertTrue(host.pumpUntil(() -> host.band.commands.contains("cwsUpdateUserProfileCfg"), 3000));
            assertEquals(93, host.cloud.getProfile("77").getInt("runlength"));
            PERIPHERAL_USER_PROFILE p = (PERIPHERAL_USER_PROFILE) host.band.lastValues.get("cwsUpdateUserProfileCfg");
            assertEquals(93, p.stride_length_run_in_cm);
            assertEquals(168, p.stepRateForRunLength);
        } finally {
            host.close();
        }
    }

    private static Field field(String name) throws NoSuchFieldException {
        Field f = ClingCommunicatorService.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
