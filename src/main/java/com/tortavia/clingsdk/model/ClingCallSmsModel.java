/*
 * Plain holder for one call or SMS event; callers set the fields directly.
 */
package com.tortavia.clingsdk.model;

/**
 * A phone event: mnType 1 incoming call, 2 missed call, 4 SMS.
 */
public class ClingCallSmsModel {
    public int mnType;
    public String mstrNameOrPhoneNo;
    public String mstrText;
}
