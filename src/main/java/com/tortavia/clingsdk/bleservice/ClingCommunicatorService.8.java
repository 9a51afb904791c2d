package com.tortavia.clingsdk.bleservice;
import android.database.sqlite.SQLiteDatabase;
import android.os.Binder;
import android.os.Handler;
import android.text.TextUtils;

import com.tortavia.clingsdk.database.BleControlV2;
import com.tortavia.clingsdk.database.dao.TrailRecordDao;
import com.tortavia.clingsdk.util.AppContext;
import com.tortavia.clingsdk.util.LocalCache;
import com.tortavia.clingsdk.util.ClingUtil;
import com.tortavia.clingsdk.util.AppLogger;
import com.tortavia.clingsdk.util.SdkEnvironment;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_DEVICE_INFO_CONTEXT;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_GOGPS_ACC_DATA_SINGLE_ENTRY;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_GOGPS_UPSTREAMDATA;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_GOGPS_UP_STREAM_BODY_SWIM;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_GOGPS_UP_STREAM_BODY_V2;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_GOGPS_UP_STREAM_HEADER_V2;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_USER_PROFILE;
import com.tortavia.clingsdk.listener.OnBleListener;
import com.tortavia.clingsdk.listener.OnGetGPSDataListener;
import com.tortavia.clingsdk.model.MinuteData;
import com.tortavia.clingsdk.model.UserProfileModel;
import java.util.ArrayList;

public final class ClingCommunicatorService extends BaseBleService {
  private static final String TAG = ClingCommunicatorService.class.getSimpleName();

  /*
   * sdk数据回调接口
   */
  private static ClingCommunicatorCallback callback;
  private static boolean autoReconnect;
  private static Boolean cachedFlag;
  private static PERIPHERAL_DEVICE_INFO_CONTEXT deviceInfo;
  // 蓝牙连接后的标志位
  private static boolean deviceConnected;
  private static Handler broadcastHandler;
  private static ClingBleControl bleControl;
  private static ArrayList<MinuteData> minuteDataBuffer;

  // /////////////////////////////////////////////////////////////OAD
  private static int firmwareFailCount;
  // //////////////////////////////////////////////////////////////文件下载

  private static OnBleListener.OnBleFildDownloadListener fileDownloadListener;

  // ///////////////////////////////////////////////////////////TRAIL
  private static float currentKcal;

  private static String registeredDeviceId;
  private static long lastDataTimestamp;
  private static long currentTrailTime;
  private static float currentDistanceKm;
  private boolean streamingStopped = false;
  private static double doubleCache;
  private static double gpsLongitude;
  private static int dailySteps;
  private static int dailyFloors;
  private static long lastStepTime;
  private static boolean gpsHeaderChanged;
  private static PERIPHERAL_GOGPS_UP_STREAM_HEADER_V2 gpsUpHeader;
  private static int gpsBlockIndex;
  private static float lastDistanceKm;
  private static long gpsLastTimestamp;
  private static OnGetGPSDataListener gpsDataListener;

  public interface AccDataListener {
    void onAccDataEntry(PERIPHERAL_GOGPS_ACC_DATA_SINGLE_ENTRY accEntry);
  }

  public interface ClingCommunicatorCallback {
    void onDeviceDisconnected();

    void onDeviceConnected();

    void onEndRegistration(boolean deregistered, boolean agreed);

    void onDeregisterDone(boolean success, boolean serverOk);

    void onDeviceInfoAvailable(PERIPHERAL_DEVICE_INFO_CONTEXT peripheral_device_info_context);

    void onStreamingProgressUpdate();

    void onStreamingCommitted();

    void onForceUpgradeBeforeReg();

    void onPerformRegistrationEndAuthorized();

    void onRegistrationDeregFinished();

    void onStreamingMinuteData(MinuteData minuteData);

    void onFirmwareUpgradeProgress(double fPercentage);

    void onFirmwareUpgradeComplete();

    void onFirmwareUpgradeFailed(int nErrorCode);

    void onFirmwareUpgradeMemoryFull();
  }

