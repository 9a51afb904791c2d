/*
 * Holds a pair of accelerometer samples with their two timestamps and a heart rate, and can copy
 * another instance field by field.
 */
package com.tortavia.clingsdk.devicemodel;

public class PERIPHERAL_GOGPS_ACC_DATA {
    public static final int ENTRY_SIZE = 2;

    public short acc0_x;
    public short acc0_y;
    public short acc0_z;
    public short acc1_x;
    public short acc1_y;
    public short acc1_z;
    public long timestamp0_ms;
    public long timestamp1_ms;
    public short heartrate;

    public PERIPHERAL_GOGPS_ACC_DATA(PERIPHERAL_GOGPS_ACC_DATA source)
    {
        setByModel(source);
    }

    /**
     * Each short is masked with 0xFFFF and cast back to short, which leaves its value unchanged,
     * so those fields are plain copies. The timestamps keep only their low 40 bits, so a source
     * value of -1 becomes 1099511627775. A null source throws NullPointerException, and the copy
     * constructor depends on this method.
     */
    public void setByModel(PERIPHERAL_GOGPS_ACC_DATA source)
    {
        acc0_x = (short)(source.acc0_x & 0xFFFF);
        acc0_y = (short)(source.acc0_y & 0xFFFF);
        acc0_z = (short)(source.acc0_z & 0xFFFF);
        acc1_x = (short)(source.acc1_x & 0xFFFF);
        acc1_y = (short)(source.acc1_y & 0xFFFF);
        acc1_z = (short)(source.acc1_z & 0xFFFF);
        timestamp0_ms = source.timestamp0_ms & 0xFFFFFFFFFFL;
        timestamp1_ms = source.timestamp1_ms & 0xFFFFFFFFFFL;
        heartrate = (short)(source.heartrate & 0xFFFF);
    }

    @Override
    public String toString() {
        return "PERIPHERAL_GOGPS_ACC_DATA{" +
                "acc0_x=" + acc0_x +
                ", acc0_y=" + acc0_y +
                ", acc0_z=" + acc0_z +
                ", acc1_x=" + acc1_x +
                ", acc1_y=" + acc1_y +
                ", acc1_z=" + acc1_z +
                ", timestamp0_ms=" + timestamp0_ms +
                ", timestamp1_ms=" + timestamp1_ms +
                ", heartrate=" + heartrate +
                '}';
    }

}
