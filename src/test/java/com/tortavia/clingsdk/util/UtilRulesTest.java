/*
 * Checks stand-alone helpers: day starts and zone offsets in AgeCalculator, version comparison,
 * UTF-8 truncation and distance in ClingUtil, TokenCodec, and how AccountStore, BindingManager and
 * LocalCache store and find bindings. The zone test changes the JVM default zone and restores it
 * in finally, because the helpers follow the default zone.
 */
package com.tortavia.clingsdk.util;

import static org.junit.Assert.*;

import java.util.TimeZone;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The helper rules that registration, sync, GPS and call notification rest on. */
@RunWith(RobolectricTestRunner.class)
public class UtilRulesTest {
    /** Day boundaries and the offsets sent to the band follow the phone's zone, DST days included. */
    @Test
    public void dayStartAndOffsetsFollowTheZone() {
        TimeZone old = TimeZone.getDefault();
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
            // 2023-03-12 12:00 EDT, a 23-hour day: it began at 00:00 EST = 05:00 UTC
            assertEquals(1678597200L, AgeCalculator.dayStart(1678636800L));
            // -18000 s is five hours west, the zone's standard offset; the assert holds whenever
            // the test runs, so daylight time is not included in it.
            assertEquals(-18000, AgeCalculator.getGmtOffset());
            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
            // 2023-11-15 06:13:20 +08:00 (still 14 Nov in UTC)
            assertEquals(1699977600L, AgeCalculator.dayStart(1700000000L));
            assertEquals(28800, AgeCalculator.getGmtOffset());
            // Shanghai keeps no daylight time, so its DST offset is 0.
            assertEquals(0, AgeCalculator.getDstOffset());
        } finally {
            TimeZone.setDefault(old);
        }
    }

    /** Firmware versions compare part by part as numbers, ignoring letters. */
    @Test
    public void compareVersionIsNumeric() {
        // The parts compare as numbers, so 2 < 194 even though "2" sorts after "194" as text.
        assertTrue(ClingUtil.compareVersion("1.2", "1.194") < 0);
        // The leading V is ignored, and 200 > 194 decides the result.
        assertTrue(ClingUtil.compareVersion("V1.200", "1.194") > 0);
        assertTrue(ClingUtil.compareVersion("1.194.1", "1.194") > 0);
        // A missing part counts as 0, so a trailing .0 does not change the order.
        assertEquals(0, ClingUtil.compareVersion("1.194.0", "1.194"));
    }

    /** Caller names sent to the band are cut to 25 UTF-8 bytes on a character boundary. */
    @Test
    public void truncateUtf8KeepsWholeCharacters() {
        // Each of these characters takes 3 UTF-8 bytes: eight of them make 24 bytes and a ninth
        // would make 27, so eight are kept.
        assertEquals("张三丰张三丰张三", ClingUtil.truncateUtf8("张三丰张三丰张三丰", 25));
        String a22 = "aaaaaaaaaaaaaaaaaaaaaa";
        // 22 ASCII bytes plus the 4-byte emoji would make 26, over the limit of 25, so the emoji
        // is dropped whole rather than cut.
        assertEquals(a22, ClingUtil.truncateUtf8(a22 + "😀", 25));
    }

    /** GPS steps: metres between (lat, lon) points. */
    @Test
    public void distanceBetweenInMetres() {
        // 0.01 degree of latitude is about 1.11 km, while the same step in longitude at 31.23°
        // shrinks by the cosine, about 0.855, to about 0.95 km; both are allowed 5 m of error.
        assertEquals(1109, ClingUtil.distanceBetween(31.23, 121.47, 31.24, 121.47), 5);
        assertEquals(952, ClingUtil.distanceBetween(31.23, 121.47, 31.23, 121.48), 5);
    }

    /** The binding token: byte XOR key[(i + pos) mod key length], hex; the same XOR decodes it. */
    @Test
    public void tokenEncoding() {
        // pos 5115557 (the plug-in's user id) is 1 mod 4: key bytes '3', 'y', '!'
        assertEquals("521b42", TokenCodec.encode("K3y!", "abc", 5115557));
    }

    /**
     * Records written under the user's name are found under the user's id; a new device id is not
     * confirmed; a cleared registered id (the text "null") is no registration.
     */
    @Test
    public void storedBindingsAreFoundByUserId() {
        ClingUtil.setAppContext(RuntimeEnvironment.getApplication());
        AppContext.getInstance().setUserId(5115557);
        String name = AppContext.getInstance().getAccountInfo().mstrUserName;
        // saveDeviceId is keyed by the user name, while the lookups below take the user id, so the
        // store must map one to the other.
        AccountStore.saveDeviceId(name, "A1B2C3D4");
        AccountStore.getInstance().confirmBinding(5115557);
        assertEquals("A1B2C3D4", AccountStore.getInstance().getClingId(5115557));
        assertTrue(LocalCache.getInstance().isDeviceBound());
        // A new device id replaces the confirmed one, so isDeviceBound is false until the new id
        // is confirmed.
        AccountStore.saveDeviceId(name, "0BADBEEF");
        assertFalse(LocalCache.getInstance().isDeviceBound());

        BindingManager.saveBinding(name, "A1B2C3D4");
        assertEquals("A1B2C3D4", BindingManager.getInstance().getClingId(5115557));
        // Saving by id with a MAC overwrites the binding that was stored under the name.
        BindingManager.getInstance().saveBinding(5115557, "0BADBEEF", "C0:FF:EE:00:00:01");
        assertEquals("C0:FF:EE:00:00:01", BindingManager.getInstance().getMac(5115557));
        BindingManager.getInstance().removeBinding(5115557);
        assertNull(BindingManager.getInstance().getDeviceId(5115557));
        assertNull(BindingManager.getInstance().getMacAddress(5115557));

        LocalCache.getInstance().saveDeviceId("A1B2C3D4");
        assertTrue(LocalCache.getInstance().isRegistered());
        LocalCache.getInstance().saveDeviceId("null");
        assertFalse(LocalCache.getInstance().isRegistered());
    }
}
