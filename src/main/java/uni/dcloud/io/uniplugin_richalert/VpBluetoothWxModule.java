/*
 * Exposes a Bluetooth band SDK (ClingSdk) to uni-app JavaScript, so a page can initialise the SDK,
 * scan, register or connect a band, push weather, air and location data, and disconnect or stop.
 * Results go back as text or lists through invokeAndKeepAlive, so one JS callback can receive
 * several messages from one call, some of them later from SDK or worker threads. The SDK callbacks
 * feed static flags (SDK ready, registered, connected, SOS received) that the bridge methods read,
 * and startScanDevice fills the device list that registerDevice and connectDevice index into. The
 * expected order is init, whose success enables scanning, then a scan, then register or connect,
 * with setAir run after registration or after a successful connection check.
 */
package uni.dcloud.io.uniplugin_richalert;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;

import com.tortavia.clingsdk.ClingSdk;
import com.tortavia.clingsdk.bleservice.BluetoothDeviceInfo;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_DEVICE_INFO_CONTEXT;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_GOGPS_UPSTREAMDATA;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_GOGPS_UP_STREAM_TRACK_INFO_V2;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_VOC_AIRINFO;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_VOC_LOCATIONINFO;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_WEATHER_DATA;
import com.tortavia.clingsdk.listener.OnBleListener;
import com.tortavia.clingsdk.listener.OnGetGPSDataListener;
import com.tortavia.clingsdk.listener.OnNetworkListener;
import com.tortavia.clingsdk.model.DayTotalDataModel;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.utils.WXLogUtils;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;

public class VpBluetoothWxModule extends UniModule {
    /**
     * Stays null until the band reports its info through onDeviceInfoReceived; it is static, so
     * every module instance sees the same value.
     */
    public static PERIPHERAL_DEVICE_INFO_CONTEXT mDeviceInfo = null;
    /**
     * Starts empty, so index checks fail before any scan; each non-null scan result replaces the
     * whole list rather than adding to it.
     */
    private static ArrayList<BluetoothDeviceInfo> scannedDevices = new ArrayList<>();
    /**
     * Set true only in init's onSucceeded; startScanDevice and stopScanDevice branch on it, and
     * nothing here sets it back to false.
     */
    static boolean mbClingSdkReady = false;
    /**
     * True after a registration succeeds and false again after a deregistration succeeds.
     */
    static boolean mbClingRegistered = false;
    public static boolean mbDeviceConnected = false;
    /**
     * Set by onGotSosMessage; nothing here sets it back to false.
     */
    public static boolean mbRevSos = false;

    /**
     * Set by init and cleared by destroy; stopScanDevice passes it to onResume, so after destroy
     * it passes null until init runs again.
     */
    Context mContext;
    /**
     * connectDevice1 uses it as its uid too.
     */
    private int nUserid = 5115557;

    /**
     * Installed by init; apart from SOS, which sets mbRevSos, these handlers only log what the
     * band sends.
     */
    public static OnBleListener.OnBleDataListener mBleDataListener = new OnBleListener.OnBleDataListener() {
        @Override
        public void onDataSyncingMinuteData(Object o) {
            if (o != null) {
                WXLogUtils.w("onDataSyncingMinuteData is: " + o.toString());
            }
        }

        @Override
        public void onGetDayTotalData(DayTotalDataModel dayData) {
        }

        @Override
        public void onDataSyncedFromDevice() {
            WXLogUtils.w("data synced");
        }

        @Override
        public void onGotSosMessage() {
            WXLogUtils.w("received sos message");
            mbRevSos = true;
        }

        @Override
        public void onDataSyncingProgress(Object o) {
            WXLogUtils.w("onDataSyncingProgress " + o.toString());
        }
    };