  private class FileDownloadRequest {
    String filePath;
    String fileName;
    byte[] data;
    int offset;
    int length;
    OnBleListener.OnBleFildDownloadListener listener;
  }

  public void stopStreamingMode() {
    // The flag is set even when there is no control to send the stop to.
    streamingStopped = true;
    if (null != bleControl) {
      bleControl.cwsEnableStreamingMode(false);
    }
  }

  public void stopStreamingMode_V2() {
    streamingStopped = true;
    if (null != bleControl) {
      bleControl.cwsSetStreamingMode(false);
    }
  }

  @Override
    protected boolean isStreamingSupported() {
    if (!isServiceReady()) {
      return false;
    }
    // Classic models need software version 1.194 or above, or below 1.0. The other listed models
    // qualify at any version, and all of them need a known version string.
    return SdkEnvironment.isStreamingEnabled() &&
        null != deviceInfo &&
        !TextUtils.isEmpty(deviceInfo.softwareVersion) &&
        (ClingUtil.isClassicModel() &&
            (ClingUtil.compareVersion(deviceInfo.softwareVersion, "1.194") >= 0 ||
                ClingUtil.compareVersion(deviceInfo.softwareVersion, "1.0") < 0) ||
            ClingUtil.isLiteModel() ||
            ClingUtil.isProModel() ||
            ClingUtil.isSportModel() ||
            ClingUtil.isWatchModel() ||
            ClingUtil.isSmartModel() ||
            ClingUtil.isGoGpsModel());
  }

