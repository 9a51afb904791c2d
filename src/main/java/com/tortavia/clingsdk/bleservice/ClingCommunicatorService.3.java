package com.tortavia.clingsdk.bleservice;

import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.text.TextUtils;

import com.tortavia.clingsdk.database.BleControlV2;
import com.tortavia.clingsdk.util.AgeCalculator;
import com.tortavia.clingsdk.util.AppContext;
import com.tortavia.clingsdk.util.LocalCache;
import com.tortavia.clingsdk.util.AccountStore;
import com.tortavia.clingsdk.util.ClingUtil;
import com.tortavia.clingsdk.util.AppLogger;
import com.tortavia.clingsdk.util.BindingManager;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_ACCOUNT_BINDING_DATA;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_DAILY_ACTIVITY_INFO_CONTEXT;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_DEVICE_INFO_CONTEXT;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_GOGPS_ACC_DATA_SINGLE_ENTRY;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_GOGPS_UP_STREAM_HEADER_V2;
import com.tortavia.clingsdk.listener.OnBleListener;
import com.tortavia.clingsdk.model.DayTotalDataModel;
import com.tortavia.clingsdk.model.DeviceNotification;
import com.tortavia.clingsdk.model.MinuteData;
import com.tortavia.clingsdk.model.UserProfileModel;
import com.tortavia.clingsdk.network.ClingNetWorkService;
import com.tortavia.clingsdk.network.DeviceListRequester;
import com.tortavia.clingsdk.network.NetworkRequest;
import com.tortavia.clingsdk.network.NetworkResponseListener;
import com.tortavia.clingsdk.network.callback.AlmanacCallback;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * Bound Android service linking the BLE device, the local minute-data store and the network
 * service. Most of its state is static, so it is shared by every instance.
 */
public final class ClingCommunicatorService extends BaseBleService
{
    private static final String       TAG;
    private static final String SLEEP_TAG;
    private static final String ALMANAC_LOG_TAG;

    private static final int MSG_DAILY_ACTIVITY_INFO_UPDATED       = 1005;
    private static final int MSG_END_DE_REGISTER                   = 1006;

    public interface ClingCommunicatorCallback
    {
        public void onDeviceInfoAvailable(PERIPHERAL_DEVICE_INFO_CONTEXT deviceInfo);

        public void onEndRegistration(boolean autoMode, boolean solveTimeout);

        public void onPerformRegistrationEndAuthorized();

        public void onRegistrationDeregFinished();

        public void onForceUpgradeBeforeReg();

        public void onStreamingMinuteData(MinuteData rtd);

        public void onStreamingProgressUpdate();

        public void onStreamingCommitted();

        public void onFirmwareUpgradeProgress(double percentage);

        public void onFirmwareUpgradeMemoryFull();

        public void onFirmwareUpgradeFailed(final int resultCode);

        public void onFirmwareUpgradeComplete();

        public void onDeviceConnected();

        public void onDeviceDisconnected();

        public void onDeregisterDone(boolean autoMode, boolean solveTimeout);
    };

    public interface AccDataListener
    {
        public void onAccDataEntry(final PERIPHERAL_GOGPS_ACC_DATA_SINGLE_ENTRY ase);
    }

    /**
     * Static, so one registered callback receives events for all instances.
     */
    private static ClingCommunicatorCallback           callback;

    private static FileDownloadRequest                 pendingDownload;
    private boolean                                    isSyncing;


    private static BleControlV2                        minuteDataStore;

    private static boolean                             isScanning;
    private static String                              registeredDeviceId;
    private static ClingNetWorkService                 networkService;
    private static DeviceListRequester                 networkHelper;
    private static ArrayList<MinuteData>               minuteDataBuffer;
    private static ArrayList<MinuteData> minuteDataBackup;

    private boolean deregisterDone;

    private static Handler                             broadcastHandler;
    private static PERIPHERAL_DEVICE_INFO_CONTEXT      deviceInfo;
    private static PERIPHERAL_ACCOUNT_BINDING_DATA     accountBindingData;
    private static ClingBleControl                     bleControl;
    private static PERIPHERAL_GOGPS_UP_STREAM_HEADER_V2 gpsUpHeader;
    private static float                               currentDistanceKm;
    private static float                               currentKcal;
    private static long                                currentTrailTime;
    private static long                                lastDataTimestamp;
    private static float                               lastDistanceKm;

    private long lastDisconnectTime;

    private static double doubleCache;

    private static Handler bindHandler2;

