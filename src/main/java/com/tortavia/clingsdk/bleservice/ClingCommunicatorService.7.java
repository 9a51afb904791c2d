package com.tortavia.clingsdk.bleservice;

import android.content.Context;
import android.text.TextUtils;

import com.tortavia.clingsdk.data.BleControlV2;
import com.tortavia.clingsdk.common.AppContext;
import com.tortavia.clingsdk.common.LocalCache;
import com.tortavia.clingsdk.common.ClingUtil;
import com.tortavia.clingsdk.common.AppLogger;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_DEVICE_CONFIG_CONTEXT;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_DEVICE_INFO_CONTEXT;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_GOGPS_ACCDATACONFIG;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_GOGPS_ACC_DATA_SINGLE_ENTRY;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_GOGPS_ARROW;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_GOGPS_DOWNSTREAMDATA;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_GOGPS_VIBRATION;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_PILL_REMINDER_CONTEXT;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_USER_REMINDER_CONTEXT;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_VOC_AIRINFO;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_VOC_LOCATIONINFO;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_WEATHER_DATA;
import com.tortavia.clingsdk.listener.OnBleListener;
import com.tortavia.clingsdk.listener.OnGetGPSDataListener;
import com.tortavia.clingsdk.listener.OnGetGPSProcessListener;
import com.tortavia.clingsdk.model.DeviceConfiguration;
import com.tortavia.clingsdk.model.DeviceNotification;
import com.tortavia.clingsdk.model.MinuteData;
import com.tortavia.clingsdk.model.PillReminderInforModel;
import com.tortavia.clingsdk.model.UserProfileModel;
import com.tortavia.clingsdk.network.ClingNetWorkService;
import com.tortavia.clingsdk.network.DeviceListRequester;
import java.util.ArrayList;

/**
 * Bridges app requests to the BLE control layer. Most calls do nothing when there is no BLE
 * control or no connection, and give no error back.
 */
public final class ClingCommunicatorService extends BaseBleService {
    private static final String TAG;
    private static String registeredDeviceId;
    private static int sdkUserId;

    private static ClingBleControl bleControl;
    private static PERIPHERAL_DEVICE_INFO_CONTEXT deviceInfo;

    private static ClingNetWorkService networkService;
    private static DeviceListRequester networkHelper;
    private DeviceNotification deviceNotification = null;
    private static long lastDataTimestamp;

    private Thread streamingThread;
    private boolean streamingStopped;
    private Runnable streamingRunnable;
    private Runnable streamingRunnableV2;

    private static double doubleCache;

    private static OnGetGPSProcessListener gpsProcessListener;
    private static OnGetGPSDataListener gpsDataListener;

    private ClingCommunicatorService.CoordinateFormatter addressResolver;

    // clingCommunicator + gwm 从peripheral获取通知回调
    public interface ClingCommunicatorCallback {
        /*
         * 设备信息可用时回调
         */
        void onDeviceInfoAvailable(PERIPHERAL_DEVICE_INFO_CONTEXT deviceinfo);

        /*
         * 流式数据提交完毕
         */
        void onStreamingCommitted();

        /*
         * 流式数据进度更新
         */
        void onStreamingProgressUpdate();

        /*
         * 流式分钟数据回调
         */
        void onStreamingMinuteData(MinuteData minute);

        /**
         * 设备断开连接时回调
         */
        void onDeviceDisconnected();

        /**
         * 设备建立连接时回调
         */
        void onDeviceConnected();

        /**
         * 注册或注销完成时回调
         */
        void onRegistrationDeregFinished();

        /**
         * deregister 中， 手表端发下来的结果，用来通知手机端，手表端注销已经完成。
         */
        void onDeregisterDone(boolean realDeRegister, boolean ringRemoved);

        /**
         * 注册过程中设备端授权完成时回调
         */
        void onPerformRegistrationEndAuthorized();

        /**
         * 设备端注册结束时回调
         */
        void onEndRegistration(boolean registered, boolean ringRemoved);

        /**
         * 固件升级完成时回调
         */
        void onFirmwareUpgradeComplete();

        /**
         * 固件升级进度回调
         */
        void onFirmwareUpgradeProgress(double progress);

        /**
         * 固件升级失败时回调，errCode 为错误代码，1 - 设置 Firmware Params 失败
         */
        void onFirmwareUpgradeFailed(int errCode);

