package com.tortavia.clingsdk.bleservice;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Binder;
import android.text.TextUtils;

import com.tortavia.clingsdk.database.BleControlV2;
import com.tortavia.clingsdk.util.AgeCalculator;
import com.tortavia.clingsdk.util.AppContext;
import com.tortavia.clingsdk.util.AppLogger;
import com.tortavia.clingsdk.util.BindingManager;
import com.tortavia.clingsdk.util.ClingUtil;
import com.tortavia.clingsdk.util.LocalCache;
import com.tortavia.clingsdk.util.LostDeviceManager;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_DEVICE_INFO_CONTEXT;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_GOGPS_ACC_DATA_SINGLE_ENTRY;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_STREAMING_DATA;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_STREAMING_DAY_TOTAL;
import com.tortavia.clingsdk.listener.OnBleListener;
import com.tortavia.clingsdk.model.ClingBleAlarmConnectionModel;
import com.tortavia.clingsdk.model.ClingLostedDeviceModel;
import com.tortavia.clingsdk.model.ClingStrideModel;
import com.tortavia.clingsdk.model.DayTotalDataModel;
import com.tortavia.clingsdk.model.MinuteData;
import com.tortavia.clingsdk.model.UserProfileModel;
import com.tortavia.clingsdk.network.ClingNetWorkService;
import com.tortavia.clingsdk.network.DeviceListRequester;
import com.tortavia.clingsdk.network.NetworkRequest;
import com.tortavia.clingsdk.network.NetworkResponseListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Service that drives the device through ClingBleControl. It stores minute and day-total data,
 * talks to the server, and reports events to a single static callback.
 */
public final class ClingCommunicatorService extends BaseBleService {

  /**
   * Callback interface for communicator service callbacks
   */
  public interface ClingCommunicatorCallback {
    void onDeviceConnected();
    void onDeviceDisconnected();
    void onStreamingMinuteData(MinuteData minuteData);
    void onStreamingProgressUpdate();
    void onStreamingCommitted();
    void onDeviceInfoAvailable(PERIPHERAL_DEVICE_INFO_CONTEXT info);
    void onRegistrationDeregFinished();
    void onFirmwareUpgradeProgress(double progress);
    void onFirmwareUpgradeFailed(int type);
    void onFirmwareUpgradeComplete();
    void onFirmwareUpgradeMemoryFull();
    void onForceUpgradeBeforeReg();
    void onEndRegistration(boolean bindSucceeded, boolean isFinal);
    void onDeregisterDone(boolean bindSucceeded, boolean deregisterDone);
    void onPerformRegistrationEndAuthorized();
  }

  /**
   * Interface to resolve GPS coordinates to address
   */
  public interface CoordinateFormatter {
    String resolveAddress(double latitude, double longitude);
  }

  /**
   * Listener interface for single ACC data entries
   */
  public interface AccDataListener {
    void onAccDataEntry(PERIPHERAL_GOGPS_ACC_DATA_SINGLE_ENTRY entry);
  }

  // Pending file download request
  private class FileDownloadTask {
    String fileName;
    String filePath;
    byte[] fileData;
    int fileType;
    int fileSize;
    OnBleListener.OnBleFildDownloadListener listener;
  }

  private static final String TAG;
  private static final String ALMANAC_LOG_TAG;

  // BLE control layer
  private static ClingBleControl bleControl = null;

  private int retryCount = 0;
  private long lastActivityTime = 0;
  private long lastScanTime = 0;
  private static long lastTimestamp;

  private static BleControlV2 minuteDataStore = null;
  private static ArrayList<MinuteData> minuteDataBackup = null;

  // Disconnect count tracking
  private static int disconnectCount = 0;

  private static ClingNetWorkService networkService = null;
  private static DeviceListRequester networkHelper = null;

  private static String registeredDeviceId = null;

  private static PERIPHERAL_DEVICE_INFO_CONTEXT deviceInfo = null;

  private boolean deregisterDone;
  private static boolean bindSucceeded = false;

  private static ClingCommunicatorCallback callback = null;