    private static int                                 sdkUserId;
    private int                  retryCount                                         = 0;
    private int                   commitCount                              = 0;
    private DeviceNotification deviceNotification = null;

    private static boolean bindSucceeded;
    private static boolean deregisterSucceeded;

    private int pendingCommitCount;
    private Runnable delayedCommitTask;

    private NetworkResponseListener lostDeviceSender;

    //lost device request
    private void requestLostDevices()
    {
        AppLogger.trace(TAG);
        // Only runs when the lost-device feature is on. The reply goes to lostDeviceSender, which
        // also receives the unbind response.
        if (ClingUtil.isLostDeviceEnabled())
        {
            AppLogger.debug(TAG, "enter in get all losted devices list");
            networkHelper.requestLostDevices(lostDeviceSender);
        }
    }


    private boolean loadRegisteredDeviceId()
    {
        // The id counts as missing when null, the literal text "null", or 3 characters or fewer.
        // Only then is LocalCache consulted. Returns false only when neither source has an id.
        if ((registeredDeviceId == null) ||(registeredDeviceId.equalsIgnoreCase("null")) || (registeredDeviceId.length() <= 3))
        {
            //load registeredDeviceID from system settings.
            if (LocalCache.getInstance().hasRegisteredDeviceId())
            {
                registeredDeviceId = LocalCache.getInstance().getRegisteredDeviceId();
                return true;
            }
            else
            {
                return false;
            }
        }
        AppLogger.debug(TAG, "registeredDeviceID=" + registeredDeviceId);
        return true;
    }

    private void syncTimezone()
    {
        // The DST offset is sent to the device before the GMT offset.
        int noffset = AgeCalculator.getDstOffset();
        AppLogger.debug(TAG, "setDstOffset noffset  is " + noffset);
        bleControl.cwsSetDstOffset(noffset);
        AppLogger.debug(TAG, "diffsec: get timezone: " + AgeCalculator.getGmtOffset());
        bleControl.cwsSetGmtOffset(AgeCalculator.getGmtOffset());
    }

    private void ensureSdkUserId()
    {
        AppLogger.debug(TAG, "checkSdkUserId() ClingUtil.SDK_ENABLE  is " + ClingUtil.SDK_ENABLE);
        if (ClingUtil.SDK_ENABLE)
        {
            AppContext appCtx = AppContext.getInstance();
            UserProfileModel upm = appCtx.getUserProfile();
            AppLogger.debug(TAG, "checkSdkUserId() mnSDKUserId  is " + sdkUserId);
            if (sdkUserId <= 0)
            {
                if(ClingUtil.OFFLINE_MODE)
                {
                    // In offline mode, a missing SDK user id becomes 1000. The profile's member id
                    // is overwritten only by a positive id.
                    sdkUserId = 1000;
                }
            }
            if (sdkUserId > 0)
            {
                upm.mMemberId = sdkUserId;
            }
            AppLogger.debug(TAG, "checkSdkUserId() upm.mMemberId  is " + upm.mMemberId);
        }
    }

    private void updateDeviceInfo()
    {
        if (bleControl != null)
        {
            PERIPHERAL_DEVICE_INFO_CONTEXT di = new PERIPHERAL_DEVICE_INFO_CONTEXT();
            bleControl.cwsGetDeviceInfo(di);
            // Device info without a clingId is rejected: the link is dropped and the cached
            // deviceInfo keeps its previous value.
            if(di.clingId == null)
			{
				AppLogger.debug(TAG, "deviceInfoUpdated: GetDeviceInfo clingid is null");
                disconnectBleDevice();
                return;
			}

            // Only the low 16 bits of each clock face index are kept. For example, 0xFFFF0003
            // becomes 3, removing sign-extended high bits.
            di.clkfaceIndex0 = 0X0000FFFF&di.clkfaceIndex0;
            di.clkfaceIndex1 = 0X0000FFFF&di.clkfaceIndex1;
            di.clkfaceIndex2 = 0X0000FFFF&di.clkfaceIndex2;
            di.clkfaceIndex3 = 0X0000FFFF&di.clkfaceIndex3;

            deviceInfo = di;

            AppContext appCtx = AppContext.getInstance();
            if (appCtx != null)
            {
                PERIPHERAL_DEVICE_INFO_CONTEXT devInfo = appCtx.getDeviceInfo();
                devInfo.setDevInfo(di);

				if(!TextUtils.isEmpty(di.clingId))
				{
					ClingUtil.setClingId(di.clingId);
				}

                // The first device info after a scan pushes phone settings once. isScanning is
                // cleared first so later updates don't repeat it. This step is skipped when the
                // lost-device feature is on.
                if(!ClingUtil.isLostDeviceEnabled()&&isScanning)
                {
                    isScanning = false;
                    downloadPhoneSetting2();
                }

                if (callback != null)
                {
                    callback.onDeviceInfoAvailable(devInfo);
                }
                AppLogger.debug(TAG, "updated: " + appCtx.currentDeviceInfo.toString());
            }
        }
    }

