/*
 * Holds display settings for an arrow (a direction, two 24-bit colours and shine timing), and
 * normalises or validates them before use.
 */
package com.tortavia.clingsdk.devicemodel;

public class PERIPHERAL_GOGPS_ARROW {
    private static final String TAG = PERIPHERAL_GOGPS_ARROW.class.getSimpleName();

    public short arrow_dir = 270;

    public int arrow_bgcolor = 0;
    public int arrow_color = 0xFFFFFF;

    public byte shine_freq = 5;
    public int shine_interval =30 * 60;
    public short shine_during = 1;

    public boolean shine_enable = true;

    /**
     * Changes arrow_dir: a value below 0 becomes 0, and a value above 360 is reduced modulo 360
     * (450 becomes 90), while 360 itself is kept. The rest is only reported. Both colours must lie
     * in 0 to 0xFFFFFF, shine_freq in 1 to 5, shine_interval in 1 to 86400 and shine_during in 1
     * to 3600. shine_enable is not checked.
     */
    public boolean checkData()
    {
        boolean ret = true;
        if(arrow_dir < 0)
            arrow_dir = 0;
        if(arrow_dir > 360)
            arrow_dir = (short)(arrow_dir % 360);

        if(arrow_bgcolor < 0 || arrow_bgcolor > 0xFFFFFF ||
                arrow_color < 0 || arrow_color > 0xFFFFFF) {
            ret = false;
        }

        if(shine_freq < 1 || shine_freq > 5) {
            ret = false;
        }

        if(shine_interval < 1  || shine_interval > 24 * 60 * 60) {
            ret = false;
        }


        if(shine_during < 1  || shine_during > 60 * 60) {
            ret = false;
        }

        return ret;
    }

    @Override
    public String toString() {
        return "PERIPHERAL_GOGPS_ARROW{" +
                "arrow_dir=" + arrow_dir +
                ", arrow_bgcolor=" + arrow_bgcolor +
                ", arrow_color=" + arrow_color +
                ", shine_freq=" + shine_freq +
                ", shine_interval=" + shine_interval +
                ", shine_during=" + shine_during +
                ", shine_enable=" + shine_enable +
                '}';
    }
}