  final int instanceId;
  final int maxPeriod;
  private static double doubleCache = 0.0;
  private static Boolean cachedFlag;
  private static boolean autoReconnect;
  private static boolean isScanning = false;

  private NetworkResponseListener lostDeviceSender;
  private long lastAlmanacCheck;

  private static long connectionPendingSince = 0;
  private CoordinateFormatter addressResolver;

  /**
   * Runs only while lost-device tracking is on. The lost-device list is requested at most every
   * 180 seconds, and only once networkHelper exists. A 60000L scan starts at most every 240
   * seconds.
   */
  @Override
  protected void runPeriodicTasks() {
    long now = AgeCalculator.nowSeconds();

    if (ClingUtil.isLostDeviceTrackingEnabled()) {
      if (networkHelper != null && now - lastAlmanacCheck > 180L) {
        requestLostDevices();
        lastAlmanacCheck = now;
      }

      if (now - lastScanTime > 240L) {
        scanLeDevice(60000L, true);
        lastScanTime = now;
      }
    }
  }

  @Override
  protected void saveAndUploadAlarm(ClingBleAlarmConnectionModel alarm) {
    // The alarm is saved locally and uploaded when the device supports alarm connection or
    // recordAlarmConnection is set. The upload is skipped while networkService is null.
    if (ClingUtil.isAlarmConnectionDevice() || recordAlarmConnection) {
      BleControlV2 minuteDataStore1 = BleControlV2.getInstance();
      minuteDataStore1.saveAlarmConnection(minuteDataStore1.getWritableDatabase(), alarm, false);
      if (networkService != null) {
        networkService.uploadAlarmConnectionStatus(alarm, lostDeviceSender);
      }
    }
  }

  @Override
  protected void checkAutoSync() {
    if (syncType == 2) {
      ensureSdkUserId();
      UserProfileModel userSettings = AppContext.getInstance().getUserProfile();
      if (userSettings.mMemberId > 0 &&
          userSettings.mTagAppConfiguration != null &&
          userSettings.mTagAppConfiguration.appCfgSync != null &&
          userSettings.mTagAppConfiguration.appCfgSync.bSyncIntervalEnable) {

        // Configured hours are turned into seconds from the start of the day, so hour 8 becomes
        // 28800.
        int beginTime = userSettings.mTagAppConfiguration.appCfgSync.nBeginTime * 3600;
        int endTime = userSettings.mTagAppConfiguration.appCfgSync.nEndTime * 3600;

        // A window whose end hour is earlier than its begin hour crosses midnight, so a day is
        // added to the end. Begin 22 and end 6 give 79200 and 21600 seconds, and the end becomes
        // 108000.
        if (endTime < beginTime) {
          endTime += 86400;
        }

        int syncPeriod = userSettings.mTagAppConfiguration.appCfgSync.nSyncPeriod;
        long now = AgeCalculator.nowSeconds();
        long timeSinceLastSync = now - lastActivityTime;

        // Data is loaded only inside today's window and only when more than nSyncPeriod seconds
        // have passed since the last load. Both bounds count from the start of the current day.
        if (now >= AgeCalculator.dayStart(now) + beginTime &&
            now <= AgeCalculator.dayStart(now) + endTime &&
            timeSinceLastSync > syncPeriod) {
          loadDeviceData();
          lastActivityTime = AgeCalculator.nowSeconds();
        }
      }
    }
  }

  public void SetCommCallback(ClingCommunicatorCallback c) {
    callback = c;
  }

  // Binder handing out this service instance
  public class LocalBinder extends Binder {
    public ClingCommunicatorService getService() {
      return ClingCommunicatorService.this;
    }
  }

  @Override
  protected void onDisconnected() {
    disconnectCount++;
    AppLogger.debug(TAG, "disconnected: %d", disconnectCount);

    // Only alarm-connection devices schedule message 1015 after a disconnect.
    if (ClingUtil.isAlarmConnectionDevice()) {
      this.sendMessageDelayed(1015);
    }
  }

