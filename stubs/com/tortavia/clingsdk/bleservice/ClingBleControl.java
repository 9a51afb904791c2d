package com.tortavia.clingsdk.bleservice;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.tortavia.clingsdk.devicemodel.CLING_BLE_COMMAND_TYPE;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_ACCOUNT_BINDING_DATA;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_DAILY_ACTIVITY_INFO_CONTEXT;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_DEVICE_CONFIG_CONTEXT;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_DEVICE_INFO_CONTEXT;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_GOGPS_ACCDATACONFIG;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_GOGPS_ARROW;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_GOGPS_DOWNSTREAMDATA;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_GOGPS_VIBRATION;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_PILL_REMINDER_CONTEXT;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_STREAMING_DATA;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_USER_PROFILE;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_USER_REMINDER_CONTEXT;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_VOC_AIRINFO;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_VOC_LOCATIONINFO;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_WEATHER_DATA;
import com.tortavia.clingsdk.util.ClingUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * STAND-IN for the protocol engine (a native library in the product) together with the band
 * behind it. It is not the real engine and speaks no band protocol: it keeps a simulated band
 * (device info with software version "1.300" and, as its clingId, the id in the connected band's
 * advertised name "CLING <id>", taken when it is connected; binding state, registration state,
 * bound user id), records every call in commands and lastValues, and returns its codes
 * (a firmware image larger than the band's free flash, 512 KB, gets 3: memory full).
 *
 * Where the service waits for the band it answers through the service's own jres* handlers, once
 * setService has handed it the service, always posted to the main looper like a band's
 * notification, never inside the call:
 * - cwsInit: jresInit.
 * - cwsPeripheralConnect: jresDeviceInfoAvailable, then jresBindingStateChanged.
 * - cwsLoadDeviceInfo (while connected): jresDeviceInfoAvailable.
 * - cwsStartBinding / cwsStartBindingWithUserId (while connected and not authorized): binding
 *   state 4, then jresBindingStateChanged and jresSendBindingInfo(clingId, a new token, version).
 * - cwsFinishBinding(non-empty token) while authorizing: binding state 3, the bound user id set,
 *   then, 1 s later (the band checking the token while the service binds with the cloud),
 *   jresBindingCompleted. An empty token leaves the band not authorized (5).
 * - cwsUnbindPeripheral (while connected, returns 0): binding state 5, no bound user, then
 *   jresDeregisterDone(true). Not connected it returns 1 and answers nothing.
 * Data the band sends on its own (minute data, day totals, GPS, SOS, find phone, pills, file and
 * firmware progress) is not generated here: the example or a test calls those jres* handlers.
 */
public class ClingBleControl {
    private static final String SOFTWARE_VERSION = "1.300";
    // registration steps reported by cwsGgetRegisterationState
    private static final int REG_CONNECTED = 2;
    private static final int REG_DEVICE_INFO = 5;
    private static final int REG_AUTHORIZING = 10;
    private static final int REG_BINDING_INFO = 13;
    private static final int REG_DONE = 15;
    // the band checks the token before it answers; the service's cloud bind runs meanwhile
    private static final long BIND_ANSWER_DELAY_MS = 1000L;
    // sleep rule: a run of at least this many still minutes is sleep
    private static final int SLEEP_MIN_MINUTES = 30;
    private static final int SLEEP_HEART_RATE_BELOW = 80;
    // flash the band has free for a firmware image; a bigger image does not fit (3, memory full)
    private static final int FIRMWARE_FLASH_BYTES = 512 * 1024;

    private static ClingBleControl instance;

    public final List<String> commands = Collections.synchronizedList(new ArrayList<String>());
    public final Map<String, Object> lastValues = Collections.synchronizedMap(new HashMap<String, Object>());

    private final Random random = new Random();
    private volatile ClingCommunicatorService service;
    private PERIPHERAL_DEVICE_INFO_CONTEXT bandInfo;
    private String authTokenCodeKey;
    private String bindingToken;
    private boolean sdkStarted;
    private boolean peripheralConnected;
    private int bindingState;
    private int registrationState;
    private long bondUserId;
    private long pendingUserId;
    private int firmwareUpgradeState;
    /** Today's totals the band keeps. */
    public PERIPHERAL_DAILY_ACTIVITY_INFO_CONTEXT dailyActivity;

    private ClingBleControl() {
        reset();
    }

    public static synchronized ClingBleControl getInstance() {
        if (instance == null) {
            instance = new ClingBleControl();
        }
        return instance;
    }

    /**
     * Hands the stand-in the service whose jres* handlers it answers through.
     */
    public void setService(ClingCommunicatorService s) {
        service = s;
    }

    /**
     * A fresh band: not bound, not connected, no service, nothing recorded.
     */
    public synchronized void reset() {
        service = null;
        commands.clear();
        lastValues.clear();
        bandInfo = new PERIPHERAL_DEVICE_INFO_CONTEXT();
        bandInfo.softwareVersion = SOFTWARE_VERSION;
        bandInfo.minuteFileNum = 1;
        authTokenCodeKey = Long.toHexString(random.nextLong());
        bindingToken = null;
        sdkStarted = false;
        peripheralConnected = false;
        bindingState = 5;
        registrationState = 0;
        bondUserId = -1;
        pendingUserId = -1;
        firmwareUpgradeState = 0;
        dailyActivity = new PERIPHERAL_DAILY_ACTIVITY_INFO_CONTEXT();
    }

    private void record(String name, Object... args) {
        commands.add(name);
        if (args.length > 0) {
            lastValues.put(name, args.length == 1 ? args[0] : args);
        }
    }

    private interface BandAnswer {
        void send(ClingCommunicatorService s);
    }

    private void answer(BandAnswer a) {
        answer(a, 0L);
    }

    private void answer(final BandAnswer a, long delayMs) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                ClingCommunicatorService s = service;
                if (s != null) {
                    a.send(s);
                }
            }
        }, delayMs);
    }

    // ---------------------------------------------------------------- engine and link

    public void cwsInit() {
        record("cwsInit");
        sdkStarted = true;
        answer(s -> s.jresInit());
    }

    public void cwsDeinit() {
        record("cwsDeinit");
        sdkStarted = false;
        peripheralConnected = false;
    }

    public void cwsEnableLog(int level) {
        record("cwsEnableLog", level);
    }

    public void cwsPeripheralConnect() {
        record("cwsPeripheralConnect");
        String name = BaseBleService.mstrTriedToConnectDeviceName;
        String prefix = ClingUtil.getRegistrationPrefix() + " ";
        if (name != null && name.startsWith(prefix)) {
            bandInfo.clingId = name.substring(prefix.length()).trim();
        }
        peripheralConnected = true;
        registrationState = REG_CONNECTED;
        answer(s -> {
            registrationState = Math.max(registrationState, REG_DEVICE_INFO);
            s.jresDeviceInfoAvailable();
            s.jresBindingStateChanged();
        });
    }

    public void cwsPeripheralDisconnect() {
        record("cwsPeripheralDisconnect");
        peripheralConnected = false;
    }

    public void cwsQueuePacket(byte[] packet, int length) {
        record("cwsQueuePacket", packet, length);
    }

    public void cwsFormatMinuteData(byte[] raw) {
        record("cwsFormatMinuteData", raw);
    }

    public void cwsSetMtuSize(int mtu) {
        record("cwsSetMtuSize", mtu);
    }

    public void cwsActivityUpdateSemaphorePost() {
        record("cwsActivityUpdateSemaphorePost");
    }

    // ---------------------------------------------------------------- device info

    public void cwsGetDeviceInfo(PERIPHERAL_DEVICE_INFO_CONTEXT out) {
        record("cwsGetDeviceInfo", out);
        if (peripheralConnected) {
            out.setDevInfo(bandInfo);
        }
    }

    public void cwsLoadDeviceInfo() {
        record("cwsLoadDeviceInfo");
        if (peripheralConnected) {
            answer(s -> s.jresDeviceInfoAvailable());
        }
    }

    /**
     * The band reports today's totals as dailyActivity holds them (the example or a test sets them).
     */
    public void cwsGetDailyActivityInfo(PERIPHERAL_DAILY_ACTIVITY_INFO_CONTEXT out) {
        record("cwsGetDailyActivityInfo", out);
        for (java.lang.reflect.Field f : out.getClass().getFields()) {
            try {
                f.set(out, f.get(dailyActivity));
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public void cwsReloadData() {
        record("cwsReloadData");
    }

    // ---------------------------------------------------------------- binding

    public String cwsGetAuthTokenCodeKey() {
        record("cwsGetAuthTokenCodeKey");
        return authTokenCodeKey;
    }

    public int cwsGetBindingState() {
        record("cwsGetBindingState");
        return bindingState;
    }

    public int cwsGgetRegisterationState() {
        record("cwsGgetRegisterationState");
        return registrationState;
    }

    public long cwsGetBondAccountUserID() {
        record("cwsGetBondAccountUserID");
        return bondUserId;
    }

    public void cwsStartBinding(PERIPHERAL_STREAMING_DATA data) {
        record("cwsStartBinding", data);
        startBinding(-1);
    }

    public void cwsStartBindingWithUserId(int userId) {
        record("cwsStartBindingWithUserId", userId);
        startBinding(userId);
    }

    private void startBinding(long userId) {
        if (!peripheralConnected || bindingState == 4) {
            return;
        }
        pendingUserId = userId;
        bindingState = 4;
        registrationState = REG_AUTHORIZING;
        bindingToken = Long.toHexString(random.nextLong());
        final PERIPHERAL_ACCOUNT_BINDING_DATA data = new PERIPHERAL_ACCOUNT_BINDING_DATA();
        data.deviceID = bandInfo.clingId;
        data.token = bindingToken;
        data.version = bandInfo.softwareVersion;
        answer(s -> {
            s.jresBindingStateChanged();
            registrationState = REG_BINDING_INFO;
            s.jresSendBindingInfo(data);
        });
    }

    public void cwsFinishBinding(String token) {
        record("cwsFinishBinding", token);
        if (bindingState != 4) {
            return;
        }
        if (TextUtils.isEmpty(token)) {
            bindingState = 5;
            return;
        }
        bindingState = 3;
        bondUserId = pendingUserId;
        registrationState = REG_DONE;
        answer(s -> s.jresBindingCompleted(), BIND_ANSWER_DELAY_MS);
    }

    public int cwsUnbindPeripheral() {
        record("cwsUnbindPeripheral");
        if (!peripheralConnected) {
            return 1;
        }
        bindingState = 5;
        bondUserId = -1;
        registrationState = REG_CONNECTED;
        answer(s -> s.jresDeregisterDone(true));
        return 0;
    }

    // ---------------------------------------------------------------- firmware

    public int cwsGetFirmwareUpgradeState() {
        record("cwsGetFirmwareUpgradeState");
        return firmwareUpgradeState;
    }

    public void cwsSetFirmwareUpgradeState(int state) {
        record("cwsSetFirmwareUpgradeState", state);
        firmwareUpgradeState = state;
    }

    public int cwsSetFirmwareParams(byte[] param, int len) {
        record("cwsSetFirmwareParams", param, len);
        return peripheralConnected ? 0 : 1;
    }

    public int cwsUpdatePeripheralFirmware(byte[] fw, int version) {
        record("cwsUpdatePeripheralFirmware", fw, version);
        if (!peripheralConnected) {
            return 1;
        }
        return fw.length > FIRMWARE_FLASH_BYTES ? 3 : 0;
    }

    public void updateFileDownloadParams(String fileName, String filePath, byte[] data, int offset, int length) {
        record("updateFileDownloadParams", fileName, filePath, data, offset, length);
    }

    // ---------------------------------------------------------------- settings and commands sent to the band

    public void cwsEnableStreamingMode(boolean enable) {
        record("cwsEnableStreamingMode", enable);
    }

    public void cwsSetStreamingMode(boolean enable) {
        record("cwsSetStreamingMode", enable);
    }

    public void cwsSetDstOffset(int offset) {
        record("cwsSetDstOffset", offset);
    }

    public void cwsSetGmtOffset(int offset) {
        record("cwsSetGmtOffset", offset);
    }

    public void cwsTrySmartNotification(boolean b, int op, int category, int count) {
        record("cwsTrySmartNotification", b, op, category, count);
    }

    public void cwsTrySmartNotificationWithContent(boolean b, int op, int category, int count,
                                                   String nameOrNumber, String text) {
        record("cwsTrySmartNotificationWithContent", b, op, category, count, nameOrNumber, text);
    }

    public void cwsSetANCSCapability(boolean b, short capability) {
        record("cwsSetANCSCapability", b, capability);
    }

    public void cwsSetSmartNotificationMode(boolean b) {
        record("cwsSetSmartNotificationMode", b);
    }

    public void cwsUpdateSmsInfo(String mobile, String name) {
        record("cwsUpdateSmsInfo", mobile, name);
    }

    public void cwsUpdatePhoneCallerInfo(String mobile, String name) {
        record("cwsUpdatePhoneCallerInfo", mobile, name);
    }

    public void cwsUpdateUserProfile(int height, int weight, int stride) {
        record("cwsUpdateUserProfile", height, weight, stride);
    }

    public void cwsUpdateUserProfileCfg(PERIPHERAL_USER_PROFILE profile) {
        record("cwsUpdateUserProfileCfg", profile);
    }

    public void cwsSetUserProfileDirectly() {
        record("cwsSetUserProfileDirectly");
    }

    public void cwsConfigureDevice(PERIPHERAL_DEVICE_CONFIG_CONTEXT cfg) {
        record("cwsConfigureDevice", cfg);
    }

    public void cwsSetupDevice() {
        record("cwsSetupDevice");
    }

    public void cwsSetLanguageType(int languageType) {
        record("cwsSetLanguageType", languageType);
    }

    public void cwsSetLanguageTypeDirectly() {
        record("cwsSetLanguageTypeDirectly");
    }

    public void cwsUpdateWeatherForecast(PERIPHERAL_WEATHER_DATA data, int slot) {
        record("cwsUpdateWeatherForecast", data, slot);
    }

    public void cwsSendWeather() {
        record("cwsSendWeather");
    }

    public void cwsUpdateAirData(PERIPHERAL_VOC_AIRINFO info) {
        record("cwsUpdateAirData", info);
    }

    public void cwsSendAirData() {
        record("cwsSendAirData");
    }

    public void cwsUpdateLocationData(PERIPHERAL_VOC_LOCATIONINFO info) {
        record("cwsUpdateLocationData", info);
    }

    public void cwsSendLocationData() {
        record("cwsSendLocationData");
    }

    public void cwsUpdateArrowData(PERIPHERAL_GOGPS_ARROW arrow) {
        record("cwsUpdateArrowData", arrow);
    }

    public void cwsSendArrowData() {
        record("cwsSendArrowData");
    }

    public void cwsUpdateVibraData(PERIPHERAL_GOGPS_VIBRATION vibra) {
        record("cwsUpdateVibraData", vibra);
    }

    public void cwsSendVibraData() {
        record("cwsSendVibraData");
    }

    public void cwsUpdateAccDataConfig(PERIPHERAL_GOGPS_ACCDATACONFIG cfg) {
        record("cwsUpdateAccDataConfig", cfg);
    }

    public void cwsSendAccDataConfig() {
        record("cwsSendAccDataConfig");
    }

    public void cwsSetUserReminder(PERIPHERAL_USER_REMINDER_CONTEXT r, int slot, boolean b) {
        record("cwsSetUserReminder", r, slot, b);
    }

    public void cwsSetNewUserReminder(PERIPHERAL_USER_REMINDER_CONTEXT r, int slot, boolean b) {
        record("cwsSetNewUserReminder", r, slot, b);
    }

    public void cwsClearUserReminders() {
        record("cwsClearUserReminders");
    }

    public void cwsClearNewUserReminders() {
        record("cwsClearNewUserReminders");
    }

    public void cwsSendUserReminder() {
        record("cwsSendUserReminder");
    }

    public void cwsSendNewUserReminder() {
        record("cwsSendNewUserReminder");
    }

    public void cwsSetPillReminder(PERIPHERAL_PILL_REMINDER_CONTEXT p, int slot, boolean b) {
        record("cwsSetPillReminder", p, slot, b);
    }

    public void cwsClearPillReminders() {
        record("cwsClearPillReminders");
    }

    public void cwsSendPillReminder() {
        record("cwsSendPillReminder");
    }

    public void cwsSetGoGPSDownStreamData(PERIPHERAL_GOGPS_DOWNSTREAMDATA data) {
        record("cwsSetGoGPSDownStreamData", data);
    }

    public void cwsSendGoGPSDownStreamData() {
        record("cwsSendGoGPSDownStreamData");
    }

    public void cwsSetGoGPSBloodPressureCalibration(int sdp, int dbp) {
        record("cwsSetGoGPSBloodPressureCalibration", sdp, dbp);
    }

    public void cwsSendGoGPSBloodPressureCalibration() {
        record("cwsSendGoGPSBloodPressureCalibration");
    }

    public void cwsSendGpsDataInfo(long timestamp, double lon, double lat, double speed) {
        record("cwsSendGpsDataInfo", timestamp, lon, lat, speed);
    }

    public void cwsSendWorkoutGpsStatus(int status) {
        record("cwsSendWorkoutGpsStatus", status);
    }

    public void cwsSendWorkoutMsg(int distance, int speed) {
        record("cwsSendWorkoutMsg", distance, speed);
    }

    public void cwsSendSimulation(int mode) {
        record("cwsSendSimulation", mode);
    }

    public void cwsSendCommand(int commandId, byte[] payload, int length) {
        record("cwsSendCommand", commandId, payload, length);
    }

    public void cwsSendFinanceCommand(byte[] payload, int length) {
        record("cwsSendFinanceCommand", payload, length);
    }

    public void cwsSendEmptyCmd(int subCmd, boolean hasSubSubCmd) {
        record("cwsSendEmptyCmd", subCmd, hasSubSubCmd);
    }

    public void cwsFormatDisk() {
        record("cwsFormatDisk");
    }

    // ---------------------------------------------------------------- names and algorithms

    /**
     * The name of the CLING_BLE_COMMAND_TYPE constant with this value.
     */
    public String cwsGetSystemCmdName(int cmd) {
        record("cwsGetSystemCmdName", cmd);
        for (Field f : CLING_BLE_COMMAND_TYPE.class.getFields()) {
            try {
                if (Modifier.isStatic(f.getModifiers()) && f.getType() == int.class && f.getInt(null) == cmd) {
                    return f.getName();
                }
            } catch (IllegalAccessException e) {
                // public constants are always readable
            }
        }
        return "CPAPI_COMMAND_" + cmd;
    }

    public String cwsGetProtocolName(int proto) {
        record("cwsGetProtocolName", proto);
        return "PROTOCOL_" + proto;
    }

    /**
     * A minute is still when it has no steps and, with heart rate on, a reading above 0 and below
     * 80. A run of at least 30 still minutes is sleep: deep (3) where the activity value is 0,
     * light (2) elsewhere. Every other minute is awake (0).
     */
    public void cwsSleepAlg(int[] hms, int[] steps, int[] acttype, int[] hr, boolean enableHR,
                            int[] result, int total) {
        record("cwsSleepAlg", hms, steps, acttype, hr, enableHR, result, total);
        int runStart = 0;
        for (int i = 0; i <= total; i++) {
            boolean still = i < total && steps[i] == 0
                    && (!enableHR || (hr[i] > 0 && hr[i] < SLEEP_HEART_RATE_BELOW));
            if (still) {
                continue;
            }
            boolean asleep = i - runStart >= SLEEP_MIN_MINUTES;
            for (int j = runStart; j < i; j++) {
                result[j] = asleep ? (hms[j] == 0 ? 3 : 2) : 0;
            }
            if (i < total) {
                result[i] = 0;
            }
            runStart = i + 1;
        }
    }
}