        /*
         * OTA时Flash剩余空间不足
         */
        void onFirmwareUpgradeMemoryFull();

        /*
         * 注册前需要强制升级时回调
         */
        void onForceUpgradeBeforeReg();
    }

    static private ClingCommunicatorCallback callback;
    private static AccDataListener accCallback;

    public interface AccDataListener {
        void onAccDataEntry(PERIPHERAL_GOGPS_ACC_DATA_SINGLE_ENTRY accEntry);
    }

    public void setmAccCallback(AccDataListener listener){
        accCallback = listener;
    }


    public interface CoordinateFormatter {
        String resolveAddress(double p0, double p1);
    }

    /**
     * Groups everything one file download needs: the target path and name, the data with its
     * offset and length, and the listener to report to.
     */
    private class FileDownloadRequest {
        String filePath;
        String fileName;
        byte[] data;
        int offset;
        int length;
        OnBleListener.OnBleFildDownloadListener listener;
    }

    public void sendCommand(int commandId, byte[] payload, int length) {
        if (bleControl != null) {
            bleControl.cwsSendCommand(commandId, payload, length);
        }
    }

    public void sendFinanceCommand(byte[] payload, int length) {
        if (bleControl != null) {
            bleControl.cwsSendFinanceCommand(payload, length);
        }
    }

    @Deprecated
    public void sendGoGPSDownStreamData() {
        if (bleControl != null
                && (ClingUtil.isGoGpsDevice() || ClingUtil.isGoGpsPlusDevice() || ClingUtil.isGoGpsLiteDevice())
                && isBleConnected()) {
            bleControl.cwsSendGoGPSDownStreamData();
        }
    }

    public void sendGpsDataInfo(long timestamp, double lon, double lat, double speed) {
        if (isBleConnected()) {
            AppLogger.info(TAG, "sendGpsDataInfo() entered, timestamp=%d, dLon=%.6f, dLat=%.6f, speed=%.2f",
                    timestamp, lon, lat, speed);
            bleControl.cwsSendGpsDataInfo(timestamp, lon, lat, speed);
        }
    }

    public void sendLocationInfoDirectly() {
        if (bleControl != null) {
            bleControl.cwsSendLocationData();
        }
    }

    public void sendPillReminderInfo() {
        if (isBleConnected()) {
            bleControl.cwsSendPillReminder();
        }
    }

    public void sendSimulation(int mode) {
        if (bleControl != null) {
            bleControl.cwsSendSimulation(mode);
        }
    }

    public void sendUserReminder() {
        if (isBleConnected()) {
            // Older firmware takes the original reminder command. Devices supporting the new
            // protocol get the new one.
            if (!ClingUtil.supportsNewReminderProtocol()) {
                bleControl.cwsSendUserReminder();
            } else {
                bleControl.cwsSendNewUserReminder();
            }
            AppLogger.debug(TAG, "REMINDER: update reminder now...");
        }
    }

    public void sendVibraDirectly() {
        if (bleControl != null) {
            bleControl.cwsSendVibraData();
        }
    }

    public void sendWeatherDirectly() {
        if (bleControl != null) {
            bleControl.cwsSendWeather();
        }
    }

    public void sendWorkoutGpsStatus(int status) {
        if (isBleConnected()) {
            AppLogger.info(TAG, "sendWorkoutGpsStatus() entered, status=%d", status);
            bleControl.cwsSendWorkoutGpsStatus(status);
        }
    }

    public void sendWorkoutMsg(int distance, int speed) {
        if (isBleConnected()) {
            AppLogger.info(TAG, "sendWorkoutMsg() entered, distance=%d, speed=%d", distance, speed);
            bleControl.cwsSendWorkoutMsg(distance, speed);
        }
    }

    public void setCommLocListener(ClingCommunicatorService.CoordinateFormatter listener) {
        addressResolver = listener;
    }

    // 设置当前绑定的设备ID
    public void setRegisteredDeviceID(final String devId) {
        ClingCommunicatorService.registeredDeviceId = devId;
        // 将当前设备ID保存到本地缓存
        LocalCache localCache = LocalCache.getInstance();
        if (devId != null) {
            localCache.saveDeviceId(devId);
        } else {
            // The cache never receives a Java null. A cleared id is stored as the text "null", so
            // readers of the cache see that string.
            localCache.saveDeviceId("null");
        }
        // 记录当前绑定设备id
        AppContext.getInstance().boundDeviceId = devId;
        // The registration flag is recomputed only after the id, the cache and the bound id have
        // all been updated.
        deviceRegistered = isDeviceRegistered();
    }

