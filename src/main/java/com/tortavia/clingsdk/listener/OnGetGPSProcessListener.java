package com.tortavia.clingsdk.listener;

/**
 * Progress of a GPS data upload from the band.
 */
public interface OnGetGPSProcessListener {
    /**
     * progress is a fraction between 0 and 1.
     */
    void onGpsProcess(float progress);
}