    /**
     * Installed by init; the connect methods poll mbDeviceConnected after their wait, so these
     * callbacks decide whether air data gets sent.
     */
    public static OnBleListener.OnDeviceConnectedListener mDeviceConnectedListener = new OnBleListener.OnDeviceConnectedListener() {
        @Override
        public void onDeviceInfoReceived(Object o) {
            if (o != null) {
                // The cast assumes the SDK delivers a PERIPHERAL_DEVICE_INFO_CONTEXT here.
                mDeviceInfo = (PERIPHERAL_DEVICE_INFO_CONTEXT) o;
                Log.i("TAG", "onDeviceInfoReceived: " + mDeviceInfo.softwareVersion);
            }
        }

        @Override
        public void onDeviceDisconnected() {
            WXLogUtils.w("onDeviceDisconnected()");
            // Only these two callbacks change the connection flag; the connect calls below only
            // read it.
            mbDeviceConnected = false;
        }

        @Override
        public void onDeviceConnected() {
            WXLogUtils.w("onDeviceConnected()");
            mbDeviceConnected = true;
        }
    };

    /**
     * init passes this to deregisterDevice, so every init first deregisters the band; on success
     * the flag is cleared and the SDK database is wiped.
     */
    public OnBleListener.OnDeregisterDeviceListener deregisterDeviceListener = new OnBleListener.OnDeregisterDeviceListener() {
        @Override
        public void onDeregisterDeviceSucceed() {
            mbClingRegistered = false;
            ClingSdk.clearDatabase();
        }

        @Override
        public void onDeregisterDeviceFailed(int i, String s) {
            Log.i("TAG", "onDeregisterDeviceFailed(): " + i + ", " + s);
        }
    };

    /**
     * Needs an Activity context; it reports "mContext is exist" at once and the SDK outcome later,
     * and the steps after ClingSdk.init run straight away without waiting for onSucceeded.
     */
    @UniJSMethod(uiThread = false)
    public void init(JSCallback callback){
        mContext = mWXSDKInstance.getContext();
        if(mContext instanceof Activity){
            callback.invokeAndKeepAlive("mContext is exist");
            ClingSdk.init(mContext, "YOUR_APP_KEY", "YOUR_APP_SECRET", new OnNetworkListener() {
                @Override
                public void onSucceeded(Object o1, Object o2) {
                    // Only here does scanning become possible, so a failed network init leaves
                    // startScanDevice answering with the flag value.
                    mbClingSdkReady = true;
                    ClingSdk.enableDebugMode(true);
                    callback.invokeAndKeepAlive("SDK初始化成功");

                    // The GPS listener is registered with empty handlers, so GPS data from the
                    // band is received but ignored.
                    ClingSdk.onGetGPSData(new OnGetGPSDataListener() {
                        @Override
                        public void onGetGPSData(PERIPHERAL_GOGPS_UPSTREAMDATA peripheral_gogps_upstreamdata) {

                        }

                        @Override
                        public void onGetGpsTotal(PERIPHERAL_GOGPS_UP_STREAM_TRACK_INFO_V2 peripheral_gogps_up_stream_track_info_v2) {

                        }

                    });
                }

                @Override
                public void onFailed(int i, String s) {
                    callback.invokeAndKeepAlive("SDK初始化失败");
                }
            });
            // Debug mode is switched on here as well, before init has succeeded, and again inside
            // onSucceeded.
            ClingSdk.enableDebugMode(true);
            ClingSdk.start(mContext);
            // Both listeners are set before deregisterDevice and onResume, so connect, disconnect
            // and SOS events raised after that are already handled.
            ClingSdk.setBleDataListener(mBleDataListener);
            ClingSdk.setDeviceConnectListener(mDeviceConnectedListener);
            ClingSdk.deregisterDevice(deregisterDeviceListener);
            ClingSdk.onResume(mContext);
        } else {
            WXLogUtils.w("can not get context: " + mContext);
            callback.invokeAndKeepAlive("SDK初始化失败");
        }
    }

    @UniJSMethod(uiThread = false)
    public void startScanDevice(JSCallback callback){
        // The device type is set even when the SDK is not ready.
        ClingSdk.setClingDeviceType(22);

        if (mbClingSdkReady) {
            // Any running scan is stopped first so the new scan starts from a clean state.
            ClingSdk.stopScan();
            ClingSdk.startScan(15000, devices -> {
                if (devices != null) {
                    // Later index-based calls refer to the latest result; for example, with three
                    // devices found, index 2 is the last valid one.
                    scannedDevices = (ArrayList<BluetoothDeviceInfo>) devices;
                    callback.invokeAndKeepAlive(scannedDevices);
                }
            });
        }else{
            callback.invokeAndKeepAlive("mbClingSdkReady is "+mbClingSdkReady);
        }
        // Sent in both branches, right after startScan returns, so this message usually arrives
        // before any device list.
        callback.invokeAndKeepAlive("等待扫描...");
    }