    public void setSdkUserId(final int uid) {
        sdkUserId = uid;
        AppLogger.debug(TAG, "setSdkUserId() mnSDKUserId is "
                + sdkUserId);
    }

    // 下发当前工作模式配置到设备
    public void setDeviceCfgCtx(final DeviceConfiguration deviceCfg) {
        if (deviceCfg == null || bleControl == null)
            return;

        PERIPHERAL_DEVICE_CONFIG_CONTEXT deviceCfgCtx = new PERIPHERAL_DEVICE_CONFIG_CONTEXT();
        // Config intervals are in minutes and the device takes milliseconds. For example, 5
        // minutes becomes 5 * 60 * 1000 = 300000.
        deviceCfgCtx.PPGDayIntervalMilliSec = deviceCfg.hrDayInterval * 60
                * 1000;
        deviceCfgCtx.PPGNightIntervalMilliSec = deviceCfg.hrNightInterval * 60
                * 1000;
        deviceCfgCtx.SkinTempDayIntervalMilliSec = deviceCfg.tempDayInterval * 60
                * 1000;
        deviceCfgCtx.SkinTempNightIntervalMilliSec = deviceCfg.tempNightInterval * 60
                * 1000;

        deviceCfgCtx.bUIScreenActivateWristFlip = deviceCfg.bActFlipWristEn == 0 ? false
                : true;
        // 1 表示按住 1s 操作，3 表示按住 3s 操作
        deviceCfgCtx.bUIScreenActivatePressHold1s = deviceCfg.bActHoldEn == 0 ? false
                : deviceCfg.nActHoldInterval == 1 ? true : false;
        // At most one of the 1s/3s hold flags is true. Both are false when hold is disabled or
        // when nActHoldInterval is anything other than 1 or 3.
        deviceCfgCtx.bUIScreenActivatePressHold3s = deviceCfg.bActHoldEn == 0 ? false
                : deviceCfg.nActHoldInterval == 3 ? true : false;
        deviceCfgCtx.bUIScreenTapping = deviceCfg.bActTapEn == 0 ? false
                : true;
        deviceCfgCtx.bUINavigationTapping = deviceCfg.bNavTapEn == 0 ? false
                : true;
        deviceCfgCtx.bUINavigationWristShaking = deviceCfg.bNavShakeWrist == 0 ? false
                : true;
        // 久坐提醒
        if (deviceCfg.bIdleAlertEn == 0) {
            deviceCfgCtx.idleAlertTimeInMinutes = 0;
            deviceCfgCtx.idleAlertTimeStart = 0;
            deviceCfgCtx.idleAlertTimeEnd = 0;
        } else {
            deviceCfgCtx.idleAlertTimeInMinutes = deviceCfg.idleAlertInterval;
            deviceCfgCtx.idleAlertTimeStart = deviceCfg.idleAlertHourStart;
            deviceCfgCtx.idleAlertTimeEnd = deviceCfg.idleAlertHourEnd;
        }
        deviceCfgCtx.screenOnTimeGeneral = deviceCfg.nScreenOffNormal;
        deviceCfgCtx.screenOnTimeHeartRate = deviceCfg.nScreenOffHR;
        deviceCfgCtx.sleepSensitivity = deviceCfg.nSleepSensitivity;
        deviceCfgCtx.stepSensitivity = deviceCfg.nStepSensitivity;
        deviceCfgCtx.bReminderOffWeekends = deviceCfg.bWeekendAlarmDisabled == 0 ? false : true;
        // Voc相关配置
        deviceCfgCtx.vocSampleRate = deviceCfg.nVocSampleRate;
        deviceCfgCtx.alcoholSensitivity = deviceCfg.nAlcoholSensitivity;
        // The city name falls back from city to area to province, using the first one that is not
        // empty.
        String strCity = LocalCache.getInstance().getCity();
        if (TextUtils.isEmpty(strCity)) {
            strCity = LocalCache.getInstance().getArea();
        }
        if (TextUtils.isEmpty(strCity)) {
            strCity = LocalCache.getInstance().getProvince();
        }
        // Province suffixes are removed in both Chinese and English forms. An empty result is
        // still sent, with length 0.
        if (!TextUtils.isEmpty(strCity)) {
            strCity = strCity.replaceAll("省", "");
            strCity = strCity.replaceAll("Province", "");
            strCity = strCity.replaceAll("province", "");
        }
        deviceCfgCtx.cityname = strCity;
        // The length is in bytes of the platform default charset, not characters, so multi-byte
        // names give a larger count than the string length. A null name sends length 0.
        if (strCity != null) {
            deviceCfgCtx.cityname_len = strCity.getBytes().length;
        } else {
            deviceCfgCtx.cityname_len = 0;
        }
        deviceCfgCtx.hrbroadcast = deviceCfg.nHrBroadcast;

        AppLogger.debug(TAG, String.format("set device config: PPGDay:%d, ppgnight:%d, skinday:%d, skinnight:%d, actflipen:%b, actHold1s:%b, acthold3s:%b, acttap:%b, navtap:%b, navshake:%b, idleAlert:%d, idleAlertStart: %d, idleAlertEnd: %d, screenOnGeneral: %d, screenOnHeartRate: %d, sleepSensitivity: %d, stepSensitivity: %d, reminderOffWeekends: %b,vocSampleRate: %d, alcoholSensitivity: %d, cityname_len: %d, cityname: %s, hrbroadcast: %d",
                deviceCfgCtx.PPGDayIntervalMilliSec, deviceCfgCtx.PPGNightIntervalMilliSec,
                deviceCfgCtx.SkinTempDayIntervalMilliSec, deviceCfgCtx.SkinTempNightIntervalMilliSec,
                deviceCfgCtx.bUIScreenActivateWristFlip, deviceCfgCtx.bUIScreenActivatePressHold1s,
                deviceCfgCtx.bUIScreenActivatePressHold3s, deviceCfgCtx.bUIScreenTapping,
                deviceCfgCtx.bUINavigationTapping, deviceCfgCtx.bUINavigationWristShaking,
                deviceCfgCtx.idleAlertTimeInMinutes, deviceCfgCtx.idleAlertTimeStart,
                deviceCfgCtx.idleAlertTimeEnd, deviceCfgCtx.screenOnTimeGeneral,
                deviceCfgCtx.screenOnTimeHeartRate, deviceCfgCtx.sleepSensitivity,
                deviceCfgCtx.stepSensitivity, deviceCfgCtx.bReminderOffWeekends,
                deviceCfgCtx.vocSampleRate, deviceCfgCtx.alcoholSensitivity,
                deviceCfgCtx.cityname_len, deviceCfgCtx.cityname, deviceCfgCtx.hrbroadcast));
        AppLogger.debug(TAG, "setDeviceCfgCtx is: " + deviceCfgCtx.toString());
        bleControl.cwsConfigureDevice(deviceCfgCtx);
    }

