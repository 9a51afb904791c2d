package com.tortavia.clingsdk.bleservice;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Handler;

import com.tortavia.clingsdk.database.DatabaseHelper;
import com.tortavia.clingsdk.database.dao.GpsBlockDao;
import com.tortavia.clingsdk.database.dao.TrailRecordDao;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_ACCOUNT_BINDING_DATA;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_DEVICE_INFO_CONTEXT;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_GOGPS_ACC_DATA_SINGLE_ENTRY;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_GOGPS_UPSTREAMDATA;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_GOGPS_UP_STREAM_HEADER_V2;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_GOGPS_UP_STREAM_TRACK_INFO_V2;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_STREAMING_DATA;
import com.tortavia.clingsdk.listener.OnBleListener;
import com.tortavia.clingsdk.listener.OnGetGPSProcessListener;
import com.tortavia.clingsdk.model.ClingCallSmsModel;
import com.tortavia.clingsdk.model.ClingFoundDeviceModel;
import com.tortavia.clingsdk.model.ClingLostedDeviceModel;
import com.tortavia.clingsdk.model.DeviceNotification;
import com.tortavia.clingsdk.model.MinuteData;
import com.tortavia.clingsdk.network.DeviceListRequester;
import com.tortavia.clingsdk.network.NetworkResponseListener;
import com.tortavia.clingsdk.systembroadcast.CallSmsParser;
import com.tortavia.clingsdk.systembroadcast.ClingSystemBroadcastService;
import com.tortavia.clingsdk.util.AgeCalculator;
import com.tortavia.clingsdk.util.AppContext;
import com.tortavia.clingsdk.util.ClingLog;
import com.tortavia.clingsdk.util.ClingUtil;
import com.tortavia.clingsdk.util.LocalCache;
import com.tortavia.clingsdk.util.LostDeviceManager;
import com.tortavia.clingsdk.util.TokenCodec;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

/**
 * A BLE service that turns phone broadcasts into band notifications, streams minute data and
 * handles GPS and file downloads. Most of its state is static, so it is shared by every instance.
 */
public final class ClingCommunicatorService extends BaseBleService {

    public interface ClingCommunicatorCallback {
        public void onDeviceConnected();

        public void onDeviceDisconnected();

        public void onDeviceInfoAvailable(PERIPHERAL_DEVICE_INFO_CONTEXT deviceInfo);

        public void onForceUpgradeBeforeReg();

        public void onPerformRegistrationEndAuthorized();

        public void onFirmwareUpgradeMemoryFull();

        public void onFirmwareUpgradeFailed(int errorCode);

        public void onFirmwareUpgradeProgress(double progress);

        public void onFirmwareUpgradeComplete();

        public void onStreamingProgressUpdate();

        public void onStreamingCommitted();

        public void onStreamingMinuteData(final MinuteData minDataEntry);

        public void onEndRegistration(boolean success, boolean isRegistering);

        public void onDeregisterDone(boolean suc_, boolean isRegistering);

        public void onRegistrationDeregFinished();
    }

    public interface AccDataListener {
        public void onAccDataEntry(PERIPHERAL_GOGPS_ACC_DATA_SINGLE_ENTRY accEntry);
    }

    public interface CoordinateFormatter {
        public String resolveAddress(double lat, double lon);
    }

    /**
     * Returns the enclosing service. This works only for clients bound in the same process.
     */
    public class LocalBinder extends Binder {
        public ClingCommunicatorService getService() {
            return ClingCommunicatorService.this;
        }
    }

    private static final String TAG;
    private final static String ALMANAC_LOG_TAG;

    private static Handler broadcastHandler;
    private static ClingBleControl bleControl;
    private static ClingCommunicatorCallback callback;
    private static OnBleListener.OnBleFildDownloadListener fileDownloadListener;