  public void updateGoGPSUpBodyEntry(PERIPHERAL_GOGPS_UP_STREAM_BODY_V2 gogpsUpBody) {
    checkAndReconnect();

    gogpsUpBody.check();
    // A new header restarts the trail. Distance goes back to 0, the start time is taken from this
    // body, and dailySteps, which holds the previous entry's secIndex, goes back to 0.
    if (gpsHeaderChanged) {
      gpsHeaderChanged = false;
      lastDistanceKm = 0.0f;
      lastDataTimestamp = gogpsUpBody.timestamp;
      currentTrailTime = 0;
      dailySteps = 0;
    }

    gpsBlockIndex++;

    // Only the first slot's secIndex is compared with the last one stored. A repeated block is
    // dropped here, but gpsBlockIndex has already been counted.
    if (gogpsUpBody.gpsdata[0].secIndex == gpsLastTimestamp) {
      AppLogger.debug(TAG, "updateGoGPSUpBodyEntry duplicated entry: " + gogpsUpBody.toString());
      return;
    } else {
      AppLogger.debug(TAG, "updateGoGPSUpBodyEntry update: " + gogpsUpBody.toString());
      gpsLastTimestamp = gogpsUpBody.gpsdata[0].secIndex;
    }

    // Each body carries two slots, and a secIndex of 65535 marks an empty one that is skipped.
    for (int i = 0; i < 2; i++) {
      if (gogpsUpBody.gpsdata[i].secIndex != 65535) {
        // positions accumulate as deltas in millionths of a degree
        double newLatDouble = doubleCache + gogpsUpBody.gpsdata[i].latDelta;
        double newLongDouble = gpsLongitude + gogpsUpBody.gpsdata[i].lonDelta;
        // The distance is measured from the old to the new position before the accumulators move
        // on, so the order of these lines matters. For example, 31230000 plus a delta of 150 gives
        // 31230150, which is 31.23015 degrees.
        float dis = ClingUtil.distanceBetween(doubleCache / 1000000.0f, gpsLongitude / 1000000.0f,
            newLatDouble / 1000000.0f, newLongDouble / 1000000.0f);
        AppLogger.debug(TAG, "updateGoGPSUpBodyEntry: dis=" + dis);
        doubleCache = newLatDouble;
        gpsLongitude = newLongDouble;

        PERIPHERAL_GOGPS_UPSTREAMDATA pgu = new PERIPHERAL_GOGPS_UPSTREAMDATA();
        pgu.mSport_type = gpsUpHeader.workoutType;
        float disKm = lastDistanceKm + dis;
        // For GoGps workout types 13 to 15 the device reports the running distance itself, and
        // that replaces the computed sum.
        if (ClingUtil.isGoGpsModel() &&
            pgu.mSport_type >= 13 &&
            pgu.mSport_type <= 15) {
          disKm = gogpsUpBody.gpsdata[i].distance;
        }

        pgu.timestamp = gogpsUpBody.timestamp;
        pgu.secondindex = gogpsUpBody.gpsdata[i].secIndex;
        pgu.heartrate = (short) gogpsUpBody.gpsdata[i].heartrate;
        pgu.latitude = (double) doubleCache / 1000000.0f;
        pgu.longitude = (double) gpsLongitude / 1000000.0f;
        // The total is truncated to an int, so 2.9 is stored as 2.
        pgu.distance_km = (int) disKm;
        // Speed is distance over the seconds since the previous entry, for example 12 over a gap
        // of 4 gives 3. A zero or negative gap gives 0 instead of dividing.
        if (gogpsUpBody.gpsdata[i].secIndex - dailySteps > 0) {
          if (ClingUtil.isGoGpsModel() &&
              pgu.mSport_type == 13) {
            pgu.speed = (disKm - lastDistanceKm) / (float) (gogpsUpBody.gpsdata[i].secIndex - dailySteps);
          } else {
            pgu.speed = dis / (gogpsUpBody.gpsdata[i].secIndex - dailySteps);
          }
        } else {
          pgu.speed = 0;
        }
        dailySteps = gogpsUpBody.gpsdata[i].secIndex;
        if (ClingUtil.isGoGpsModel() &&
            pgu.mSport_type >= 13 &&
            pgu.mSport_type <= 15) {
          pgu.deltadis = disKm - lastDistanceKm;
          pgu.steps = gogpsUpBody.gpsdata[i].steps;
        } else {
          pgu.deltadis = dis;
        }
        // Altitude is copied only for GoGps outside types 13 to 15. Otherwise the field keeps its
        // default.
        if (ClingUtil.isGoGpsModel() &&
            (pgu.mSport_type < 13 ||
                pgu.mSport_type > 15)) {
          pgu.altitude = gogpsUpBody.gpsdata[i].altitude;
        }

        AppLogger.debug(TAG, "updateGoGPSUpBodyEntry: pgu is " + pgu.toString());
        AppLogger.debug(TAG, "updateGoGPSUpBodyEntry: pgu.distance_km=" + disKm + ", pre: " + lastDistanceKm);

        // saveGpsDataWithProgress gets the previous total distance, so it must run before
        // lastDistanceKm is overwritten below.
        saveGpsDataWithProgress(pgu, lastDistanceKm);

        if (gpsDataListener != null) {
          gpsDataListener.onGetGPSData(pgu);
        }

        lastDistanceKm = disKm;
        currentDistanceKm = lastDistanceKm;
        // The trail end time only ever grows, to the latest timestamp plus secondindex seen.
        if (currentTrailTime < (pgu.timestamp + pgu.secondindex)) {
          currentTrailTime = pgu.timestamp + pgu.secondindex;
        }
      } else {
        AppLogger.debug(TAG, "gogpsUpBody.gpsdata[i].secIndex == 0xffff");
      }
    }
  }

