/*
 * Holds the band's GATT UUIDs as lowercase string constants so that callers can match them against
 * discovered services and characteristics. They are plain strings, not UUID objects.
 */
package com.tortavia.clingsdk.bleservice;

/**
 * The band's GATT service, its four characteristics and the standard client configuration
 * descriptor. Characteristic UUIDs are compared with compareToIgnoreCase, so case does not matter.
 */
public class ClingGattAttributes {
    /**
     * The service UUID and the four characteristic UUIDs differ only in their first group.
     */
    public static final String CLING_SERVICE = "7d2e00e0-5c1a-4b3e-9f60-3a1d2c4b5e6f";

    // streaming data, tagged 0xE1 when queued to the protocol engine
    public static final String STREAMING_CHARACTERISTIC = "7d2e00e1-5c1a-4b3e-9f60-3a1d2c4b5e6f";
    public static final String CHARACTERISTIC_E2 = "7d2e00e2-5c1a-4b3e-9f60-3a1d2c4b5e6f";
    public static final String CHARACTERISTIC_E3 = "7d2e00e3-5c1a-4b3e-9f60-3a1d2c4b5e6f";
    public static final String CHARACTERISTIC_E4 = "7d2e00e4-5c1a-4b3e-9f60-3a1d2c4b5e6f";

    // Bluetooth SIG client characteristic configuration descriptor
    public static final String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";
}