    @UniJSMethod(uiThread = false)
    public void stopScanDevice(JSCallback callback){
        // onResume runs before the check, and the reply depends only on SDK readiness, not on
        // whether a scan is running.
        ClingSdk.onResume(mContext);
        if (mbClingSdkReady) {
            callback.invokeAndKeepAlive("停止扫描");
            ClingSdk.stopScan();
        } else {
            callback.invokeAndKeepAlive("未开启扫描");
        }
    }


    @UniJSMethod(uiThread = false)
    public void registerDevice(Integer index, Air data, UniJSCallback callback){
        // Only the upper bound is checked: with three scanned devices, index 3 gives 3 > 2 and is
        // rejected.
        if(index > scannedDevices.size()-1) {
            callback.invokeAndKeepAlive("未发现对应设备");
            return;
        }

        BluetoothDevice mBleDevice = scannedDevices.get(index).getmBleDevice();
        callback.invokeAndKeepAlive("驱动参数:"+mBleDevice.toString());
        callback.invokeAndKeepAlive("空气参数："+data);
        callback.invokeAndKeepAlive("蓝牙:"+mBleDevice);
        // The scan is stopped before registering the chosen device.
        ClingSdk.stopScan();

        callback.invokeAndKeepAlive("开始注册...");

        // Registration uses the fixed nUserid; on success the band is marked registered and setAir
        // sends the same air data through the same callback.
        ClingSdk.registerDevice(nUserid, mBleDevice, new OnBleListener.OnRegisterDeviceListener(){
            @Override
            public void onRegisterDeviceSucceed() {
                callback.invokeAndKeepAlive("注册成功");
                mbClingRegistered = true;
                setAir(data, callback);
            }

            @Override
            public void onRegisterDeviceFailed(int i, String s) {
                callback.invokeAndKeepAlive("注册失败");
            }

        });

    }