  public void updateGoGPSUpBodyEntrySwim(PERIPHERAL_GOGPS_UP_STREAM_BODY_SWIM gogpsUpBody) {

    // lastStepTime starts at the body timestamp and then tracks the start time of each lap.
    if (this.gpsHeaderChanged) {
      this.gpsHeaderChanged = false;
      this.lastDistanceKm = 0.0f;
      this.lastDataTimestamp = gogpsUpBody.timestamp;
      this.currentTrailTime = 0;
      this.dailyFloors = 0;
      this.lastStepTime = gogpsUpBody.timestamp;
    }
    this.gpsBlockIndex++;
    // dailyFloors holds the last lap index here. A lap index of 0, or one equal to the last lap,
    // is dropped as a repeat.
    if (((gogpsUpBody.swimlapindex == this.dailyFloors) || (gogpsUpBody.swimlapindex == 0))) {
      AppLogger.debug(TAG, "updateGoGPSUpBodyEntrySwim Filter same and 0" + gogpsUpBody.toString());
      return;
    }
    AppLogger.debug(TAG, "updateGoGPSUpBodyEntrySwim update: " + gogpsUpBody.toString());
    PERIPHERAL_GOGPS_UPSTREAMDATA pgu = new PERIPHERAL_GOGPS_UPSTREAMDATA();


    pgu.heartrate = (short) gogpsUpBody.heartrate;
    pgu.swimtimeonelap = gogpsUpBody.swimtime;
    pgu.swimstrokeonelap = gogpsUpBody.swimstrokes;
    pgu.swimtype = gogpsUpBody.swimtype;
    pgu.swimavgstrokefreqonelap = gogpsUpBody.swimavgstrokefreq;
    pgu.swimmaxstrokefreqonelap = gogpsUpBody.swimmaxstrokefreq;
    pgu.swimswolfonelap = gogpsUpBody.swimswolf;
    pgu.swimavgpaceonelap = gogpsUpBody.swimavgpace;
    // For example, a pace of 120 gives 3600 / 120 = 30.
    pgu.speed = 3600.0f / pgu.swimavgpaceonelap;

    pgu.swimlapindex = gogpsUpBody.swimlapindex;
    // Distance is the lap count times the header's lap distance, for example 4 laps of 25 gives
    // 100.
    pgu.distance_km = gogpsUpBody.swimlapindex * this.gpsUpHeader.lapdistance;
    pgu.kcal = (int) this.gpsUpHeader.calories;
    this.dailyFloors = pgu.swimlapindex;
    // The lap is stamped with its start time, and the next lap starts this lap's swim time later:
    // 1000 plus 45 gives 1045.
    pgu.timestamp = this.lastStepTime;
    this.lastStepTime += gogpsUpBody.swimtime;
    AppLogger.debug(TAG, "swim gpsdata is " + pgu.toString());

    this.saveGpsDataWithTimestamp(pgu, this.lastDataTimestamp);

    if (null != this.gpsDataListener) {
      this.gpsDataListener.onGetGPSData(pgu);
    }
  }

  public interface CoordinateFormatter {
    public String resolveAddress(double lat, double lon);
  }

  public void updateGogpsTrailRecord(long trailStartTime) {
    AppLogger.debug(TAG,
        "mlGOGPSTrailStartTime: %d, mlGOGPSTrailEndTime: %d, mfGOGPSTrailRunDis: %.1f,mfGOGPSTrailCal: %.1f",
        lastDataTimestamp,
        currentTrailTime,
        currentDistanceKm, currentKcal
    );

    TrailRecordDao record = TrailRecordDao.getInstance();
    SQLiteDatabase db = BleControlV2.getInstance().getReadableDatabase();

    // Nothing is recorded when no upstream data exists for this trail start.
    PERIPHERAL_GOGPS_UPSTREAMDATA lastUpData = record.getLastUpData(db, trailStartTime);
    if (null != lastUpData) {
      boolean isValidGps;
      // GPS distance is used only for workout type 13 on GoGps, or type 1 on other models.
      // Otherwise the distance summed from trail records is used.
      if (ClingUtil.isGoGpsModel()) {
        isValidGps = gpsUpHeader.workoutType == 13;
      } else {
        isValidGps = gpsUpHeader.workoutType == 1;
      }
      float specificDis;
      if (isValidGps) {
        specificDis = BleControlV2.getInstance().getGpsDistance(trailStartTime, lastUpData.timestamp / 1000);
      } else {
        specificDis = record.getTrailDistance(db, trailStartTime);
      }

      float kcal = currentKcal;
      // GoGps takes calories from the header, not from the accumulated value.
      if (ClingUtil.isGoGpsModel()) {
        kcal = (float) gpsUpHeader.calories;
      }
      // Dividing the stored timestamp by 1000 truncates it to the unit of trailStartTime. For
      // example, 5000000 / 1000 = 5000, and with a start of 4400 the duration is 600.
      recordSportActivity(trailStartTime, lastUpData.timestamp / 1000 - trailStartTime, specificDis, kcal);
    }

  }