    private void updateDailyActivityInfo()
    {
        if (bleControl != null)
        {
            PERIPHERAL_DAILY_ACTIVITY_INFO_CONTEXT dailyActInfo = new PERIPHERAL_DAILY_ACTIVITY_INFO_CONTEXT();
            bleControl.cwsGetDailyActivityInfo(dailyActInfo);
            AppContext appCtx = AppContext.getInstance();

            DayTotalDataModel dayTotalData = appCtx.getDayTotalData();
            long dayBegin = AgeCalculator.getDayStart();

            // Calories are idle plus active, and sleep is light plus REM plus sound seconds. Skin
            // temperature arrives in tenths, e.g. 365 becomes 36.5. Fields the device doesn't
            // report are carried over from the stored day total.
            DayTotalDataModel dtdm = new DayTotalDataModel(
                    dayBegin,
                    dailyActInfo.caloriesIdle + dailyActInfo.caloriesActive,
                    dailyActInfo.distance,
                    dailyActInfo.heartRate,
                    dayTotalData.mRstepTotal,
                    dailyActInfo.sleepLightSeconds + dailyActInfo.sleepRemSeconds + dailyActInfo.sleepSoundSeconds,
                    dayTotalData.mWstepTotal,
                    dailyActInfo.steps,
                    dailyActInfo.skinTempeature/10.0f,
                    dayTotalData.mWakeupTimes,
                    dayTotalData.mSleepEfficent,
                    dailyActInfo.caloriesActive,
                    dailyActInfo.caloriesIdle,
                    dayTotalData.mSportsTimeTotal,
                    dailyActInfo.acttype,
                    dailyActInfo.uv,
                    dailyActInfo.bplp,
                    dailyActInfo.bphp,
                    dailyActInfo.uv,
                    dayTotalData.mlBPtime,
                    dayTotalData.mnBPcount,
                    dayTotalData.mdWeight,
                    dayTotalData.mdBodyFat,
                    dayTotalData.mnIsmanual,
                    dayTotalData.mlTime,
                    dayTotalData.mnCount,
                    dayTotalData.msClingId,
                    dayTotalData.mBodyTemp,
                    dailyActInfo.sweatsugar,
                    ClingUtil.getSugarLevel(dailyActInfo.sweatsugar),
                    dailyActInfo.lacticacid,
                    dailyActInfo.spo2,
                    dailyActInfo.atm
            );

            appCtx.setDayTotalData(dtdm);
            AppLogger.debug(TAG, "dailyActivityInfoUpdated: %s", dtdm.toString());
            sendMessageDelayed(MSG_DAILY_ACTIVITY_INFO_UPDATED);
        }
    }

    private void applyDownloadParams()
    {
        // Does nothing unless both a pending download and bleControl are present.
        if ((bleControl != null) && (pendingDownload != null))
        {
            bleControl.updateFileDownloadParams(pendingDownload.fileName, pendingDownload.filePath, pendingDownload.data, pendingDownload.offset, pendingDownload.length);
        }
    }

    private void startAlmanacDownload()
    {
        if(networkService != null)
        {
            networkService.startDownloadAlmanac(new AlmanacCallback()
            {
                @Override
                public void onProgress(long l)
                {

                }

                @Override
                public void onFailure()
                {
                    AppLogger.debug(ALMANAC_LOG_TAG, "Almanac download failed");

                    almanacDownloading = false;
                    almanacFailed = false;
                }

                @Override
                public void onSuccess(final byte[] data)
                {
                    // A null or empty payload is ignored and produces no log.
                    if(data != null && data.length > 0)
                    {

                        AppLogger.debug(ALMANAC_LOG_TAG, "Almanac download succeeded, len " + data.length);

                        handleAlmanacData(data);
                    }
                }
            });
        }

    }