    private static PERIPHERAL_DEVICE_INFO_CONTEXT deviceInfo;
    private static DeviceListRequester networkHelper; // used to report found lost devices
    private static boolean deviceConnected;
    private static boolean activitiesCommitting; // guards commitActivities() against re-entry
    private static int downloadBlockCount;
    private static long gpsLastTimestamp;
    private static double gpsLongitude;
    private static boolean gpsTrackExists;
    private static PERIPHERAL_GOGPS_UP_STREAM_HEADER_V2 gpsUpHeader;
    private static int gpsBlockIndex;
    private static boolean gpsHeaderChanged; // detect trail change
    private static double almanacProgress;
    private static OnGetGPSProcessListener gpsProcessListener;
    private static FileDownloadRequest pendingDownload;

    private static double gpsLatitude;

    private static long lastDataTimestamp;
    private static long lastUpdateTimestamp;
    private static int streamingState;

    private static int incomingCallCount;
    private static int missedCallCount;

    private static ArrayList<MinuteData> minuteDataBackup;

    /**
     * onReceive2() acts only on actions registered here. The two literal actions must match the
     * strings compared there exactly.
     */
    protected static IntentFilter buildActionFilter() {
        final IntentFilter i = new IntentFilter();
        i.addAction(ClingSystemBroadcastService.ACTION_CLING_SN_MSG_SMS);
        i.addAction(ClingSystemBroadcastService.ACTION_CLING_SN_MSG_INCOMING_CALL);
        i.addAction(ClingSystemBroadcastService.ACTION_CLING_SN_MSG_MISSED_CALL);
        i.addAction(ClingSystemBroadcastService.ACTION_CLING_SN_MSG_INCOMING_CALL_OFFHOOK);
        i.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        i.addAction(ClingSystemBroadcastService.ACTION_CLING_SN_MSG_VOICE_MAIL);
        i.addAction(ClingSystemBroadcastService.ACTION_CLING_SN_MSG_CALENDAR);
        i.addAction(ClingSystemBroadcastService.ACTION_CLING_SN_MSG_EMAIL);
        i.addAction(ClingSystemBroadcastService.ACTION_CLING_SN_MSG_NEWS);
        i.addAction(ClingSystemBroadcastService.ACTION_CLING_SN_MSG_FITNESS_HEALTH);
        i.addAction(ClingSystemBroadcastService.ACTION_CLING_SN_MSG_BUSSNESS_FINANCE);
        i.addAction(ClingSystemBroadcastService.ACTION_CLING_SN_MSG_LOCATION);
        i.addAction(ClingSystemBroadcastService.ACTION_CLING_SN_MSG_ENTERTAINMENT);
        i.addAction("com.tortavia.cling.bleservice.ACTION_CLING_APP_IS_BACK_FROM_BACKGOUND");
        i.addAction("com.tortavia.cling.clingsdk.util.ClingConst.ACTION_NOTIFICATION_RING_TONE_END");
        return i;
    }

    private DeviceNotification deviceNotification = null;

    private long lastActivityTime = 0;

    private final long startTime;
    private NetworkResponseListener lostDeviceSender;
    final int maxPeriod;

    private boolean isSyncing;


    /**
     * With binding data, the token is encoded using the key from bleControl, which must then be
     * non-null. Without binding data, a fixed fallback string is returned.
     */
    private String getEncryptedToken(final PERIPHERAL_ACCOUNT_BINDING_DATA bindingData, int pos) {
        if (bindingData != null) {
            return TokenCodec.encode(bleControl.cwsGetAuthTokenCodeKey(), bindingData.token, pos);
        }

        return "HICLINGTOKEN,HICLINGSDK";
    }

