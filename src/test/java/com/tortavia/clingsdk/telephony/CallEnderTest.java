/*
 * Checks CallEnder.endCall at two platform levels. On the test's default level the call goes
 * through TelecomManager. With SDK_INT forced below Android 9 another route is taken, and when
 * that route fails the ringer is silenced instead. EndCallShadow replaces TelecomManager's endCall
 * with a counter, so the tests can tell whether the Telecom route was used.
 */
package com.tortavia.clingsdk.telephony;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.telecom.TelecomManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTelecomManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CallEnderTest.EndCallShadow.class)
public class CallEnderTest {
    /** Counts the calls ended through TelecomManager. */
    @Implements(TelecomManager.class)
    public static class EndCallShadow extends ShadowTelecomManager {
        /**
         * Static, and so shared across tests; setUp resets it to 0 before each one.
         */
        public static int ended;

        @Override
        @Implementation
        public boolean endCall() {
            ended++;
            return true;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);

    @Before
    public void setUp() {
        EndCallShadow.ended = 0;
        // Starting from a normal ringer means a silent mode seen afterwards can only come from
        // endCall.
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
    }

    @Test
    public void endsTheCallThroughTelecomOnSdk35() {
        CallEnder.endCall(app);

        assertEquals(1, EndCallShadow.ended);
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
    }

    /** Before Android 9 the hidden telephony interface is tried; where it fails the ringer is silenced. */
    @Test
    public void silencesTheRingerWhenTheTelephonyPathFails() {
        // SDK_INT is rewritten by reflection to Android 8.1, and finally sets it back to the API
        // 35 level so that later tests see the default again.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.O_MR1);
        try {
            CallEnder.endCall(app);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM);
        }

        // The Telecom route was not taken at this level.
        assertEquals(0, EndCallShadow.ended);
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
    }
}