    private void downloadPhoneSetting2()
    {

        AppLogger.debug(TAG, "downloadPhoneSetting() entered.");

        // Settings are sent only when not busy; nothing is queued for later if the link is busy.
        if(!isBusy())
        {
            AppLogger.debug(TAG, "downloadPhoneSetting() setPeripheralWeatherInfo.");
            setPeripheralWeatherInfo(AppContext.getInstance().weatherInfo);
            setPeripheralUserReminderInfo();
            bleControl.cwsEnableStreamingMode(true);
            setOclockAlarm();
            setDeviceCfgCtx(false);

            // set language type, user profile and PillReminderInfo
            updateLanguageType(AppContext.getInstance().getUserProfile().mTagDeviceCFG.language);
            updateUserProfile();

            setPillReminderInfo();
        }

    }

    private void sendBindingInfo()
    {
        // An invalid binding ends registration through the callback, passing the current
        // bindSucceeded value.
        if (isValidAccountBinding(accountBindingData))
        {
            String pmac = getPeripheralMacAddress();
            AppLogger.debug(LOG_TAG, "sendBindingInfo: mRegBindingInfo.deviceID is: %s", accountBindingData.deviceID);
            AppLogger.debug(LOG_TAG, "sendBindingInfo, mstrTriedToConnectDeviceName: " + triedDeviceName + ", clingid: " + AppContext.getInstance().clingId);

            // The binding is first stored locally under the region id. The device then finishes
            // binding with the encrypted token, and the server is asked last, unless in offline
            // mode.
            BindingManager.getInstance().saveBinding(AppContext.getInstance().getRegionId(), accountBindingData.deviceID, pmac);
            AccountStore.saveDeviceId(AppContext.getInstance().getAccountInfo().mstrUserName, accountBindingData.deviceID);

            AppContext.getInstance().clingId = accountBindingData.deviceID;

            ClingUtil.setClingId(accountBindingData.deviceID);

            if (bleControl != null)
            {
                AppLogger.debug(TAG, "sendBindingInfo: Code_Key is: %s", bleControl.cwsGetAuthTokenCodeKey());
            }
            else
            {
                AppLogger.debug(TAG, "sendBindingInfo: mBleCtrl==null");
            }

            finishServerAuth(getEncryptedToken(accountBindingData, AppContext.getInstance().getRegionId()));
            setRegisteredDeviceID(accountBindingData.deviceID);

            AppLogger.debug(LOG_TAG, "sendBindingInfo 2, mstrTriedToConnectDeviceName: " + triedDeviceName + ", clingid: " + AppContext.getInstance().clingId);

            if(!ClingUtil.OFFLINE_MODE)
            {
                requestServerBinding();
            }
        }
        else
        {
            if (callback != null)
            {
                callback.onEndRegistration(bindSucceeded,false);
            }
        }
    }

    private void requestServerBinding()
    {
        AppLogger.debug(TAG, "binddevice request map: entered");

        AppLogger.debug(LOG_TAG, "bindDeviceWithServer, mstrTriedToConnectDeviceName: " + triedDeviceName + ", clingid: " + AppContext.getInstance().clingId);

        String deviceID = accountBindingData.deviceID;

        int nRegionID = AppContext.getInstance().getRegionId();

        // Falls back to the id stored for this region. If neither source has one, no server
        // request is made.
        if(TextUtils.isEmpty(deviceID))
        {
            deviceID = BindingManager.getInstance().getDeviceId(nRegionID);
        }

        if(TextUtils.isEmpty(deviceID))
        {
            return;
        }

        // clingId is filled only when empty, so an existing value is kept.
        if(TextUtils.isEmpty(AppContext.getInstance().clingId))
        {
            AppContext.getInstance().clingId = accountBindingData.deviceID;
        }

        ClingUtil.setClingId(accountBindingData.deviceID);

        String pmac = getPeripheralMacAddress();

        // Falls back to the MAC stored for this region when the live one is empty.
        if(TextUtils.isEmpty(pmac))
        {
            pmac = BindingManager.getInstance().getMacAddress(nRegionID);
        }

        bindDeviceWithServer(deviceID, accountBindingData.version, accountBindingData.token, pmac);

        AppLogger.debug(LOG_TAG, "bindDeviceWithServer exit, mstrTriedToConnectDeviceName: " + triedDeviceName + ", clingid: " + AppContext.getInstance().clingId);
    }

