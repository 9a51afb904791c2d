/*
 * Shared base for the SDK tests. start builds a TestHost, initialises the module and keeps the
 * service in s; connect links the standard advertised band; rec builds listeners that log their
 * calls into heard; q reads one number from the SDK database. close runs after every test, so each
 * test stops the SDK before the next one starts it.
 */
package com.tortavia.clingsdk.bleservice;

import static org.junit.Assert.*;

import android.database.Cursor;

import com.tortavia.clingsdk.ClingSdk;
import com.tortavia.clingsdk.database.BleControlV2;
import com.tortavia.clingsdk.util.ClingUtil;

import org.junit.After;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import example.TestHost;

/** The SDK started as the plug-in starts it, the band connected, and what listeners hear. */
abstract class SdkTest {
    TestHost host;
    ClingCommunicatorService s;
    final List<String> heard = new ArrayList<>();

    void start() throws Exception {
        host = new TestHost();
        host.newModule().init(m -> { });
        host.pump(500);
        s = host.service;
        ClingUtil.setDeviceType(22);
    }

    void connect() {
        ClingSdk.connectDevice(host.advertise("CLING A1B2C3D4", "C0:FF:EE:00:00:01"));
        assertTrue(host.pumpUntil(s::isBleConnected, 10000));
    }

    /** A listener of this type that notes each call as name[args]. */
    @SuppressWarnings("unchecked")
    <T> T rec(Class<T> type) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, m, a) -> {
            // Each call is logged as its method name plus its arguments, e.g.
            // onRegisterDeviceFailed[3, msg], or as the name alone when there are none. null is
            // returned, so this only works for listener methods that return void or an object
            // type.
            heard.add(m.getName() + (a == null ? "" : Arrays.toString(a)));
            return null;
        });
    }

    static double q(String sql, Object... args) {
        // Every argument is bound in its string form, because rawQuery accepts only String
        // selection arguments.
        String[] values = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            values[i] = String.valueOf(args[i]);
        }
        try (Cursor c = BleControlV2.getInstance().getReadableDatabase().rawQuery(sql, values)) {
            // Only the first column of the first row is read, so the query must return at least
            // one row.
            c.moveToFirst();
            return c.getDouble(0);
        }
    }

    @After
    public void close() {
        // host is still null when a test failed before start created it.
        if (host != null) {
            host.close();
        }
    }
}