    /**
     * Like connectDevice1, waits 8000 ms on its own thread after connecting, so the bridge call
     * returns at once, and then sends air data only if the band is connected.
     */
    @UniJSMethod(uiThread = false)
    public void connectDevice(Integer index,Air data, UniJSCallback callback){
        if(index > scannedDevices.size()-1) {
            callback.invokeAndKeepAlive("未发现对应设备");
            return;
        }

        BluetoothDevice mBleDevice = scannedDevices.get(index).getmBleDevice();
        callback.invokeAndKeepAlive("正在连接驱动："+mBleDevice);
        ClingSdk.connectDevice(mBleDevice);

        new Thread(()->{
            try {
                // If the sleep is interrupted, the stack trace is printed and the flag is checked
                // early.
                Thread.sleep(8000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            if (mbDeviceConnected) {
                setAir(data, callback);
            } else {
                callback.invokeAndKeepAlive("设备连接失败");
            }
        }).start();

    }

    /**
     * Runs on its own thread so the bridge call returns at once. After the same 8000 ms wait it
     * sends air data if the band is connected.
     */
    @UniJSMethod(uiThread = false)
    public void connectDevice1(String cling_id,Air data, UniJSCallback callback){
        new Thread(()->{
            // Boxing nUserid only serves the message text below; the SDK call receives the same
            // number.
            Integer uid = nUserid;
            callback.invokeAndKeepAlive("uid:"+uid+", clingid:"+cling_id);
            // The connection outcome arrives later through mDeviceConnectedListener, which is why
            // the thread waits before reading mbDeviceConnected.
            ClingSdk.connectDeviceByClingid(uid, cling_id);
            callback.invokeAndKeepAlive("connectDevice...");

            try {
                Thread.sleep(8000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            if (mbDeviceConnected) {
                setAir(data, callback);
            } else {
                callback.invokeAndKeepAlive("设备连接失败");
            }
        }).start();
    }

    @UniJSMethod(uiThread = false)
    public void disconnectDevice(Boolean isReset, UniJSCallback callback){
        // isReset goes straight to the SDK; the reply is sent without waiting, and
        // mbDeviceConnected only changes when onDeviceDisconnected arrives.
        ClingSdk.disconnectDevice(isReset);
        callback.invokeAndKeepAlive("设备已经断开连接");
    }

    @UniJSMethod(uiThread = false)
    public void setWeather(Weather data, UniJSCallback callback){
        // Builds a one-entry list dated today from the local calendar, with temperatures and AQI
        // copied unchanged.
        ArrayList<PERIPHERAL_WEATHER_DATA> weatherList = new ArrayList<>();
        Calendar calendar = Calendar.getInstance();
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int month = calendar.get(Calendar.MONTH);

        PERIPHERAL_WEATHER_DATA weatherData = new PERIPHERAL_WEATHER_DATA();
        weatherData.day = day;
        // Calendar.MONTH is zero-based, so January is 0 and is sent as 1.
        weatherData.month = month + 1;
        weatherData.temperature_high = data.temperature_high;
        weatherData.temperature_low = data.temperature_low;
        weatherData.aqi = data.aqi;
        // Types 0 to 4 pass through unchanged, and any other value, such as 7, is sent as 0.
        switch (data.type){
            case 0:
                weatherData.type = 0;
                break;
            case 1:
                weatherData.type = 1;
                break;
            case 2:
                weatherData.type = 2;
                break;
            case 3:
                weatherData.type = 3;
                break;
            case 4:
                weatherData.type = 4;
                break;
            default:
                weatherData.type = 0;
        }
        weatherList.add(weatherData);
        callback.invokeAndKeepAlive("天气数据:"+weatherList);
        ClingSdk.setPeripheralWeatherInfo(weatherList);
    }

    @UniJSMethod(uiThread = false)
    public void destroy(UniJSCallback callback){
        // The SDK is stopped with the context before the field is cleared, since ClingSdk.stop
        // needs it.
        ClingSdk.stop(mContext);
        callback.invokeAndKeepAlive("断开连接");
        mContext = null;
    }

    /**
     * All fourteen air fields must be non-empty, or nothing is sent, not even the location. A
     * value that is not an integer or does not fit its field, such as "12.5" for PM2.5, is reported
     * as not compliant and not sent, like a value out of its range.
     */
    @UniJSMethod(uiThread = false)
    public void setAir(Air data, UniJSCallback callback){
        //空气数据
        PERIPHERAL_VOC_AIRINFO airinfo = new PERIPHERAL_VOC_AIRINFO();
        if (data.EditAirInfoAqiValue != null && data.EditAirInfoAqiValue.length() > 0 &&
                data.EditAirInfoAqiLevel != null && data.EditAirInfoAqiLevel.length() > 0 &&
                data.EditAirInfoPM25Value != null && data.EditAirInfoPM25Value.length() > 0 &&
                data.EditAirInfoPM25Level != null && data.EditAirInfoPM25Level.length() > 0 &&
                data.EditAirInfoPM10Value != null && data.EditAirInfoPM10Value.length() > 0 &&
                data.EditAirInfoPM10Level != null && data.EditAirInfoPM10Level.length() > 0 &&
                data.EditAirInfoSO2Value != null && data.EditAirInfoSO2Value.length() > 0 &&
                data.EditAirInfoSO2Level != null && data.EditAirInfoSO2Level.length() > 0 &&
                data.EditAirInfoNO2Value != null && data.EditAirInfoNO2Value.length() > 0 &&
                data.EditAirInfoNO2Level != null && data.EditAirInfoNO2Level.length() > 0 &&
                data.EditAirInfoO3Value != null && data.EditAirInfoO3Value.length() > 0 &&
                data.EditAirInfoO3Level != null && data.EditAirInfoO3Level.length() > 0 &&
                data.EditAirInfoCOValue != null && data.EditAirInfoCOValue.length() > 0 &&
                data.EditAirInfoCOLevel != null && data.EditAirInfoCOLevel.length() > 0) {
            try {
                // Short.valueOf accepts -32768 to 32767 and Byte.valueOf accepts -128 to 127;
                // "40000" or "200" throws NumberFormatException and falls into the catch below.
                airinfo.air_aqi = Short.valueOf(data.EditAirInfoAqiValue);
                airinfo.level_aqi = Byte.valueOf(data.EditAirInfoAqiLevel);
                airinfo.air_pm25 = Short.valueOf(data.EditAirInfoPM25Value);
                airinfo.level_pm25 = Byte.valueOf(data.EditAirInfoPM25Level);
                airinfo.air_pm10 = Short.valueOf(data.EditAirInfoPM10Value);
                airinfo.level_pm10 = Byte.valueOf(data.EditAirInfoPM10Level);
                airinfo.air_so2 = Short.valueOf(data.EditAirInfoSO2Value);
                airinfo.level_so2 = Byte.valueOf(data.EditAirInfoSO2Level);
                airinfo.air_no2 = Short.valueOf(data.EditAirInfoNO2Value);
                airinfo.level_no2 = Byte.valueOf(data.EditAirInfoNO2Level);
                airinfo.air_o3 = Short.valueOf(data.EditAirInfoO3Value);
                airinfo.level_o3 = Byte.valueOf(data.EditAirInfoO3Level);
                // CO 数值按 0.1 精度放大 10 倍传给设备
                airinfo.air_co = (short) mul(Float.valueOf(data.EditAirInfoCOValue), 10f);
                airinfo.level_co = Byte.valueOf(data.EditAirInfoCOLevel);
                // Data is sent only when the SDK's own checkData accepts it; otherwise the
                // not-compliant message is sent and nothing reaches the band.
                if (airinfo.checkData()) {
                    callback.invokeAndKeepAlive("airinfo is "+airinfo.toString());
                    ClingSdk.setAirInfo(airinfo);
                }else if (!airinfo.checkData()) {
                    callback.invokeAndKeepAlive("请检查您所设置的空气参数是否合规");
                }
            } catch (NumberFormatException e) {
                // Unlike empty air fields, a parse failure does not return, so the location step
                // still runs.
                callback.invokeAndKeepAlive("请检查您所设置的空气参数是否合规");
            }
        } else{
            callback.invokeAndKeepAlive("空气参数不能为空");
            return;
        }
        //地理信息
        PERIPHERAL_VOC_LOCATIONINFO locationinfo = new PERIPHERAL_VOC_LOCATIONINFO();
        // Both coordinates must be non-empty; otherwise the empty-coordinates message is sent and
        // no location is set.
        if (data.EditLatitudeValue != null && data.EditLatitudeValue.length() > 0 &&
                data.EditLongitudeValue != null && data.EditLongitudeValue.length() > 0
        ) {
            try {
                // 经纬度放大 100 倍传给设备
                locationinfo.latitude = (short) mul(Float.valueOf(data.EditLatitudeValue), 100f);
                locationinfo.longitude = (short) mul(Float.valueOf(data.EditLongitudeValue), 100f);
                if (locationinfo.checkData()) {
                    callback.invokeAndKeepAlive("locationinfo is "+locationinfo.toString());
                    ClingSdk.setLocationInfo(locationinfo);
                } else if (!locationinfo.checkData()) {
                    callback.invokeAndKeepAlive("请检查您所设置的经纬度参数是否合规");
                }
            } catch (NumberFormatException e) {
                callback.invokeAndKeepAlive("请检查您所设置的经纬度参数是否合规");
            }
            return;
        }else{
            callback.invokeAndKeepAlive("经纬度参数不能为空");
            return;
        }
    }

    /**
     * Each float goes through Float.toString, so BigDecimal multiplies the short decimal forms:
     * for example, "0.1" times "100.0" gives exactly 10.000, and the result is turned back into a
     * float.
     */
    public float mul(float d1,float d2){
        BigDecimal b1 = new BigDecimal(Float.toString(d1));
        BigDecimal b2 = new BigDecimal(Float.toString(d2));
        return b1.multiply(b2).floatValue();
    }
}
