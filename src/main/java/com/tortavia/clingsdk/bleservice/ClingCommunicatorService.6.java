package com.tortavia.clingsdk.bleservice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;

import java.util.ArrayList;

import com.tortavia.clingsdk.control.BleControlV2;
import com.tortavia.clingsdk.common.AppContext;
import com.tortavia.clingsdk.common.AppLogger;
import com.tortavia.clingsdk.common.ClingUtil;
import com.tortavia.clingsdk.common.LocalCache;
import com.tortavia.clingsdk.telephony.CallEnder;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_DEVICE_INFO_CONTEXT;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_GOGPS_ACC_DATA_SINGLE_ENTRY;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_GOGPS_UPSTREAMDATA;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_GOGPS_UP_STREAM_BODY_SWIM;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_GOGPS_UP_STREAM_BODY_V2;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_GOGPS_UP_STREAM_HEADER_V2;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_GOGPS_UP_STREAM_TRACK_INFO_V2;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_STREAMING_DATA;
import com.tortavia.clingsdk.listener.OnBleListener;
import com.tortavia.clingsdk.listener.OnGetGPSDataListener;
import com.tortavia.clingsdk.listener.OnGetGPSProcessListener;
import com.tortavia.clingsdk.model.MinuteData;
import com.tortavia.clingsdk.model.UserProfileModel;
import com.tortavia.clingsdk.network.ClingNetWorkService;
import com.tortavia.clingsdk.network.DeviceListRequester;