    /**
     * Chooses between the prewrite profile and the real user profile, then sends that profile's
     * device configuration.
     */
    public void setDeviceCfgCtx(boolean isPrewirte) {
        UserProfileModel userProfile = null;
        if (isPrewirte) {
            AppLogger.debug(TAG, "Using prewrite profile");
            userProfile = AppContext.getInstance().getPrewriteUserProfile();
        } else {
            AppLogger.debug(TAG, "Using real profile");
            userProfile = AppContext.getInstance().getUserProfile();
        }
        setDeviceCfgCtx(userProfile.mTagDeviceCFG);
    }

    // 当设备消息通知列表发生变更时调用
    public void setDeviceNotification(
            final DeviceNotification notification) {
        deviceNotification = notification;

        setSmartNotificationCapability();
    }

    public int setFirmwareParams(byte[] param, int len) {
        AppLogger.debug(TAG, "setFirmwareParams entered. length=%d", len);
        // The result stays at 1 when there is no BLE control, so a missing control is reported as
        // failure code 1. The callback's code 1 means setting Firmware Params failed.
        int code = 1;
        if (bleControl != null) {
            AppLogger.debug(TAG, "call cwsSetFirmwareParams");
            // The upgrade state and progress are reset before the call to cwsSetFirmwareParams, so
            // they are already in place when that call runs.
            firmwareUpgrading = true;
            firmwareUpgradeProgress = 0;
            code = bleControl.cwsSetFirmwareParams(param, len);
        }
        if (code != 0) {
            AppLogger.debug(TAG, "setFirmwareParams error: %d", code);
            if (callback != null) {
                callback.onFirmwareUpgradeFailed(1);
            }
        } else {
            // On success, devices that need it get the upgrade triggered twice, with waits
            // between. This blocks the calling thread for about 2.1 seconds.
            if (ClingUtil.needsUpgradeTrigger()) {
                triggerFirmwareUpgrade();
                waitMillis(2000L);
                triggerFirmwareUpgrade();
                waitMillis(100L);
            }
        }
        return code;
    }