    private void unbindDeviceWithServer()
    {

        if(!ClingUtil.SKIP_SERVER_UNBIND)
        {
            if (networkService != null)
            {
                // Both flags are reset before the request, so the response starts from a not-done
                // state.
                deregisterSucceeded = false;
                deregisterDone = false;

                try
                {
                    AppLogger.debug(TAG, "unbinding device with server");

                    Map<String, Object> paramMaps = new HashMap<String, Object>();

                    ensureSdkUserId();

                    paramMaps.put("userid", String.format("%d", AppContext.getInstance().getUserProfile().mMemberId));

                    int type = ClingUtil.getDeviceType();

                    // Device types 12 to 16 inclusive are sent as "heart"; every other type is
                    // sent as "cling".
                    final String deviceType = (type >= 12 && type <= 16)? "heart":"cling";

                    paramMaps.put("type", deviceType);

                    String sParam = "";

                    if(getmRegDeviceInfo() == null)
                    {
                        AppLogger.debug(TAG, "unbinding device with server getmRegDeviceInfo()==null");
                    }else
                    {
                        AppLogger.debug(TAG, "unbinding device with server getmRegDeviceInfo()!=null");
                    }

                    // param stays an empty string when there is no registered device info or its
                    // clingId is empty.
                    if(getmRegDeviceInfo() != null && !TextUtils.isEmpty(getmRegDeviceInfo().clingId))
                    {
                        sParam = getmRegDeviceInfo().clingId;
                    }

                    paramMaps.put("param", sParam);

                    NetworkRequest req = new NetworkRequest("unbindDevice", paramMaps, lostDeviceSender);

                    networkService.addRequest(req);

                    // After a successful enqueue the method returns here. Message 1007 is posted
                    // only when networkService is null or building the request throws.
                    return;
                }

                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

            sendMessageDelayed(1007);
        }
    }

    private void finishDeregistration()
    {
        // Order matters: the device type and bound info are reset before deRegister, and the
        // region binding is removed before MSG_END_DE_REGISTER is posted.
        ClingUtil.setDeviceType(0);

        AppContext.getInstance().boundDeviceInfo = null;

        deRegister();

        AppContext.getInstance().getUserProfile().updateHealthBits();

        int nRegionID = AppContext.getInstance().getRegionId();
        BindingManager.getInstance().removeBinding(nRegionID);

        sendMessageDelayed(MSG_END_DE_REGISTER);
    }



    private void runSleepAlgorithm()
    {
        try
        {
            long tsNow =  AgeCalculator.getNowSeconds();

            if((tsNow - lastDisconnectTime >= -1))
            {
                lastDisconnectTime = tsNow;

                if(bleControl == null)
                {
                    return;
                }

                // Returns before any store access while the flag is set; lastDisconnectTime has
                // already been updated above.
                if(isSyncing)
                {
                    return;
                }

                BleControlV2 storemgr = BleControlV2.getInstance();

                long tsLastCalculated = LocalCache.getInstance().getLastCalculatedTime();

                AppLogger.debug(SLEEP_TAG, "SLEEP: last saved calculated time: %s", AgeCalculator.formatTime(tsLastCalculated));

                //日期只处理前一天
                long tsStartDay = tsLastCalculated - 24 * 60 * 60 ;

                long nowts = AgeCalculator.getNowSeconds();

                // A saved time at or before this fixed cutoff counts as never calculated; the
                // range then falls back to the last 24 hours.
                if(tsStartDay <= 1388505600L)
                {
                    tsStartDay = nowts - 24 * 60 * 60 * 1;
                }

                // The range is clamped to the timestamps actually held by the store, so no window
                // asks for minutes outside it.
                if(tsStartDay < storemgr.getMinTimestamp())
                {
                    tsStartDay = storemgr.getMinTimestamp();
                }

                long tsMax = nowts;

                if(tsMax > storemgr.getMaxTimestamp())
                {
                    tsMax = storemgr.getMaxTimestamp();
                }

                AppLogger.debug(SLEEP_TAG, "sleep alg: %s, %s", AgeCalculator.formatDay(tsStartDay), AgeCalculator.formatDay(tsMax));

                // Nothing is computed when the start is still at or before the cutoff, or when it
                // is not before tsMax, e.g. an empty store.
                if(tsStartDay <= 1388505600L || (tsStartDay - 0) >= tsMax)
                {
                    return;
                }

                // process the minute data in windows of one and a half days
                for(long nowday = tsStartDay;nowday < tsMax;nowday += 24 * 60 * 60 * 1.5)
                {
                    long tsCurrentStart = (nowday - 0 );
                    long tsCurrentEnd = nowday + (long) (60 * 60 * 24 * 1.5);

                    ArrayList<MinuteData> list = storemgr.queryMinuteData(tsCurrentStart, tsCurrentEnd, false);

                    if(list != null && list.size() > 0)
                    {
                        int nTotalSize = list.size();
                        {
                            int[] steparray = new int[nTotalSize];
                            int[] activity_data = new int[nTotalSize];
                            int[] acttyperayy = new int[nTotalSize];
                            int[] hrarray = new int[nTotalSize];
                            int[] sleeparrayresult = new int[nTotalSize];

                            AppLogger.debug(TAG, "sleep alg start from: %s, nTotalSize:%d", AgeCalculator.formatTime(nowday), nTotalSize);

                            for (int i = 0; i < nTotalSize; ++i) {
                                MinuteData mindata = list.get(i);

                                // Bit 15 is cleared before the sleep algorithm sees the value. For
                                // example, 0x8005 becomes 0x0005, while values below 0x8000 pass
                                // through unchanged.
                                activity_data[i] = mindata.activity_data & (~(0x01 << 15));
                                steparray[i] = mindata.wSteps;
                                hrarray[i] = mindata.heartRate;

                                // these devices report wear state instead of a heart rate
                                if(ClingUtil.isSeries7000Device() || ClingUtil.isSeries8000Device() || ClingUtil.isSeries8000VariantDevice())
                                {
                                    AppLogger.debug(SLEEP_TAG, "mindata.skin_touch: %d,mindata.isWear:%d",mindata.skin_touch, mindata.isWear);

                                    if(mindata.skin_touch > 0)
                                    {
                                        hrarray[i] = 71 + (new Random()).nextInt(9);
                                    }
                                    else
                                    {
                                        hrarray[i] = 0;
                                    }
                                }
                                acttyperayy[i] = mindata.acttype;
                            }

                            boolean enableHR = false;

                            if(!ClingUtil.isLostDeviceEnabled() && !ClingUtil.isHeartRateUnsupported())
                            {
                                enableHR = true;
                            }

                            clingSleepAlg(activity_data, steparray, acttyperayy, hrarray, enableHR, sleeparrayresult, nTotalSize);

                            for(int i = 0;i < nTotalSize;++ i)
                            {
                                MinuteData mindata = list.get(i);

                                // A minute is rewritten only if it is at or after the last
                                // calculated time. Before 07:00 (day start plus 25200 s), every
                                // minute in the window is rewritten. For example, a run at 06:30
                                // recomputes the whole window, so last night's sleep is redone
                                // once the morning data exists.
                                boolean needupdate = mindata.minuteTimeStamp >= tsLastCalculated || tsNow <= (AgeCalculator.getDayStart() + 60 * 60 * 7);

                                if(needupdate)
                                {
                                    // Algorithm results of 4 and above collapse to state 1 with no
                                    // sleep seconds. States 2 and 3 are kept and count as 60 sleep
                                    // seconds each. States 0 and 1 count zero seconds.
                                    if (sleeparrayresult[i] >= 4)
                                    {

                                        mindata.sleepState = 1;
                                        mindata.sleepSecond = 0;
                                    } else
                                    {
                                        mindata.sleepState = sleeparrayresult[i];
                                        //to make sure the correct display.
                                        if(sleeparrayresult[i] >= 2)
                                        {
                                            mindata.sleepSecond = 1 * 60;
                                        }
                                        else
                                        {
                                            mindata.sleepSecond = 0;
                                        }
                                    }
                                }
                            }
                        }

                        storemgr.updateMinuteData(list);

                        // Progress is saved as the start of the window just processed. The next
                        // run therefore restarts one day before that point.
                        LocalCache.getInstance().setLastCalculatedTime(tsCurrentStart);
                        LocalCache.getInstance().setLastSyncedMinuteTime(tsCurrentStart);
                    }

                    // While this stays set, later calls return at the isSyncing check above
                    // without running the algorithm.
                    isSyncing = true;

                    list.clear();
                }
            }
        }
        catch (Exception e)
        {

        }
    }

    private boolean hasPendingMinuteData()
    {
        if(minuteDataBackup != null)
        {
            int size = minuteDataBackup.size();
        }

        return true;
    }

    private long findMinTimestamp(ArrayList<MinuteData> minList) {
        // Starting at now means an empty or null list yields the current time, and entries later
        // than now never raise it.
        long mints = AgeCalculator.getNowSeconds();

        if(minList != null && minList.size() > 0)
        {
            for(MinuteData mindata:minList)
            {
                if(mints > mindata.minuteTimeStamp)
                {
                    mints = mindata.minuteTimeStamp;
                }
            }
        }

        return mints;
    }

    private long findMaxTimestamp(ArrayList<MinuteData> minList)
    {
        // Starting at 0 means an empty or null list yields 0.
        long maxts = 0;

        if(minList != null && minList.size() > 0)
        {
            for(MinuteData mindata:minList)
            {
                if(maxts < mindata.minuteTimeStamp)
                {
                    maxts = mindata.minuteTimeStamp;
                }
            }
        }
        
        return maxts;
    }

    /**
     * Uses the static bleControl. Results are written into sleepDataResultArray, and every array
     * is expected to hold rangeTotal entries.
     */
    public static void clingSleepAlg(int[] hmsArray,int[] stepArray,int[] actypearray,int[] hrarray,boolean enableHR,int[] sleepDataResultArray,int rangeTotal)
    {
        AppLogger.debug(TAG, "calling sleep alg: " + rangeTotal);

        bleControl.cwsSleepAlg(hmsArray, stepArray, actypearray, hrarray, enableHR, sleepDataResultArray, rangeTotal);

    }

    private void saveLastSyncTime(long timestamp)
    {
        LocalCache.getInstance().setLastSyncTime(timestamp);
    }

    private void broadcastAction(String action) {
        sendBroadcast(new Intent(action));
    }

    private void finishServerAuth(String token)
    {
        AppLogger.debug(TAG, String.format("serverAuthResponse(), token=[%s]", token));

        if (bleControl != null)
        {
            bleControl.cwsFinishBinding(token);
        }
    }

    /**
     * Posts to broadcastHandler at once; no delay is applied.
     */
    private void sendMessageDelayed(int msgWhat) {
        broadcastHandler.sendEmptyMessage(msgWhat);
    }

    private void commitFailedMinuteData(int maxRetries)
    {
        if (minuteDataBuffer != null && minuteDataBuffer.size() > 0)
        {
            AppLogger.debug(TAG, "datadbg: commitFailedMinData %d.", minuteDataBuffer.size());

            Intent intent = new Intent("com.tortavia.cling.bleservice.ACTION_CLING_MINUTE_DATA_DBG");
            intent.putExtra("key.com.tortavia.cling.bleservice.KEY_FOR_ACTION_CLING_MINUTE_DATA_DBG_DATA_SIZE", minuteDataBuffer.size());
            sendBroadcast(intent);

            boolean saved = false;
            int tries = 0;

            // saveMinuteData is attempted maxRetries + 1 times at most. For example, 2 gives 3
            // attempts, and 0 or a negative value gives 1.
            while (!saved)
            {
                saved = minuteDataStore.saveMinuteData(minuteDataBuffer);
                if (++tries > maxRetries)
                {
                    break;
                }
            }

            if (saved)
            {
                // The minimum is taken before clear(). On failure the buffer is kept intact, so a
                // later call can try the same minutes again.
                long mints = findMinTimestamp(minuteDataBuffer);
                minuteDataBuffer.clear();
                LocalCache.getInstance().setLastCalculatedTime(mints);
                LocalCache.getInstance().setLastSyncedMinuteTime(mints);
            }
        }
    }

    private void commitMinuteDataWithRetry(int retries)
    {
        commitAllMinData(retries);

        if (retries > 0 && !hasPendingMinuteData())
        {
            // The remaining count is stored for delayedCommitTask, which runs on bindHandler2
            // after 5000 ms.
            pendingCommitCount = retries - 1;
            bindHandler2.postDelayed(delayedCommitTask, 5000L);
        }
    }

    public static interface CoordinateFormatter{
        String resolveAddress(double longitude, double latitude);
    }

    /**
     * Lets bound clients reach this service instance directly.
     */
    public class LocalBinder extends Binder {
        public ClingCommunicatorService getService() {
            return ClingCommunicatorService.this;
        }
    }

    /**
     * Maps the workout type to a series code. The base is chosen in this order: 5000, 7000, 8000
     * (including the variant), 6000, else 4000. Types 0, 2 and unknown add 0, type 10 adds 1, type
     * 1 adds 2, and types 3 to 7 add their own value. For example, type 10 on a 7000-series device
     * gives 7001. Types 8 and 9 fall to the default.
     */
    public int ClingSportTypeConversion()
    {
        switch (gpsUpHeader.workoutType)
        {
            case 0:
            case 2:
                return ClingUtil.isSeries5000Device()?5000:(ClingUtil.isSeries7000Device()?7000:((ClingUtil.isSeries8000Device() || ClingUtil.isSeries8000VariantDevice())?8000:(ClingUtil.isSeries6000Device()?6000:4000)));
            case 10:
                return ClingUtil.isSeries5000Device()?5001:(ClingUtil.isSeries7000Device()?7001:((ClingUtil.isSeries8000Device() || ClingUtil.isSeries8000VariantDevice())?8001:(ClingUtil.isSeries6000Device()?6001:4001)));
            case 1:
                return ClingUtil.isSeries5000Device()?5002:(ClingUtil.isSeries7000Device()?7002:((ClingUtil.isSeries8000Device() || ClingUtil.isSeries8000VariantDevice())?8002:(ClingUtil.isSeries6000Device()?6002:4002)));
            case 3:
                return ClingUtil.isSeries5000Device()?5003:(ClingUtil.isSeries7000Device()?7003:((ClingUtil.isSeries8000Device() || ClingUtil.isSeries8000VariantDevice())?8003:(ClingUtil.isSeries6000Device()?6003:4003)));
            case 4:
                return ClingUtil.isSeries5000Device()?5004:(ClingUtil.isSeries7000Device()?7004:((ClingUtil.isSeries8000Device() || ClingUtil.isSeries8000VariantDevice())?8004:(ClingUtil.isSeries6000Device()?6004:4004)));
            case 5:
                return ClingUtil.isSeries5000Device()?5005:(ClingUtil.isSeries7000Device()?7005:((ClingUtil.isSeries8000Device() || ClingUtil.isSeries8000VariantDevice())?8005:(ClingUtil.isSeries6000Device()?6005:4005)));
            case 6:
                return ClingUtil.isSeries5000Device()?5006:(ClingUtil.isSeries7000Device()?7006:((ClingUtil.isSeries8000Device() || ClingUtil.isSeries8000VariantDevice())?8006:(ClingUtil.isSeries6000Device()?6006:4006)));
            case 7:
                return ClingUtil.isSeries5000Device()?5007:(ClingUtil.isSeries7000Device()?7007:((ClingUtil.isSeries8000Device() || ClingUtil.isSeries8000VariantDevice())?8007:(ClingUtil.isSeries6000Device()?6007:4007)));
            default:
                return ClingUtil.isSeries5000Device()?5000:(ClingUtil.isSeries7000Device()?7000:((ClingUtil.isSeries8000Device() || ClingUtil.isSeries8000VariantDevice())?8000:(ClingUtil.isSeries6000Device()?6000:4000)));
        }
    }

    /**
     * On a peak device, types 0 and 2 to 17 map to 9000 plus the type. Type 1, unknown types and
     * every non-peak device map to 9001.
     */
    public int PeakSportTypeConversion()
    {
        switch (gpsUpHeader.workoutType)
        {
            case 0:
            {
                return ClingUtil.isPeakDevice()?9000:9001;
            }
            case 1:
            {
                return !ClingUtil.isPeakDevice()?9001:9001;
            }
            case 2:
            {
                return ClingUtil.isPeakDevice()?9002:9001;
            }
            case 3:
            {
                return ClingUtil.isPeakDevice()?9003:9001;
            }
            case 4:
            {
                return ClingUtil.isPeakDevice()?9004:9001;
            }
            case 5:
            {
                return ClingUtil.isPeakDevice()?9005:9001;
            }
            case 6:
            {
                return ClingUtil.isPeakDevice()?9006:9001;
            }
            case 7:
            {
                return ClingUtil.isPeakDevice()?9007:9001;
            }
            case 8:
            {
                return ClingUtil.isPeakDevice()?9008:9001;
            }
            case 9:
            {
                return ClingUtil.isPeakDevice()?9009:9001;
            }
            case 10:
            {
                return ClingUtil.isPeakDevice()?9010:9001;
            }
            case 11:
            {
                return ClingUtil.isPeakDevice()?9011:9001;
            }
            case 12:
            {
                return ClingUtil.isPeakDevice()?9012:9001;
            }
            case 13:
            {
                return ClingUtil.isPeakDevice()?9013:9001;
            }
            case 14:
            {
                return ClingUtil.isPeakDevice()?9014:9001;
            }
            case 15:
            {
                return ClingUtil.isPeakDevice()?9015:9001;
            }
            case 16:
            {
                return ClingUtil.isPeakDevice()?9016:9001;
            }
            case 17:
            {
                return ClingUtil.isPeakDevice()?9017:9001;
            }
            default:
            {
                return 9001;
            }
        }
    }

    /**
     * Holds the arguments later passed to updateFileDownloadParams by applyDownloadParams.
     */
    private class FileDownloadRequest {
        byte[] data;
        int offset;
        int length;
        String fileName;
        String filePath;
        OnBleListener.OnBleFildDownloadListener listener;
    };
}
