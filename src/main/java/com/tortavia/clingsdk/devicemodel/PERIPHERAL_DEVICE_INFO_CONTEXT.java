/*
 * Holder of the band's clingId, software version, four clock face indexes and the gpsBlockCnt and
 * minuteFileNum counters, with a field-by-field copy and a one-line dump for logging.
 */
package com.tortavia.clingsdk.devicemodel;

/**
 * Device information read from the band. A null clingId means the information is not valid.
 */
public class PERIPHERAL_DEVICE_INFO_CONTEXT {
    public String clingId;
    public String softwareVersion;
    public int clkfaceIndex0;
    public int clkfaceIndex1;
    public int clkfaceIndex2;
    public int clkfaceIndex3;
    public int gpsBlockCnt;
    public int minuteFileNum;

    public PERIPHERAL_DEVICE_INFO_CONTEXT() {
    }

    /**
     * Copies every field from source, which must not be null.
     */
    public void setDevInfo(PERIPHERAL_DEVICE_INFO_CONTEXT source) {
        clingId = source.clingId;
        softwareVersion = source.softwareVersion;
        clkfaceIndex0 = source.clkfaceIndex0;
        clkfaceIndex1 = source.clkfaceIndex1;
        clkfaceIndex2 = source.clkfaceIndex2;
        clkfaceIndex3 = source.clkfaceIndex3;
        gpsBlockCnt = source.gpsBlockCnt;
        minuteFileNum = source.minuteFileNum;
    }

    @Override
    public String toString() {
        return "PERIPHERAL_DEVICE_INFO_CONTEXT{" +
                "clingId=" + clingId +
                ", softwareVersion=" + softwareVersion +
                ", clkfaceIndex0=" + clkfaceIndex0 +
                ", clkfaceIndex1=" + clkfaceIndex1 +
                ", clkfaceIndex2=" + clkfaceIndex2 +
                ", clkfaceIndex3=" + clkfaceIndex3 +
                ", gpsBlockCnt=" + gpsBlockCnt +
                ", minuteFileNum=" + minuteFileNum +
                '}';
    }
}
