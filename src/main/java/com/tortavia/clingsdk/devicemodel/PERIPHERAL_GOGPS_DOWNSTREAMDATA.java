/*
 * Holds a single int, checksumsize, which starts at 0; the class has no methods.
 */
package com.tortavia.clingsdk.devicemodel;

public class PERIPHERAL_GOGPS_DOWNSTREAMDATA {
    public int checksumsize;
}
