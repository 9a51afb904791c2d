/*
 * Plain holder of three public strings with no logic; a new instance starts with all three null.
 */
package com.tortavia.clingsdk.devicemodel;

/**
 * Binding data the band sends during registration. Each field may be null or empty.
 */
public class PERIPHERAL_ACCOUNT_BINDING_DATA {
    public String deviceID;
    public String token;
    public String version;

    public PERIPHERAL_ACCOUNT_BINDING_DATA() {
    }
}
