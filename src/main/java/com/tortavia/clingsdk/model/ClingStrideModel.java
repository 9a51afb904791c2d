/*
 * Plain holder for one stride result; callers set fields directly.
 */
package com.tortavia.clingsdk.model;

/**
 * Stride from pace running: length in cm and steps per minute.
 */
public class ClingStrideModel {
    public float mfDistance;
    public int mnStepRate;
}
