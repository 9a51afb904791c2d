/*
 * Holds a latitude and longitude pair, and checkData confirms that both values are within their
 * allowed ranges.
 */
package com.tortavia.clingsdk.devicemodel;

public class PERIPHERAL_VOC_LOCATIONINFO {
    private static final String TAG = PERIPHERAL_VOC_LOCATIONINFO.class.getSimpleName();
    public short latitude = 0;//-9000 to 9000
    public short longitude = 0;//-18000 to 18000
    /**
     * Both bounds are inclusive, so 9000 and -18000 pass, while 9001 fails.
     */
    public boolean checkData(){
        boolean ret = true;
        if(latitude < -9000 || latitude > 9000){
            ret = false;
        }
        if(longitude < -18000 || longitude > 18000){
            ret = false;
        }
        return ret;
    }

    @Override
    public String toString(){
        return "PERIPHERAL_VOC_LOCATIONiNFO{" +
                "latitude=" + latitude +
                ", longitude=" + longitude +
                '}';
    }
}
