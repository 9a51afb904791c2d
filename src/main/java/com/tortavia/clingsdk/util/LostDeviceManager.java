/*
 * Holds lost-device records in one in-memory list behind a process-wide instance. Every method
 * locks the instance, so a replace, a copy and a removal never interleave, and nothing survives
 * the process.
 */
package com.tortavia.clingsdk.util;

import com.tortavia.clingsdk.model.ClingLostedDeviceModel;

import java.util.ArrayList;

/**
 * The devices reported lost by the server (kept in memory).
 */
public class LostDeviceManager {
    private static final LostDeviceManager INSTANCE = new LostDeviceManager();

    private final ArrayList<ClingLostedDeviceModel> lostDevices = new ArrayList<ClingLostedDeviceModel>();

    public static LostDeviceManager getInstance() {
        return INSTANCE;
    }

    public synchronized void clearLostDevices() {
        lostDevices.clear();
    }

    public synchronized void setLostDevices(ArrayList<ClingLostedDeviceModel> list) {
        // Replaces the list rather than merging into it; a null list throws from addAll after the
        // clear, which leaves the list empty.
        lostDevices.clear();
        lostDevices.addAll(list);
    }

    /** A copy, so callers may iterate while the list changes. */
    public synchronized ArrayList<ClingLostedDeviceModel> getLostDevices() {
        return new ArrayList<ClingLostedDeviceModel>(lostDevices);
    }

    public synchronized void removeLostDevice(long lostId) {
        // Walks backwards so a removal never shifts an entry that is still to be checked; every
        // record with the id goes, not only the first.
        for (int i = lostDevices.size() - 1; i >= 0; i--) {
            if (lostDevices.get(i).mlLostId == lostId) {
                lostDevices.remove(i);
            }
        }
    }
}
