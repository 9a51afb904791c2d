/*
 * Turns one untyped map entry of the lost-device list into a typed pair of ids.
 */
package com.tortavia.clingsdk.model;

import java.util.Map;

/**
 * One entry of the server's lost-device list.
 */
public class ClingLostedDeviceModel {
    public String mstrClingId;
    public long mlLostId;

    /**
     * Reads "cling_id" and "lost_id" from one entry of the "losts" list. The id may come as a
     * number or as text.
     */
    public ClingLostedDeviceModel(Map entry) {
        Object clingId = entry.get("cling_id");
        // A missing "cling_id" leaves the id null; any other value becomes its text, so 123
        // becomes "123".
        mstrClingId = clingId != null ? clingId.toString() : null;
        Object lostId = entry.get("lost_id");
        if (lostId instanceof Number) {
            mlLostId = ((Number) lostId).longValue();
        } else if (lostId != null) {
            // Text such as "42" parses to 42; text that is not a whole number throws
            // NumberFormatException, and a missing "lost_id" leaves 0.
            mlLostId = Long.parseLong(lostId.toString());
        }
    }

    @Override
    public String toString() {
        return "ClingLostedDeviceModel{" +
                "mstrClingId=" + mstrClingId +
                ", mlLostId=" + mlLostId +
                '}';
    }
}