    /**
     * Returns null when the epoch is too old, when forceUpdate is set, or when min <= 0. Otherwise
     * it returns exactly min entries, one per minute.
     */
    private ArrayList<MinuteData> processStreamingData(final PERIPHERAL_STREAMING_DATA streamingData, boolean forceUpdate, int min) {

        ArrayList<MinuteData> dataList = null;
        // Clearing this flag re-arms commitActivities() for the next commit. It runs on every
        // packet, including packets rejected by the epoch check below.
        activitiesCommitting = false;

        if (streamingData.epoch < 1388505600) {
            // earliest accepted epoch: 2014-01-01 00:00 (UTC+8)
            return dataList;
        }

        isSyncing = false;
        // Sleep states 2, 3 and 4 count the whole minute as sleep (60 s). Every other state counts
        // as 0.
        if (streamingData.sleepState == 2 || streamingData.sleepState == 3 || streamingData.sleepState == 4) {
            streamingData.sleepSeconds = 60;
        } else {
            streamingData.sleepSeconds = 0;
        }

        // These adjustments run before applyStreamingData() and before any MinuteData is built, so
        // both see the adjusted values.
        zeroSensitiveVitals(streamingData);
        scaleDistance(streamingData);
        applyStreamingData(streamingData);


        // A forced update posts a delayed message and builds no minute list.
        if (forceUpdate) {
            sendMessageDelayed(1003);

        } else {
            if (min > 0) {

                final ArrayList<Long> minuteTimeStampList = AppContext.getInstance().getMinuteTimeStampList();

                dataList = new ArrayList<MinuteData>();

                final LocalCache cacheMgr = LocalCache.getInstance();
                boolean custDisplay = false;
                boolean custDisplayL = true;
                // Each pass builds a MinuteData from the current epoch and then advances the epoch
                // by 60 s, so the caller's streamingData is changed. For example, an epoch E with
                // min = 3 gives three entries and leaves the epoch at E + 180.
                for (int i = 0; i < min; i++) {
                    final MinuteData minData = new MinuteData(streamingData);
                    ClingLog.d(TAG, "getMinuteDataList is " + minData.toString());
                    dataList.add(minData);

                    minuteTimeStampList.add(minData.minuteTimeStamp);
                    // Within one entry, sweat sugar is checked after lactic acid and wins. Across
                    // entries, the last entry with either value decides the flag. If no entry has
                    // either value, the cached display setting is not touched.
                    if (minData.lacticacid > .0f) {
                        custDisplayL = false;
                        custDisplay = true;
                    }
                    if (minData.sweatsugar > .0f) {
                        custDisplayL = true;
                        custDisplay = true;
                    }
                    // The first entry's timestamp is stored as both the first-minute timestamp and
                    // the sync start.
                    if (i == 0) {
                        cacheMgr.setFirstMinuteTimestamp(minData.minuteTimeStamp);
                        cacheMgr.setSyncStartTimestamp(minData.minuteTimeStamp);
                    }
                    streamingData.epoch += 60;
                    if (callback != null) {
                        callback.onStreamingMinuteData(minData);
                    }
                }
                if (custDisplay) {
                    cacheMgr.setSweatSugarDisplay(custDisplayL);
                }
                // get(0) is reachable only when min > 0, so the list has at least one entry.
                ClingLog.d(TAG, "new min(" + dataList.size() + "): " + dataList.get(0).toTableString());

            } else {
                ClingLog.d(TAG, "jresActivityUpdated() getMinuteDataList entries: " + min);

            }
        }

        return dataList;
    }

    /**
     * The end time is start + elapsed. For example, start 1000 with 600 s elapsed ends at 1600.
     * The sport type comes from the conversion that matches the device.
     */
    private void recordSportActivity(long startTs, long timeElapsed, float meters, float kCals) {
        if (ClingUtil.isPeakDevice())
        {
            TrailRecordDao.getInstance().saveTrailRecord(PeakSportTypeConversion(),
                    startTs, startTs + timeElapsed, timeElapsed, meters, kCals, 0, 0);
        }else
        {
            TrailRecordDao.getInstance().saveTrailRecord(ClingSportTypeConversion(),
                    startTs, startTs + timeElapsed, timeElapsed, meters, kCals, 0, 0);
        }
    }