  @Override
  protected void setMtuSize(int mtuSize) {
    if (bleControl != null) {
      bleControl.cwsSetMtuSize(mtuSize);
    }
  }

  @Override
  protected void handleCharacteristicRead(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic, int status) {
    byte[] responseValue = characteristic.getValue();
    AppLogger.debug(TAG, "BLESYNCING: responseForCharacteristicRead dataread.length is %d", responseValue.length);
    AppLogger.dumpBytes(TAG, responseValue);

    // The packet queued to bleControl is the read value with a two-byte header: 0xff, then a byte
    // naming the source characteristic. A 20-byte read becomes a 22-byte packet. A characteristic
    // not listed here leaves the second byte at 0.
    byte[] bArr = new byte[responseValue.length + 2];
    bArr[0] = (byte) 0xff;
    if (characteristic.getUuid().toString().compareToIgnoreCase(ClingGattAttributes.STREAMING_CHARACTERISTIC) == 0) {
      bArr[1] = (byte) 0xe1;
      // Streaming reads whose first byte is 8 or 9 are also formatted as minute data. They are
      // still queued like any other read.
      if (responseValue[0] == 8 || responseValue[0] == 9) {
        AppLogger.debug(TAG, "MINDBG: got streaming minute data");
        bleControl.cwsFormatMinuteData(responseValue);
      }
    } else if (characteristic.getUuid().toString().compareToIgnoreCase(ClingGattAttributes.CHARACTERISTIC_E2) == 0) {
      bArr[1] = (byte) 0xe2;
    } else if (characteristic.getUuid().toString().compareToIgnoreCase(ClingGattAttributes.CHARACTERISTIC_E3) == 0) {
      bArr[1] = (byte) 0xe3;
    } else if (characteristic.getUuid().toString().compareToIgnoreCase(ClingGattAttributes.CHARACTERISTIC_E4) == 0) {
      bArr[1] = (byte) 0xe4;
    }

    AppLogger.debug(TAG, "responseForCharacteristicRead() from char 0x%02x%02x", bArr[0], bArr[1]);

    System.arraycopy(responseValue, 0, bArr, 2, responseValue.length);
    bleControl.cwsQueuePacket(bArr, bArr.length);
  }

  @Override
  protected void reportLostDevices(String msgType) {
    if (ClingUtil.isLostDeviceTrackingEnabled()) {
      ArrayList<ClingLostedDeviceModel> arrCldm = LostDeviceManager.getInstance().getLostDevices();
      if (arrCldm != null && arrCldm.size() > 0) {
        String triedToConnectDeviceName = null;
        AppLogger.debug(TAG, "arrCldm is " + arrCldm.toString());

        String deviceNameFromCache = AppContext.getInstance().deviceName;
        if (deviceNameFromCache != null && bluetoothGatt != null && bluetoothGatt.getDevice() != null &&
            bluetoothGatt.getDevice().getName() != null &&
            deviceNameFromCache.equals(bluetoothGatt.getDevice().getName())) {
          triedToConnectDeviceName = deviceNameFromCache;
        }

        for (int i = 0; i < arrCldm.size(); i++) {
          handleLostDevice(msgType, triedToConnectDeviceName, arrCldm.get(i));
        }
      }
    }
  }

  void autoCalibrateStride() {
    AppLogger.debug(TAG, "AUTOSTRIDE: enter in the pace running cal stride");
    ensureSdkUserId();
    UserProfileModel userSettings = AppContext.getInstance().getUserProfile();
    if (userSettings.mMemberId > 0) {
      ClingStrideModel stride = ClingUtil.getPaceRunningStride();
      if (stride != null) {
        int calculatedLength = (int) stride.mfDistance;
        // The profile is updated only when a positive stride length or step rate differs from the
        // stored value.
        if (((calculatedLength > 0) && (calculatedLength != userSettings.mnRunLength)) ||
            ((stride.mnStepRate > 0) && (stride.mnStepRate != userSettings.mnStepRateForRunLength))) {
          AppLogger.debug(TAG, "AUTOSTRIDE: pace running stride is: %d, step rate: %d",
              calculatedLength, stride.mnStepRate);
          HashMap<String, Object> params = new HashMap<String, Object>();
          params.put("runlength", calculatedLength);
          params.put("runsteprate", stride.mnStepRate);
          networkHelper.updateProfile(params, lostDeviceSender);
        }
      }
    }
  }

