package uni.dcloud.io.uniplugin_richalert;

// 天气结构
public class Weather {
    // 天气类型
    public int type;
    // 高温
    public int temperature_high;
    // 低温
    public int temperature_low;
    /**
     * Copied unchanged by setWeather; only type is range-mapped there.
     */
    public int aqi;
}
