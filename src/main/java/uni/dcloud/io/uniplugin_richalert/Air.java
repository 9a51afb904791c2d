package uni.dcloud.io.uniplugin_richalert;

// 空气数据
public class Air {
    /**
     * Every field is text. setAir parses values as short and levels as byte, so a value above
     * 32767 or a level above 127 fails to parse.
     */
    public String EditAirInfoAqiValue; //AQI数值 16bits
    public String EditAirInfoAqiLevel; //AQI级别 8bits
    public String EditAirInfoPM25Value;//PM2.5数值 16bits
    public String EditAirInfoPM25Level;//PM2.5级别 8bits
    public String EditAirInfoPM10Value;//PM10数值 16bits
    public String EditAirInfoPM10Level;//PM10级别 8bits
    public String EditAirInfoSO2Value;//SO2数值 16bits
    public String EditAirInfoSO2Level;//SO2级别 8bits
    public String EditAirInfoNO2Value;//NO2数值 16bits
    public String EditAirInfoNO2Level;//NO2级别 8bits
    public String EditAirInfoO3Value;//O3数值 16bits
    public String EditAirInfoO3Level;//O3级别 8bits
    public String EditAirInfoCOValue;//CO数值 16bits
    public String EditAirInfoCOLevel;//CO级别 8bits

    /**
     * Decimal degrees as text; setAir multiplies them by 100 into a short.
     */
    public String EditLatitudeValue; //纬度
    public String EditLongitudeValue;//经度
}