    public void setFirmwareUpgradeState(int state) {
        AppLogger.debug(TAG, "setFirmwareUpgradeState: new state = %d", state);
        if (bleControl != null) {
            firmwareUpgradeProgress = 0;
            bleControl.cwsSetFirmwareUpgradeState(state);
        }
    }

    public void setGoGPSBloodPressureCalibrationData(int nSDP, int nDBP) {
        if (bleControl == null)
            return;

        // Both pressure values must be in 1..255. Anything outside that range, or a device type
        // that is not listed, is dropped silently.
        if ((ClingUtil.isGoGpsDevice() || ClingUtil.isGoGpsPlusDevice() || ClingUtil.isBloodPressureDevice() ||
                ClingUtil.isGoGpsLiteDevice())
                && nSDP > 0 && nSDP <= 255 && nDBP > 0 && nDBP <= 255
                && isBleConnected()) {
            bleControl.cwsSetGoGPSBloodPressureCalibration(nSDP,
                    nDBP);
        }
    }

    @Deprecated
    public void setGoGPSDownStreamData(Context context, PERIPHERAL_GOGPS_DOWNSTREAMDATA downStreamData) {
        if (bleControl == null)
            return;

        if (ClingUtil.isGoGpsDevice() || ClingUtil.isGoGpsPlusDevice() || ClingUtil.isGoGpsLiteDevice()) {
            // Down-stream data with a checksum size over 64 is dropped without sending.
            if (downStreamData.checksumsize > 64) {
                return;
            }
            if (isBleConnected()) {
                bleControl.cwsSetGoGPSDownStreamData(downStreamData);
            }
        }
    }

    /**
     * Skipped entirely on devices without language support.
     */
    public void setLanguageTypeDirectly() {
        if (!ClingUtil.supportsLanguageSetting())
            return;
        if (bleControl != null)
            bleControl.cwsSetLanguageTypeDirectly();
    }

    /**
     * Sets the network service and creates the request helper once it is initialized.
     *
     * @param service ClingNetWorkService instance (communication between SDK and server).
     */
    public void setNetworkService(ClingNetWorkService service) {
        if (service == null) {
            AppLogger.debug(TAG, "ClingNetWorkService is null");
            return;
        }
        // The service is stored before Init. If Init fails, networkService still points at this
        // service, while networkHelper keeps whatever it held before.
        networkService = service;
        if (!networkService.Init()) {
            AppLogger.error(TAG,
                    "Unable to initialize mClingNetWorkService");
            return;
        }
        networkHelper = new DeviceListRequester(networkService);
        // Network state is initialised here only when autoInitNetwork is set. Otherwise it is left
        // to the caller.
        if (AppContext.getInstance().autoInitNetwork == true) {
            initNetworkState();
        }
    }

    public void setOclockAlarm() {

    }

    public void setOnGetGPSDataListener(OnGetGPSDataListener listener) {
        gpsDataListener = listener;
    }

    public void setOnGetGPSProcessListener(
            OnGetGPSProcessListener listener) {
        gpsProcessListener = listener;
    }

    public void setPeripheralAccDataConfig(PERIPHERAL_GOGPS_ACCDATACONFIG config) {
        AppLogger.debug(TAG, "setPeripheralAccDataConfig entered.");
        if (bleControl != null) {
            AppLogger.debug(TAG, "setPeripheralAccDataConfig: acc data config ready.");
            // The config is cached in AppContext only when it is also sent, that is, when a BLE
            // control exists.
            AppContext.getInstance().accDataConfig = config;
            bleControl.cwsUpdateAccDataConfig(config);
        } else {
            AppLogger.debug(TAG, "setPeripheralAccDataConfig: mBleCtrl == null");
        }
    }