  public void checkAlmanac() {
    if (isBusy()) {
      return;
    }

    if ((ClingUtil.isGpsDevice() || ClingUtil.isGpsWatchDevice() || ClingUtil.isSweatSensorDevice()) && !almanacUpdating) {
      AppLogger.enableTag(ALMANAC_LOG_TAG);
      long lastTime = LocalCache.getInstance().getLastAlmanacTime();
      long now = AgeCalculator.nowSeconds();
      long offset = now - lastTime;
      // 14100 seconds is 3 hours 55 minutes since the last stored almanac time.
      long defaultAlmanacRefreshTimeInSeconds = 14100L;
      AppLogger.debug(ALMANAC_LOG_TAG, "checkAlmanac: elapsed: %d, due: %d", offset, defaultAlmanacRefreshTimeInSeconds);
      if (offset >= defaultAlmanacRefreshTimeInSeconds) {
        AppLogger.debug(ALMANAC_LOG_TAG, "checkAlmanac: time elapsed due time, updating now");
        // Setting almanacUpdating before the download starts stops later calls from starting
        // another download.
        almanacUpdating = true;
        startAlmanacDownload();
      } else {
        almanacUpdating = false;
      }
    }

    // The connection request is posted only when no almanac download is running. That includes
    // device types that never check the almanac.
    if (!almanacUpdating) {
      AppLogger.debug(TAG, "checkAlmanac postConnectionRequest low power.");
      postConnectionRequest(1L);
    }
  }

  void syncDeviceTime() {
    // The day start is stored before message 1009 is sent, so the time sync works from today's
    // boundary.
    ClingUtil.setDayStart(AgeCalculator.todayStart());
    this.sendMessageDelayed(1009);
  }

  void requestDeviceRefresh() {
    this.sendMessageDelayed(1011);
  }

  void appendMinuteData(ArrayList<MinuteData> minuteDatas) {
    if (minuteDataStore != null && minuteDatas != null && minuteDatas.size() > 0) {
      if (minuteDataBackup == null) {
        minuteDataBackup = new ArrayList<MinuteData>();
      }

      // appendMinuteData and commitAllMinData both lock the backup list, so entries cannot be
      // added while a commit is saving or clearing it.
      synchronized (minuteDataBackup) {
        minuteDataBackup.addAll(minuteDatas);
      }

      minuteDataStore.saveMinuteData(minuteDatas);
    }
  }

  protected void reloadDeviceData() {
    if (bleControl != null) {
      AppLogger.debug(TAG, "loading device data now");
      bleControl.cwsReloadData();
    }
  }

  public void commitAllMinData(int maxRetries) {
    AppLogger.debug(TAG, "commitAllMinData: entered");
    if (minuteDataBackup != null && minuteDataBackup.size() > 0) {
      AppLogger.debug(TAG, "commitAllMinData: sync arrlist");
      synchronized (minuteDataBackup) {
        AppLogger.debug(TAG, "datadbg: commitAllMinData %d.", minuteDataBackup.size());
        boolean successful = false;
        long minTimeStamp = findMinTimestamp(minuteDataBackup);
        long maxTimeStamp = findMaxTimestamp(minuteDataBackup);
        // The loop allows up to maxRetries + 1 attempts, so 0 still tries once. A save only counts
        // if at least one row exists between the oldest and newest timestamps in the backup. Each
        // failed attempt is followed by pause(5L).
        for (int i = 0; !successful && i <= maxRetries; i++) {
          successful = minuteDataStore.saveMinuteData(minuteDataBackup);
          if (successful && minuteDataStore.countMinuteData(minTimeStamp, maxTimeStamp) < 1) {
            successful = false;
          }
          if (!successful)
            pause(5L);
        }
        // The backup is cleared only after a confirmed save. After a failure the entries stay for
        // the next call.
        if (successful) {
          minuteDataBackup.clear();
        } else {
          AppLogger.debug(TAG, "datadbg: save minute data failed");
        }
      }
    }

    AppLogger.debug(TAG, "commitAllMinData: exit");

  }