public final class ClingCommunicatorService
  extends BaseBleService
{
  public static boolean mbClingCommServiceStarted;
  private static final String TAG;
  private static final String SLEEP_TAG;
  private static ClingBleControl bleControl;
  private static BleControlV2 minuteDataStore;
  private static Runnable bindRetryRunnable;
  private static Handler bindHandler;
  private static Handler bindHandler2;
  private static Handler broadcastHandler;
  private static Handler mainHandler;
  private static PERIPHERAL_DEVICE_INFO_CONTEXT deviceInfo;
  private static PERIPHERAL_GOGPS_UP_STREAM_HEADER_V2 gpsUpHeader;
  private static ClingCommunicatorCallback callback;
  private static double doubleCache;
  private static double gpsLongitude;
  private static ClingNetWorkService networkService;
  private static DeviceListRequester networkHelper;
  private static int bindRetryCount;
  private static String registeredDeviceId;
  private static int gpsBlockIndex;
  private static float lastDistanceKm;
  private static long lastDataTimestamp;
  private static long gpsLastTimestamp;
  private static long currentTrailTime;
  private static float currentDistanceKm;
  private static float currentKcal;
  private static Boolean cachedFlag;
  private static boolean deviceConnected;
  private static boolean deviceLoadPending;
  private static boolean gpsTrackExists;
  private static OnGetGPSDataListener gpsDataListener;
  private static OnGetGPSProcessListener gpsProcessListener;
  final int instanceId;
  private Runnable delayedRunnable;
  protected final BroadcastReceiver bleReceiver;
  
  public static abstract interface AccDataListener
  {
    public abstract void onAccDataEntry(PERIPHERAL_GOGPS_ACC_DATA_SINGLE_ENTRY paramPERIPHERAL_GOGPS_ACC_DATA_SINGLE_ENTRY);
  }
  
  public static abstract interface CoordinateFormatter
  {
    public abstract String resolveAddress(double paramDouble1, double paramDouble2);
  }
  
  private class FileDownloadRequest
  {
    byte[] data;
    int length;
    int offset;
    String fileName;
    String filePath;
    OnBleListener.OnBleFildDownloadListener listener;
  }
  
  public class LocalBinder
    extends Binder
  {
    public LocalBinder() {}
    
    /**
     * Gives a bound client the running service instance itself.
     */
    public ClingCommunicatorService getService()
    {
      return ClingCommunicatorService.this;
    }
  }
  
  public static abstract interface ClingCommunicatorCallback
  {
    public abstract void onDeregisterDone(boolean paramBoolean1, boolean paramBoolean2);
    
    public abstract void onDeviceDisconnected();
    
    public abstract void onDeviceConnected();
    
    public abstract void onDeviceInfoAvailable(PERIPHERAL_DEVICE_INFO_CONTEXT paramPERIPHERAL_DEVICE_INFO_CONTEXT);
    
    public abstract void onEndRegistration(boolean paramBoolean1, boolean paramBoolean2);
    
    public abstract void onFirmwareUpgradeComplete();
    
    public abstract void onFirmwareUpgradeFailed(int paramInt);
    
    public abstract void onFirmwareUpgradeMemoryFull();
    
    public abstract void onFirmwareUpgradeProgress(double paramDouble);
    
    public abstract void onForceUpgradeBeforeReg();
    
    public abstract void onPerformRegistrationEndAuthorized();
    
    public abstract void onRegistrationDeregFinished();
    
    public abstract void onStreamingMinuteData(MinuteData paramMinuteData);
    
    public abstract void onStreamingProgressUpdate();
    
    public abstract void onStreamingCommitted();
  }
  
  public void jresUpdateDebugMsg(String paramString) {}
  
  public void jresUpdateGoGPSUpBody(PERIPHERAL_GOGPS_UP_STREAM_BODY_V2 gogpsUpBody)
  {
    AppLogger.debug(TAG, "jresUpdateGoGPSUpBody is " + gogpsUpBody.toString());
    

    updateGoGPSUpBodyEntry(gogpsUpBody);
    

    // Guards the division; with no block count no progress is reported. Example: blkIndex 2,
    // gpsBlockCnt 4, gpsBlockIndex 128 gives 2/4 + 128*16/4096/4 = 0.5 + 0.125 = 0.625.
    if (deviceInfo.gpsBlockCnt != 0)
    {
      // finished blocks plus the share of the current block that has been read
      float percent = (float)gpsUpHeader.blkIndex / deviceInfo.gpsBlockCnt + (gpsBlockIndex * 16) * 1.0F / 4096.0F / deviceInfo.gpsBlockCnt;
      
      AppLogger.debug(TAG, "GPSprocess : " + percent);
      if (gpsProcessListener != null) {
        gpsProcessListener.onGpsProcess(percent);
      }
    }
    // The trail record is written only while no track exists yet.
    if (!gpsTrackExists) {
      updateGogpsTrailRecord(gogpsUpBody.timestamp);
    }
    // Posted after every body so the side waiting in bleControl for this update is released.
    bleControl.cwsActivityUpdateSemaphorePost();
  }
  
  public void jresUpdateGoGPSUpBodyList(PERIPHERAL_GOGPS_UP_STREAM_BODY_V2[] arrayGoGPSUpBody, int uEntryCount)
  {
    AppLogger.debug(TAG, "jresUpdateGoGPSUpBodyList size(%d) ", new Object[] { Integer.valueOf(uEntryCount) });
    // Zero or negative counts, a null array, or an array shorter than the count skip the loop. The
    // semaphore below is still posted, so the waiter is released even for an empty list.
    if ((uEntryCount > 0) && (arrayGoGPSUpBody != null) && (arrayGoGPSUpBody.length >= uEntryCount))
    {
      for (int i = 0; i < uEntryCount; i++) {
        updateGoGPSUpBodyEntry(arrayGoGPSUpBody[i]);
      }
      if (!gpsTrackExists) {
        updateGogpsTrailRecord(gpsUpHeader.timestamp);
      }
    }
    bleControl.cwsActivityUpdateSemaphorePost();
  }
  
  public void jresUpdateGoGPSUpBodyListWithHeader(PERIPHERAL_GOGPS_UP_STREAM_HEADER_V2 header, PERIPHERAL_GOGPS_UP_STREAM_BODY_V2[] arrayGoGPSUpBody, int uEntryCount, boolean bCommitDataPrompt)
  {
    AppLogger.debug(TAG, "jresUpdateGoGPSUpBodyListWithHeader size(%d) ", new Object[] { Integer.valueOf(uEntryCount) });
    AppLogger.debug(TAG, "jresUpdateGoGPSUpBodyListWithHeader gogpsUpHeader calories is " + header.toString());
    
    // The header is stored before the position check, so it is kept even when the bodies below are
    // dropped.
    updateGoGpsHeader(header, bCommitDataPrompt);
    
    // A position within 0.01 of zero on both axes counts as invalid. The method returns here
    // without storing bodies and without posting the semaphore.
    if ((Math.abs(doubleCache) < 0.01D) && (Math.abs(gpsLongitude) < 0.01D))
    {
      AppLogger.debug(TAG, "jresUpdateGoGPSUpBodyListWithHeader invalid position, exit");
      return;
    }
    if ((uEntryCount > 0) && (arrayGoGPSUpBody != null) && (arrayGoGPSUpBody.length >= uEntryCount))
    {
      for (int i = 0; i < uEntryCount; i++) {
        updateGoGPSUpBodyEntry(arrayGoGPSUpBody[i]);
      }
      if (!gpsTrackExists) {
        updateGogpsTrailRecord(gpsUpHeader.timestamp);
      }
    }
    bleControl.cwsActivityUpdateSemaphorePost();
  }
  
  public void jresUpdateGoGPSUpBodyListWithHeaderSwim(PERIPHERAL_GOGPS_UP_STREAM_HEADER_V2 header, PERIPHERAL_GOGPS_UP_STREAM_BODY_SWIM[] arrayGoGPSUpBody, int uEntryCount, boolean bCommitDataPrompt)
  {
    AppLogger.debug(TAG, "jresUpdateGoGPSUpBodyListWithHeader size(%d) ", new Object[] { Integer.valueOf(uEntryCount) });
    AppLogger.debug(TAG, "jresUpdateGoGPSUpBodyListWithHeader gogpsUpHeader calories is " + header.calories);
    
    // Only the swim variant runs checkAndReconnect, and it does so before the header is stored.
    checkAndReconnect();
    


    updateGoGpsHeader(header, bCommitDataPrompt);
    if ((uEntryCount > 0) && (arrayGoGPSUpBody != null) && (arrayGoGPSUpBody.length >= uEntryCount))
    {
      for (int i = 0; i < uEntryCount; i++) {
        updateGoGPSUpBodyEntrySwim(arrayGoGPSUpBody[i]);
      }
      if (!gpsTrackExists) {
        updateGogpsTrailRecord(gpsUpHeader.timestamp);
      }
    }
    bleControl.cwsActivityUpdateSemaphorePost();
  }
  
  public void jresUpdateGoGPSUpData(PERIPHERAL_GOGPS_UPSTREAMDATA gogpsUpStreamData)
  {
    AppLogger.debug(TAG, "ClingCommunicatorService gogpsUpStreamData.timestamp is " + gogpsUpStreamData.toString());
    



    // The stored value is timestamp + 1, so the initial 0 never matches. The first record, even
    // one with timestamp 0, therefore starts a new session with the distance reset to 0.
    if (gogpsUpStreamData.timestamp + 1L != lastDataTimestamp)
    {
      lastDistanceKm = 0.0F;
      lastDataTimestamp = (gogpsUpStreamData.timestamp + 1L);
    }
    saveGpsDataWithProgress(gogpsUpStreamData, lastDistanceKm);
    // Updated after the save, so each save gets the previous record's distance within the same
    // session. Example: two records with the same timestamp and distances 0.4 and 0.9; the second
    // save receives 0.4.
    lastDistanceKm = gogpsUpStreamData.distance_km;
    

    // Trail time is the session start timestamp plus the record's second index.
    currentTrailTime = (gogpsUpStreamData.timestamp + gogpsUpStreamData.secondindex);
    currentDistanceKm = gogpsUpStreamData.distance_km;
    currentKcal = gogpsUpStreamData.kcal;
  }
  
  public void jresUpdateGoGPSUpHeader(PERIPHERAL_GOGPS_UP_STREAM_HEADER_V2 gogpsUpHeader)
  {
    AppLogger.debug(TAG, "jresUpdateGoGPSUpHeader is " + gogpsUpHeader.toString());
    updateGoGpsHeader(gogpsUpHeader, true);
  }
  
  public void jresUpdateGoGPSUpTrackInfo(PERIPHERAL_GOGPS_UP_STREAM_TRACK_INFO_V2 gogpsTrackInfo)
  {
    AppLogger.debug(TAG, "got gps track info: " + gogpsTrackInfo.toString());
    // Reset on every track info, before the track is saved.
    gpsLastTimestamp = -1L;
    

    com.tortavia.clingsdk.control.gps.GpsTrackStore.getInstance().saveTrackInfo(gogpsTrackInfo);
    
    // The && short-circuits, so gpsUpHeader is read here only on GoGps devices. It is still
    // dereferenced below when a listener is set, so a header must have arrived first.
    if ((ClingUtil.isGoGpsDevice()) && (gpsUpHeader.workoutType == 16)) {
      updateGogpsTrailRecord2(gogpsTrackInfo);
    } else {
      recordSportActivity(gogpsTrackInfo.timestamp, gogpsTrackInfo.totalTime, gogpsTrackInfo.totalDistance, gogpsTrackInfo.totalCal);
    }
    if (gpsDataListener != null)
    {
      // The track info's type is overwritten with the header's workout type before it reaches the
      // listener.
      gogpsTrackInfo.type = gpsUpHeader.workoutType;
      gpsDataListener.onGetGpsTotal(gogpsTrackInfo);
    }
    bleControl.cwsActivityUpdateSemaphorePost();
  }
  
  public void loadDeviceData()
  {
    // Marked connected before the checks, so the flag is set even when the load is skipped.
    deviceConnected = true;
    // Both load methods synchronize on cachedFlag. The load is skipped while cachedFlag is true or
    // a file download is running.
    synchronized (cachedFlag)
    {
      AppLogger.debug(TAG, "loadDeviceData: gps: " + cachedFlag);
      if (cachedFlag.booleanValue()) {
        return;
      }
      AppLogger.debug(TAG, "loadDeviceData: file downloading: " + isFileDownloading());
      if (isFileDownloading()) {
        return;
      }
      // Set before prepareDeviceLoad and reloadDeviceData run.
      deviceLoadPending = true;
      prepareDeviceLoad();
      reloadDeviceData();
    }
  }
  
  public void loadDeviceInfo()
  {
    // Unlike loadDeviceData, this returns early when bleControl is null, and it checks the
    // download state before taking the lock.
    if ((bleControl == null) || (isFileDownloading())) {
      return;
    }
    synchronized (cachedFlag)
    {
      if (cachedFlag.booleanValue()) {
        return;
      }
      prepareDeviceLoad();
      AppLogger.debug(TAG, "loading device info now");
      bleControl.cwsLoadDeviceInfo();
    }
  }
  
  @Override
  public IBinder onBind(Intent intent)
  {
    AppLogger.debug(TAG, "onBind() entered.");
    return localBinder;
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    AppLogger.registerTag(TAG);
    AppLogger.registerTag(SLEEP_TAG);
    // When initialize fails, nothing below runs: no handlers, no binder, no receiver registration.
    if (!initialize()) {
      return;
    }
    ClingCommunicatorService.bleControl = ClingBleControl.getInstance();
    minuteDataStore = BleControlV2.getInstance();
    // Handlers built without a Looper bind to the thread running onCreate, which for a Service is
    // the main thread. All messages below are therefore handled there.
    mainHandler = new Handler();
    localBinder = new LocalBinder();
    broadcastHandler = new Handler()
    {
      @Override
      public void handleMessage(Message msg)
      {
        super.handleMessage(msg);
        Context globalContext = com.tortavia.clingsdk.common.ClingUtil.getAppContext();
        switch (msg.what)
        {
        case 1000: 
          broadcastAction("com.tortavia.cling.bleservice.ACTION_CLING_DAY_TOTAL_UPDATE");
          break;
        case 1003: 
          broadcastAction("com.tortavia.cling.bleservice.ACTION_CLING_ACTIVITY_UPDATE_RT");
          break;
        case 1004: 
          broadcastAction("com.tortavia.cling.bleservice.ACTION_CLING_STREAMING_PROGRESS");
          break;
        case 1005: 
          broadcastAction("com.tortavia.cling.bleservice.ACTION_CLING_DAILY_INFO_AVAILABLE");
          break;
        case 1001: 
          broadcastAction("com.tortavia.cling.bleservice.ACTION_CLING_SCAN_DEVICE_FOUND");
          break;
        case 1002: 
          broadcastAction("com.tortavia.cling.bleservice.ACTION_CLING_DEREGISTER");
          break;
        case 1006: 
          broadcastAction("com.tortavia.clingsdk.util.ClingConst.CLING_ACTION_DEVICE_UNBIND");
          break;
        case 1007: 
          // The failure broadcast is sent only when an app context is available.
          if (globalContext != null) {
            broadcastAction("com.tortavia.cling.bleservice.ACTION_CLING_SERVER_UNBIND_DEVICE_FAILED");
          }
          break;
        case 1008: 
          broadcastAction("com.tortavia.cling.bleservice.ACTION_CLING_MINUTE_DATA_COMMITED");
          break;
        case 1009: 
          if (ClingCommunicatorService.networkService != null) {
            ClingCommunicatorService.networkService.doMinuteDatasUpload();
          }
          break;
        case 1010: 
          if (ClingCommunicatorService.networkService != null)
          {
            AppLogger.debug(TAG, "msg_CLING_NETWORK_DAY_TOTAL_DATA_UPLOAD");
          }
          break;
        case 1011: 
          if (ClingCommunicatorService.networkService != null)
          {
            AppLogger.debug(TAG, "msg_CLING_NETWORK_SPORTS_DATA_UPLOAD");
            ClingCommunicatorService.networkService.doSportsDatasBubbleUpload();
          }
          
          break;
        case 1012: 
          AppLogger.debug(TAG, "msg_CLING_SOS_MESSAGE_RECEIVED");
          broadcastAction("com.tortavia.cling.bleservice.ACTION_CLING_SOS_MESSAGE_RECEIVED");
          break;
        case 1013: 
          // A fresh Handler on the current looper runs delayedRunnable 500 ms later.
          new Handler().postDelayed(delayedRunnable, 500L);
          break;
        case 1014: 
          AppLogger.debug(TAG, "msg_CLING_FIND_PHONE_MESSAGE_RECEIVED");
          ClingUtil.startPhoneAlert(0);
          break;
        case 1015: 
          AppLogger.debug(TAG, "msg_CLING_DISCONNECT_ALARM_MESSAGE_RECEIVED");
          ClingUtil.startPhoneAlert(60000);
          broadcastAction("com.tortavia.cling.bleservice.ACTION_CLING_ALERT_NOTIFICATION_SIGNALED_MESSAGE");
          break;
        case 1016: 
          AppLogger.debug(TAG, "msg_CLING_PACE_RUNNING_MESSAGE_RECEIVED");
          Bundle data = msg.getData();
          Intent pacerunninginfointent = new Intent("com.tortavia.cling.bleservice.ACTION_CLING_PACE_RUNNING_MESSAGE_RECEIVED");
          pacerunninginfointent.putExtra("paceInfo", data);
          sendBroadcast(pacerunninginfointent);
          break;
        case 1017: 
          AppLogger.debug(TAG, "msg_ACTION_CLING_LEAP_ALMANAC_DOWNLOADED");
          broadcastAction("com.tortavia.cling.bleservice.ACTION_CLING_LEAP_ALMANAC_DOWNLOADED");
          break;
        case 1018: 
          AppLogger.debug(TAG, "msg_ACTION_CLING_AURA_PILLREMIND_CONFIRMED");
          Bundle bd = msg.getData();
          Intent pillremindintent = new Intent("com.tortavia.cling.bleservice.ACTION_CLING_AURA_PILLREMIND_CONFIRMED");
          pillremindintent.putExtra("pillremindinfo", bd);
          
          ArrayList<String> pillremindinfostr = bd.getStringArrayList("pillremindinfo");
          for (String item : pillremindinfostr) {
            AppLogger.debug(TAG, "before sendBroadcast pillremindinfo string is " + item.toString());
          }
          sendBroadcast(pillremindintent);
          break;
        case 1019: 
          CallEnder.endCall(getApplicationContext());
          break;
        case 1020: 
          AppLogger.debug(TAG, "msg_ACTION_CLING_TEMP_ALARM");
          broadcastAction("com.tortavia.cling.bleservice.ACTION_CLING_TEMP_ALARM");
        }
      }
    };
    bindHandler = new Handler();
    // The counter is raised after each binding request, including failed ones.
    bindRetryRunnable = new Runnable()
    {
      @Override
      public void run()
      {
        AppLogger.info(TAG, "mRunnableDeviceBind run");
        requestServerBinding();
        bindRetryCount += 1;
      }
    };
    bindHandler2 = new Handler();
    // Registered last, so broadcasts arriving early find the handlers already created.
    registerReceiver(bleReceiver, buildActionFilter());
    AppLogger.debug(TAG, "onCreate() exited");
  }
  
  @Override
  public void onDestroy()
  {
    AppLogger.debug(TAG, "onDestroy() entered.");
    stopAutoConnecting();
    stopDeviceLeScan();
    // When getConnectionState reports 2 the device is disconnected. Any other state only closes
    // the connection.
    if (getConnectionState() == 2) {
      disconnectBleDevice();
    } else {
      closeConnection();
    }
    unregisterReceiver(bleReceiver);
  }
  
  @Override
  public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
  {
    // The started flag is set even when a link already exists.
    int result = super.onStartCommand(paramIntent, paramInt1, paramInt2);
    mbClingCommServiceStarted = true;
    // With a live link, neither the stored device ID is reloaded nor auto-connect attempted.
    if (isBleConnected()) {
      return result;
    }
    registeredDeviceId = LocalCache.getInstance().getRegisteredDeviceId();
    // deviceLabel changes only when a registered ID is stored.
    if (registeredDeviceId != null)
    {
      AppLogger.debug(TAG, "registeredDeviceID=" + registeredDeviceId);
      AppContext.getInstance().deviceLabel = String.format("%s %s", new Object[] { com.tortavia.clingsdk.common.ClingUtil.getClientName(), registeredDeviceId });
    }
    if (LocalCache.getInstance().isAutoConnectEnabled())
    {
      getBluetoothAddress();
      tryToConnectDevice();
    }
    return result;
  }
  
  public void performRegisteration()
  {
    AppLogger.debug(TAG, "performRegisteration() entered.");
    // This empty object is what cwsStartBinding receives in the non-user-ID binding paths.
    PERIPHERAL_STREAMING_DATA streamingData = new PERIPHERAL_STREAMING_DATA();
    if (bleControl == null) {
      return;
    }
    // Must run before the account ID is read below.
    ensureSdkUserId();
    int userId = AppContext.getInstance().getAccountId();
    AppLogger.debug(TAG, "account_id : " + userId);
    if (bleControl != null) {
      String codeKey = bleControl.cwsGetAuthTokenCodeKey();
      // Only whether the code key is null is logged; its value is masked.
      AppLogger.debug(TAG, "performRegisteration: Code_Key is: %s", new Object[] { codeKey == null ? null : "<hidden>" });
    }
    // A non-positive account ID stops here, before any binding state is read.
    if (userId <= 0) {
      return;
    }
    int peribindingstate = bleControl.cwsGetBindingState();
    // The bond account user ID is narrowed to int. All comparisons below (-1, Integer.MAX_VALUE,
    // userId) use the narrowed value.
    int dev_user_id = (int)bleControl.cwsGetBondAccountUserID();
    AppLogger.debug(TAG, "performRegistration: 80, peribindingstate=" + peribindingstate + ", dev_user_id=" + dev_user_id + ", current user id account=" + userId);
    PERIPHERAL_DEVICE_INFO_CONTEXT deviceInfo = new PERIPHERAL_DEVICE_INFO_CONTEXT();
    bleControl.cwsGetDeviceInfo(deviceInfo);
    // Auto-registration takes the device's ID only when none is stored and the device reports a
    // non-empty one.
    if ((ClingUtil.autoRegisterDeviceId) && (TextUtils.isEmpty(registeredDeviceId)) && (!TextUtils.isEmpty(deviceInfo.clingId)))
    {
      setRegisteredDeviceID(deviceInfo.clingId);
    }
    // This disconnects but does not return; the binding-state branches below still run.
    if ((deviceInfo.clingId == null) && (peribindingstate != 0) && (peribindingstate != 1))
    {
      AppLogger.debug(TAG, "performRegisteration: GetDeviceInfo clingid is null");
      disconnectBleDevice();
    }
    if (peribindingstate == 5)
    {
      AppLogger.debug(TAG, "performRegistration: 100, PERIPHERAL_BINDING_STATE_NOT_AUTHORIZED");
      // compareTo == 0 is exact string equality, so only "1.298" and "1.299" match. These return
      // after the callback without starting binding.
      if ((ClingUtil.isForceUpgradeModel()) && ((deviceInfo.softwareVersion.compareTo("1.298") == 0) || (deviceInfo.softwareVersion.compareTo("1.299") == 0)))
      {
        if (callback != null) {
          callback.onForceUpgradeBeforeReg();
        }
        return;
      }
      // User-ID binding and streaming-data binding are alternatives chosen by
      // ClingUtil.useUserIdBinding().
      if (!ClingUtil.useUserIdBinding()) {
        bleControl.cwsStartBinding(streamingData);
      } else {
        bleControl.cwsStartBindingWithUserId(userId);
      }
    }
    else if (peribindingstate == 4)
    {
      AppLogger.debug(TAG, "performRegistration: 200, PERIPHERAL_BINDING_STATE_AUTHORIZING");
    }
    else if (peribindingstate == 3)
    {
      AppLogger.debug(TAG, "performRegistration: 300, PERIPHERAL_BINDING_STATE_AUTHORIZED");
      // No registered device ID loaded: deregistration happens only for a logged-in user with a
      // positive member ID.
      if (!loadRegisteredDeviceId())
      {
        if (AppContext.getInstance().loggedIn)
        {
          UserProfileModel currentUser = AppContext.getInstance().getUserProfile();
          if ((currentUser != null) && (currentUser.mMemberId > 0))
          {
            AppLogger.debug(TAG, "This device doesn't belong to this account or has been previously deregistered, let's deregister this one more time!");
            deRegister();
            AppLogger.debug(TAG, "after deregister, mstrTriedToConnectDeviceName = " + triedToConnectDeviceName);
            if (callback != null) {
              callback.onRegistrationDeregFinished();
            }
          }
        }
      }
      else if (dev_user_id == userId)
      {
        if (callback != null) {
          callback.onPerformRegistrationEndAuthorized();
        }
      }
      else
      {
        // Bond user -1 starts binding, Integer.MAX_VALUE (the else branch) also starts binding,
        // and any other foreign user unbinds the peripheral. The first two cases return before the
        // exit log.
        if (dev_user_id != Integer.MAX_VALUE)
        {
          AppLogger.debug(TAG, "performRegistration: 400");
          if (dev_user_id == -1)
          {
            AppLogger.debug(TAG, "performRegistration: 430, start binding");
            if (ClingUtil.useUserIdBinding()) {
              bleControl.cwsStartBindingWithUserId(userId);
            } else {
              bleControl.cwsStartBinding(streamingData);
            }
          }
          else
          {
            AppLogger.debug(TAG, "performRegistration: 470, unbind peripheral");
            bleControl.cwsUnbindPeripheral();
          }
          AppLogger.debug(TAG, "performRegistration: 500");
          AppLogger.debug(TAG, "performRegistration: 550");
          return;
        }
        else
        {
          if (!ClingUtil.useUserIdBinding()) {
            bleControl.cwsStartBinding(streamingData);
          } else {
            bleControl.cwsStartBindingWithUserId(userId);
          }
        }
      }
    }
    AppLogger.debug(TAG, "performRegistration: 600, exit");
  }
  
  @Override
  void release()
  {
    stopClingSDK();
  }
  
  public void resetBle()
  {
    // Minute data is committed first, and disconnect comes last, so the commit happens while the
    // link is still up.
    commitAllMinData(3);
    stopAutoConnecting();
    setRegisteredDeviceID(null);
    stopLeScanDevice();
    setmRegDeviceInfo(null);
    disconnectBleDevice();
  }
  
  public void sendAccDataConfigDirectly()
  {
    if (bleControl != null) {
      bleControl.cwsSendAccDataConfig();
    }
  }
  
  public void sendAirInfoDirectly()
  {
    if (bleControl != null) {
      bleControl.cwsSendAirData();
    }
  }
  
  public void sendArrowDirectly()
  {
    if (bleControl != null) {
      bleControl.cwsSendArrowData();
    }
  }
  
  public void sendBloodPressureCalibrationDirectly()
  {
    // Calibration is sent only for these device kinds and only while connected; otherwise the call
    // does nothing.
    if ((bleControl != null) && ((ClingUtil.isBloodPressureDevice()) || (ClingUtil.isGoGpsDevice()) || (ClingUtil.isHealthBandDevice()) || (ClingUtil.isSmartWatchDevice()))) {
      if (isBleConnected()) {
        bleControl.cwsSendGoGPSBloodPressureCalibration();
      }
    }
  }
  
  /**
   * Does nothing when bleControl has not been set.
   */
  public void sendClingCommand(int nSubCmd, boolean bHasSubSubCmd)
  {
    if (bleControl != null) {
      bleControl.cwsSendEmptyCmd(nSubCmd, bHasSubSubCmd);
    }
  }
}