  public void updateUserProfile() {
    if (ClingUtil.supportsUserProfile() && null != this.bleControl) {
      UserProfileModel upm =
          AppContext.getInstance().getUserProfile();
      PERIPHERAL_USER_PROFILE pep = new PERIPHERAL_USER_PROFILE(upm);
      AppLogger.debug(TAG, "updateUserProfile(): " + pep.toString());
      this.updateUserProfile(pep);
    }
  }

  public void updateUserProfile(int height, int weight, int stride) {
    if (ClingUtil.supportsUserProfile()) {
      AppLogger.debug(TAG,
          "updateUserProfile(old): height=%d, weight=%d, stride=%d", height, weight, stride);
      if (null != this.bleControl) {
        this.bleControl.cwsUpdateUserProfile(height, weight, stride);
      }
    }
  }

  public void updateUserProfile(PERIPHERAL_USER_PROFILE pep) {
    if (ClingUtil.supportsUserProfile()) {
      AppLogger.debug(TAG, "updateUserProfile(pep): " + pep.toString());
      if (null != this.bleControl) {
        this.bleControl.cwsUpdateUserProfileCfg(pep);
      }
    }
  }

  public void updateSmsInfo(String mobile, String name) {
    if (ClingUtil.supportsMessageNotification()) {
      if (null != bleControl) {
        bleControl.cwsUpdateSmsInfo(mobile, name);
      }
    }
  }

  public void updatePhoneCallerInfo(String mobile, String name) {
    if (ClingUtil.supportsMessageNotification()) {
      if (null != this.bleControl) {
        this.bleControl.cwsUpdatePhoneCallerInfo(mobile, name);
      }
    }
  }

  public int updatePeripheralFirmware(byte[] fwdata, int nVersion) {
    if (null != this.bleControl && isBleConnected()) {
      return this.updatePeripheralFirmwareNow(fwdata, nVersion);
    } else {
      return 1;
    }
  }

  /**
   * Returns 1 without trying when not connected. A result of 3 reports memory full, and any other
   * non-zero result reports failure with code 1.
   */
  public int updatePeripheralFirmwareNow(byte[] fwdata, int nVersion) {
    int ret = 1;
    if (null != this.bleControl && isBleConnected()) {
      AppLogger.debug(TAG, "start firmware upgrade");
      if (ClingUtil.needsUpgradePause() || ClingUtil.isGoGpsModel()) {
        pauseSyncForUpgrade();
      }
      // Progress and the fail count are reset before the transfer starts, so earlier attempts do
      // not carry over.
      this.upgradeProgress = 0;
      this.firmwareUpgrading = true;
      firmwareFailCount = 0;
      ret = this.bleControl.cwsUpdatePeripheralFirmware(fwdata, nVersion);
      AppLogger.debug(TAG, "updatePeripheralFirmware result is: " + ret);
      if (0 != ret) {
        AppLogger.debug(TAG, "updatePeripheralFirmwareNow postConnectionRequest low power.");
        // After a failed start a connection request is posted with 1L.
        postConnectionRequest(1L);
        if (3 == ret) {
          if (null != callback) {
            callback.onFirmwareUpgradeMemoryFull();
          }
        } else {
          if (null != callback) {
            callback.onFirmwareUpgradeFailed(1);
          }
        }
      }
    }
    return ret;
  }

  public void updateLanguageType(int languageType) {
    if (ClingUtil.supportsLanguageSetting() && null != bleControl) {
      // Only 0 and 1 are mapped by name in the log. Any other value is logged as zh_tw.
      AppLogger.debug(TAG, "updateLanguageType: %s",
          languageType == 0 ? "en" : (languageType == 1 ? "zh_cn" : "zh_tw"));
      bleControl.cwsSetLanguageType(languageType);
      // The cached profile is updated only after the device has been sent the new language.
      AppContext.getInstance().getUserProfile()
          .mTagDeviceCFG.language = languageType;
    }
  }