  @Override
  void broadcastConnectionStatus(int connectionStatus) {
    String action = null;
    // Only these two status codes produce a broadcast. Any other status is dropped.
    if (connectionStatus == 0x00000101) {
      action = "com.tortavia.cling.bleservice.ACTION_CLING_BLE_CONNECTION_STATUS";
    } else if (connectionStatus == 0x00000016) {
      action = "com.tortavia.cling.bleservice.ACTION_CLING_BLE_CONNECTION_STATUS_BOND_ISSUE";
    }
    if (action != null)
      broadcastAction(action);
  }

  @Override
  protected String resolveAddress(double latitude, double longitude) {
    // Returns null when no CoordinateFormatter has been set.
    if (addressResolver != null)
      return addressResolver.resolveAddress(latitude, longitude);
    return null;
  }

  void zeroSensitiveVitals(PERIPHERAL_STREAMING_DATA streamingData) {
    // The checks are exclusive. A device matching both only has its skin temperature zeroed, and
    // its blood pressure values are kept.
    if (ClingUtil.isNoSkinTemperatureDevice()) {
      streamingData.skinTemperature = 0;
    } else if (ClingUtil.isZouqiDevice()) {
      streamingData.bphp = 0;
      streamingData.bplp = 0;
    }
  }

  void processStreamingData(PERIPHERAL_STREAMING_DATA streamingData) {
  }

  void scaleDistance(PERIPHERAL_STREAMING_DATA streamingData) {
    // The eightfold check comes first, so its factor wins over the doubling. A distance of 100
    // becomes 800 on eightfold devices and 200 on other Zouqi devices.
    if (ClingUtil.isZouqiEightfoldDevice()) {
      AppLogger.debug(TAG, "zouqi device distance multiply 8");
      streamingData.distance = streamingData.distance * 8.0f;
    } else if (ClingUtil.isZouqiDevice()) {
      AppLogger.debug(TAG, "zouqi device distance multiply 2");
      streamingData.distance = streamingData.distance * 2.0f;
    }
  }

