/*
 * Carries one air quality reading: pollutant amounts, their level codes and a latitude and
 * longitude pair. checkData confirms that every field is within its allowed range, and the field
 * defaults already pass that check.
 */
package com.tortavia.clingsdk.devicemodel;

public class PERIPHERAL_VOC_AIRINFO {
    private static final String TAG = PERIPHERAL_VOC_AIRINFO.class.getSimpleName();
    public short air_aqi = 60; //0-500
    public short air_pm25 = 1; //0-999
    public short air_pm10 = 1; //0-999
    public short air_so2 = 1; //0-999
    public short air_no2 = 1; //0-999
    public short air_o3 = 1; //0-999
    public short air_co = 1; //0-990
    public byte level_aqi = 2;//1-6
    public byte level_pm25 = 2; //1-6
    public byte level_pm10 = 1;//1-2
    public byte level_so2 = 1;//1-2
    public byte level_no2 = 1;//1-2
    public byte level_o3 = 1;//1-2
    public byte level_co = 1;//1-2
    public short latitude = 0;//-9000 to 9000
    public short longitude = 0;//-18000 to 18000

    /**
     * Runs every check rather than returning at the first failure, and returns false if any field
     * falls outside its inclusive range. For example, air_aqi 500 passes and 501 fails, and
     * level_pm10 3 fails because the pollutant levels other than AQI and PM2.5 only allow 1 or 2.
     */
    public boolean checkData(){
        boolean ret = true;
        //checking aqi
        if(air_aqi < 0 || air_aqi > 500){
            ret = false;
        }
        //checking PM 2.5
        if(air_pm25 < 0 || air_pm25 > 999){
            ret = false;
        }
        if(air_pm10 < 0 || air_pm10 > 999){
            ret = false;
        }
        if(air_so2 < 0 || air_so2 > 999){
            ret = false;
        }
        if(air_no2 < 0 || air_no2 > 999){
            ret = false;
        }
        if(air_o3 < 0 || air_o3 > 999){
            ret = false;
        }
        // CO uses a lower upper bound, 990, than the other pollutants, which use 999.
        if(air_co < 0 || air_co > 990){
            ret = false;
        }
        if(level_aqi < 1 || level_aqi > 6){
            ret = false;
        }
        if(level_pm25 < 1 || level_pm25 > 6){
            ret = false;
        }
        if(level_pm10 < 1 || level_pm10 > 2){
            ret = false;
        }
        if(level_so2 < 1 || level_so2 > 2){
            ret = false;
        }
        if(level_no2 < 1 || level_no2 > 2){
            ret = false;
        }
        if(level_o3 < 1 || level_o3 > 2){
            ret = false;
        }
        if(level_co < 1 || level_co > 2){
            ret = false;
        }
        //Latitude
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
        return "PERIPHERAL_VOC_AIRINFO{" +
                "air_aqi=" + air_aqi +
                ", air_pm25=" + air_pm25 +
                ", air_pm10=" + air_pm10 +
                ", air_so2=" + air_so2 +
                ", air_no2=" + air_no2 +
                ", air_o3=" + air_o3 +
                ", air_co=" + air_co +
                ", level_aqi=" + level_aqi +
                ", level_pm25=" + level_pm25 +
                ", level_pm10=" + level_pm10 +
                ", level_so2=" + level_so2 +
                ", level_no2=" + level_no2 +
                ", level_o3=" + level_o3 +
                ", level_co=" + level_co +
                ", latitude=" + latitude +
                ", longitude=" + longitude +
                '}';
    }
}