  public boolean updateAlmanac(byte[] data, int length, OnBleListener.OnBleFildDownloadListener listener) {
    // The almanac download always passes 0 where the clock face passes pn.
    return startFileDownload("ephemeris.bin", "ephemeris_fail.txt", data, length, 0, listener);
  }

  public boolean updateClockFace(byte[] data, int length, int pn,
                                 OnBleListener.OnBleFildDownloadListener listener) {
    return startFileDownload("clockface.bin", "clockface_ok.txt", data, length, pn, listener);
  }

  public void tryToConnectDevice() {
    String regdevid = null;
    // A known address is reused as it is, without looking up the registration id.
    if (null != deviceAddress) {
      // connect to last connected device directly
      AppLogger.debug(TAG, "Connect device directly: " + deviceAddress);
    } else {
      if (registeredDeviceId != null) {
        regdevid = ClingUtil.getRegistrationPrefix() + " " + registeredDeviceId;

        deviceAddress = findDeviceAddress(regdevid);
        // The found address is cached under the registration name only when it is longer than 12
        // characters.
        if (null != deviceAddress && deviceAddress.length() > 12) {
          LocalCache.getInstance().putString(regdevid, deviceAddress);
        }
        AppLogger.debug(TAG, "regdevid: " + regdevid);
      }

      // With no address known the scan flag is set and message 1013 is posted. The method returns
      // without connecting.
      if (deviceAddress == null) {

        synchronized (scanPending) {
          scanPending = true;
        }
        broadcastHandler.sendMessage(broadcastHandler
            .obtainMessage(1013));
        return;
      } else {
        AppLogger.debug(TAG, "connect device from found list: " + registeredDeviceId);
      }
    }

    connectDevice();
  }

  public void unbindDevice() {
    // In offline mode deregistration finishes locally, without contacting the server.
    if (ClingUtil.offlineMode) {
      finishDeregistration();
    } else {
      unbindDeviceWithServer();
    }
  }

  @Override
    protected void postDefaultMessage() {
    sendMessageDelayed(1001);
  }

  @Override
    void onConnected() {
    // The pending and upgrade flags are cleared before any listener is told of the connection.
    ClingCommunicatorService.deviceConnected = true;
    this.streamingPending = false;
    this.transferPending = false;
    this.firmwareUpgrading = false;
    if (callback != null) {
      callback.onDeviceConnected();
    }

    if (null != fileDownloadListener) {
      fileDownloadListener.onFileDownloadBleConnected();
    }
  }

  @Override
    void onDisconnected2() {
    AppLogger.debug(TAG, "onBleDisconnected: entered");
    // The base class handles the disconnect first, before this class resets its own state.
    super.onDisconnected2();

    ClingCommunicatorService.cachedFlag = false;

    this.streamingPending = false;
    this.transferPending = false;
    this.firmwareUpgrading = false;

    ClingCommunicatorService.autoReconnect = false;

    setmRegDeviceInfo(null);

    AppContext.getInstance().syncState = 0;
    this.lastActiveTime = 0L;

    AppLogger.debug(TAG, "onBleDisconnected: stop jni.");
    stopClingSDK();

    // The SDK is stopped and minute data committed before listeners hear of the disconnect. The
    // pending flags are also cleared first, so listeners see a settled state.
    commitAllMinData(3);
    if (callback != null) {
      AppLogger.debug(TAG, "onBleDisconnected: callback SDK onDeviceDisconnected enter.");
      callback.onDeviceDisconnected();
      AppLogger.debug(TAG, "onBleDisconnected: callback SDK onDeviceDisconnected exit.");
    }
    if (null != fileDownloadListener) {
      fileDownloadListener.onFileDownloadBleDisconnected();
    }

    AppLogger.debug(TAG, "onBleDisconnected: exit");
  }

  @Override
    void startSdkAndConnect() {
    AppLogger.debug(TAG, "start cling sdk now.");
    // The SDK is started before connecting, so it is running when the link comes up.
    startClingSDK();

    connectToPeripheral();
  }

  public class LocalBinder extends Binder {
    public ClingCommunicatorService getService() {
      return ClingCommunicatorService.this;
    }
  }
}