    public void setPeripheralAirInfo(PERIPHERAL_VOC_AIRINFO info) {
        AppLogger.debug(TAG, "setPeripheralAirInfo entered.");
        // Air info is cached and sent only when checkData passes. Otherwise nothing changes.
        if (bleControl != null && info.checkData()) {
            AppLogger.debug(TAG, "setPeripheralAirInfo: air info ready.");
            AppContext.getInstance().airInfo = info;
            bleControl.cwsUpdateAirData(info);
        } else {
            AppLogger.debug(TAG, "setPeripheralAirInfo: air info failed.");
        }
    }

    // 更新箭头数据到设备端
    public void setPeripheralArrowData(PERIPHERAL_GOGPS_ARROW arrowInfo) {
        AppLogger.debug(TAG, "setPeripheralArrowData entered.");
        if (bleControl != null && arrowInfo.checkData()) {
            AppLogger.debug(TAG, "setPeripheralArrowData: arrow info ready.");
            AppContext.getInstance().arrowData = arrowInfo;
            bleControl.cwsUpdateArrowData(arrowInfo);
        } else {
            AppLogger.debug(TAG, "setPeripheralArrowData: arrow info failed.");
        }
    }

    public void setPeripheralLocationInfo(PERIPHERAL_VOC_LOCATIONINFO info) {
        AppLogger.debug(TAG, "setPeripheralLocationInfo entered.");
        if (bleControl != null && info.checkData()) {
            AppLogger.debug(TAG, "setPeripheralLocationInfo: location info ready.");
            AppContext.getInstance().locationInfo = info;
            bleControl.cwsUpdateLocationData(info);
        } else {
            AppLogger.debug(TAG, "setPeripheralLocationInfo: location info failed.");
        }
    }

    // 把全部提醒设置下发到设备，没有提醒时清除设备上的提醒
    public void setPeripheralUserReminderInfo() {
        if (bleControl == null && isBleConnected() == false) return;
        ArrayList<PERIPHERAL_USER_REMINDER_CONTEXT> reminders = BleControlV2.getInstance().getUserReminders(true);
        // A null or empty reminder list clears all reminders on the device, using the protocol the
        // device supports.
        if (reminders != null && reminders.size() > 0) {
            // Slot numbers count only non-null reminders, so device slots stay contiguous from 0
            // even if the list holds nulls.
            int i = 0;
            for (PERIPHERAL_USER_REMINDER_CONTEXT reminder : reminders) {
                if (reminder != null) {
                    if (!ClingUtil.supportsNewReminderProtocol()) {
                        AppLogger.debug(TAG, "set old reminder protocol");
                        bleControl.cwsSetUserReminder(reminder, i++, true);
                    } else {
                        AppLogger.debug(TAG, "set new reminder protocol");
                        bleControl.cwsSetNewUserReminder(reminder, i++, true);
                    }
                    AppLogger.debug(TAG,
                            "REMINDER: set reminder: (%d:%02d, 0x%x, %b, %b)",
                            reminder.hour, reminder.minute,
                            reminder.weekday, reminder.isOclockAlarm,
                            reminder.isEnable);
                }
            }
        } else {
            AppLogger.debug(TAG, "REMINDER: clear all reminders");
            if (!ClingUtil.supportsNewReminderProtocol()) {
                AppLogger.debug(TAG, "clear old reminder protocol");
                bleControl.cwsClearUserReminders();
            } else {
                AppLogger.debug(TAG, "clear new reminder protocol");
                bleControl.cwsClearNewUserReminders();
            }
        }
    }

    // 更新震动数据到设备端
    public void setPeripheralVibraData(PERIPHERAL_GOGPS_VIBRATION vibraInfo) {
        AppLogger.debug(TAG, "setPeripheralVibraData entered.");
        if (bleControl != null && vibraInfo.checkData()) {
            AppLogger.debug(TAG, "setPeripheralVibraData: vibra info ready.");
            AppContext.getInstance().vibraData = vibraInfo;
            bleControl.cwsUpdateVibraData(vibraInfo);
        } else {
            AppLogger.debug(TAG, "setPeripheralVibraData: vibra info failed.");
        }
    }