  void saveDayTotal(PERIPHERAL_STREAMING_DAY_TOTAL dayTotalData) {
    AppContext appContext = AppContext.getInstance();
    // Totals stamped before the start of today are ignored, so an older day never overwrites the
    // current day's model.
    if (dayTotalData.epoch < AgeCalculator.todayStart()) {
      return;
    }

    DayTotalDataModel dtdm = appContext.getDayTotal();
    DayTotalDataModel dtdm_ex = appContext.getDayTotalExtra();
    
    double sweatsugar = 0;
    double sweatsugarConverted = 0.0;
    long epoch = AgeCalculator.dayStart(dayTotalData.epoch);
    int cals = (int) dayTotalData.calories;
    int dist = (int) dayTotalData.distance;
    int hrMax = dayTotalData.heartRate;
    int slowstepcount = dtdm.mRstepTotal;
    int sleeptime = dayTotalData.sleepSeconds;
    int fastStepcount = dtdm.mWstepTotal;
    int stepcount = dayTotalData.steps;
    double skinTemperature = dayTotalData.skinTemperature;
    int wakeuptimes = dtdm.mWakeupTimes;
    float sleepEfficent = dtdm.mSleepEfficent;
    double caloriesSport = dtdm.mCaloriesSport;
    double caloriesMetablism = dtdm.mCaloriesMetablism;
    int sportsTimetotal = dtdm.mSportsTimeTotal;
    int actType = dayTotalData.acttype;
    int pressend = dayTotalData.uv;
    int bplp = dayTotalData.bplp;
    int bpph = dayTotalData.bphp;
    int uv = dayTotalData.uv;
    long bpTime = dtdm_ex.mlBPtime;
    int bpCount = dtdm_ex.mnBPcount;
    double weight = dtdm_ex.mdWeight;
    int isManual = dtdm_ex.mnIsmanual;
    long hrstdvtime = dtdm_ex.mlTime;
    int hrstdvcount = dtdm_ex.mnCount;
    String clingid = dtdm_ex.msClingId;
    double bdtemp = dtdm_ex.mBodyTemp;
    double lacticAcid = 0.0;
    int spo2 = 0;
    double mAtmo = 0.0;
    double bodyFat = dtdm_ex.mdBodyFat;

    if (ClingUtil.isBodyTemperatureDevice()
        || ClingUtil.isThermometerDevice()) {
      // Device temperature is the body temperature; sweat, SpO2 and pressure values stay zero
      skinTemperature = dtdm_ex.mSkinTemperature;
      bdtemp = dayTotalData.skinTemperature;
    } else {
      if (ClingUtil.isSweatSensorDevice()) {
        // Sweat-sensor devices send these two values scaled by 16, so a raw 80 becomes 5.0. Other
        // devices use the raw values unchanged.
        sweatsugar = (double) dayTotalData.sweatsugar / 16.0;
        lacticAcid = (double) dayTotalData.lacticacid / 16.0;
        sweatsugarConverted = ClingUtil.convertSweatSugar(sweatsugar);
      } else {
        sweatsugar = (double) dayTotalData.sweatsugar;
        sweatsugarConverted = ClingUtil.convertSweatSugar((double) dayTotalData.sweatsugar);
        lacticAcid = (double) dayTotalData.lacticacid;
      }

      spo2 = dayTotalData.spo2;
      mAtmo = dayTotalData.atm;
    }

    dtdm.setDayTotalModel(epoch, cals, dist, hrMax, slowstepcount, sleeptime, fastStepcount, stepcount,
        (float) skinTemperature, wakeuptimes, sleepEfficent, caloriesSport, caloriesMetablism, sportsTimetotal,
        actType, pressend, bplp, bpph, uv, bpTime, bpCount, weight, bodyFat,
        isManual, hrstdvtime, hrstdvcount, clingid, bdtemp, sweatsugar,
        sweatsugarConverted, lacticAcid, spo2, mAtmo);

    AppLogger.debug(TAG, "saveDataTotalStreaming: uv = %d", dtdm.mnUV);
  }

