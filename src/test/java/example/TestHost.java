/*
 * Extends Host for tests. newModule creates the uni-app module on a freshly built Activity.
 * pumpUntil runs the app until a condition holds or the real-time limit passes. close stops the
 * SDK before the host's own teardown, so no SDK state carries over into the next test.
 */
package example;

import android.app.Activity;

import com.tortavia.clingsdk.ClingSdk;

import org.robolectric.Robolectric;

import java.util.function.BooleanSupplier;

import io.dcloud.feature.uniapp.common.UniModule;
import uni.dcloud.io.uniplugin_richalert.VpBluetoothWxModule;

/**
 * The example's host with what tests add: a module on an Activity, waiting for a condition, and
 * stopping the SDK so that the next test starts it afresh.
 */
public class TestHost extends Host {
    public TestHost() throws java.io.IOException {
    }

    public VpBluetoothWxModule newModule() {
        VpBluetoothWxModule module = new VpBluetoothWxModule();
        // The module gets an SDK instance built on an Activity that setup has taken through
        // create, start and resume.
        module.mWXSDKInstance = new UniModule.UniSDKInstance(Robolectric.buildActivity(Activity.class).setup().get());
        return module;
    }

    /**
     * Runs the app until the condition holds; false when maxMs of real time passed first.
     */
    public boolean pumpUntil(BooleanSupplier condition, long maxMs) {
        long end = System.currentTimeMillis() + maxMs;
        // The condition is tested before any pumping, so a condition that already holds returns
        // true at once; after that it is tested again after every 20 ms pump.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            pump(20);
        }
        return true;
    }

    @Override
    public void close() {
        ClingSdk.stop(app);
        super.close();
    }
}