    public void setPeripheralWeatherInfo(ArrayList<PERIPHERAL_WEATHER_DATA> weatherList) {
        AppLogger.debug(TAG, "setPeripheralWeatherInfo entered.");
        // A null or empty weather list is ignored. Nothing is cleared on the device and the cached
        // list is kept.
        if (bleControl != null && weatherList != null && weatherList.size() > 0) {
            AppLogger.debug(TAG, "setPeripheralWeatherInfo: weather info ready.");
            AppContext.getInstance().weatherList = weatherList;
            for (int i = 0; i < weatherList.size(); ++i) {
                PERIPHERAL_WEATHER_DATA data = weatherList.get(i);
                // Each forecast goes to the slot matching its position in the list.
                bleControl.cwsUpdateWeatherForecast(data, i);
            }
        } else {
            AppLogger.debug(TAG, "setPeripheralWeatherInfo: weather info NULL.");
        }
    }

    public void setPillReminderInfo() {
        ArrayList<PillReminderInforModel> arrayList = com.tortavia.clingsdk.data.store.PillReminderStore.getInstance()
                .getPillReminders();
        // With no stored pill reminders, the device's pill reminders are cleared instead.
        if (null == arrayList || 0 == arrayList.size()) {
            clearPillReminder();
            return;
        }

        for (int i = 0; i < arrayList.size(); i++) {
            PillReminderInforModel inforModel = arrayList.get(i);
            PERIPHERAL_PILL_REMINDER_CONTEXT sdkInforModel = new PERIPHERAL_PILL_REMINDER_CONTEXT();
            sdkInforModel.hour = inforModel.getHour();
            sdkInforModel.minute = inforModel.getMinute();
            sdkInforModel.weekday = inforModel.getWeekday();
            sdkInforModel.reminderId = inforModel.getLocalID();
            // Each reminder is written to the slot equal to its index in the stored list.
            bleControl.cwsSetPillReminder(sdkInforModel, i, true);
        }

    }

    public void setSmartNotificationCapability() {
        // The notification list set through setDeviceNotification wins. Only when it is null does
        // the mask come from the current user profile's push settings.
        DeviceNotification notification = deviceNotification;
        if (notification == null) {
            notification = AppContext.getInstance().getUserProfile().mTagDevicePush;
        }
        AppLogger.debug(TAG, "devnot.incomingcall %d, devnot.missedcall %d, devnot.social %d",
                notification.incomingcall, notification.missedcall, notification.social);
        // 来电、未接来电、社交通知开关按位组合成能力掩码
        short capability = (short) (notification.incomingcall * 2);
        capability = (short) ((notification.missedcall + capability) * 4);
        capability = (short) ((notification.social + capability) * 128);
        if (bleControl != null) {
            AppLogger.debug(TAG, "mBleCtrl != null is in");
            bleControl.cwsSetANCSCapability(true, capability);
        }
    }

    public void setSmartNotificationDirectly() {
        if (bleControl != null) {
            bleControl.cwsSetSmartNotificationMode(true);
        }
    }

    /**
     * Skipped entirely on devices without user profile support.
     */
    public void setUserProfileDirectly() {
        if (!ClingUtil.supportsUserProfileSetting())
            return;
        if (bleControl != null)
            bleControl.cwsSetUserProfileDirectly();
    }

    public void setmRegDeviceInfo(
            PERIPHERAL_DEVICE_INFO_CONTEXT deviceInfo) {
        // The field is static, so this value is shared by every instance of the service.
        this.deviceInfo = deviceInfo;
    }

    public void setupDeviceDirectly() {
        if (!isBleConnected()) {
            return;
        }
        bleControl.cwsSetupDevice();
    }

    // 开启SDK的主要API
    public void startClingSDK() {
        bleControl.cwsEnableLog(0);
        bleControl.cwsInit();

        syncTimezone();
    }

    public void startStreamingMode() {
        // Both streaming modes share this flag and thread field. Once either mode has started,
        // neither can start again until streamingStopped is set back to true.
        if (streamingStopped) {
            streamingStopped = false;
            streamingThread = new Thread(streamingRunnable);
            streamingThread.start();
        }
    }

    public void startStreamingMode_V2() {
        if (streamingStopped) {
            streamingStopped = false;
            streamingThread = new Thread(streamingRunnableV2);
            streamingThread.start();
        }
    }

    // 停止SDK的主要API
    public void stopClingSDK() {
        bleControl.cwsDeinit();

        AppLogger.debug(TAG, "JNI thread exits.");
    }
}