  /**
   * @brief 绑定账号和设备的协议
   */
  public void bindDeviceWithServer(String deviceName, String maId, String versionNumber, String macAddress) {
    AppLogger.debug(TAG, "binddevice request map: clingid=" + deviceName);
    AppLogger.debug(bleTag, "bindDeviceWithServer(...), mstrTriedToConnectDeviceName: " + mostCachedDevice + ", clingid: " + AppContext.getInstance().clingId);
    // The local binding is saved only when both the name and the MAC are non-empty. This happens
    // even in offline mode.
    if (!TextUtils.isEmpty(deviceName) && !TextUtils.isEmpty(macAddress)) {
      AppLogger.debug(bleTag, "userid: " + AppContext.getInstance().getUserId() + ", clingid is: " + deviceName + ", mac: " + macAddress);
      BindingManager.getInstance().saveBinding(AppContext.getInstance().getUserId(), deviceName, macAddress);
      AppLogger.debug(TAG, "userid: " + AppContext.getInstance().getUserId() + ", clingid is: " + BindingManager.getInstance().getClingId(AppContext.getInstance().getUserId()) + ", mac: " + BindingManager.getInstance().getMac(AppContext.getInstance().getUserId()));
    }
    if (!ClingUtil.offlineMode) {
      Map<String, Object> rawmap = new HashMap<String, Object>();
      UserProfileModel um = AppContext.getInstance().getUserProfile();

      if (deviceName != null) {
        rawmap.put("cling_id", deviceName);
        registeredDeviceId = deviceName;
      }
      if (maId != null) {
        rawmap.put("version", maId);
      }
      if (versionNumber != null) {
        rawmap.put("token", versionNumber);
      }
      ensureSdkUserId();
      // The member id is sent as a decimal string.
      rawmap.put("userid", String.format("%d", um.mMemberId));
      if (macAddress != null && macAddress.length() > 0) {
        // Colons are removed and letters upper-cased with Locale.US, so "aa:bb:cc:dd:ee:ff" is
        // sent as "AABBCCDDEEFF" whatever the device locale.
        rawmap.put("mac", macAddress.replace(":", "").toUpperCase(Locale.US));
      }
      // The token is masked before the request map is logged
      Map<String, Object> loggedMap = new HashMap<String, Object>(rawmap);
      if (loggedMap.containsKey("token")) {
        loggedMap.put("token", "***");
      }
      AppLogger.debug(TAG, "binddevice request map: " + loggedMap.toString());
      if (networkService != null) {
        try {
          AppLogger.debug(TAG, "Binding device with server");
          NetworkRequest request = new NetworkRequest("bindDevice", rawmap, lostDeviceSender);
          networkService.addRequest(request);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }
  }

  @Override
  protected String getSystemCmdName(int cm) {
    return bleControl.cwsGetSystemCmdName(cm);
  }

  @Override
  protected String getProtocolName(int proto) {
    return bleControl.cwsGetProtocolName(proto);
  }

  public void deRegister() {
    AppLogger.debug(TAG, "--- De-register this device");
    // Auto-reconnect and the cached device identity are cleared before unbinding, so the stopped
    // scan and auto-connect are not restarted for the old device.
    autoReconnect = false;
    mostCachedDevice = null;
    bondedDevice = null;
    bondedDeviceAddress = null;
    AppContext.getInstance().clingId = null;
    isRegistering = false;
    stopAutoConnecting();
    stopLeScanDevice();
    setRegisteredDeviceID(null);
    if (bleControl != null) {
      AppLogger.debug(TAG, "unbind peripheral now");
      saveLastSyncTime(0);
      int err = bleControl.cwsUnbindPeripheral();
      // A non-zero result from the unbind is reported straight away with the current flags, and
      // syncType returns to 0. Message 1002 is sent either way.
      if (err != 0) {
        if (callback != null) {
          AppLogger.debug(TAG, "onDeregisterDone aa");
          callback.onDeregisterDone(bindSucceeded, deregisterDone);
        }
        syncType = 0;
      }
      this.sendMessageDelayed(1002);
    }
    AppLogger.debug(TAG, "--- De-register exit");
  }

  public void connectToPeripheral() {
    AppLogger.debug(TAG, "connectToPeripheral() entered");
    isScanning = true;
    bleControl.cwsPeripheralConnect();
  }

  public void formatDisk() {
    if (bleControl != null) {
      AppLogger.debug(TAG, "send formatdisk command");
      bleControl.cwsFormatDisk();
      LocalCache.getInstance().clearDeviceData(AppContext.getInstance().deviceName);
    }
  }

  public void endRegistration() {
    AppLogger.debug(TAG, "endRegistration() entered.");
    // The callback is read once into a local variable, so a concurrent SetCommCallback(null)
    // cannot clear it between the null check and the call.
    ClingCommunicatorCallback listener = callback;
    if (listener != null) {
      listener.onEndRegistration(bindSucceeded, true);
    }
    // bindSucceeded is reset after it is reported, so the next registration starts unbound.
    bindSucceeded = false;
  }

  public void clearPillReminder() {
    AppLogger.debug(TAG, "clearPillReminder entered");
    if (isBleConnected()) {
      bleControl.cwsClearPillReminders();
    }
  }

  void checkAndReconnect() {
    if (!isAutoConnecting()) {
      startAutoConnecting();
    }
  }

  @Override
  protected void expireConnectionPending() {
    synchronized (cachedFlag) {
      if (cachedFlag) {
        // The pending flag is cleared once more than 120 seconds have passed since
        // connectionPendingSince.
        if (AgeCalculator.nowSeconds() - connectionPendingSince > 120L) {
          cachedFlag = false;
        }
      }
    }
  }

}