    /**
     * Synchronized on the instance, so broadcasts are handled one at a time. The resolved
     * deviceNotification must be non-null, because its fields are read before any branch runs.
     */
    private synchronized void onReceive2(final Context context, final Intent intent) {
        String action = null;

        ClingLog.d(TAG, "onReceive is in");

        action = intent.getAction();

        if (bleControl == null)
            return;

        // The instance setting wins. The shared app property is used only when the instance has
        // none.
        DeviceNotification deviceNotification = this.deviceNotification;
        if (deviceNotification == null) {
            deviceNotification = AppContext.getInstance().getProperty().mTagDevicePush;
        }

        ClingLog.d(
                TAG,
                "device cfg(smart notice): incoming=%d, sms=%d, missed=%d",
                deviceNotification.incomingcall,
                deviceNotification.social,
                deviceNotification.missedcall);

        if (ClingSystemBroadcastService.ACTION_CLING_SN_MSG_SMS.equals(action)) {

            ClingLog.d(TAG, "Got SMS");

            // A notification that arrives while busy is dropped, not queued.
            if (bleControl == null || isBusy()) {
                return;
            }

            if (deviceNotification.social != 0) {

                final ClingCallSmsModel ccsm = CallSmsParser.parse(intent);
                // type 4: SMS
                if (ClingUtil.isNotificationContentSupported() && ccsm != null && ccsm.mnType == 4
                        && ccsm.mstrNameOrPhoneNo != null) {
                    try {
                        ClingLog.d(TAG, "ccsm.mstrNameOrPhoneNo length is " + ccsm.mstrNameOrPhoneNo.getBytes("UTF-8").length);
                        // On Peak devices the name is cut to 25 UTF-8 bytes by byte count, not by
                        // character count. UTF-8 is a required charset on Java, so the catch only
                        // logs.
                        if (ClingUtil.isPeakDevice() && ccsm.mstrNameOrPhoneNo.getBytes("UTF-8").length > 25) {
                            ClingLog.d(TAG, "limit length is in");
                            ccsm.mstrNameOrPhoneNo = ClingUtil.truncateUtf8(ccsm.mstrNameOrPhoneNo, 25);
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    ClingLog.d(TAG, "ccsm.mstrNameOrPhoneNo is " + ccsm.mstrNameOrPhoneNo);
                    bleControl.cwsTrySmartNotificationWithContent(true, 0, 4, 1, ccsm.mstrNameOrPhoneNo, ccsm.mstrText);
                    // The cached call/SMS model is cleared once its content has been sent.
                    AppContext.getInstance().setCallSmsModel((ClingCallSmsModel) null);
                    ClingLog.d(TAG, "set SNS notification with content");
                } else {
                    bleControl.cwsTrySmartNotification(true, 0, 4, 1);
                    ClingLog.d(TAG, "set SNS notification");
                }
            }

        } else if (ClingSystemBroadcastService.ACTION_CLING_SN_MSG_INCOMING_CALL.equals(action)) {

            ClingLog.d(TAG, "Got INCOMING_CALL");

            // Only the incoming-call branch also requires an active BLE connection.
            if (bleControl == null || isBusy() || !isBleConnected()) {
                return;
            }

            if (deviceNotification.incomingcall != 0) {
                // The count goes up before parsing, so it also rises when the parsed content is
                // unusable and nothing is sent.
                incomingCallCount++;

                if (ClingUtil.isNotificationContentSupported()) {

                    ClingCallSmsModel ccsm = CallSmsParser.parse(intent);
                    // type 1: incoming call
                    if (ccsm != null && ccsm.mnType == 1) {

                        if (ccsm.mstrNameOrPhoneNo != null) {

                            bleControl.cwsTrySmartNotificationWithContent(true,
                                    0, 1, incomingCallCount, ccsm.mstrNameOrPhoneNo, ccsm.mstrText);

                            AppContext.getInstance().setCallSmsModel((ClingCallSmsModel) null);

                            ClingUtil.logEvent(3, "incoming call");

                            ClingLog.d(TAG, "set incoming call notification(band): " + ccsm.mstrNameOrPhoneNo);
                        }

                    }

                } else {
                    bleControl.cwsTrySmartNotification(true, 0, 1, incomingCallCount);

                    ClingLog.d(TAG, "set incoming call notification");
                }

            }

        } else if (ClingSystemBroadcastService.ACTION_CLING_SN_MSG_INCOMING_CALL_OFFHOOK.equals(action)) {

            ClingLog.d(TAG, "Got incoming call offhook");

            if (bleControl == null || isBusy()) {
                return;
            }
            if (deviceNotification.incomingcall != 0) {
                // The counter never drops below zero. The delete is sent only when the counter was
                // positive before this decrement. For example, 1 becomes 0 and the delete is sent,
                // while 0 becomes -1, is reset to 0, and nothing is sent.
                incomingCallCount--;
                if (incomingCallCount < 0) {
                    incomingCallCount = 0;
                } else {
                    ClingLog.d(TAG, "sdk deleting incoming call...");
                    bleControl.cwsTrySmartNotification(true, 1, 1, 0);

                }

            }
        } else if (ClingSystemBroadcastService.ACTION_CLING_SN_MSG_MISSED_CALL.equals(action)) {

            ClingLog.d(TAG, "Got MISSED_CALL");
            if (bleControl == null || isBusy()) {
                return;
            }

            if (deviceNotification.incomingcall != 0) {
                // Unlike off-hook, a missed call always sends the delete, even when the counter
                // was already zero.
                incomingCallCount--;
                if (incomingCallCount < 0) {
                    incomingCallCount = 0;
                }

                bleControl.cwsTrySmartNotification(true, 1, 1, 0);
                ClingLog.d(TAG, "delete incoming call notification");

            }

            if (deviceNotification.missedcall != 0) {
                // Nothing in this class decrements this counter. It grows with each missed call
                // and is sent as the count.
                missedCallCount++;

                if (ClingUtil.isNotificationContentSupported()) {
                    final ClingCallSmsModel ccsm = CallSmsParser.parse(intent);

                    // type 2: missed call
                    if (ccsm != null && ccsm.mnType == 2) {

                        if (ccsm.mstrNameOrPhoneNo != null) {
                            bleControl.cwsTrySmartNotificationWithContent(true,
                                    0, 2, missedCallCount, ccsm.mstrNameOrPhoneNo, ccsm.mstrText);

                            ClingLog.d(TAG, "set missed call notification(band): " + ccsm.mstrNameOrPhoneNo);

                            AppContext.getInstance().setCallSmsModel((ClingCallSmsModel) null);
                        }
                    }

                } else {
                    bleControl.cwsTrySmartNotification(true, 0, 2, missedCallCount);
                    ClingLog.d(TAG, "set missed call notification");
                }
            }

        } else if (ClingSystemBroadcastService.ACTION_CLING_SN_MSG_VOICE_MAIL.equals(action)) {
            ClingLog.d(TAG, "Got Voice mail");

            if (bleControl == null || isBusy()) {
                return;
            }
        } else if (ClingSystemBroadcastService.ACTION_CLING_SN_MSG_CALENDAR.equals(action)) {
            ClingLog.d(TAG, "Got ID_SYSTEM_CALENDAR");
            if (bleControl == null || isBusy()) {
                return;
            }
        } else if (ClingSystemBroadcastService.ACTION_CLING_SN_MSG_EMAIL.equals(action)) {
            ClingLog.d(TAG, "Got ID_SYSTEM_EMAIL");
            if (bleControl == null || isBusy()) {
                return;
            }

        } else if (ClingSystemBroadcastService.ACTION_CLING_SN_MSG_NEWS.equals(action)) {
            ClingLog.d(TAG, "Got ID_SYSTEM_NEWS");
            if (bleControl == null || isBusy()) {
                return;
            }
        } else if (ClingSystemBroadcastService.ACTION_CLING_SN_MSG_FITNESS_HEALTH.equals(action)) {
            ClingLog.d(TAG, "Got ID_SYSTEM_FITNESS_HEALTH");
            if (bleControl == null || isBusy()) {
                return;
            }
        } else if (ClingSystemBroadcastService.ACTION_CLING_SN_MSG_BUSSNESS_FINANCE.equals(action)) {
            ClingLog.d(TAG, "Got ID_SYSTEM_FINANCE");
            if (bleControl == null || isBusy()) {
                return;
            }
        } else if (ClingSystemBroadcastService.ACTION_CLING_SN_MSG_LOCATION.equals(action)) {
            ClingLog.d(TAG, "Got ID_SYSTEM_LOCATION");
            if (bleControl == null || isBusy()) {
                return;
            }
        } else if (ClingSystemBroadcastService.ACTION_CLING_SN_MSG_ENTERTAINMENT.equals(action)) {
            ClingLog.d(TAG, "Got ID_SYSTEM_ENTERTAINMENT");
            if (bleControl == null || isBusy()) {
                return;
            }
        } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
            // A missing state extra is treated as STATE_OFF, here and in the second read below.
            final int s = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                                                BluetoothAdapter.STATE_OFF);

            if (BluetoothAdapter.STATE_ON == s) {
                AppContext.getInstance().bluetoothEnabled = true;
                resetBleState();

                // An unregistered device with no stored address goes through auto-connect.
                // Otherwise the service scans for the known device.
                if (!LocalCache.getInstance().isRegistered() && (deviceAddress == null || deviceAddress.length() <= 0)) {
                    startAutoConnect();

                } else {
                    startScanning();

                    ClingLog.d(TAG, "bluetooth adapter turned on, adapter %d", bluetoothAdapter.getState());
                }

            } else if (BluetoothAdapter.STATE_OFF == intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF)) {

                ClingLog.d(TAG, "bluetooth adapter turned off");
                AppContext.getInstance().bluetoothEnabled = false;

                stopAutoConnecting();
                stopLeScanDevice();

                disconnectBleDevice();

                // These flags are cleared by hand after the disconnect so that stale connect or
                // download state does not outlive the adapter.
                bleConnecting = false;
                fileDownloading = false;
                almanacDownloading = false;

                // The adapter is re-enabled once, 500 ms after it reports off. The flag is cleared
                // before posting, so repeated OFF broadcasts do not schedule another enable.
                if (pendingEnable) {
                    if (bluetoothAdapter != null) {
                        pendingEnable = false;

                        broadcastHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // turn the local Bluetooth adapter back on
                                bluetoothAdapter.enable();
                            }
                        }, 500);
                    }
                }

            }
        }

        else if ("com.tortavia.cling.bleservice.ACTION_CLING_APP_IS_BACK_FROM_BACKGOUND".equals(action)) {
            ClingLog.d(TAG, "got ACTION_CLING_APP_IS_BACK_FROM_BACKGOUND");
            if (!isBleConnected() || bleControl == null) {
                return;
            }

            syncTimezone();

            long time = AgeCalculator.getCurrentSeconds();
            long lastSyncTime = lastActivityTime;
            long ellapsed = time - lastSyncTime;
            ClingLog.d(TAG, "time ellapsed from last sync: " + ellapsed);

            // Data is reloaded only when more than 60 s have passed since the last commit. For
            // example, 45 s skips the reload. Before any commit, lastActivityTime is 0, so the
            // first return always reloads.
            if (ellapsed > 60) {
                loadDeviceData();
            }

        }
    }

    private void saveGpsDataWithProgress(PERIPHERAL_GOGPS_UPSTREAMDATA gogpsUpstreamData, final float progress) {
        TrailRecordDao.getInstance().saveUpstreamData(DatabaseHelper.getInstance().getWritableDatabase(), gogpsUpstreamData, progress);

    }

    private void saveGpsDataWithTimestamp(PERIPHERAL_GOGPS_UPSTREAMDATA gogpsUpstreamData, final long trailTimeStamp) {
        TrailRecordDao.getInstance().saveUpstreamDataForTrail(DatabaseHelper.getInstance().getWritableDatabase(), gogpsUpstreamData, trailTimeStamp);
    }

    private void updateGoGpsHeader(PERIPHERAL_GOGPS_UP_STREAM_HEADER_V2 header, boolean save) {
        checkAndReconnect();
        header.check();
        ClingLog.d(TAG, "updateGoGpsHeader is " + header.toString());
        if (gpsUpHeader == null) {
            gpsUpHeader = new PERIPHERAL_GOGPS_UP_STREAM_HEADER_V2(header);
            gpsHeaderChanged = true;
        } else {
            // A header timestamp different from the stored one marks a new trail. This flag is
            // only set here and never cleared, so after the first change every later header also
            // resets the block index and last timestamp.
            if (header.timestamp != gpsUpHeader.timestamp) {
                gpsHeaderChanged = true;
            }
            gpsUpHeader.setByModel(header);
        }
        if (gpsHeaderChanged) {
            gpsBlockIndex = 0;
            gpsLastTimestamp = -1;
        }
        // When saving, the coordinates come from the merged header, not from the argument.
        if (save) {
            gpsLatitude = gpsUpHeader.latitude;
            gpsLongitude = gpsUpHeader.longitude;
        }

        // The flag records whether a GPS block for this header timestamp is already stored.
        if (GpsBlockDao.getInstance().findByTimestamp(header.timestamp) != null) {
            gpsTrackExists = true;
        } else {
            gpsTrackExists = false;
        }

        // The zero check avoids dividing by zero, and deviceInfo must be non-null here. For
        // example, blkIndex 5 of gpsBlockCnt 20 reports 0.25.
        if (deviceInfo.gpsBlockCnt != 0) {


            float progress = ((float) gpsUpHeader.blkIndex / (float) deviceInfo.gpsBlockCnt);
            ClingLog.d(TAG, "GPSprocess : " + progress);
            if (gpsProcessListener != null) gpsProcessListener.onGpsProcess(progress);

        }

    }

    /**
     * Always uses the Peak sport-type conversion, whatever the connected device.
     */
    private void updateGogpsTrailRecord2(PERIPHERAL_GOGPS_UP_STREAM_TRACK_INFO_V2 gogpsUpTrackInfo) {
        final TrailRecordDao trailRecordDao = TrailRecordDao.getInstance();
        final int sportType = PeakSportTypeConversion();
        ClingLog.d(TAG, "updateGogpsTrailRecord_PeakSwim gogpsUpTrackInfo is " + gogpsUpTrackInfo.toString());
        trailRecordDao.updateTrackInfo(sportType, gogpsUpTrackInfo);
    }


    /**
     * A lost device matches when its formatted id equals either the address or the id string. It
     * is removed locally before the found report is sent, using the cached location. networkHelper
     * must be non-null.
     */
    private void handleLostDevice(String addrStr, String idStr, ClingLostedDeviceModel ldm) {
        if (ldm != null) {
            boolean is_same = false;
            String tmpStr = ClingUtil.formatClingId(ldm.mstrClingId);
            // The SDK user id is ensured before the found report reads it.
            ensureSdkUserId();
            if (tmpStr != null) {
                if (addrStr != null && addrStr.equals(tmpStr)) {
                    is_same = true;
                } else if (idStr != null && idStr.equals(tmpStr)) {
                    is_same = true;
                }
                if (is_same) {
                    final ClingFoundDeviceModel foundDevice = new ClingFoundDeviceModel();
                    foundDevice.mlLostId = ldm.mlLostId;
                    foundDevice.mdLng = LocalCache.getInstance().getLongitude();
                    foundDevice.mdLat = LocalCache.getInstance().getLatitude();
                    foundDevice.mstrAddress = LocalCache.getInstance().getAddress();
                    foundDevice.mnUserId = AppContext.getInstance().getUserId();

                    final LostDeviceManager lostDeviceManager = LostDeviceManager.getInstance();

                    ClingLog.d(TAG, "lostDeviceName: remove the lostDevice is " + ldm);

                    lostDeviceManager.removeLostDevice(ldm.mlLostId);

                    // report the found device
                    networkHelper.reportFoundDevice(foundDevice, lostDeviceSender);
                }
            }
        }
    }

    /**
     * All three fields must be non-null and non-empty.
     */
    private boolean isValidAccountBinding(PERIPHERAL_ACCOUNT_BINDING_DATA bindingData) {
        return bindingData != null
                && bindingData.deviceID != null && bindingData.deviceID.length() > 0
                && bindingData.token != null && bindingData.token.length() > 0
                && bindingData.version != null && bindingData.version.length() > 0;
    }

    /**
     * Returns false and changes no state when not connected, when busy, or when there is no
     * bleControl. Otherwise the request is stored and applied after a 2 s delay. A second call
     * before then replaces pendingDownload.
     */
    private boolean startFileDownload(String fileName, final String dstPath, final byte[] fileBuf, int bufLen, int deviceFileID, OnBleListener.OnBleFildDownloadListener fileDownloadCB) {
        ClingLog.d(TAG, "download file(%s): len=%d, id=%d, busy:%b", fileName, bufLen, deviceFileID, isBusy());
        if (!isBleConnected() || isBusy() || bleControl == null) {
            return false;
        }

        // The download flag is set immediately, before the delayed apply, so other paths see the
        // service as downloading during the 2 s wait.
        fileDownloading = true;
        downloadIndex = 0;
        downloadBlockCount = 0;
        fileDownloadListener = fileDownloadCB;
        boolean almanacInterrupted = almanacDownloading;
        resetDownloadState();
        pendingDownload = new FileDownloadRequest();
        pendingDownload.fileName = fileName;
        pendingDownload.filePath = dstPath;
        pendingDownload.data = fileBuf;
        pendingDownload.dataLength = bufLen;
        pendingDownload.fileId = deviceFileID;
        pendingDownload.listener = fileDownloadCB;
        broadcastHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                applyDownloadParams();
            }

        }, 2000);
        return true;
    }

    /**
     * A null or empty almanac returns false and starts nothing. Every listener outcome clears both
     * download flags, including connect and disconnect events.
     */
    private boolean startAlmanacDownload(final byte[] almanac) {
        if (almanac != null && almanac.length > 0) {
            return updateAlmanac(almanac, almanac.length, new OnBleListener.OnBleFildDownloadListener() {

                @Override
                public void onFileDownloadSucceeded() {
                    ClingLog.d(TAG, "on almanac DownloadSucceeded");
                    ClingLog.d(TAG, "on almanac DownloadSucceeded: " + AgeCalculator.getCurrentSeconds());
                    saveLastSyncTime(AgeCalculator.getCurrentSeconds());
                    broadcastHandler.sendEmptyMessage(1017);

                    almanacDownloading = false;
                    fileDownloading = false;

                }

                @Override
                public void onFileDownloadFailed(int arg0, String arg1) {
                    almanacDownloading = false;
                    fileDownloading = false;
                }

                @Override
                public void onFileDownloadProgress(Object arg0) {
                    // The progress argument must be a Double. It is logged only when it differs
                    // from the last value.
                    if (almanacProgress != (Double) arg0) {
                        ClingLog.d(ALMANAC_LOG_TAG, "Almanac progress: " + arg0);
                        almanacProgress = (Double) arg0;
                    }
                }

                @Override
                public void onFileDownloadBleDisconnected() {
                    almanacDownloading = false;
                    fileDownloading = false;
                }

                @Override
                public void onFileDownloadBleConnected() {
                    almanacDownloading = false;
                    fileDownloading = false;

                }

            });
        }
        return false;
    }

    private class FileDownloadRequest {
        String fileName;
        String filePath;
        byte[] data;
        int dataLength;
        int fileId;
        OnBleListener.OnBleFildDownloadListener listener;

    }

    /**
     * setSyncState(1) runs on every call. The rest runs once until processStreamingData() clears
     * activitiesCommitting again.
     */
    private void commitActivities() {
        setSyncState(1L);
        if (!activitiesCommitting) {
            ClingLog.d(TAG, "_commit_activities entered");
            activitiesCommitting = true;
            lastActivityTime = AgeCalculator.getCurrentSeconds();
            AppContext.getInstance().syncProgress = 100;
            commitMinDataWithRetry(3);

            // The flag is cleared before the work starts, so the stride, sleep, bubble, day-total
            // and time steps run once per connection, not once per commit.
            if (deviceConnected) {
                deviceConnected = false;

                autoCalibrateStride();
                runSleepAlgorithm();
                ClingLog.d(TAG, "update sports bubble & day total now");
                ClingUtil.updateSportsBubble();
                uploadDayTotal();
                syncDeviceTime();
                ClingLog.d(TAG, "uploading day total & min data & bubble committed");
            }


            sendMessageDelayed(1008);
        }
    }

    private void notifyCommitAck() {
        sendMessageDelayed(1014);
    }

}
