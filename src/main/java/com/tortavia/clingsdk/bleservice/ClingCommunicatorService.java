/*
 * Connects a BLE wearable to the app. The BLE control layer (bleControl) calls the jres* methods
 * with minute, day-total, GPS, pill, firmware and file-download results. Those results are stored
 * through BleControlV2, TrailRecordDao and LocalCache, uploaded through networkService and
 * networkHelper, and announced through callback or as broadcasts. Outbound work runs the other
 * way: public set*, send* and update* methods make cws* calls, usually skipped when bleControl is
 * null or the link is down. Internal events reach broadcastHandler as numbered messages, which it
 * turns into intents, uploads or alerts. onCreate must succeed before the handlers exist, and
 * setNetworkService must run before any server call.
 */
package com.tortavia.clingsdk.bleservice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;

import com.tortavia.clingsdk.database.BleControlV2;
import com.tortavia.clingsdk.util.AccountStore;
import com.tortavia.clingsdk.util.AppContext;
import com.tortavia.clingsdk.util.AppLogger;
import com.tortavia.clingsdk.util.BindingManager;
import com.tortavia.clingsdk.util.ClingUtil;
import com.tortavia.clingsdk.util.LostDeviceManager;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_ACCOUNT_BINDING_DATA;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_DEVICE_INFO_CONTEXT;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_GOGPS_ACC_DATA_SINGLE_ENTRY;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_GOGPS_UP_STREAM_HEADER_V2;
import com.tortavia.clingsdk.listener.OnBleListener;
import com.tortavia.clingsdk.listener.OnGetGPSDataListener;
import com.tortavia.clingsdk.listener.OnGetGPSProcessListener;
import com.tortavia.clingsdk.model.ClingLostedDeviceModel;
import com.tortavia.clingsdk.model.DeviceNotification;
import com.tortavia.clingsdk.model.MinuteData;
import com.tortavia.clingsdk.network.ClingNetWorkService;
import com.tortavia.clingsdk.network.DeviceListRequester;
import com.tortavia.clingsdk.network.NetworkRequest;
import com.tortavia.clingsdk.network.NetworkResponseListener;
import com.tortavia.clingsdk.database.dao.GpsBlockDao;
import com.tortavia.clingsdk.database.dao.TrailRecordDao;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_DAILY_ACTIVITY_INFO_CONTEXT;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_DEVICE_CONFIG_CONTEXT;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_GOGPS_ACCDATACONFIG;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_GOGPS_ACC_DATA;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_GOGPS_ARROW;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_GOGPS_DOWNSTREAMDATA;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_GOGPS_UPSTREAMDATA;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_GOGPS_UP_STREAM_BODY_SWIM;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_GOGPS_UP_STREAM_BODY_V2;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_GOGPS_UP_STREAM_TRACK_INFO_V2;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_GOGPS_VIBRATION;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_PILL_REMINDER_CONTEXT;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_STREAMING_DATA;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_STREAMING_DAY_TOTAL;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_STREAMING_PILL_DATA;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_STREAMING_PILL_ENTRY_DATA;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_USER_PROFILE;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_USER_REMINDER_CONTEXT;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_VOC_AIRINFO;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_VOC_LOCATIONINFO;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_WEATHER_DATA;
import com.tortavia.clingsdk.model.ClingBleAlarmConnectionModel;
import com.tortavia.clingsdk.model.ClingCallSmsModel;
import com.tortavia.clingsdk.model.ClingFoundDeviceModel;
import com.tortavia.clingsdk.model.ClingStrideModel;
import com.tortavia.clingsdk.model.DayTotalDataModel;
import com.tortavia.clingsdk.model.DeviceConfiguration;
import com.tortavia.clingsdk.model.PillReminderInforModel;
import com.tortavia.clingsdk.model.UserProfileModel;
import com.tortavia.clingsdk.network.callback.AlmanacCallback;
import com.tortavia.clingsdk.storage.dao.PillRecordDao;
import com.tortavia.clingsdk.storage.dao.PillReminderDao;
import com.tortavia.clingsdk.systembroadcast.CallSmsParser;
import com.tortavia.clingsdk.systembroadcast.ClingSystemBroadcastService;
import com.tortavia.clingsdk.telephony.CallEnder;
import com.tortavia.clingsdk.util.AgeCalculator;
import com.tortavia.clingsdk.util.ClingLog;
import com.tortavia.clingsdk.util.LocalCache;
import com.tortavia.clingsdk.util.SdkEnvironment;
import com.tortavia.clingsdk.util.TokenCodec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.Locale;
import java.util.Random;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;
/**
 * Service that drives the BLE device and reacts to server responses for binding, unbinding,
 * profile sync and lost devices. Most of its state is static and shared by all instances.
 *
 * A BLE service that turns phone broadcasts into band notifications, streams minute data and
 * handles GPS and file downloads. Most of its state is static, so it is shared by every instance.
 *
 * Bound Android service linking the BLE device, the local minute-data store and the network
 * service. Most of its state is static, so it is shared by every instance.
 *
 * Service that drives the device through ClingBleControl. It stores minute and day-total data,
 * talks to the server, and reports events to a single static callback.
 *
 * Most state here is static, so it is shared by every instance of the service and survives
 * rebinding.
 *
 * Bridges app requests to the BLE control layer. Most calls do nothing when there is no BLE
 * control or no connection, and give no error back.
 */
public final class ClingCommunicatorService extends BaseBleService {

	/**
	 * Interface to resolve GPS coordinates to address
	 */
	public interface CoordinateFormatter {
		/**
		 * Called by the resolveAddress override below; with no formatter set through
		 * setCommLocListener, that override returns null instead.
		 */
		String resolveAddress(double latitude, double longitude);
	}

	/**
	 * Listener interface for single ACC data entries
	 */
	public interface AccDataListener {
		/**
		 * getAvailableGOGPSAccData calls this up to twice per packet with one reused entry object,
		 * overwritten between the calls, so a listener that keeps the reference sees it change.
		 */
		void onAccDataEntry(PERIPHERAL_GOGPS_ACC_DATA_SINGLE_ENTRY entry);
	}

	// clingCommunicator + gwm 从peripheral获取通知回调
	/**
	 * Callback interface for communicator service callbacks
	 */
	public interface ClingCommunicatorCallback {
		/**
		 * deregister 中， 手表端发下来的结果，用来通知手机端，手表端注销已经完成。
		 */
		void onDeregisterDone(boolean netDeregistered, boolean deviceDeregistered);

		/**
		 * 设备建立连接时回调
		 */
		void onDeviceConnected();

		/**
		 * 设备断开连接时回调
		 */
		void onDeviceDisconnected();

		/*
		 * 设备信息可用时回调
		 */
		void onDeviceInfoAvailable(PERIPHERAL_DEVICE_INFO_CONTEXT deviceInfo);

		/**
		 * 设备端注册结束时回调
		 */
		void onEndRegistration(boolean netSuccess, boolean deviceSuccess);

		/**
		 * 固件升级完成时回调
		 */
		void onFirmwareUpgradeComplete();

		/**
		 * 固件升级失败时回调，errCode 为错误代码，1 - 设置 Firmware Params 失败
		 */
		void onFirmwareUpgradeFailed(int errorCode);

		/*
		 * OTA时Flash剩余空间不足
		 */
		void onFirmwareUpgradeMemoryFull();

		/**
		 * 固件升级进度回调
		 */
		void onFirmwareUpgradeProgress(double progress);

		/*
		 * 注册前需要强制升级时回调
		 */
		void onForceUpgradeBeforeReg();

		/**
		 * 注册过程中设备端授权完成时回调
		 */
		void onPerformRegistrationEndAuthorized();

		/**
		 * 注册或注销完成时回调
		 */
		void onRegistrationDeregFinished();

		/*
		 * 流式数据提交完毕
		 */
		void onStreamingCommitted();

		/*
		 * 流式分钟数据回调
		 */
		void onStreamingMinuteData(MinuteData minuteData);

		/*
		 * 流式数据进度更新
		 */
		void onStreamingProgressUpdate();
	}

	/**
	 * onBind hands out the instance that onCreate stores in localBinder, and onCreate builds it
	 * only after initialize() succeeds.
	 */
	public class LocalBinder extends Binder {
		public ClingCommunicatorService getService() {
			return ClingCommunicatorService.this;
		}
	}

	/**
	 * Holds the state of one file download in progress, including its data buffer and completion
	 * listener.
	 * Holds the arguments later passed to updateFileDownloadParams by applyDownloadParams.
	 */
	private class FileDownloadRequest {
		String fileName;
		String filePath;
		byte[] data;
		/**
		 * startFileDownload stores its deviceFileID argument here: 0 for the almanac and the pn
		 * argument for a clock face. applyDownloadParams passes it to updateFileDownloadParams
		 * just before length.
		 */
		int offset;
		int length;
		OnBleListener.OnBleFildDownloadListener listener;
	}
	/**
	 * The ACTION_* strings below are the intent actions broadcastAction sends from
	 * broadcastHandler. For example, message 1003, posted by processStreamingData for a forced
	 * packet, becomes ACTION_CLING_ACTIVITY_UPDATE_RT.
	 */
	public static final String ACTION_CLING_ACTIVITY_UPDATE_RT = "com.tortavia.cling.bleservice.ACTION_CLING_ACTIVITY_UPDATE_RT";
	public static final String ACTION_CLING_ALERT_NOTIFICATION_FIND_PHONE_MESSAGE = "com.tortavia.cling.bleservice.ACTION_CLING_ALERT_NOTIFICATION_FIND_PHONE_MESSAGE";
	public static final String ACTION_CLING_ALERT_NOTIFICATION_SIGNALED_MESSAGE = "com.tortavia.cling.bleservice.ACTION_CLING_ALERT_NOTIFICATION_SIGNALED_MESSAGE";
	/**
	 * onReceive2 also receives this action through buildActionFilter. It triggers a time-zone
	 * resync and, if more than 60 s have passed since lastActivityTime, a data reload.
	 */
	public static final String ACTION_CLING_APP_IS_BACK_FROM_BACKGOUND = "com.tortavia.cling.bleservice.ACTION_CLING_APP_IS_BACK_FROM_BACKGOUND";
	public static final String ACTION_CLING_AURA_PILLREMIND_CONFIRMED = "com.tortavia.cling.bleservice.ACTION_CLING_AURA_PILLREMIND_CONFIRMED";
	public static final String ACTION_CLING_BLE_CONNECTION_STATUS = "com.tortavia.cling.bleservice.ACTION_CLING_BLE_CONNECTION_STATUS";
	public static final String ACTION_CLING_BLE_CONNECTION_STATUS_BOND_ISSUE = "com.tortavia.cling.bleservice.ACTION_CLING_BLE_CONNECTION_STATUS_BOND_ISSUE";
	public static final String ACTION_CLING_DAILY_INFO_AVAILABLE = "com.tortavia.cling.bleservice.ACTION_CLING_DAILY_INFO_AVAILABLE";
	public static final String ACTION_CLING_DAY_TOTAL_UPDATE = "com.tortavia.cling.bleservice.ACTION_CLING_DAY_TOTAL_UPDATE";
	public static final String ACTION_CLING_DEREGISTER = "com.tortavia.cling.bleservice.ACTION_CLING_DEREGISTER";
	public static final String ACTION_CLING_FIND_PHONE_MESSAGE_RECEIVED = "com.tortavia.cling.bleservice.ACTION_CLING_FIND_PHONE_MESSAGE_RECEIVED";
	public static final String ACTION_CLING_LEAP_ALMANAC_DOWNLOADED = "com.tortavia.cling.bleservice.ACTION_CLING_LEAP_ALMANAC_DOWNLOADED";
	public static final String ACTION_CLING_MINUTE_DATA_COMMITED = "com.tortavia.cling.bleservice.ACTION_CLING_MINUTE_DATA_COMMITED";
	public static final String ACTION_CLING_MINUTE_DATA_DBG = "com.tortavia.cling.bleservice.ACTION_CLING_MINUTE_DATA_DBG";
	public static final String ACTION_CLING_MINUTE_DATA_DBG_ALL = "com.tortavia.cling.bleservice.ACTION_CLING_MINUTE_DATA_DBG_ALL";
	public static final String ACTION_CLING_PACE_RUNNING_MESSAGE_RECEIVED = "com.tortavia.cling.bleservice.ACTION_CLING_PACE_RUNNING_MESSAGE_RECEIVED";
	public static final String ACTION_CLING_SCAN_DEVICE_FOUND = "com.tortavia.cling.bleservice.ACTION_CLING_SCAN_DEVICE_FOUND";
	public static final String ACTION_CLING_SERVER_UNBIND_DEVICE_FAILED = "com.tortavia.cling.bleservice.ACTION_CLING_SERVER_UNBIND_DEVICE_FAILED";
	public static final String ACTION_CLING_SOS_MESSAGE_RECEIVED = "com.tortavia.cling.bleservice.ACTION_CLING_SOS_MESSAGE_RECEIVED";
	public static final String ACTION_CLING_STREAMING_PROGRESS = "com.tortavia.cling.bleservice.ACTION_CLING_STREAMING_PROGRESS";
	public static final String ACTION_CLING_TEMP_ALARM = "com.tortavia.cling.bleservice.ACTION_CLING_TEMP_ALARM";
	/**
	 * Category ids passed as the third argument of cwsTrySmartNotification and
	 * cwsTrySmartNotificationWithContent. onReceive2 sends only ID_SYSTEM_SNS,
	 * ID_SYSTEM_INCOMING_CALL and ID_SYSTEM_MISSED_CALL.
	 */
	public static final int ID_SYSTEM_CALENDAR = 5;
	public static final int ID_SYSTEM_EMAIL = 6;
	public static final int ID_SYSTEM_ENTERTAINMENT = 11;
	public static final int ID_SYSTEM_FINANCE = 9;
	public static final int ID_SYSTEM_FITNESS_HEALTH = 8;
	public static final int ID_SYSTEM_INCOMING_CALL = 1;
	public static final int ID_SYSTEM_LOCATION = 10;
	public static final int ID_SYSTEM_MISSED_CALL = 2;
	public static final int ID_SYSTEM_NEWS = 7;
	public static final int ID_SYSTEM_SNS = 4;
	public static final int ID_SYSTEM_VOICE_MAIL = 3;
	public static final String KEY_FOR_ACTION_CLING_MINUTE_DATA_DBG_ALL_DATA_SIZE = "key.com.tortavia.cling.bleservice.KEY_FOR_ACTION_CLING_MINUTE_DATA_DBG_ALL_DATA_SIZE";
	/**
	 * commitFailedMinuteData puts the size of minuteDataBuffer under this key on
	 * ACTION_CLING_MINUTE_DATA_DBG.
	 */
	public static final String KEY_FOR_ACTION_CLING_MINUTE_DATA_DBG_DATA_SIZE = "key.com.tortavia.cling.bleservice.KEY_FOR_ACTION_CLING_MINUTE_DATA_DBG_DATA_SIZE";
	/**
	 * Set to BleControlV2.getInstance() in onCreate. appendMinuteData checks it for null, while
	 * the commit methods call it directly.
	 */
	private static BleControlV2 minuteDataStore;
	/**
	 * Built in onCreate. Each run sends a bind request and then increments mnBindDeviceRetries,
	 * which the onFailed handler uses for the next delay.
	 */
	private static Runnable mRunnableBindDevice;
	private static final String TAG;
	private static String mstrLastDeviceAddress;
	private static final String ALMANAC_LOG_TAG;
	private static final String SLEEP_TAG;
	private static int mGPSDataReceived;
	public static boolean mbClingCommServiceStarted;
	private static float mLastDistance;
	private static long mLastTimeStamp;
	private static long mLastGPSTime;
	private static float mLastPace;
	private static float mLastCalorie;
	private static int mGPSPointCount;
	/**
	 * Assigned only by setNetworkService. initNetworkState uses it without a null check, so that
	 * method must run after a service is set.
	 */
	private static ClingNetWorkService networkService;
	/**
	 * Created by setNetworkService only after networkService.Init() succeeds. Lost-device,
	 * profile, found-device and pill-record requests go through it.
	 */
	private static DeviceListRequester networkHelper;
	/**
	 * commitFailedMinuteData saves this list and then clears it when it holds entries.
	 */
	private static ArrayList<MinuteData> minuteDataBuffer;
	/**
	 * Minute entries appended by appendMinuteData wait here, locked on the list itself, until
	 * commitAllMinData saves and verifies them and clears the list. The list is created lazily on
	 * the first append.
	 */
	private static ArrayList<MinuteData> minuteDataBackup;
	/**
	 * Replaced by updateDeviceInfo when the band reports its info, and set to null through
	 * setmRegDeviceInfo on disconnect and in resetBle. checkDeviceInfo and isStreamingSupported
	 * allow null; jresActivityDailyUpdated and the GPS progress code read it directly.
	 */
	private static PERIPHERAL_DEVICE_INFO_CONTEXT deviceInfo;
	/**
	 * Replaced by jresSendBindingInfo. sendBindingInfo, requestServerBinding and
	 * jresBindingCompleted read its deviceID, version and token.
	 */
	private static PERIPHERAL_ACCOUNT_BINDING_DATA accountBindingData;
	private static int mnDeviceState;
	private static int mnLastDeviceState;
	// BLE control layer
	private static ClingBleControl bleControl;
	/**
	 * Created in onCreate. sendEmptyMessage and the other posts go through it, and its
	 * handleMessage maps each code from 1000 to 1020 to a broadcast, an upload or an alert.
	 */
	private static Handler broadcastHandler;
	/**
	 * Runs deregisterTimeout 5000 ms after jresDeregisterDone.
	 */
	private static Handler mainHandler;
	/**
	 * Runs mRunnableBindDevice for the delayed bind retries.
	 */
	private static Handler mHdlerBind;
	/**
	 * Runs delayedCommitTask when commitMinuteDataWithRetry schedules it.
	 */
	private static Handler commitRetryHandler;
	private static boolean mbPerformRegistration;
	/**
	 * Serves as both the retry count and the delay multiplier. It starts at 1, and onFailed posts
	 * the retry after mnBindDeviceRetries * 1000 ms.
	 */
	private static int mnBindDeviceRetries;
	private static int mAutoSyncData;
	/**
	 * Set true when the quick-bind response has status_code 200. endRegistration and
	 * sendBindingInfo report it as the server result, and endRegistration then clears it.
	 */
	private static boolean bindSucceeded;
	/**
	 * Server half of the deregistration result. unbindDeviceWithServer clears it and the
	 * user/device/remove response sets it; deRegister and deregisterTimeout pass it to
	 * onDeregisterDone.
	 */
	private static boolean mbNetDeregister;
	/**
	 * Copy of the latest GPS header, kept by updateGoGpsHeader. Its workoutType drives both
	 * sport-type conversions and its blkIndex the progress values, so those need a header to have
	 * arrived first.
	 */
	private static PERIPHERAL_GOGPS_UP_STREAM_HEADER_V2 gpsUpHeader;
	private static boolean mbNeedScan;
	/**
	 * Set while a pace run is in progress on pace-flag devices. loadDeviceData and loadDeviceInfo
	 * skip their work while it is true. expireConnectionPending clears it after 120 s, and
	 * onBleDisconnected clears it at once.
	 */
	private static Boolean paceRunning;
	// paceRunning is reassigned inside the blocks that test it, so they lock this object instead.
	private static final Object paceRunningLock = new Object();
	private static long mlLastSyncTime;
	/**
	 * Filled by startFileDownload and read by applyDownloadParams 2000 ms later.
	 */
	private static FileDownloadRequest pendingDownload;
	/*
	 * sdk数据回调接口
	 */
	private static ClingCommunicatorCallback callback;
	/**
	 * Set through setmAccCallback; getAvailableGOGPSAccData delivers nothing while it is null.
	 */
	private static AccDataListener accCallback;
	// //////////////////////////////////////////////////////////////文件下载
	private static OnBleListener.OnBleFildDownloadListener fileDownloadListener;
	/**
	 * mdLastDistance, mnLastSteps and mnLastHeartRate hold the latest real-time reading. Each is
	 * -1 until processStreamingData sees the first packet.
	 */
	private static double mdLastDistance;
	private static int mnLastSteps;
	private static int mnLastHeartRate;
	/**
	 * Autoboxing false yields the shared Boolean.FALSE instance. This field and paceRunning
	 * therefore start out as the same object as every other boxed false in the process.
	 */
	static Boolean networkStateInitialized;
	/**
	 * Current position in the header's units. updateGoGpsHeader resets it from the header when
	 * asked to, and updateGoGPSUpBodyEntry adds each entry's deltas, dividing by 1000000 only when
	 * converting to degrees.
	 */
	private static double gpsLatitude;
	private static double gpsLongitude;
	private static int mGPSBlocks;
	private static int mGPSBlockTotal;
	private static long mlGPSStartTime;
	private static int mGPSDownloadRetries;
	private static boolean mbGPSDownloaded;
	private static long mGpsDownloadStamp;
	private static boolean mbForceUpgrade;
	private static int mDayStepAutoUpCount;
	private static boolean mbPushBackground;
	private static int mDayStepUpTotalCount;
	private static double mdLastPaceSpeed;
	private static long mAlmanacDownloadStamp;
	private static int mAutoExerTotalCount;
	private static OnGetGPSProcessListener gpsProcessListener;
	private static OnGetGPSDataListener gpsDataListener;
	private int mCommitCount = 0;
	/**
	 * When set by setDeviceNotification, this overrides the stored push settings. While it is
	 * null, onReceive2 and setSmartNotificationCapability fall back to the stored mTagDevicePush.
	 */
	private DeviceNotification deviceNotification = null;
	private long mlStartTick = 0L;
	private final long startTime;
	final int mnType_None;
	final int mnType_Single;
	final int mnType_Double;
	final int DEVICE_CONVERSION_ALL;
	final int DEVICE_CONVERSION_DISTANCE;
	final int DEVICE_CONVERSION_TIME;
	final int DEVICE_CONVERSION_CALORIE;
	/**
	 * Compared with mnBindDeviceRetries in onFailed, so a failing bind is retried five times after
	 * the first attempt.
	 */
	private final int BIND_DEVICE_MAX_RETRIES;
	private final int COMMIT_DATA_MAX_RETRIES;
	private final int INITIAL_RETRY_COUNT;
	/**
	 * Posted 500 ms after message 1013, which tryToConnectDevice sends when no device address is
	 * known. It starts a scan with 120000 as the duration.
	 */
	private Runnable delayedRunnable;
	/**
	 * Body of the thread started by startStreamingMode. streamingRunnableV2 is the same loop for
	 * startStreamingMode_V2, using cwsSetStreamingMode and a 300000 ms wait.
	 */
	private Runnable streamingRunnable;
	private Runnable streamingRunnableV2;
	private Thread streamingThread;
	/**
	 * true means no streaming thread should run. The start methods launch a thread only while it
	 * is true and clear it; the stop methods set it again.
	 */
	private boolean streamingStopped;
	/**
	 * Shared by every server request made here. onFailed routes by request name; the other
	 * handlers route by URL prefix under ClingNetWorkService.mServerBaseUrl.
	 */
	private NetworkResponseListener networkResponseListener;
	/**
	 * Registered in onCreate with buildActionFilter and unregistered in onDestroy. It hands each
	 * intent to the synchronized onReceive2.
	 */
	protected final BroadcastReceiver bleReceiver;
	private final long mLastGPSTimeStamp;
	private boolean mbDataStored;
	private final long INITIAL_TICK;
	private long mlStartTickbeforeReg;
	private Runnable delayedCommitTask;
	/**
	 * Retry budget that delayedCommitTask reads when it runs. commitMinuteDataWithRetry sets it to
	 * one less than its own count before scheduling.
	 */
	private int mCommitRetryCount;
	private Runnable deregisterTimeout;
	/**
	 * Device half of the deregistration result. jresDeregisterDone sets it and deregisterTimeout
	 * reports it.
	 */
	private boolean deregisterDone;
	private ClingCommunicatorService.CoordinateFormatter addressResolver;
	private long mlGpsStartTime;
	private long mlGpsEndTime;
	/**
	 * Both values are seconds, compared with differences of AgeCalculator.nowSeconds in
	 * runPeriodicTasks. Lost-device requests run after more than INTERVAL_SHORT, scans after more
	 * than INTERVAL_LONG.
	 */
	final long INTERVAL_SHORT;
	final long INTERVAL_LONG;

	static {
		// Defaults for the shared state. The fields are static, so they are set once per class
		// load, not per service instance.
		TAG = "ClingCommunicatorService";
		String simpleName = ClingCommunicatorService.class.getSimpleName();
		ALMANAC_LOG_TAG = simpleName + "_EPH";
		SLEEP_TAG = simpleName + "_SLP";
		Boolean falseValue = false;
		mGPSDataReceived = 0;
		mbClingCommServiceStarted = false;
		mLastDistance = 0.0F;
		mLastTimeStamp = 0L;
		mLastGPSTime = 0L;
		mLastPace = 0.0F;
		mLastCalorie = 0.0F;
		mGPSPointCount = 0;
		networkService = null;
		networkHelper = null;
		minuteDataBuffer = null;
		minuteDataBackup = null;
		// deviceInfo starts as an empty object rather than null, so checkDeviceInfo's clingId test
		// is what detects missing info before the first report.
		deviceInfo = new PERIPHERAL_DEVICE_INFO_CONTEXT();
		accountBindingData = new PERIPHERAL_ACCOUNT_BINDING_DATA();
		mnDeviceState = 0;
		mnLastDeviceState = 0;
		bleControl = null;
		broadcastHandler = null;
		mainHandler = null;
		mHdlerBind = null;
		commitRetryHandler = null;
		mbPerformRegistration = false;
		// The first bind retry therefore waits 1 * 1000 ms.
		mnBindDeviceRetries = 1;
		mAutoSyncData = 0;
		bindSucceeded = false;
		mbNetDeregister = false;
		gpsUpHeader = null;
		mbNeedScan = true;
		paceRunning = falseValue;
		mlLastSyncTime = 0L;
		pendingDownload = null;
		callback = null;
		accCallback = null;
		fileDownloadListener = null;
		// -1 marks that no real-time reading has arrived yet.
		mdLastDistance = -1.0;
		mnLastSteps = -1;
		mnLastHeartRate = -1;
		networkStateInitialized = falseValue;
		gpsLatitude = 0.0;
		gpsLongitude = 0.0;
		mGPSBlocks = 0;
		mGPSBlockTotal = 0;
		mlGPSStartTime = 0L;
		mGPSDownloadRetries = 0;
		mbGPSDownloaded = false;
		mGpsDownloadStamp = -1L;
		mbForceUpgrade = false;
		mDayStepAutoUpCount = 0;
		mbPushBackground = false;
		mDayStepUpTotalCount = 0;
		mdLastPaceSpeed = -1.0;
		mAlmanacDownloadStamp = 0L;
		mAutoExerTotalCount = 0;
		gpsProcessListener = null;
		gpsDataListener = null;
	}

	/**
	 * Sets the final constants and builds the runnables and listeners. The handlers, bleControl
	 * and the stores are attached later in onCreate, so nothing here touches BLE.
	 */
	public ClingCommunicatorService() {
		startTime = 5L;
		instanceId = 0;
		maxPeriod = 0;
		mnType_None = 0;
		mnType_Single = 1;
		mnType_Double = 2;
		DEVICE_CONVERSION_ALL = 0;
		DEVICE_CONVERSION_DISTANCE = 1;
		DEVICE_CONVERSION_TIME = 2;
		DEVICE_CONVERSION_CALORIE = 3;
		BIND_DEVICE_MAX_RETRIES = 5;
		COMMIT_DATA_MAX_RETRIES = 10;
		INITIAL_RETRY_COUNT = 1;
		delayedRunnable = new Runnable() {
			@Override
			public void run() {
				ClingCommunicatorService.this.scanLeDevice(120000L);
			}
		};
		streamingRunnable = new Runnable() {
			@Override
			public void run() {
				AppLogger.info(ClingCommunicatorService.TAG, "Data Streaming started");
				// Streaming mode is re-enabled every 5000 ms until streamingStopped is set. The
				// flag is checked only between waits, so a stop can take up to one interval to
				// take effect.
				while (!ClingCommunicatorService.this.streamingStopped) {
					AppLogger.info(ClingCommunicatorService.TAG, "streaming again");
					if (ClingCommunicatorService.bleControl != null) {
						ClingCommunicatorService.bleControl.cwsEnableStreamingMode(true);
					}
					ClingCommunicatorService.this.waitMillis(5000L);
				}
				AppLogger.info(ClingCommunicatorService.TAG, "streaming thread stopped");
			}
		};
		streamingRunnableV2 = new Runnable() {
			@Override
			public void run() {
				AppLogger.info(ClingCommunicatorService.TAG, "Data Streaming started");
				while (!ClingCommunicatorService.this.streamingStopped) {
					AppLogger.info(ClingCommunicatorService.TAG, "streaming again");
					if (ClingCommunicatorService.bleControl != null) {
						ClingCommunicatorService.bleControl.cwsSetStreamingMode(true);
					}
					ClingCommunicatorService.this.waitMillis(300000L);
				}
				AppLogger.info(ClingCommunicatorService.TAG, "streaming threadV2 stopped");
			}
		};
		streamingThread = null;
		streamingStopped = true;
		networkResponseListener = new NetworkResponseListener() {
			@Override
			public void onFailed(NetworkRequest request, Object result) {
				// A null request is ignored. Bind failures are retried, unbind failures are
				// reported, and a request with no name is checked against the SOS send URL.
				if (request != null) {
					if (request.requestName != null) {
						if (request.requestName.equals("bindDevice")) {
							if (!(result instanceof Exception) && result instanceof String) {
								String s = (String) result;
								if (s != null) {
									s.length();
								}
							}
							// retry the bind a limited number of times, with a growing delay
							if (ClingCommunicatorService.mnBindDeviceRetries <= BIND_DEVICE_MAX_RETRIES) {
								AppLogger.warn(ClingCommunicatorService.TAG,
										"onNetworkFailed mnBindDeviceRetries <= BIND_DEVICE_MAX_RETRIES");
								// Trace: the first failure posts a retry after 1000 ms. The
								// runnable sends and raises the count to 2, so the next failure
								// waits 2000 ms, and so on up to 5000 ms. Once the count reaches
								// 6, the next failure reports onEndRegistration(false, false)
								// instead.
								ClingCommunicatorService.mHdlerBind.postDelayed(ClingCommunicatorService.mRunnableBindDevice,
										ClingCommunicatorService.mnBindDeviceRetries * 1000);
							} else if (ClingCommunicatorService.callback != null) {
								ClingCommunicatorService.callback.onEndRegistration(false, false);
							}
						} else if (request.requestName.equals("unbindDevice")) {
							// Message 1007 broadcasts ACTION_CLING_SERVER_UNBIND_DEVICE_FAILED
							// only if ClingUtil.getAppContext() is non-null. The callback then
							// reports both sides as failed.
							ClingCommunicatorService.this.sendEmptyMessage(1007);
							if (ClingCommunicatorService.callback != null) {
								AppLogger.info(ClingCommunicatorService.TAG, "onDeregisterDone bb");
								ClingCommunicatorService.callback.onDeregisterDone(false, false);
							}
						}
					} else if (request.url != null
							&& request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "sos/emergency/send?")) {
						// A failed SOS send is handled like a received SOS message: message 1012
						// broadcasts ACTION_CLING_SOS_MESSAGE_RECEIVED.
						ClingCommunicatorService.this.jresReceivedSosMsg();
					}
				}
			}

			@Override
			public void onResponse(NetworkRequest request, String response) {
				// Branches on the request URL: quick bind, device removal, profile edit and
				// profile get. Other URLs are ignored.
				if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "user/quick/bind")) {
					try {
						JSONObject object = new JSONObject(response);
						AppLogger.info(BaseBleService.LOG_TAG,
								"onResponse, mstrTriedToConnectDeviceName: " + BaseBleService.mstrTriedToConnectDeviceName
								+ ", clingid: " + AppContext.getInstance().clingId);
						// getString throws JSONException when status_code, data or cling_id is
						// missing. The catch below then ends the branch without doing anything
						// further.
						if (object.getString("status_code").equals("200")) {
							// The flag is set before the nested data string is parsed. If "data"
							// or "cling_id" is missing, the JSONException skips the rest of this
							// branch, including updateHealthBits, but bindSucceeded stays true.
							ClingCommunicatorService.bindSucceeded = true;
							int userId = AppContext.getInstance().getUserId();
							AccountStore accountStore = AccountStore.getInstance();
							String storedClingId = accountStore.getClingId(userId);
							String clingId = new JSONObject(object.getString("data")).getString("cling_id");
							AppLogger.info(BaseBleService.LOG_TAG, "strClingid data is: %s", clingId);
							// The user's mstrClingId is set to the locally stored id whenever both
							// ids exist. The binding is confirmed and saved only when the server's
							// cling_id matches that id, ignoring case.
							if (storedClingId != null && clingId != null) {
								AppLogger.info(ClingCommunicatorService.TAG, "strClingid is: %s, data is: %s", storedClingId, clingId);
								AppContext.getInstance().getCurrentUser().mstrClingId = storedClingId;
								if (clingId.compareToIgnoreCase(storedClingId) == 0) {
									accountStore.confirmBinding(userId);
									BindingManager.saveBinding(AppContext.getInstance().getCurrentUser().mstrUserName, clingId);
								}
							}
							AppContext.getInstance().getDeviceConfig().updateHealthBits();
							AppLogger.info(BaseBleService.LOG_TAG,
									"onResponse exit, mstrTriedToConnectDeviceName: "
									+ BaseBleService.mstrTriedToConnectDeviceName + ", clingid: " + AppContext.getInstance().clingId);
						}
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
				} else if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "user/device/remove")) {
					// The server side of deregistration is marked done before finishDeregistration
					// removes the local binding and calls deRegister.
					ClingCommunicatorService.mbNetDeregister = true;
					AppLogger.info(ClingCommunicatorService.TAG, "unbind device successfully, mbNetDeregister is: %b",
							Boolean.valueOf(ClingCommunicatorService.mbNetDeregister));
					ClingCommunicatorService.this.finishDeregistration();
				} else {
					String url = request.url;
					// Profile edits sent by autoCalibrateStride come back here. The profile is
					// fetched again, and that response, handled in the next branch, pushes it to
					// the band when connected.
					if (url.startsWith(ClingNetWorkService.mServerBaseUrl + "user/profile/edit")) {
						AppLogger.info(ClingCommunicatorService.TAG, "editUserProfile pace running had the response");
						ClingCommunicatorService.networkHelper.requestUserProfile(ClingCommunicatorService.this.networkResponseListener);
					} else {
						if (url.startsWith(ClingNetWorkService.mServerBaseUrl + "user/profile/get")) {
							AppLogger.info(ClingCommunicatorService.TAG, "getUserProfile pace running had the response");
							if (ClingCommunicatorService.this.isBleConnected()) {
								ClingCommunicatorService.this.updateUserProfile();
							}
						}
					}
				}
			}

			@Override
			public boolean onMapResponse(NetworkRequest request, HashMap<String, Object> map) {
				String url = request.url;
				if (url.startsWith(ClingNetWorkService.mServerBaseUrl + "lost/data?")) {
					AppLogger.info(ClingCommunicatorService.TAG, "getAllLostedDevicesList for trinket the response");
					LostDeviceManager lostDeviceManager = LostDeviceManager.getInstance();
					lostDeviceManager.clearLostDevices();
					if (map != null) {
						Map<String, Object> dataMap = ClingUtil.getMap(map, "data");
						ClingUtil.getInteger(dataMap, "totalcount").intValue();
						ArrayList list = ClingUtil.getList(dataMap, "losts");
						AppLogger.info(ClingCommunicatorService.TAG, "arrMapContents from web is " + list);
						if (list != null && list.size() > 0) {
							ArrayList<ClingLostedDeviceModel> lostDevices = new ArrayList<>();
							for (Map entry : (ArrayList<Map>) list) {
								lostDevices.add(new ClingLostedDeviceModel(entry));
							}
							lostDeviceManager.setLostDevices(lostDevices);
						}
					}
				} else {
					if (!url.startsWith(ClingNetWorkService.mServerBaseUrl + "lost/found?")) {
						url.startsWith(ClingNetWorkService.mServerBaseUrl + "pill/confirm?");
					}
				}
				return false;
			}

			@Override
			public boolean onHttpResponse(NetworkRequest request, HttpResponse response) {
				return false;
			}

			@Override
			public void onFinished(NetworkRequest request, Object result) {}
		};
		bleReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				ClingCommunicatorService.this.onReceive2(context, intent);
			}
		};
		mLastGPSTimeStamp = -1L;
		mbDataStored = false;
		INITIAL_TICK = 0L;
		mlStartTickbeforeReg = 0L;
		// Reads mCommitRetryCount when it runs, so the retry count is the one
		// commitMinuteDataWithRetry stored before posting.
		delayedCommitTask = new Runnable() {
			@Override
			public void run() {
				ClingCommunicatorService service = ClingCommunicatorService.this;
				service.commitMinuteDataWithRetry(service.mCommitRetryCount);
			}
		};
		mCommitRetryCount = 1;
		deregisterTimeout = new Runnable() {
			@Override
			public void run() {
				// bleControl must be non-null here, since it starts as null. The order is
				// peripheral disconnect, SDK stop, GATT disconnect, and only then the callback
				// reporting both deregistration results.
				ClingCommunicatorService.bleControl.cwsPeripheralDisconnect();
				ClingCommunicatorService.this.stopClingSDK();
				AppLogger.info(ClingCommunicatorService.TAG, "disconnectGatt place 03");
				ClingCommunicatorService.this.disconnectGatt();
				if (ClingCommunicatorService.callback != null) {
					AppLogger.info(ClingCommunicatorService.TAG, "onDeregisterDone cc");
					AppLogger.info(ClingCommunicatorService.TAG,
							"mbNetDeregister is:" + ClingCommunicatorService.mbNetDeregister + ", mbDeregisterDoneStatus is:"
							+ ClingCommunicatorService.this.deregisterDone);
					// mbNetDeregister reflects the server unbind and deregisterDone the
					// device side, matching the order of the callback parameters.
					ClingCommunicatorService.callback.onDeregisterDone(ClingCommunicatorService.mbNetDeregister,
							ClingCommunicatorService.this.deregisterDone);
				}
				AppLogger.info(BaseBleService.LOG_TAG,
						"mRunnableStopCling, mstrTriedToConnectDeviceName: " + BaseBleService.mstrTriedToConnectDeviceName
						+ ", clingid: " + AppContext.getInstance().clingId);
			}
		};
		deregisterDone = false;
		addressResolver = null;
		mlGpsStartTime = 0L;
		mlGpsEndTime = 0L;
		INTERVAL_SHORT = 180L;
		INTERVAL_LONG = 240L;
	}

    // 蓝牙连接后的标志位
    private static boolean deviceConnected;
    /**
     * processStreamingData clears it for every packet, and jresActivityDailyUpdated clears it
     * after its commit, so each new data round allows one more commit. isMinuteDataCommitted
     * returns it.
     */
    private static boolean activitiesCommitting; // guards commitActivities() against re-entry
    /**
     * Counts code-7 download failures since the last reset; jresFileDownloadFailed lets the first
     * one keep the listener.
     */
    private static int downloadBlockCount;
    /**
     * secIndex of the first entry of the last stored GPS body, or -1 after a header change or
     * track info. A body whose first secIndex equals it is dropped as a duplicate.
     */
    private static long gpsLastTimestamp;
    /**
     * true when GpsBlockDao already holds a block with the current header timestamp. The body
     * handlers then skip updateGogpsTrailRecord.
     */
    private static boolean gpsTrackExists;
    /**
     * Bodies seen since the last header change, duplicates included. jresUpdateGoGPSUpBody uses it
     * for the in-block part of the progress.
     */
    private static int gpsBlockIndex;
    private static boolean gpsHeaderChanged; // detect trail change
    /**
     * Last almanac progress value logged, so repeated values are not logged again.
     */
    private static double almanacProgress;

    /*
     * Track Recorder handle
     */
    private static long lastDataTimestamp;
    private static long lastUpdateTimestamp;
    private static int streamingState;

    /**
     * Ongoing incoming-call count sent to the band. Each incoming call raises it, and off-hook and
     * missed-call broadcasts lower it, never below 0.
     */
    private static int incomingCallCount;
    /**
     * Missed calls since the class loaded. It only grows and is sent as the notification count.
     */
    private static int missedCallCount;

    /**
     * Actions that bleReceiver listens for. onCreate registers the receiver with this filter, and
     * onReceive2 branches on the action.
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

    /**
     * Seconds of the last commit or auto-sync load. The back-from-background branch and
     * checkAutoSync compare against it, and onBleDisconnected resets it to 0.
     */
    private long lastActivityTime = 0;
    final int maxPeriod;

    /**
     * Cleared by each processStreamingData packet and set by runSleepAlgorithm after its first
     * window, so the algorithm runs at most once between streaming packets.
     */
    private boolean sleepCalculated;


    /**
     * At the call site, pos is the region id. With binding data, the token is encoded with the
     * band's auth code key, so bleControl must be non-null; with null data a fixed string is
     * returned.
     */
    private String getEncryptedToken(final PERIPHERAL_ACCOUNT_BINDING_DATA bindingData, int pos) {
        if (bindingData != null) {
            return TokenCodec.encode(bleControl.cwsGetAuthTokenCodeKey(), bindingData.token, pos);
        }

        return "HICLINGTOKEN,HICLINGSDK";
    }

    /**
     * Returns null for packets before the epoch floor, for forced updates, and when min is 0 or
     * less. The packet is changed in place: sleepSeconds is set, vitals and distance are adjusted,
     * and epoch ends min * 60 s later.
     */
    private ArrayList<MinuteData> processStreamingData(final PERIPHERAL_STREAMING_DATA streamingData, boolean forceUpdate, int min) {

        ArrayList<MinuteData> dataList = null;
        activitiesCommitting = false;

        if (streamingData.epoch < 1388505600) {
            // earliest accepted epoch: 2014-01-01 00:00 (UTC+8)
            return dataList;
        }

        sleepCalculated = false;
        // Sleep states 2, 3 and 4 count the whole minute as sleep; every other state counts none.
        if (streamingData.sleepState == 2 || streamingData.sleepState == 3 || streamingData.sleepState == 4) {
            streamingData.sleepSeconds = 60;
        } else {
            streamingData.sleepSeconds = 0;
        }

        // These adjustments run before processStreamingData(streamingData) and before any MinuteData is built, so
        // both see the adjusted values.
        zeroSensitiveVitals(streamingData);
        scaleDistance(streamingData);
        processStreamingData(streamingData);


        // A forced update only refreshes the real-time values and broadcasts
        // ACTION_CLING_ACTIVITY_UPDATE_RT via message 1003; no minute entries are built.
        if (forceUpdate) {
            sendEmptyMessage(1003);

        } else {
            if (min > 0) {

                final ArrayList<Long> minuteTimeStampList = AppContext.getInstance().getMinuteTimeStampList();

                dataList = new ArrayList<MinuteData>();

                final LocalCache cacheMgr = LocalCache.getInstance();
                boolean custDisplay = false;
                boolean custDisplayL = true;
                // Builds one MinuteData per minute, each from the same packet with epoch advanced
                // between them. With epoch E and min = 3, the entries are built at E, E + 60 and E
                // + 120.
                for (int i = 0; i < min; i++) {
                    final MinuteData minData = new MinuteData(streamingData);
                    ClingLog.d(TAG, "getMinuteDataList is " + minData.toString());
                    dataList.add(minData);

                    minuteTimeStampList.add(minData.minuteTimeStamp);
                    // Display flag, set per entry: positive lactic acid selects false, positive
                    // sweat sugar selects true, and the later test wins. If neither value is
                    // positive, the cached setting is left alone.
                    if (minData.lacticacid > .0f) {
                        custDisplayL = false;
                        custDisplay = true;
                    }
                    if (minData.sweatsugar > .0f) {
                        custDisplayL = true;
                        custDisplay = true;
                    }
                    // Only the first minute of this packet sets the cached first-minute and
                    // sync-start stamps, so across a list of packets the last packet's first
                    // minute is what remains.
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
                ClingLog.d(TAG, "new min(" + dataList.size() + "): " + dataList.get(0).toTableString());

            } else {
                ClingLog.d(TAG, "jresActivityUpdated() getMinuteDataList entries: " + min);

            }
        }

        return dataList;
    }

    /**
     * End time is startTs + timeElapsed. The sport type comes from PeakSportTypeConversion on
     * isPeakDevice devices and from ClingSportTypeConversion otherwise, and the last two fields
     * are written as 0.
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
     * Synchronized on the service, so broadcasts are handled one at a time. Nothing is done while
     * bleControl is null, and the busy checks drop notifications rather than queue them.
     */
    private synchronized void onReceive2(final Context context, final Intent intent) {
        String action = null;

        ClingLog.d(TAG, "onReceive is in");

        action = intent.getAction();

        if (bleControl == null)
            return;

        // Settings from setDeviceNotification take priority; otherwise the stored push settings
        // from AppContext's property are used.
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

            if (bleControl == null || isBusy()) {
                return;
            }

            if (deviceNotification.social != 0) {

                // Content is sent only when supported and the parsed model is an SMS with a
                // sender; on isPeakDevice devices the sender is first cut to 25 UTF-8 bytes.
                // Otherwise a plain SNS alert with count 1 goes out.
                final ClingCallSmsModel ccsm = CallSmsParser.parse(intent);
                // type 4: SMS
                if (ClingUtil.isNotificationContentSupported() && ccsm != null && ccsm.mnType == 4
                        && ccsm.mstrNameOrPhoneNo != null) {
                    try {
                        ClingLog.d(TAG, "ccsm.mstrNameOrPhoneNo length is " + ccsm.mstrNameOrPhoneNo.getBytes("UTF-8").length);
                        if (ClingUtil.isPeakDevice() && ccsm.mstrNameOrPhoneNo.getBytes("UTF-8").length > 25) {
                            ClingLog.d(TAG, "limit length is in");
                            ccsm.mstrNameOrPhoneNo = ClingUtil.truncateUtf8(ccsm.mstrNameOrPhoneNo, 25);
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    ClingLog.d(TAG, "ccsm.mstrNameOrPhoneNo is " + ccsm.mstrNameOrPhoneNo);
                    bleControl.cwsTrySmartNotificationWithContent(true, 0, ID_SYSTEM_SNS, 1, ccsm.mstrNameOrPhoneNo, ccsm.mstrText);
                    // The stored call/SMS model is cleared once its content has been sent.
                    AppContext.getInstance().setCallSmsModel(null);
                    ClingLog.d(TAG, "set SNS notification with content");
                } else {
                    bleControl.cwsTrySmartNotification(true, 0, ID_SYSTEM_SNS, 1);
                    ClingLog.d(TAG, "set SNS notification");
                }
            }

        } else if (ClingSystemBroadcastService.ACTION_CLING_SN_MSG_INCOMING_CALL.equals(action)) {

            ClingLog.d(TAG, "Got INCOMING_CALL");

            // Unlike the SMS branch, an incoming call also requires a live connection.
            if (bleControl == null || isBusy() || !isBleConnected()) {
                return;
            }

            if (deviceNotification.incomingcall != 0) {
                // The count is raised before sending, so the band receives the number of calls now
                // ringing, for example 2 for a second call before the first is answered. When
                // content is supported but parsing fails, the count still rises and nothing is
                // sent.
                incomingCallCount++;

                if (ClingUtil.isNotificationContentSupported()) {

                    ClingCallSmsModel ccsm = CallSmsParser.parse(intent);
                    // type 1: incoming call
                    if (ccsm != null && ccsm.mnType == 1) {

                        if (ccsm.mstrNameOrPhoneNo != null) {

                            bleControl.cwsTrySmartNotificationWithContent(true,
                                    0, ID_SYSTEM_INCOMING_CALL, incomingCallCount, ccsm.mstrNameOrPhoneNo, ccsm.mstrText);

                            AppContext.getInstance().setCallSmsModel(null);

                            ClingUtil.logEvent(3, "incoming call");

                            ClingLog.d(TAG, "set incoming call notification(band): " + ccsm.mstrNameOrPhoneNo);
                        }

                    }

                } else {
                    bleControl.cwsTrySmartNotification(true, 0, ID_SYSTEM_INCOMING_CALL, incomingCallCount);

                    ClingLog.d(TAG, "set incoming call notification");
                }

            }

        } else if (ClingSystemBroadcastService.ACTION_CLING_SN_MSG_INCOMING_CALL_OFFHOOK.equals(action)) {

            ClingLog.d(TAG, "Got incoming call offhook");

            if (bleControl == null || isBusy()) {
                return;
            }
            if (deviceNotification.incomingcall != 0) {
                // Off-hook lowers the count. A value that would go negative is reset to 0 without
                // sending anything; otherwise a request with mode 1 and count 0 is sent, which the
                // log calls a delete.
                incomingCallCount--;
                if (incomingCallCount < 0) {
                    incomingCallCount = 0;
                } else {
                    ClingLog.d(TAG, "sdk deleting incoming call...");
                    bleControl.cwsTrySmartNotification(true, 1, ID_SYSTEM_INCOMING_CALL, 0);

                }

            }
        } else if (ClingSystemBroadcastService.ACTION_CLING_SN_MSG_MISSED_CALL.equals(action)) {

            ClingLog.d(TAG, "Got MISSED_CALL");
            if (bleControl == null || isBusy()) {
                return;
            }

            if (deviceNotification.incomingcall != 0) {
                // The count is lowered and the incoming-call alert removed, even when the count
                // was already 0.
                incomingCallCount--;
                if (incomingCallCount < 0) {
                    incomingCallCount = 0;
                }

                bleControl.cwsTrySmartNotification(true, 1, ID_SYSTEM_INCOMING_CALL, 0);
                ClingLog.d(TAG, "delete incoming call notification");

            }

            if (deviceNotification.missedcall != 0) {
                // Missed calls use their own counter and mirror the incoming-call branch: content
                // when supported and parsed as type 2 with a caller, otherwise a plain alert with
                // the running count.
                missedCallCount++;

                if (ClingUtil.isNotificationContentSupported()) {
                    final ClingCallSmsModel ccsm = CallSmsParser.parse(intent);

                    // type 2: missed call
                    if (ccsm != null && ccsm.mnType == 2) {

                        if (ccsm.mstrNameOrPhoneNo != null) {
                            bleControl.cwsTrySmartNotificationWithContent(true,
                                    0, ID_SYSTEM_MISSED_CALL, missedCallCount, ccsm.mstrNameOrPhoneNo, ccsm.mstrText);

                            ClingLog.d(TAG, "set missed call notification(band): " + ccsm.mstrNameOrPhoneNo);

                            AppContext.getInstance().setCallSmsModel(null);
                        }
                    }

                } else {
                    bleControl.cwsTrySmartNotification(true, 0, ID_SYSTEM_MISSED_CALL, missedCallCount);
                    ClingLog.d(TAG, "set missed call notification");
                }
            }

        } else if (ClingSystemBroadcastService.ACTION_CLING_SN_MSG_VOICE_MAIL.equals(action)) {
            // This and the following categories are only logged and checked for busy state;
            // nothing is sent to the band for them.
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
            // EXTRA_STATE defaults to STATE_OFF when the extra is missing.
            final int s = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                                                BluetoothAdapter.STATE_OFF);

            if (BluetoothAdapter.STATE_ON == s) {
                AppContext.getInstance().bluetoothEnabled = true;
                // After the BLE state is reset, an unregistered service with no known address
                // auto-connects; otherwise it scans.
                resetBleState();

                if (!LocalCache.getInstance().isRegistered() && (deviceAddress == null || deviceAddress.length() <= 0)) {
                    startAutoConnect();

                } else {
                    startScanning();

                    ClingLog.d(TAG, "bluetooth adapter turned on, adapter %d", bluetoothAdapter.getState());
                }

            } else if (BluetoothAdapter.STATE_OFF == intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF)) {

                ClingLog.d(TAG, "bluetooth adapter turned off");
                AppContext.getInstance().bluetoothEnabled = false;

                // Bluetooth off stops connecting and scanning, drops the link, and clears the
                // connecting and download flags, so a later enable starts clean.
                stopAutoConnecting();
                stopLeScanDevice();

                disconnectBleDevice();

                bleConnecting = false;
                fileDownloading = false;
                almanacDownloading = false;

                // If pendingEnable was set, the adapter is switched back on 500 ms after it
                // reports off. The flag is cleared so this happens once.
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

            // Seconds since lastActivityTime. Since onBleDisconnected resets that to 0, the first
            // resume after a reconnect always reloads. A resume 45 s after the last commit only
            // syncs the time zone.
            long time = AgeCalculator.getCurrentSeconds();
            long ellapsed = time - lastActivityTime;
            ClingLog.d(TAG, "time ellapsed from last sync: " + ellapsed);

            if (ellapsed > 60) {
                loadDeviceData();
            }

        }
    }

    /**
     * Callers pass the distance reached before this point as progress.
     */
    private void saveGpsDataWithProgress(PERIPHERAL_GOGPS_UPSTREAMDATA gogpsUpstreamData, final float progress) {
        TrailRecordDao.getInstance().saveUpstreamData(BleControlV2.getInstance().getWritableDatabase(), gogpsUpstreamData, progress);

    }

    private void saveGpsDataWithTimestamp(PERIPHERAL_GOGPS_UPSTREAMDATA gogpsUpstreamData, final long trailTimeStamp) {
        TrailRecordDao.getInstance().saveUpstreamDataForTrail(BleControlV2.getInstance().getWritableDatabase(), gogpsUpstreamData, trailTimeStamp);
    }

    /**
     * checkAndReconnect runs first, then the header is checked and stored. The timestamp is
     * compared before setByModel overwrites it, so a header with a new timestamp marks a new trail
     * and resets gpsBlockIndex and gpsLastTimestamp.
     */
    private void updateGoGpsHeader(PERIPHERAL_GOGPS_UP_STREAM_HEADER_V2 header, boolean save) {
        checkAndReconnect();
        header.check();
        ClingLog.d(TAG, "updateGoGpsHeader is " + header.toString());
        if (gpsUpHeader == null) {
            gpsUpHeader = new PERIPHERAL_GOGPS_UP_STREAM_HEADER_V2(header);
            gpsHeaderChanged = true;
        } else {
            if (header.timestamp != gpsUpHeader.timestamp) {
                gpsHeaderChanged = true;
            }
            gpsUpHeader.setByModel(header);
        }
        if (gpsHeaderChanged) {
            gpsBlockIndex = 0;
            gpsLastTimestamp = -1;
        }
        // With save set, the position restarts from the header, and the body deltas that follow
        // are added to this point.
        if (save) {
            gpsLatitude = gpsUpHeader.latitude;
            gpsLongitude = gpsUpHeader.longitude;
        }

        if (GpsBlockDao.getInstance().findByTimestamp(header.timestamp) != null) {
            gpsTrackExists = true;
        } else {
            gpsTrackExists = false;
        }

        // Block progress: blkIndex 3 of gpsBlockCnt 12 reports 0.25. A zero block count reports
        // nothing.
        if (deviceInfo.gpsBlockCnt != 0) {


            float progress = ((float) gpsUpHeader.blkIndex / (float) deviceInfo.gpsBlockCnt);
            ClingLog.d(TAG, "GPSprocess : " + progress);
            if (gpsProcessListener != null) gpsProcessListener.onGpsProcess(progress);

        }

    }

    /**
     * jresUpdateGoGPSUpTrackInfo uses this for workout type 16 on GoGps devices instead of
     * recordSportActivity. It passes the track info with the PeakSportTypeConversion type to
     * updateTrackInfo.
     */
    private void updateGogpsTrailRecordPeakSwim(PERIPHERAL_GOGPS_UP_STREAM_TRACK_INFO_V2 gogpsUpTrackInfo) {
        final TrailRecordDao trailRecordDao = TrailRecordDao.getInstance();
        final int sportType = PeakSportTypeConversion();
        ClingLog.d(TAG, "updateGogpsTrailRecord_PeakSwim gogpsUpTrackInfo is " + gogpsUpTrackInfo.toString());
        trailRecordDao.updateTrackInfo(sportType, gogpsUpTrackInfo);
    }


    /**
     * A lost device matches when its formatted id equals either the scanned device name or the
     * GATT name passed by reportLostDevices. On a match it is removed from the manager and
     * reported as found, with the cached position and address and the current user id.
     */
    private void handleLostDevice(String addrStr, String idStr, ClingLostedDeviceModel ldm) {
        if (ldm != null) {
            boolean is_same = false;
            String tmpStr = ClingUtil.formatClingId(ldm.mstrClingId);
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
                    networkHelper.reportFoundDevice(foundDevice, networkResponseListener);
                }
            }
        }
    }

    /**
     * Valid only when deviceID, token and version are all non-empty.
     */
    private boolean isValidAccountBinding(PERIPHERAL_ACCOUNT_BINDING_DATA bindingData) {
        return bindingData != null
                && bindingData.deviceID != null && bindingData.deviceID.length() > 0
                && bindingData.token != null && bindingData.token.length() > 0
                && bindingData.version != null && bindingData.version.length() > 0;
    }

    /**
     * Returns false at once when disconnected, busy or without bleControl. true only means the
     * download was queued: the parameters reach bleControl 2000 ms later through
     * applyDownloadParams, and results arrive through the jresFileDownload* callbacks.
     */
    private boolean startFileDownload(String fileName, final String dstPath, final byte[] fileBuf, int bufLen, int deviceFileID, OnBleListener.OnBleFildDownloadListener fileDownloadCB) {
        ClingLog.d(TAG, "download file(%s): len=%d, id=%d, busy:%b", fileName, bufLen, deviceFileID, isBusy());
        if (!isBleConnected() || isBusy() || bleControl == null) {
            return false;
        }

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
        pendingDownload.length = bufLen;
        pendingDownload.offset = deviceFileID;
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
     * For non-empty data, returns updateAlmanac's result; otherwise returns false. The listener
     * clears almanacDownloading and fileDownloading on every outcome. Only success also saves the
     * sync time and posts message 1017, which broadcasts ACTION_CLING_LEAP_ALMANAC_DOWNLOADED.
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
                    // jresFileDownloadProgress passes a double, which arrives boxed as a Double,
                    // so the cast holds. Only changed values are logged.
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

    /**
     * setSyncState(1) runs on every call, but the commit runs only while activitiesCommitting is
     * false and then sets it, so repeated calls in one round do nothing more. Progress is forced
     * to 100, the minute backup is committed with 3 retries, and message 1008 broadcasts
     * ACTION_CLING_MINUTE_DATA_COMMITED.
     */
    private void commitActivities() {
        setSyncState(1L);
        if (!activitiesCommitting) {
            ClingLog.d(TAG, "_commit_activities entered");
            activitiesCommitting = true;
            lastActivityTime = AgeCalculator.getCurrentSeconds();
            AppContext.getInstance().syncProgress = 100;
            commitMinuteDataWithRetry(3);

            // Runs once per connection or load, since deviceConnected is cleared here: stride
            // calibration, sleep analysis and the sports bubble, then the day-total, sports and
            // minute uploads through messages 1010, 1011 and 1009.
            if (deviceConnected) {
                deviceConnected = false;

                autoCalibrateStride();
                runSleepAlgorithm();
                ClingLog.d(TAG, "update sports bubble & day total now");
                ClingUtil.updateSportsBubble();
                uploadDayTotal();
                uploadMinuteData();
                ClingLog.d(TAG, "uploading day total & min data & bubble committed");
            }


            sendEmptyMessage(1008);
        }
    }

    private void notifyFindPhone() {
        sendEmptyMessage(1014);
    }


    /**
     * Message codes handled by broadcastHandler: 1005 becomes ACTION_CLING_DAILY_INFO_AVAILABLE
     * and 1006 the device-unbind broadcast.
     */
    private static final int MSG_DAILY_ACTIVITY_INFO_UPDATED       = 1005;
    private static final int MSG_END_DE_REGISTER                   = 1006;

    /**
     * Set by connectToPeripheral and cleared by the first updateDeviceInfo, which pushes the phone
     * settings.
     */
    private static boolean                             phoneSettingsPending;
    /**
     * Registered band id. setRegisteredDeviceID and bindDeviceWithServer set it;
     * loadRegisteredDeviceId and onStartCommand reload it from LocalCache.
     */
    private static String registeredDeviceId;
    /**
     * currentDistanceKm, currentKcal and currentTrailTime describe the running GPS trail and feed
     * jresSetBodyAnswerAndSportType and updateGogpsTrailRecord. lastDistanceKm is the cumulative
     * distance before the next point.
     */
    private static float currentDistanceKm;
    // ///////////////////////////////////////////////////////////TRAIL
    private static float currentKcal;
    private static long currentTrailTime;
    private static float lastDistanceKm;

    /**
     * Seconds of the last runSleepAlgorithm pass, set before the work is done.
     */
    private long lastSleepAlgorithmTime;

    /**
     * Member id supplied through setSdkUserId. ensureSdkUserId copies a positive value into the
     * profile and, in offline mode, falls back to 1000 when none was given.
     */
    private static int                                 sdkUserId;
    private int                  retryCount                                         = 0;
    private int                   commitCount                              = 0;

    //lost device request
    private void requestLostDevices()
    {
        AppLogger.trace(TAG);
        // Only runs when the lost-device feature is on. The reply goes to
        // networkResponseListener, which also receives the unbind response.
        if (ClingUtil.isLostDeviceEnabled())
        {
            AppLogger.debug(TAG, "enter in get all losted devices list");
            networkHelper.requestLostDevices(networkResponseListener);
        }
    }


    /**
     * Treats null, the literal string "null" that setRegisteredDeviceID stores for a cleared id,
     * and values of 3 characters or fewer as missing, then reloads from LocalCache. The reloaded
     * value is returned as found without a second check; false means the cache has none.
     */
    private boolean loadRegisteredDeviceId()
    {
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

    /**
     * Pushes the DST offset and then the GMT offset to the band. bleControl must be non-null.
     */
    private void syncTimezone()
    {
        int noffset = AgeCalculator.getDstOffset();
        AppLogger.debug(TAG, "setDstOffset noffset  is " + noffset);
        bleControl.cwsSetDstOffset(noffset);
        AppLogger.debug(TAG, "diffsec: get timezone: " + AgeCalculator.getGmtOffset());
        bleControl.cwsSetGmtOffset(AgeCalculator.getGmtOffset());
    }

    /**
     * Active only with SDK_ENABLE. A positive sdkUserId replaces the profile's mMemberId on every
     * call; in online mode with no id set, the member id is left as it was.
     */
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

    /**
     * Fetches a fresh info object. A missing clingId disconnects without touching the stored info.
     */
    private void updateDeviceInfo()
    {
        if (bleControl != null)
        {
            PERIPHERAL_DEVICE_INFO_CONTEXT di = new PERIPHERAL_DEVICE_INFO_CONTEXT();
            bleControl.cwsGetDeviceInfo(di);
            if(di.clingId == null)
			{
				AppLogger.debug(TAG, "deviceInfoUpdated: GetDeviceInfo clingid is null");
                disconnectBleDevice();
                return;
			}

            // Only the low 16 bits of each clock-face index are kept; a reported -1 (0xFFFFFFFF)
            // becomes 65535.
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

                // The first device info after connectToPeripheral pushes phone settings once.
                // phoneSettingsPending is cleared first so later updates don't repeat it. This step is
                // skipped when the lost-device feature is on.
                if(!ClingUtil.isLostDeviceEnabled()&&phoneSettingsPending)
                {
                    phoneSettingsPending = false;
                    downloadPhoneSetting();
                }

                if (callback != null)
                {
                    callback.onDeviceInfoAvailable(devInfo);
                }
                AppLogger.debug(TAG, "updated: " + appCtx.currentDeviceInfo.toString());
            }
        }
    }

    /**
     * Builds a new day total from the band's daily counters and keeps the app-side fields from the
     * current day total. Calories are idle plus active, sleep is light plus REM plus sound
     * seconds, and skin temperature comes in tenths, so 365 becomes 36.5. uv fills two argument
     * slots, as in saveDayTotal. Message 1005 then broadcasts ACTION_CLING_DAILY_INFO_AVAILABLE.
     */
    private void updateDailyActivityInfo()
    {
        if (bleControl != null)
        {
            PERIPHERAL_DAILY_ACTIVITY_INFO_CONTEXT dailyActInfo = new PERIPHERAL_DAILY_ACTIVITY_INFO_CONTEXT();
            bleControl.cwsGetDailyActivityInfo(dailyActInfo);
            AppContext appCtx = AppContext.getInstance();

            DayTotalDataModel dayTotalData = appCtx.getDayTotalData();
            long dayBegin = AgeCalculator.getDayStart();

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
            sendEmptyMessage(MSG_DAILY_ACTIVITY_INFO_UPDATED);
        }
    }

    /**
     * Runs 2000 ms after startFileDownload. If bleControl or pendingDownload is null by then,
     * nothing is sent.
     */
    private void applyDownloadParams()
    {
        if ((bleControl != null) && (pendingDownload != null))
        {
            bleControl.updateFileDownloadParams(pendingDownload.fileName, pendingDownload.filePath, pendingDownload.data, pendingDownload.offset, pendingDownload.length);
        }
    }

    /**
     * Fetches the almanac from the server; on success with data, the bytes go to
     * startAlmanacDownload(byte[]), which sends them to the band. A failure clears
     * almanacDownloading. A success with null or empty data changes no flag, so almanacDownloading
     * stays as checkAlmanac set it.
     */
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
                    if(data != null && data.length > 0)
                    {

                        AppLogger.debug(ALMANAC_LOG_TAG, "Almanac download succeeded, len " + data.length);

                        startAlmanacDownload(data);
                    }
                }
            });
        }

    }

    /**
     * Pushes the phone-side settings in a fixed order: weather, reminders, streaming mode, the
     * o'clock alarm send, the device configuration from the real profile, language, profile and
     * pill reminders. The whole push is skipped while busy. bleControl is used without a null
     * check, so callers must have one.
     */
    private void downloadPhoneSetting()
    {

        AppLogger.debug(TAG, "downloadPhoneSetting() entered.");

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

    /**
     * With valid data, stores the binding for the region and account, sets the cling id, sends the
     * encoded token to the band, records the registered id and, unless offline, asks the server to
     * bind. Invalid data ends registration with the device side marked as failed.
     */
    private void sendBindingInfo()
    {
        if (isValidAccountBinding(accountBindingData))
        {
            String pmac = getPeripheralMacAddress();
            AppLogger.debug(LOG_TAG, "sendBindingInfo: mRegBindingInfo.deviceID is: %s", accountBindingData.deviceID);
            AppLogger.debug(LOG_TAG, "sendBindingInfo, mstrTriedToConnectDeviceName: " + mstrTriedToConnectDeviceName + ", clingid: " + AppContext.getInstance().clingId);

            // getPeripheralMacAddress returns null while disconnected, so the saved binding then
            // has no MAC.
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

            AppLogger.debug(LOG_TAG, "sendBindingInfo 2, mstrTriedToConnectDeviceName: " + mstrTriedToConnectDeviceName + ", clingid: " + AppContext.getInstance().clingId);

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

    /**
     * Uses the binding data's device id, or the one saved for the region; with neither it returns
     * without a request. The MAC falls back the same way, while version and token always come from
     * accountBindingData.
     */
    private void requestServerBinding()
    {
        AppLogger.debug(TAG, "binddevice request map: entered");

        AppLogger.debug(LOG_TAG, "bindDeviceWithServer, mstrTriedToConnectDeviceName: " + mstrTriedToConnectDeviceName + ", clingid: " + AppContext.getInstance().clingId);

        String deviceID = accountBindingData.deviceID;

        int nRegionID = AppContext.getInstance().getRegionId();

        if(TextUtils.isEmpty(deviceID))
        {
            deviceID = BindingManager.getInstance().getDeviceId(nRegionID);
        }

        if(TextUtils.isEmpty(deviceID))
        {
            return;
        }

        if(TextUtils.isEmpty(AppContext.getInstance().clingId))
        {
            AppContext.getInstance().clingId = accountBindingData.deviceID;
        }

        ClingUtil.setClingId(accountBindingData.deviceID);

        String pmac = getPeripheralMacAddress();

        if(TextUtils.isEmpty(pmac))
        {
            pmac = BindingManager.getInstance().getMacAddress(nRegionID);
        }

        bindDeviceWithServer(deviceID, accountBindingData.version, accountBindingData.token, pmac);

        AppLogger.debug(LOG_TAG, "bindDeviceWithServer exit, mstrTriedToConnectDeviceName: " + mstrTriedToConnectDeviceName + ", clingid: " + AppContext.getInstance().clingId);
    }

    /**
     * With SKIP_SERVER_UNBIND set, it does nothing, not even a failure broadcast. Otherwise both
     * deregistration flags are cleared and an unbindDevice request is queued. A missing
     * networkService or an exception falls through to message 1007, the unbind-failed broadcast.
     */
    private void unbindDeviceWithServer()
    {

        if(!ClingUtil.SKIP_SERVER_UNBIND)
        {
            if (networkService != null)
            {
                mbNetDeregister = false;
                deregisterDone = false;

                try
                {
                    AppLogger.debug(TAG, "unbinding device with server");

                    Map<String, Object> paramMaps = new HashMap<String, Object>();

                    ensureSdkUserId();

                    paramMaps.put("userid", String.format("%d", AppContext.getInstance().getUserProfile().mMemberId));

                    int type = ClingUtil.getDeviceType();

                    // Device types 12 to 16 are sent as "heart", all others as "cling".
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

                    // param is the device's clingId, or an empty string when no device info is
                    // stored.
                    if(getmRegDeviceInfo() != null && !TextUtils.isEmpty(getmRegDeviceInfo().clingId))
                    {
                        sParam = getmRegDeviceInfo().clingId;
                    }

                    paramMaps.put("param", sParam);

                    NetworkRequest req = new NetworkRequest("unbindDevice", paramMaps, networkResponseListener);

                    networkService.addRequest(req);

                    return;
                }

                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

            sendEmptyMessage(1007);
        }
    }

    /**
     * Local teardown after a server unbind or in offline mode. It clears the device type and bound
     * info, deregisters the band, refreshes health bits, removes the region's binding, and finally
     * broadcasts the unbind through message 1006.
     */
    private void finishDeregistration()
    {
        ClingUtil.setDeviceType(0);

        AppContext.getInstance().boundDeviceInfo = null;

        deRegister();

        AppContext.getInstance().getUserProfile().updateHealthBits();

        int nRegionID = AppContext.getInstance().getRegionId();
        BindingManager.getInstance().removeBinding(nRegionID);

        sendEmptyMessage(MSG_END_DE_REGISTER);
    }


    /**
     * Runs the control layer's sleep algorithm over stored minute data and writes the sleep states
     * back. Exceptions are caught and printed, so windows already written stay written.
     */
    private void runSleepAlgorithm()
    {
        try
        {
            long tsNow =  AgeCalculator.getNowSeconds();

            // Passes unless the clock went back by more than a second since the last run.
            if((tsNow - lastSleepAlgorithmTime >= -1))
            {
                lastSleepAlgorithmTime = tsNow;

                if(bleControl == null)
                {
                    return;
                }

                // Returns before any store access while the flag is set; lastSleepAlgorithmTime has
                // already been updated above.
                if(sleepCalculated)
                {
                    return;
                }

                BleControlV2 storemgr = BleControlV2.getInstance();

                long tsLastCalculated = LocalCache.getInstance().getLastCalculatedTime();

                AppLogger.debug(SLEEP_TAG, "SLEEP: last saved calculated time: %s", AgeCalculator.formatTime(tsLastCalculated));

                //日期只处理前一天
                long tsStartDay = tsLastCalculated - 24 * 60 * 60 ;

                // The start is one day before the last calculated time. If that is at or below the
                // epoch floor, it becomes one day before now, and it never falls before the oldest
                // stored minute. The end is now, capped at the newest stored minute.
                long nowts = AgeCalculator.getNowSeconds();

                if(tsStartDay <= 1388505600L)
                {
                    tsStartDay = nowts - 24 * 60 * 60 * 1;
                }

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

                // Nothing to do when the start is still at the floor or not before the end.
                if(tsStartDay <= 1388505600L || (tsStartDay - 0) >= tsMax)
                {
                    return;
                }

                // process the minute data in windows of one and a half days
                for(long nowday = tsStartDay;nowday < tsMax;nowday += 24 * 60 * 60 * 1.5)
                {
                    // Windows are 129600 s long and start 129600 s apart; a start S with an end of
                    // S + 200000 gives windows at S and S + 129600. The step is a double added to
                    // a long, which compound assignment narrows back to long.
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

                                // Bit 15 is cleared from the activity value; 0x8005 becomes
                                // 0x0005.
                                activity_data[i] = mindata.activity_data & (~(0x01 << 15));
                                steparray[i] = mindata.wSteps;
                                hrarray[i] = mindata.heartRate;

                                // these devices report wear state instead of a heart rate
                                if(ClingUtil.isSeries7000Device() || ClingUtil.isSeries8000Device() || ClingUtil.isSeries8000VariantDevice())
                                {
                                    AppLogger.debug(SLEEP_TAG, "mindata.skin_touch: %d,mindata.isWear:%d",mindata.skin_touch, mindata.isWear);

                                    // On these series the heart rate is replaced: a worn minute
                                    // gets a random 71 to 79, since nextInt(9) yields 0 to 8, and
                                    // an unworn minute gets 0.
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

                            // The algorithm uses heart rate only when lost-device mode is off and
                            // the device supports heart rate.
                            if(!ClingUtil.isLostDeviceEnabled() && !ClingUtil.isHeartRateUnsupported())
                            {
                                enableHR = true;
                            }

                            clingSleepAlg(activity_data, steparray, acttyperayy, hrarray, enableHR, sleeparrayresult, nTotalSize);

                            for(int i = 0;i < nTotalSize;++ i)
                            {
                                MinuteData mindata = list.get(i);

                                // Only minutes at or after the last calculated time are changed.
                                // Within the first 7 hours after today's start, every minute in
                                // the window is rewritten.
                                boolean needupdate = mindata.minuteTimeStamp >= tsLastCalculated || tsNow <= (AgeCalculator.getDayStart() + 60 * 60 * 7);

                                if(needupdate)
                                {
                                    // Results of 4 or more are stored as state 1 with no sleep
                                    // seconds; 2 and 3 are kept with 60 s, and lower values are
                                    // kept with 0 s.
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

                        // Both cached stamps move to the window's start, so the next run begins
                        // one day before that.
                        LocalCache.getInstance().setLastCalculatedTime(tsCurrentStart);
                        LocalCache.getInstance().setLastSyncedMinuteTime(tsCurrentStart);
                    }

                    // While this stays set, later calls return at the sleepCalculated check above
                    // without running the algorithm.
                    sleepCalculated = true;

                    list.clear();
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Returns true in every case, so commitMinuteDataWithRetry does not reach its delayed-retry
     * branch.
     */
    private boolean hasPendingMinuteData()
    {
        if(minuteDataBackup != null)
        {
            int size = minuteDataBackup.size();
        }

        return true;
    }

    /**
     * Starts from now, so an empty list, or one with only future stamps, yields the current time.
     */
    private long findMinTimestamp(ArrayList<MinuteData> minList) {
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

    /**
     * Starts from 0, so an empty list yields 0.
     */
    private long findMaxTimestamp(ArrayList<MinuteData> minList)
    {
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
     * Static pass-through, so bleControl must be set. runSleepAlgorithm passes five arrays of
     * rangeTotal entries, and the last one receives the results.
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

    /**
     * The band finishes binding with this token; without a control layer the token is dropped.
     */
    private void finishServerAuth(String token)
    {
        AppLogger.debug(TAG, String.format("serverAuthResponse(), token=[%s]", token));

        if (bleControl != null)
        {
            bleControl.cwsFinishBinding(token);
        }
    }

    /**
     * broadcastHandler exists only after onCreate has succeeded, so every caller depends on that.
     */
    private void sendEmptyMessage(int msgWhat) {
        broadcastHandler.sendEmptyMessage(msgWhat);
    }

    /**
     * Called first in each data callback. A debug broadcast carries the buffer size, then saves
     * are tried until one succeeds or the try count exceeds maxRetries; maxRetries 1 allows 2
     * saves. On success the list is cleared and both cached times move to its oldest minute.
     */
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
                long mints = findMinTimestamp(minuteDataBuffer);
                minuteDataBuffer.clear();
                LocalCache.getInstance().setLastCalculatedTime(mints);
                LocalCache.getInstance().setLastSyncedMinuteTime(mints);
            }
        }
    }

    /**
     * Commits the backup with the given retries. The delayed rerun through delayedCommitTask and
     * commitRetryHandler runs only when hasPendingMinuteData returns false.
     */
    private void commitMinuteDataWithRetry(int retries)
    {
        commitAllMinData(retries);

        if (retries > 0 && !hasPendingMinuteData())
        {
            // The remaining count is stored for delayedCommitTask, which runs on commitRetryHandler
            // after 5000 ms.
            mCommitRetryCount = retries - 1;
            commitRetryHandler.postDelayed(delayedCommitTask, 5000L);
        }
    }

    /**
     * Maps gpsUpHeader.workoutType to a trail sport type: a series base plus an offset. Bases are
     * 5000, 7000, 8000 for both 8000 kinds, 6000, else 4000, tested in that order. Workouts 0 and
     * 2 and unknown types give the base, 10 gives +1, 1 gives +2, and 3 to 7 give +3 to +7, so
     * workout 1 on a 7000-series device is 7002. gpsUpHeader must be set.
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
     * On isPeakDevice devices, workout types 0 and 2 to 17 map to 9000 plus the type, so 5 gives
     * 9005; type 1 and any other type give 9001. On other devices every type gives 9001.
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
   * Seconds of the last periodic lost-device scan.
   */
  private long lastScanTime = 0;
  private static long lastTimestamp;

  // Disconnect count tracking
  private static int disconnectCount = 0;

  final int instanceId;
  /**
   * Set when a binding completes or is forced. jresBindingStateChanged starts registration only
   * while it is false, and deRegister and onBleDisconnected clear it.
   */
  private static boolean autoReconnect;
  /**
   * Seconds of the last periodic lost-device list request.
   */
  private long lastLostDeviceRequest;

  /**
   * Seconds when the last pace-run start was seen; expireConnectionPending measures its 120 s
   * timeout from here.
   */
  private static long paceRunningSince = 0;

  /**
   * Only with lost-device tracking enabled: refreshes the lost list, if networkHelper exists, when
   * more than 180 s have passed since the last request, and scans with 60000 when more than 240 s
   * have passed since the last scan.
   */
  @Override
  protected void runPeriodicTasks() {
    long now = AgeCalculator.nowSeconds();

    if (ClingUtil.isLostDeviceTrackingEnabled()) {
      if (networkHelper != null && now - lastLostDeviceRequest > INTERVAL_SHORT) {
        requestLostDevices();
        lastLostDeviceRequest = now;
      }

      if (now - lastScanTime > INTERVAL_LONG) {
        scanLeDevice(60000L, true);
        lastScanTime = now;
      }
    }
  }

  /**
   * Alarm-connection records are saved locally with false as the last argument, then uploaded when
   * networkService exists. Other devices skip both unless recordAlarmConnection is set.
   */
  @Override
  protected void saveAndUploadAlarm(ClingBleAlarmConnectionModel alarm) {
    if (ClingUtil.isAlarmConnectionDevice() || recordAlarmConnection) {
      BleControlV2 store = BleControlV2.getInstance();
      store.saveAlarmConnection(store.getWritableDatabase(), alarm, false);
      if (networkService != null) {
        networkService.uploadAlarmConnectionStatus(alarm, networkResponseListener);
      }
    }
  }

  /**
   * Auto-sync applies only for syncType 2, with a signed-in member and interval sync enabled.
   * Hours become seconds, and an end before the begin means the window crosses midnight, so 86400
   * is added.
   */
  @Override
  protected void checkAutoSync() {
    if (syncType == 2) {
      ensureSdkUserId();
      UserProfileModel userSettings = AppContext.getInstance().getUserProfile();
      if (userSettings.mMemberId > 0 &&
          userSettings.mTagAppConfiguration != null &&
          userSettings.mTagAppConfiguration.appCfgSync != null &&
          userSettings.mTagAppConfiguration.appCfgSync.bSyncIntervalEnable) {

        int beginTime = userSettings.mTagAppConfiguration.appCfgSync.nBeginTime * 3600;
        int endTime = userSettings.mTagAppConfiguration.appCfgSync.nEndTime * 3600;

        if (endTime < beginTime) {
          endTime += 86400;
        }

        int syncPeriod = userSettings.mTagAppConfiguration.appCfgSync.nSyncPeriod;
        long now = AgeCalculator.nowSeconds();
        long timeSinceLastSync = now - lastActivityTime;

        // Data is loaded only inside the window and only when more than nSyncPeriod seconds have
        // passed since the last load. Both bounds count from the start of the day the window
        // began: before the end of a window that crossed midnight, that is yesterday.
        long windowDay = AgeCalculator.dayStart(now);
        // Trace with begin 22 and end 6, so end becomes 108000. At 02:00, now is within day start
        // + 21600, so the window day moves back one day and 02:00 falls inside 22:00 to 06:00. At
        // 23:00 the day stays and the time is also inside; at 12:00 it is before 22:00 and no load
        // runs.
        if (now <= windowDay + endTime - 86400) {
          windowDay -= 86400;
        }
        if (now >= windowDay + beginTime &&
            now <= windowDay + endTime &&
            timeSinceLastSync > syncPeriod) {
          loadDeviceData();
          lastActivityTime = AgeCalculator.nowSeconds();
        }
      }
    }
  }

  /**
   * Stores one callback shared by all instances, since the field is static; setting null stops the
   * callbacks.
   */
  public void SetCommCallback(ClingCommunicatorCallback c) {
    callback = c;
  }

  /**
   * Counts disconnects for logging. Alarm-connection devices also get message 1015, which starts
   * the phone alert with 60000 and broadcasts ACTION_CLING_ALERT_NOTIFICATION_SIGNALED_MESSAGE.
   */
  @Override
  protected void onDisconnected() {
    disconnectCount++;
    AppLogger.debug(TAG, "disconnected: %d", disconnectCount);

    if (ClingUtil.isAlarmConnectionDevice()) {
      this.sendEmptyMessage(1015);
    }
  }

  @Override
  protected void setMtuSize(int mtuSize) {
    if (bleControl != null) {
      bleControl.cwsSetMtuSize(mtuSize);
    }
  }

  /**
   * Wraps each read value as [0xff, id, value...] for the control layer's queue. id is 0xe1 to
   * 0xe4 by characteristic and 0 for any other, so a 3-byte read from CHARACTERISTIC_E2 becomes
   * the 5 bytes ff e2 b0 b1 b2. bleControl and the value must be non-null.
   */
  @Override
  protected void handleCharacteristicRead(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic, int status) {
    byte[] responseValue = characteristic.getValue();
    AppLogger.debug(TAG, "BLESYNCING: responseForCharacteristicRead dataread.length is %d", responseValue.length);
    AppLogger.dumpBytes(TAG, responseValue);

    byte[] packet = new byte[responseValue.length + 2];
    packet[0] = (byte) 0xff;
    if (characteristic.getUuid().toString().compareToIgnoreCase(ClingGattAttributes.STREAMING_CHARACTERISTIC) == 0) {
      packet[1] = (byte) 0xe1;
      // A streaming read whose first byte is 8 or 9 is also formatted as minute data before the
      // packet is queued.
      if (responseValue[0] == 8 || responseValue[0] == 9) {
        AppLogger.debug(TAG, "MINDBG: got streaming minute data");
        bleControl.cwsFormatMinuteData(responseValue);
      }
    } else if (characteristic.getUuid().toString().compareToIgnoreCase(ClingGattAttributes.CHARACTERISTIC_E2) == 0) {
      packet[1] = (byte) 0xe2;
    } else if (characteristic.getUuid().toString().compareToIgnoreCase(ClingGattAttributes.CHARACTERISTIC_E3) == 0) {
      packet[1] = (byte) 0xe3;
    } else if (characteristic.getUuid().toString().compareToIgnoreCase(ClingGattAttributes.CHARACTERISTIC_E4) == 0) {
      packet[1] = (byte) 0xe4;
    }

    AppLogger.debug(TAG, "responseForCharacteristicRead() from char 0x%02x%02x", packet[0], packet[1]);

    System.arraycopy(responseValue, 0, packet, 2, responseValue.length);
    bleControl.cwsQueuePacket(packet, packet.length);
  }

  /**
   * The GATT device name is used as a second id only when it equals the cached device name; each
   * lost device is then checked against both ids.
   */
  @Override
  protected void reportLostDevices(String deviceName) {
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
          handleLostDevice(deviceName, triedToConnectDeviceName, arrCldm.get(i));
        }
      }
    }
  }

  /**
   * Sends the pace-run stride to the server when its length is positive and differs from the
   * profile, or its step rate is positive and differs. The distance is cut to an int, so 78.6
   * becomes 78. The response chain refetches the profile and pushes it to the band.
   */
  void autoCalibrateStride() {
    AppLogger.debug(TAG, "AUTOSTRIDE: enter in the pace running cal stride");
    ensureSdkUserId();
    UserProfileModel userSettings = AppContext.getInstance().getUserProfile();
    if (userSettings.mMemberId > 0) {
      ClingStrideModel stride = ClingUtil.getPaceRunningStride();
      if (stride != null) {
        int calculatedLength = (int) stride.mfDistance;
        if (((calculatedLength > 0) && (calculatedLength != userSettings.mnRunLength)) ||
            ((stride.mnStepRate > 0) && (stride.mnStepRate != userSettings.mnStepRateForRunLength))) {
          AppLogger.debug(TAG, "AUTOSTRIDE: pace running stride is: %d, step rate: %d",
              calculatedLength, stride.mnStepRate);
          HashMap<String, Object> params = new HashMap<String, Object>();
          params.put("runlength", calculatedLength);
          params.put("runsteprate", stride.mnStepRate);
          if (networkHelper != null) {
            networkHelper.updateProfile(params, networkResponseListener);
          }
        }
      }
    }
  }

  /**
   * When busy, nothing is done, not even the connection request. For GPS and sweat-sensor devices
   * with no download running, a download starts once 14100 s or more have passed since the last
   * almanac time.
   */
  public void checkAlmanac() {
    if (isBusy()) {
      return;
    }

    if ((ClingUtil.isGpsDevice() || ClingUtil.isGpsWatchDevice() || ClingUtil.isSweatSensorDevice()) && !almanacDownloading) {
      AppLogger.enableTag(ALMANAC_LOG_TAG);
      long lastTime = LocalCache.getInstance().getLastAlmanacTime();
      long now = AgeCalculator.nowSeconds();
      long offset = now - lastTime;
      long defaultAlmanacRefreshTimeInSeconds = 14100L;
      AppLogger.debug(ALMANAC_LOG_TAG, "checkAlmanac: elapsed: %d, due: %d", offset, defaultAlmanacRefreshTimeInSeconds);
      if (offset >= defaultAlmanacRefreshTimeInSeconds) {
        AppLogger.debug(ALMANAC_LOG_TAG, "checkAlmanac: time elapsed due time, updating now");
        // Setting almanacDownloading before the download starts stops later calls from starting
        // another download.
        almanacDownloading = true;
        startAlmanacDownload();
      } else {
        almanacDownloading = false;
      }
    }

    // With no download running, this makes the same postConnectionRequest(1L) call that the
    // download completion and failure handlers make.
    if (!almanacDownloading) {
      AppLogger.debug(TAG, "checkAlmanac postConnectionRequest low power.");
      postConnectionRequest(1L);
    }
  }

  void uploadMinuteData() {
    // The day start is stored before message 1009, the minute-data upload, is sent.
    ClingUtil.setDayStart(AgeCalculator.todayStart());
    this.sendEmptyMessage(1009);
  }

  /**
   * Message 1011 calls networkService.doSportsDatasBubbleUpload when networkService is set.
   */
  void uploadSportsData() {
    this.sendEmptyMessage(1011);
  }
  /**
   * Message 1010 is only logged in broadcastHandler; the sports upload that follows is what sends
   * data.
   */
  void uploadDayTotal() {
    this.sendEmptyMessage(1010);
    uploadSportsData();
  }


  /**
   * Entries are saved at once and also kept in minuteDataBackup, so commitAllMinData later saves
   * them again and checks that they are stored. Null or empty input, or a missing store, does
   * nothing.
   */
  void appendMinuteData(ArrayList<MinuteData> minuteDatas) {
    if (minuteDataStore != null && minuteDatas != null && minuteDatas.size() > 0) {
      if (minuteDataBackup == null) {
        minuteDataBackup = new ArrayList<MinuteData>();
      }

      synchronized (minuteDataBackup) {
        minuteDataBackup.addAll(minuteDatas);
      }

      minuteDataStore.saveMinuteData(minuteDatas);
    }
  }

  /**
   * Asks the band to resend its data; the results arrive through the jresActivity* callbacks.
   */
  protected void reloadDeviceData() {
    if (bleControl != null) {
      AppLogger.debug(TAG, "loading device data now");
      bleControl.cwsReloadData();
    }
  }

  /**
   * Tries up to maxRetries + 1 saves, pausing between failures, so maxRetries 3 allows 4 tries. A
   * save counts only if the store then holds at least one minute in the list's time range. The
   * list lock is held throughout, so appendMinuteData waits. On success the backup is cleared; on
   * failure it is kept for the next call.
   */
  public void commitAllMinData(int maxRetries) {
    AppLogger.debug(TAG, "commitAllMinData: entered");
    if (minuteDataBackup != null && minuteDataBackup.size() > 0) {
      AppLogger.debug(TAG, "commitAllMinData: sync arrlist");
      synchronized (minuteDataBackup) {
        AppLogger.debug(TAG, "datadbg: commitAllMinData %d.", minuteDataBackup.size());
        boolean successful = false;
        long minTimeStamp = findMinTimestamp(minuteDataBackup);
        long maxTimeStamp = findMaxTimestamp(minuteDataBackup);
        for (int i = 0; !successful && i <= maxRetries; i++) {
          successful = minuteDataStore.saveMinuteData(minuteDataBackup);
          if (successful && minuteDataStore.countMinuteData(minTimeStamp, maxTimeStamp) < 1) {
            successful = false;
          }
          if (!successful)
            pause(5L);
        }
        if (successful) {
          minuteDataBackup.clear();
        } else {
          AppLogger.debug(TAG, "datadbg: save minute data failed");
        }
      }
    }

    AppLogger.debug(TAG, "commitAllMinData: exit");

  }

  /**
   * GATT_FAILURE broadcasts ACTION_CLING_BLE_CONNECTION_STATUS and status 0x16 broadcasts the
   * bond-issue action; other statuses broadcast nothing.
   */
  @Override
  void broadcastConnectionStatus(int connectionStatus) {
    String action = null;
    if (connectionStatus == BluetoothGatt.GATT_FAILURE) {
      action = "com.tortavia.cling.bleservice.ACTION_CLING_BLE_CONNECTION_STATUS";
    } else if (connectionStatus == 0x00000016) {
      action = "com.tortavia.cling.bleservice.ACTION_CLING_BLE_CONNECTION_STATUS_BOND_ISSUE";
    }
    if (action != null)
      broadcastAction(action);
  }

  @Override
  protected String resolveAddress(double latitude, double longitude) {
    if (addressResolver != null)
      return addressResolver.resolveAddress(latitude, longitude);
    return null;
  }

  /**
   * Devices without skin temperature report 0 for it; other isZouqiDevice devices have both
   * blood-pressure values zeroed. Only the first matching test applies.
   */
  void zeroSensitiveVitals(PERIPHERAL_STREAMING_DATA streamingData) {
    if (ClingUtil.isNoSkinTemperatureDevice()) {
      streamingData.skinTemperature = 0;
    } else if (ClingUtil.isZouqiDevice()) {
      streamingData.bphp = 0;
      streamingData.bplp = 0;
    }
  }

  void processStreamingData(PERIPHERAL_STREAMING_DATA streamingData) {
    // The packet, already adjusted by zeroSensitiveVitals and scaleDistance, becomes the
    // latest real-time reading.
    mnLastSteps = streamingData.steps;
    mnLastHeartRate = streamingData.heartRate;
    mdLastDistance = streamingData.distance;
  }

  /**
   * isZouqiEightfoldDevice is tested first, so a device matching both tests is scaled by 8, not by
   * 16; 125 becomes 1000.
   */
  void scaleDistance(PERIPHERAL_STREAMING_DATA streamingData) {
    if (ClingUtil.isZouqiEightfoldDevice()) {
      AppLogger.debug(TAG, "zouqi device distance multiply 8");
      streamingData.distance = streamingData.distance * 8.0f;
    } else if (ClingUtil.isZouqiDevice()) {
      AppLogger.debug(TAG, "zouqi device distance multiply 2");
      streamingData.distance = streamingData.distance * 2.0f;
    }
  }

  /**
   * Packets dated before today's start are ignored. The current day total is updated in place,
   * mixing band values (calories, distance, heart rate, sleep, steps, activity, UV, blood
   * pressure) with stored ones (step splits, wake-ups, efficiency, weight, body fat).
   */
  void saveDayTotal(PERIPHERAL_STREAMING_DAY_TOTAL dayTotalData) {
    AppContext appContext = AppContext.getInstance();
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
      // Sweat-sensor values arrive in sixteenths, so 80 becomes 5.0; other devices pass them
      // unchanged. The converted sugar value is computed from the scaled figure.
      if (ClingUtil.isSweatSensorDevice()) {
        sweatsugar = dayTotalData.sweatsugar / 16.0;
        lacticAcid = dayTotalData.lacticacid / 16.0;
        sweatsugarConverted = ClingUtil.convertSweatSugar(sweatsugar);
      } else {
        sweatsugar = dayTotalData.sweatsugar;
        sweatsugarConverted = ClingUtil.convertSweatSugar(dayTotalData.sweatsugar);
        lacticAcid = dayTotalData.lacticacid;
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
  public void bindDeviceWithServer(String deviceName, String version, String token, String macAddress) {
    // Saves the user's binding locally when both id and MAC are known. Then, unless offline, it
    // queues a bindDevice request, the name onFailed matches for retries. registeredDeviceId takes
    // the id even before the request is sent.
    AppLogger.debug(TAG, "binddevice request map: clingid=" + deviceName);
    AppLogger.debug(LOG_TAG, "bindDeviceWithServer(...), mstrTriedToConnectDeviceName: " + mstrTriedToConnectDeviceName + ", clingid: " + AppContext.getInstance().clingId);
    if (!TextUtils.isEmpty(deviceName) && !TextUtils.isEmpty(macAddress)) {
      AppLogger.debug(LOG_TAG, "userid: " + AppContext.getInstance().getUserId() + ", clingid is: " + deviceName + ", mac: " + macAddress);
      BindingManager.getInstance().saveBinding(AppContext.getInstance().getUserId(), deviceName, macAddress);
      AppLogger.debug(TAG, "userid: " + AppContext.getInstance().getUserId() + ", clingid is: " + BindingManager.getInstance().getClingId(AppContext.getInstance().getUserId()) + ", mac: " + BindingManager.getInstance().getMac(AppContext.getInstance().getUserId()));
    }
    if (!ClingUtil.OFFLINE_MODE) {
      Map<String, Object> rawmap = new HashMap<String, Object>();
      UserProfileModel um = AppContext.getInstance().getUserProfile();

      if (deviceName != null) {
        rawmap.put("cling_id", deviceName);
        registeredDeviceId = deviceName;
      }
      if (version != null) {
        rawmap.put("version", version);
      }
      if (token != null) {
        rawmap.put("token", token);
      }
      ensureSdkUserId();
      rawmap.put("userid", String.format("%d", um.mMemberId));
      if (macAddress != null && macAddress.length() > 0) {
        // The MAC is sent without colons and in upper case, so a1:b2 becomes A1B2.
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
          NetworkRequest request = new NetworkRequest("bindDevice", rawmap, networkResponseListener);
          networkService.addRequest(request);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }
  }

  @Override
  protected String getSystemCmdName(int cm) {
    // bleControl must be non-null for both name lookups.
    return bleControl.cwsGetSystemCmdName(cm);
  }

  @Override
  protected String getProtocolName(int proto) {
    return bleControl.cwsGetProtocolName(proto);
  }

  /**
   * Clears auto-reconnect, the tried and bonded device, the cling id and the registered id, and
   * stops connecting and scanning before unbinding the band. A nonzero unbind result is reported
   * at once with the current flags and resets syncType; zero leaves the report to
   * jresDeregisterDone. Message 1002 broadcasts ACTION_CLING_DEREGISTER whenever bleControl
   * exists.
   */
  public void deRegister() {
    AppLogger.debug(TAG, "--- De-register this device");
    autoReconnect = false;
    mstrTriedToConnectDeviceName = null;
    bondedDevice = null;
    bondedDeviceAddress = null;
    AppContext.getInstance().clingId = null;
    isRegistering = false;
    stopAutoConnecting();
    stopLeScanDevice();
    setRegisteredDeviceID(null);
    if (bleControl != null) {
      AppLogger.debug(TAG, "unbind peripheral now");
      // The sync time resets to 0 before the unbind.
      saveLastSyncTime(0);
      int err = bleControl.cwsUnbindPeripheral();
      if (err != 0) {
        if (callback != null) {
          AppLogger.debug(TAG, "onDeregisterDone aa");
          callback.onDeregisterDone(mbNetDeregister, deregisterDone);
        }
        syncType = 0;
      }
      this.sendEmptyMessage(1002);
    }
    AppLogger.debug(TAG, "--- De-register exit");
  }

  /**
   * Sets phoneSettingsPending before connecting, so the first device info after this connect
   * pushes the phone settings.
   */
  public void connectToPeripheral() {
    AppLogger.debug(TAG, "connectToPeripheral() entered");
    phoneSettingsPending = true;
    bleControl.cwsPeripheralConnect();
  }

  /**
   * Also clears the cached data for the current device name.
   */
  public void formatDisk() {
    if (bleControl != null) {
      AppLogger.debug(TAG, "send formatdisk command");
      bleControl.cwsFormatDisk();
      LocalCache.getInstance().clearDeviceData(AppContext.getInstance().deviceName);
    }
  }

  /**
   * Reports the device side as done and the server result from bindSucceeded, then clears that
   * flag so the next registration starts from false.
   */
  public void endRegistration() {
    AppLogger.debug(TAG, "endRegistration() entered.");
    ClingCommunicatorCallback listener = callback;
    if (listener != null) {
      listener.onEndRegistration(bindSucceeded, true);
    }
    bindSucceeded = false;
  }

  public void clearPillReminder() {
    AppLogger.debug(TAG, "clearPillReminder entered");
    if (isBleConnected()) {
      bleControl.cwsClearPillReminders();
    }
  }

  /**
   * Starts auto-connecting only when it is not already running; the GPS header and body paths call
   * this first.
   */
  void checkAndReconnect() {
    if (!isAutoConnecting()) {
      startAutoConnecting();
    }
  }

  @Override
  protected void expireConnectionPending() {
    synchronized (paceRunningLock) {
      if (paceRunning) {
        // The pace-running flag is cleared once more than 120 seconds have passed since
        // paceRunningSince.
        if (AgeCalculator.nowSeconds() - paceRunningSince > 120L) {
          paceRunning = false;
        }
      }
    }
  }


	/**
	 * Last binding and registration states logged by getRegistrationPercent.
	 */
	private static int lastBindingState;
	private static int lastRegistrationState;

	/**
	 * Seconds of the last find-phone alert, used for its 15 s throttle.
	 */
	private static long lastFindPhoneTime;

	/**
	 * While connected without a clingId, the first check stamps lastDeviceInfoCheck if it is below
	 * the epoch floor, and then retries are spaced more than 5 s apart. Tries 1 to 5 call
	 * loadDeviceInfo; the sixth disconnects and resets the count, roughly 30 s after info went
	 * missing.
	 */
	@Override
	protected void checkDeviceInfo() {
		if ((deviceInfo == null || TextUtils.isEmpty(deviceInfo.clingId))
				&& connectState == BluetoothProfile.STATE_CONNECTED) {
			AppLogger.debug(TAG, "device info is null, check time");
			long now = AgeCalculator.currentTimeSeconds();
			if (lastDeviceInfoCheck < 1388505600L) {
				lastDeviceInfoCheck = now;
			}
			if (now - lastDeviceInfoCheck > 5) {
				lastDeviceInfoCheck = now;
				deviceInfoRetries++;
				if (deviceInfoRetries > 5) {
					AppLogger
							.debug(TAG,
									"device info is null, disconnect & reconnect now");
					disconnectBleDevice();
					deviceInfoRetries = 0;
				} else {
					AppLogger
							.debug(TAG,
									"device info is null, check %d times",
									deviceInfoRetries);
					loadDeviceInfo();
				}
			}
		}
	}

	/**
	 * Runs once. It calls uploadDirtyBleConnectionList when the network is available. Then, if the
	 * cache says no device is bound but BindingManager has a cling id for the user, it rebinds
	 * with the server using a null version and token.
	 */
	public void initNetworkState() {
		if (!networkStateInitialized) {
			networkStateInitialized = true;
			if(ClingUtil.isNetworkAvailable()) {
				networkService.uploadDirtyBleConnectionList();
			}
			AppLogger.info(TAG, "check bind clingid");
			if (!LocalCache.getInstance().isDeviceBound()) {
				final int userId = AppContext.getInstance().getUserId();
				String clingId = BindingManager.getInstance().getClingId(userId);
				AppLogger.info(TAG, "check bind clingid  userid: " + userId
						+ ", clingid " + clingId);
				if (!TextUtils.isEmpty(clingId)) {
					bindDeviceWithServer(clingId, null, null,
							BindingManager.getInstance().getMacAddress(userId));
				}
			}
		}
	}

	/**
	 * Splits one packet into its two samples, each given the packet's shared heart rate. A sample
	 * is delivered only if isDataAvailable() accepts it.
	 */
	public void getAvailableGOGPSAccData(PERIPHERAL_GOGPS_ACC_DATA pAccData) {

		PERIPHERAL_GOGPS_ACC_DATA_SINGLE_ENTRY pDestEntry = new PERIPHERAL_GOGPS_ACC_DATA_SINGLE_ENTRY();

		pDestEntry.acc_x = pAccData.acc0_x;
		pDestEntry.acc_y = pAccData.acc0_y;
		pDestEntry.acc_z = pAccData.acc0_z;
		pDestEntry.timestamp_ms = pAccData.timestamp0_ms;
		pDestEntry.heartrate = pAccData.heartrate;

		if (pDestEntry.isDataAvailable() && accCallback != null) {
			accCallback.onAccDataEntry(pDestEntry);
		}

		pDestEntry.acc_x = pAccData.acc1_x;
		pDestEntry.acc_y = pAccData.acc1_y;
		pDestEntry.acc_z = pAccData.acc1_z;
		pDestEntry.timestamp_ms = pAccData.timestamp1_ms;
		pDestEntry.heartrate = pAccData.heartrate;

		if (pDestEntry.isDataAvailable() && accCallback != null) {
			accCallback.onAccDataEntry(pDestEntry);
		}
	}

	/**
	 * Returns 0 when disconnected or without a control layer.
	 */
	public int getFirmwareUpgradeState() {
		if (null != bleControl) {
			if (isBleConnected()) {
				return bleControl.cwsGetFirmwareUpgradeState();
			}
		}

		return 0;
	}

	/**
	 * Returns nothing; it refreshes peripheralMacAddress. With no registered id, both id and MAC
	 * come from BindingManager for the user; otherwise the MAC is looked up in LocalCache by that
	 * id.
	 */
	public void getBluetoothAddress() {
		String macAddress = peripheralMacAddress;
		String deviceId = LocalCache.getInstance().getRegisteredDeviceId();
		if (TextUtils.isEmpty(deviceId)) {
			deviceId = BindingManager.getInstance().getClingId(
					AppContext.getInstance().getUserId());
			macAddress = BindingManager.getInstance().getMacAddress(
					AppContext.getInstance().getUserId());
			peripheralMacAddress = macAddress;
		} else {
			if (deviceId != null) {
				macAddress = LocalCache.getInstance().getMacAddress(deviceId);
				peripheralMacAddress = macAddress;
			}
		}
		AppLogger.debug(TAG, "try to find device directly: " + deviceId + " "
				+ macAddress);
	}

	/**
	 * Returns null while disconnected; requestServerBinding then falls back to BindingManager for
	 * a MAC.
	 */
	public String getPeripheralMacAddress() {
		return isBleConnected() ? peripheralMacAddress : null;
	}

	/**
	 * Progress for the UI: 0 when disconnected or when the binding state is 3. Otherwise
	 * registration states 2 to 15 map to 10 to 100, so state 7 gives 55, and other states give 0.
	 */
	public int getRegistrationPercent() {
		int percent = 0;
		if (isBleConnected()) {
			int bindingState = bleControl.cwsGetBindingState();
			int registrationState = bleControl.cwsGgetRegisterationState();
			// log only when the states changed since the last check
			if (lastBindingState != bindingState || lastRegistrationState != registrationState) {
				AppLogger.debug(TAG, String.format("Binding state=%d, reg state=%d",
						bindingState, registrationState));
				lastBindingState = bindingState;
				lastRegistrationState = registrationState;
			}
			if (bindingState != 3) {
				switch (registrationState) {
				case 2:
					percent = 10;
					break;
				case 3:
					percent = 20;
					break;
				case 4:
					percent = 30;
					break;
				case 5:
					percent = 40;
					break;
				case 6:
					percent = 50;
					break;
				case 7:
					percent = 55;
					break;
				case 8:
					percent = 60;
					break;
				case 9:
					percent = 65;
					break;
				case 10:
					percent = 70;
					break;
				case 11:
					percent = 80;
					break;
				case 12:
					percent = 85;
					break;
				case 13:
					percent = 90;
					break;
				case 14:
					percent = 95;
					break;
				case 15:
					percent = 100;
					break;
				default:
					break;
				}
			}
		}
		return percent;
	}

	public PERIPHERAL_DEVICE_INFO_CONTEXT getmRegDeviceInfo() {
		return deviceInfo;
	}

	/**
	 * true from a commit until the next packet or daily update clears it.
	 */
	public boolean isMinuteDataCommitted() {
		return activitiesCommitting;
	}
	public boolean isStreamingThreadStoped() {
		return streamingStopped;
	}

	/*
	 * Callback functions
	 */

    @Override
    protected void onReset() {
	}

	public void jresInit() {
		AppLogger.debug(TAG, "jresInit() entered.");
	}


	public boolean jresPacketSentConfirmed() {
		return packetSentConfirmed();
	}


	/**
	 * Order: the failed-buffer flush runs first, then the packet is expanded and stored, and the
	 * semaphore post comes after the storage work. bleControl must be non-null.
	 */
	public void jresActivityUpdated(PERIPHERAL_STREAMING_DATA pData,
			boolean bSecond, int nMinEntries) {

		AppLogger.debug(TAG,
				"jresActivityUpdated() entered, cling, datamindbg: " + pData.toString() +
						", bSecond=" + bSecond + ", entries=" + nMinEntries);
		checkAndReconnect();
		commitFailedMinuteData(1);

		ArrayList<MinuteData> minDataList = null;

		minDataList = processStreamingData(pData, bSecond, nMinEntries);
		if (minDataList != null) {
			appendMinuteData(minDataList);
		}

		bleControl.cwsActivityUpdateSemaphorePost();
	}

	/**
	 * Each packet is expanded with its own entries count, and the minutes are stored in one batch.
	 * A pData shorter than cnt skips all of them, yet the semaphore is still posted and progress
	 * reported, which may commit the round.
	 */
	public void jresActivityUpdateList(PERIPHERAL_STREAMING_DATA[] pData, int cnt,
			int nCountCurrent, int nCountTotal) {

		AppLogger.debug(TAG, "BLESYNCING: got min(%d)",cnt);

		checkAndReconnect();
		commitFailedMinuteData(1);
		ArrayList<MinuteData> minDataList = null;
		if (pData != null && pData.length >= cnt) {

			if (cnt > 0) {
				minDataList = new ArrayList<MinuteData>();
				PERIPHERAL_STREAMING_DATA entry;
				for (int i = 0; i < cnt; i++) {
					entry = pData[i];
					ArrayList<MinuteData> list = processStreamingData(entry,
							false, entry.entries);
					if (list != null && list.size() > 0) {
						minDataList.addAll(list);
					}
				}

			}
		}
		if (minDataList != null && minDataList.size() > 0) {
			appendMinuteData(minDataList);
		}
		bleControl.cwsActivityUpdateSemaphorePost();
		jresStreamingProgressUpdated(nCountCurrent, nCountTotal);
	}

	public void jresActivityUpdateRawData(PERIPHERAL_STREAMING_DATA pData) {
	}

	public void jresCommitRawActivities() {
		AppLogger.debug(TAG, "jresCommitRawActivities() entered.");
	}

	public void jresDailyActivityInfoAvailable() {
		AppLogger.debug(TAG, "jresDailyActivityInfoAvailable() entered.");
		updateDailyActivityInfo();
	}

	public void jresDeviceInfoAvailable() {
		AppLogger.debug(TAG, "jresDeviceInfoAvailable() entered.");
		updateDeviceInfo();
	}

	/**
	 * Needs a device clingId from updateDeviceInfo. That id becomes the registered id and, when
	 * the MAC is known, is bound with the server using a null version and token. Registration then
	 * ends as successful on the device side, with auto-reconnect enabled.
	 */
	public void jresForceAuthSignaled() {
		AppLogger.debug(TAG, "jresForceAuthSignaled entered");
		if (null == deviceInfo || TextUtils.isEmpty(deviceInfo.clingId))
			return;

		AppLogger.debug(TAG, "jresBindingCompleted() entered.");
		setRegisteredDeviceID(deviceInfo.clingId);

		String clingid = deviceInfo.clingId;

		if (!TextUtils.isEmpty(clingid) && !TextUtils.isEmpty(peripheralMacAddress)) {
			bindDeviceWithServer(clingid, null, null, peripheralMacAddress);

		}

		endRegistration();
		autoReconnect = true;
	}

	/**
	 * Records the binding data's device id, reports the end of registration and enables
	 * auto-reconnect, so later binding-state changes no longer start registration.
	 */
	public void jresBindingCompleted() {
		AppLogger.debug(TAG, "jresBindingCompleted() entered.");
		setRegisteredDeviceID(accountBindingData.deviceID);
		endRegistration();
		autoReconnect = true;
	}

	/**
	 * Records the device result and schedules the teardown in deregisterTimeout 5000 ms later on
	 * mainHandler; mbNetDeregister can still change during that delay. Without a control layer the
	 * result is dropped.
	 */
	public void jresDeregisterDone(boolean bSucceed) {
		AppLogger.debug(LOG_TAG, "jresDeregisterDone, mstrTriedToConnectDeviceName: "
				+ mstrTriedToConnectDeviceName + ", clingid: "
				+ AppContext.getInstance().clingId);

		if (bleControl != null) {
			deregisterDone = bSucceed;
			AppLogger.debug(TAG, "unbind peripheral finished, mbNetDeregister: %b",
					mbNetDeregister);
			mainHandler.postDelayed(deregisterTimeout, 5000L);
		}
	}

	public void jresCommitActivities() {


		// commitCallCount is incremented inside the log string, so the count grows on every call.
		AppLogger.debug(TAG, "jresCommitActivities() entered." + commitCallCount++);
		commitActivities();

        if (callback != null) {
            callback.onStreamingCommitted();
        }
	}

	private static int commitCallCount;

	/**
	 * Commits the round, then clears activitiesCommitting so the next round can commit. It saves
	 * the day total and broadcasts ACTION_CLING_DAY_TOTAL_UPDATE via message 1000.
	 */
	public void jresActivityDailyUpdated(PERIPHERAL_STREAMING_DAY_TOTAL pDayTotal) {

		AppLogger.debug(TAG, "jresActivityDailyUpdated() entered, dayTotal: "
				+ pDayTotal.toString());

		commitActivities();
		activitiesCommitting = false;

        saveDayTotal(pDayTotal);

		sendEmptyMessage(1000);

		// Formats the band's disk automatically only when: formatting is supported, LocalCache has
		// not marked the disk formatted for this user, the band reports no minute files, and no
		// no-auto-format test matches.
		if (ClingUtil.isFormatDiskSupported() == true) {

			if (!LocalCache.getInstance().isDiskFormatted(
					AppContext.getInstance().userId)) {

				if (deviceInfo.minuteFileNum < 1
						&& !ClingUtil.isNoAutoFormatDevice()
						&& !ClingUtil.isNoAutoFormatVariant()
						&& !ClingUtil.isNoAutoFormatEdition()) {
					AppLogger.debug(TAG,
							"jresActivityDailyUpdated: send format disk command now");
					formatDisk();
				}
			}
		}

		int minuteFileNum = deviceInfo.minuteFileNum;
	}

	/**
	 * Clears the download flags and pending commands, notifies the listener of success and drops
	 * it, then makes the postConnectionRequest(1L) call.
	 */
	public void jresFileDownloadCompleted() {
		AppLogger.debug(TAG, "jresFileDownloadCompleted() entered.");

		fileDownloading = false;
		fileListLoaded = false;

		// restore cancellation flag
		fileDownloadCancelled = false;

		downloadBlockCount = 0;

		pendingCommands = 0;

        if (fileDownloadListener != null) {
            fileDownloadListener.onFileDownloadSucceeded();
        }

        // clean up listener.
        fileDownloadListener = null;
		AppLogger.debug(TAG, "jresFileDownloadCompleted postConnectionRequest low power.");
		postConnectionRequest(1L);
	}

	public void jresFileDownloadFailed(int errorCode) {
		AppLogger.debug(TAG, "jresFileDownloadFailed() entered: " + errorCode);

		fileDownloading = false;
		fileListLoaded = false;

		// restore cancellation flag
		fileDownloadCancelled = false;

		pendingCommands = 0;

		AppLogger.debug(TAG, "jresFileDownloadFailed postConnectionRequest low power.");
		postConnectionRequest(1L);

		// The first code-7 failure keeps the listener and raises downloadBlockCount. Any other
		// failure, or a second code-7 in a row, resets the count and drops the listener after
		// notifying it.
		if (downloadBlockCount < 1 && errorCode == 7) {
			AppLogger.debug(TAG, "DF: load file list time out");
			downloadBlockCount++;

			if (fileDownloadListener != null) {
				fileDownloadListener.onFileDownloadFailed(errorCode,
						"download file failed");
			}
		} else {
			downloadBlockCount = 0;
            if (fileDownloadListener != null) {
                fileDownloadListener.onFileDownloadFailed(errorCode,
                        "download file failed");
            }
            fileDownloadListener = null;
		}
	}

	private static double lastFileDownloadProgress;

	/**
	 * Only changed values are logged and forwarded. The last value is static and survives between
	 * downloads, so a new download that starts at the same value does not report it.
	 */
	public void jresFileDownloadProgress(double nPercentage) {
		if (lastFileDownloadProgress != nPercentage) {
			lastFileDownloadProgress = nPercentage;
			AppLogger.debug(TAG, "jresFileDownloadProgress() " + nPercentage);

			if (fileDownloadListener != null) {
				fileDownloadListener.onFileDownloadProgress(nPercentage);
			}
		}

	}

	/**
	 * Clears the download flags as a file completion does, reports completion, and makes the same
	 * connection request.
	 */
	public void jresFirmwareUpdateCompleted() {
		AppLogger.debug(TAG, "jresFirmwareUpdateCompleted() entered.");

		fileDownloading = false;
		fileListLoaded = false;

		// restore cancellation flag
		fileDownloadCancelled = false;
		pendingCommands = 0;

		if (callback != null) {
			callback.onFirmwareUpgradeComplete();
		}
		AppLogger.debug(TAG, "jresFirmwareUpdateCompleted postConnectionRequest low power.");
		postConnectionRequest(1L);
	}

	public void jresFirmwareUpdateProgress(double nPercentage) {
		AppLogger
				.debug(TAG,
						String.format(
								"jresFirmwareUpdateProgress() entered, progress = %.4f",
								nPercentage));
		if (callback != null) {
			callback.onFirmwareUpgradeProgress(nPercentage);
		}
	}

	// /////////////////////////////////////////////////////////////OAD
	private static int firmwareFailCount;

	public void jresFirmwareUpdateFailed(int errCode) {
		AppLogger.debug(TAG, "jresFirmwareUpdateFailed() entered." + errCode);

		fileDownloading = false;
		fileListLoaded = false;

        // restore cancellation flag
        fileDownloadCancelled = false;

        pendingCommands = 0;

		AppLogger.debug(TAG, "jresFirmwareUpdateFailed postConnectionRequest low power.");
		postConnectionRequest(1L);

		// The first failure with code 3 is not reported; it disconnects instead. Every other
		// failure, and any failure after that one, reports onFirmwareUpgradeFailed with the code.
		if (firmwareFailCount < 1) {
			if (errCode == 3) {
				AppLogger.debug(TAG, "load file list time out");
				firmwareFailCount++;
				disconnectBleDevice();
			} else {
				if (callback != null) {
					callback.onFirmwareUpgradeFailed(errCode);
				}

			}
		} else {
			if (callback != null) {
				callback.onFirmwareUpgradeFailed(errCode);
			}

		}
	}

	/**
	 * Binding-state changes start registration only until a binding has completed or been forced.
	 */
	public void jresBindingStateChanged() {
		AppLogger.debug(TAG, "jresBindingStateChanged() entered.");
		if (!autoReconnect) {
			performRegisteration();
		}

		AppLogger.debug(TAG, "jresBindingStateChanged() exit.");
	}

	/**
	 * Replaces the shared binding data before sendBindingInfo validates and uses it.
	 */
	public void jresSendBindingInfo(PERIPHERAL_ACCOUNT_BINDING_DATA data) {
		AppLogger.debug(TAG, "jresSendBindingInfo() entered, info: " + data.toString());
		accountBindingData = data;

		sendBindingInfo();
	}

	public void jresSendPacket(byte[] data, int length) {
		AppLogger.debug(TAG, "sending packet: jresSendPacket");
	 	sendPackets(data, length);
	}

	/**
	 * sportType 0 saves nothing; 2 saves type 4001 and any other value 4000. The trail runs from
	 * lastDataTimestamp to currentTrailTime with the current distance and calories, set by
	 * jresUpdateGoGPSUpData.
	 */
	public void jresSetBodyAnswerAndSportType(int breathState, int bodyState, int sportType) {
		AppLogger.debug(TAG,
				"zouqi ClingCommunicatorService jresSetBodyAnswerAndSportType BreathState is %d",
				breathState);
		AppLogger.debug(TAG,
				"zouqi ClingCommunicatorService jresSetBodyAnswerAndSportType BodyState is %d",
				bodyState);
		AppLogger.debug(TAG,
				"zouqi ClingCommunicatorService jresSetBodyAnswerAndSportType is SportType %d",
				sportType);

		int trailSportType = 0;

		TrailRecordDao trailRecordDao = TrailRecordDao.getInstance();
		if (trailRecordDao == null) {
			AppLogger
					.debug(TAG,
							"zouqi ClingCommunicatorService cdggpsudu==null");
		}
		if (sportType != 0) {

			if (sportType == 1) {
				trailSportType = 4000;
			} else if (sportType == 2) {
				trailSportType = 4001;
			} else {
				trailSportType = 4000;
			}

			trailRecordDao.saveTrailRecord(trailSportType, lastDataTimestamp,
					currentTrailTime,
					(currentTrailTime - lastDataTimestamp),
					currentDistanceKm, currentKcal, bodyState,
					breathState);

		}

	}

	/**
	 * Progress is current * 100 / overall in integer math, so 3 of 8 gives 37; it is -1 when
	 * overall is 0 or less. Values 0 to 99 mark streaming as pending, while -1 and values of 100
	 * or more commit the round.
	 */
	public void jresStreamingProgressUpdated(int nCurrent, int nOverall) {
		AppLogger.debug(TAG, "jresStreamingProgressUpdated() entered, current=" + nCurrent
				+ ", overall=" + nOverall);
		AppContext appContext = AppContext.getInstance();
		appContext.syncProgress = nOverall <= 0 ? -1 : nCurrent * 100 / nOverall;
		long now = AgeCalculator.currentTimestamp();
		LocalCache.getInstance().setLastSyncTime(now);
		sendEmptyMessage(1004);
		if (appContext.syncProgress >= 0 && appContext.syncProgress < 100) {
			streamingPending = true;
		} else {
			commitActivities();
		}
		if (callback != null) {
			callback.onStreamingProgressUpdate();
		}
	}

	/**
	 * Needs at least 5 bytes. Bytes 0 to 3 form a big-endian pace id (00 00 01 02 gives 258), and
	 * byte 4 is the sport type as a signed byte. Byte 5 is the start/end flag only on pace-flag
	 * devices with 6 or more bytes.
	 */
	public void jresReceivePaceRunningMsg(byte[] pacerun, int allsize) {
		AppLogger.debug(TAG, "got pace running msg, length=%d", allsize);
		AppLogger.dumpBytes(TAG, pacerun);

		if (allsize >= 5) {
			long paceId = 0;
			int i;
			for (i = 0; i < 4; i++) {
				paceId <<= 8;
				paceId |= (pacerun[i] & 0xff);
			}

			int sportType = pacerun[i];

			int startEndFlag = 0;
			if (allsize >= 6) {
				if (ClingUtil.isPaceFlagDevice() || ClingUtil.isPaceFlagVariant() || ClingUtil.isPaceFlagEdition()
						|| ClingUtil.isPaceFlagSeries()) {
					startEndFlag = pacerun[5];
				}

			}

			if (ClingUtil.isPaceFlagDevice() || ClingUtil.isPaceFlagVariant() || ClingUtil.isPaceFlagEdition()
					|| ClingUtil.isPaceFlagSeries()) {
				synchronized (paceRunningLock) {
					// Flag 1 clears paceRunning. Any other value, including the default 0, sets it
					// and stamps the time in seconds.
					if (startEndFlag == 1) {

						paceRunning = false;
					} else {
						paceRunning = true;
						paceRunningSince = AgeCalculator.currentTimeSeconds();
					}

				}
			}

			// The connection priority is set to balanced for every valid message. Message 1016
			// then broadcasts the id, type and flag in a bundle under paceInfo.
			requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_BALANCED);

			AppLogger.debug(TAG,
					"got pace running msg. paceId(%d), sportType(%d)", paceId,
					sportType);

			Message paceMsg;
			Bundle bundle;
			paceMsg = broadcastHandler.obtainMessage(1016);
			bundle = new Bundle();
			bundle.putLong("paceId", paceId);
			bundle.putInt("sportType", sportType);
			bundle.putInt("startendflag", startEndFlag);
			paceMsg.setData(bundle);

			broadcastHandler.sendMessage(paceMsg);
		}

	}

	public void jresReceivedAccData(PERIPHERAL_GOGPS_ACC_DATA pAccData) {
		AppLogger.debug(TAG, "jresReceivedAccData entered, pAccData:" + pAccData.toString());
		getAvailableGOGPSAccData(pAccData);
	}

	/**
	 * Each entry becomes a pill record at the reminder's time on the entry's day; 8:30 gives day
	 * start + 30600. Records are stored locally, uploaded in one request when networkHelper
	 * exists, and broadcast as "id,time" strings through message 1018.
	 */
	public void jresReceivedPillStreamingData(PERIPHERAL_STREAMING_PILL_DATA pData) {
		AppLogger.debug(TAG, "jresReceivedPillStreamingData: " + pData);
		int nSize = pData.nSize;
		PERIPHERAL_STREAMING_PILL_ENTRY_DATA[] pillSettings = pData.pillData;
		if (pillSettings == null || nSize <= 0) {
			return;
		}

		Message pillreminderinfo;
		Bundle bundle;
		Iterator iter;
		ArrayList<String> pillreminderinfos = new ArrayList<String>();
		ArrayList<Map<String, Object>> reminderinfos = new ArrayList<Map<String, Object>>();
		Map<String, Object> contentItem = null;
		for (int i = 0; i < nSize; i++) {
			PillReminderInforModel it = PillReminderDao
					.getInstance()
					.getReminder(pillSettings[i].reminderId);
			long time = AgeCalculator.dayStart(pillSettings[i].timestamp);
			long timeutc = time + it.getHour() * 3600 + it.getMinute() * 60;
			int userid = AppContext.getInstance().getUserId();
			PillRecordDao.getInstance()
					.addPillRecord(timeutc, it.getReminderID(),
							userid);

			pillreminderinfos.add("" + String.format("%d,%d", it
					.getReminderID(), timeutc));
			/*
			 * send pillreminderinfor to server
			 */
			contentItem = new HashMap<String, Object>();
			contentItem.put("id", it.getReminderID());
			contentItem.put("time", timeutc);
			reminderinfos.add(contentItem);
		}
		if (networkHelper != null) {
			int userId = AppContext.getInstance().getUserId();
			networkHelper.uploadPillRecords(userId,
					reminderinfos, networkResponseListener);
		}
		pillreminderinfo = broadcastHandler.obtainMessage(1018);
		bundle = new Bundle();

		for (iter = pillreminderinfos.iterator(); iter.hasNext();) {
			AppLogger.debug(TAG,
					"before sendmessage pillremindinfo string is "
							+ iter.next().toString());
		}
		bundle.putStringArrayList("pillremindinfo", pillreminderinfos);

		pillreminderinfo.setData(bundle);
		broadcastHandler.sendMessage(pillreminderinfo);

	}

	/**
	 * Message 1019 ends the current phone call through CallEnder.
	 */
	public void jresReceivedRejectCallMsg() {
		AppLogger.debug(TAG, "jresReceivedRejectCallMsg entered");
		sendEmptyMessage(1019);
	}

	public void jresReceivedSosMsg() {
		AppLogger.debug(TAG, "got sos msg");
		sendEmptyMessage(1012);
	}

	/**
	 * The alert temperature is cached before message 1020 broadcasts ACTION_CLING_TEMP_ALARM.
	 */
	public void jresReceivedTempAlarmMsg(int alertTemp) {
		AppLogger.debug(TAG, "jresReceivedTempAlarmMsg entered, AlertTemp:" + alertTemp);
		LocalCache.getInstance().setAlertTemperature(alertTemp);
		sendEmptyMessage(1020);
	}

	/**
	 * Allows at most one alert per 15 s: with an alert at 100, a message at 110 is ignored and one
	 * at 116 starts the phone alert through message 1014.
	 */
	public void jresReceiveFindPhoneMsg() {
		final long now = AgeCalculator.currentTimeSeconds();

		AppLogger.debug(TAG, "got find phone msg");

		if (now - lastFindPhoneTime > 15) {
			lastFindPhoneTime = now;
			AppLogger.debug(TAG, "got find phone msg, sending notification");
			notifyFindPhone();
		}
	}


  public void jresUpdateDebugMsg(String paramString) {}

  /**
   * Stores one body and reports progress. For a track not yet stored, it updates the trail record
   * from the body's timestamp. The semaphore is posted last.
   */
  public void jresUpdateGoGPSUpBody(PERIPHERAL_GOGPS_UP_STREAM_BODY_V2 gogpsUpBody)
  {
    AppLogger.debug(TAG, "jresUpdateGoGPSUpBody is " + gogpsUpBody.toString());


    updateGoGPSUpBodyEntry(gogpsUpBody);


    // Progress adds the finished blocks to the share of the current block: blkIndex 2 of 10 with
    // gpsBlockIndex 128 gives 0.2 + 128 * 16 / 4096 / 10 = 0.25.
    if (deviceInfo.gpsBlockCnt != 0)
    {
      // finished blocks plus the share of the current block that has been read
      float percent = (float)gpsUpHeader.blkIndex / deviceInfo.gpsBlockCnt + (gpsBlockIndex * 16) * 1.0F / 4096.0F / deviceInfo.gpsBlockCnt;

      AppLogger.debug(TAG, "GPSprocess : " + percent);
      if (gpsProcessListener != null) {
        gpsProcessListener.onGpsProcess(percent);
      }
    }
    if (!gpsTrackExists) {
      updateGogpsTrailRecord(gogpsUpBody.timestamp);
    }
    bleControl.cwsActivityUpdateSemaphorePost();
  }

  /**
   * Uses the header stored earlier, so a header must have arrived first. A short array or a
   * non-positive count stores nothing but still posts the semaphore.
   */
  public void jresUpdateGoGPSUpBodyList(PERIPHERAL_GOGPS_UP_STREAM_BODY_V2[] arrayGoGPSUpBody, int uEntryCount)
  {
    AppLogger.debug(TAG, "jresUpdateGoGPSUpBodyList size(%d) ", new Object[] { Integer.valueOf(uEntryCount) });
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

    // The header is stored first; bodies are added only after the position check below.
    updateGoGpsHeader(header, bCommitDataPrompt);

    // A position within 0.01 of zero on both axes counts as invalid. The method returns here
    // without storing bodies, after posting the semaphore so that the waiter is released.
    if ((Math.abs(gpsLatitude) < 0.01D) && (Math.abs(gpsLongitude) < 0.01D))
    {
      AppLogger.debug(TAG, "jresUpdateGoGPSUpBodyListWithHeader invalid position, exit");
      bleControl.cwsActivityUpdateSemaphorePost();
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

  /**
   * Swim bodies skip the position check that the non-swim variant makes.
   */
  public void jresUpdateGoGPSUpBodyListWithHeaderSwim(PERIPHERAL_GOGPS_UP_STREAM_HEADER_V2 header, PERIPHERAL_GOGPS_UP_STREAM_BODY_SWIM[] arrayGoGPSUpBody, int uEntryCount, boolean bCommitDataPrompt)
  {
    AppLogger.debug(TAG, "jresUpdateGoGPSUpBodyListWithHeader size(%d) ", new Object[] { Integer.valueOf(uEntryCount) });
    AppLogger.debug(TAG, "jresUpdateGoGPSUpBodyListWithHeader gogpsUpHeader calories is " + header.calories);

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

  /**
   * Stored timestamps are offset by one, so a point whose timestamp + 1 differs from
   * lastDataTimestamp starts a new trail with distance reset to 0. Each point is saved with the
   * distance before it; then the trail's end time, distance and calories are updated.
   */
  public void jresUpdateGoGPSUpData(PERIPHERAL_GOGPS_UPSTREAMDATA gogpsUpStreamData)
  {
    AppLogger.debug(TAG, "ClingCommunicatorService gogpsUpStreamData.timestamp is " + gogpsUpStreamData.toString());


    if (gogpsUpStreamData.timestamp + 1L != lastDataTimestamp)
    {
      lastDistanceKm = 0.0F;
      lastDataTimestamp = (gogpsUpStreamData.timestamp + 1L);
    }
    saveGpsDataWithProgress(gogpsUpStreamData, lastDistanceKm);
    lastDistanceKm = gogpsUpStreamData.distance_km;


    currentTrailTime = (gogpsUpStreamData.timestamp + gogpsUpStreamData.secondindex);
    currentDistanceKm = gogpsUpStreamData.distance_km;
    currentKcal = gogpsUpStreamData.kcal;
  }

  /**
   * Passes save = true, so the position restarts at the header's coordinates.
   */
  public void jresUpdateGoGPSUpHeader(PERIPHERAL_GOGPS_UP_STREAM_HEADER_V2 gogpsUpHeader)
  {
    AppLogger.debug(TAG, "jresUpdateGoGPSUpHeader is " + gogpsUpHeader.toString());
    updateGoGpsHeader(gogpsUpHeader, true);
  }

  /**
   * Resetting gpsLastTimestamp lets the next body pass the duplicate check. The listener receives
   * the track info with its type overwritten by the header's workout type.
   */
  public void jresUpdateGoGPSUpTrackInfo(PERIPHERAL_GOGPS_UP_STREAM_TRACK_INFO_V2 gogpsTrackInfo)
  {
    AppLogger.debug(TAG, "got gps track info: " + gogpsTrackInfo.toString());
    gpsLastTimestamp = -1L;


    com.tortavia.clingsdk.control.gps.GpsTrackStore.getInstance().saveTrackInfo(gogpsTrackInfo);

    // Workout type 16 on GoGps devices updates the trail from the track info; every other case
    // records a sport activity from its totals.
    if ((ClingUtil.isGoGpsDevice()) && (gpsUpHeader.workoutType == 16)) {
      updateGogpsTrailRecordPeakSwim(gogpsTrackInfo);
    } else {
      recordSportActivity(gogpsTrackInfo.timestamp, gogpsTrackInfo.totalTime, gogpsTrackInfo.totalDistance, gogpsTrackInfo.totalCal);
    }
    if (gpsDataListener != null)
    {
      gogpsTrackInfo.type = gpsUpHeader.workoutType;
      gpsDataListener.onGetGpsTotal(gogpsTrackInfo);
    }
    bleControl.cwsActivityUpdateSemaphorePost();
  }

  /**
   * deviceConnected is set before the checks, so even a skipped load makes the next commit run the
   * post-sync steps.
   */
  public void loadDeviceData()
  {
    deviceConnected = true;
    // Both load methods synchronize on paceRunningLock. The load is skipped while paceRunning is true or
    // a file download is running.
    synchronized (paceRunningLock)
    {
      AppLogger.debug(TAG, "loadDeviceData: gps: " + paceRunning);
      if (paceRunning.booleanValue()) {
        return;
      }
      AppLogger.debug(TAG, "loadDeviceData: file downloading: " + isFileDownloading());
      if (isFileDownloading()) {
        return;
      }
      // Marks a load in progress; onConnected and onBleDisconnected clear it.
      transferPending = true;
      prepareDeviceLoad();
      reloadDeviceData();
    }
  }

  /**
   * bleControl and the download state are checked before the lock is taken; only the pace-run test
   * is made under it.
   */
  public void loadDeviceInfo()
  {
    if ((bleControl == null) || (isFileDownloading())) {
      return;
    }
    synchronized (paceRunningLock)
    {
      if (paceRunning.booleanValue()) {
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

  /**
   * If initialize fails, nothing below runs: bleControl, the stores, the handlers and
   * mRunnableBindDevice stay unset and no receiver is registered.
   */
  @Override
  public void onCreate()
  {
    super.onCreate();
    AppLogger.registerTag(TAG);
    AppLogger.registerTag(SLEEP_TAG);
    if (!initialize()) {
      return;
    }
    ClingCommunicatorService.bleControl = ClingBleControl.getInstance();
    minuteDataStore = BleControlV2.getInstance();
    mainHandler = new Handler();
    localBinder = new LocalBinder();
    broadcastHandler = new Handler()
    {
      @Override
      public void handleMessage(Message msg)
      {
        super.handleMessage(msg);
        Context globalContext = com.tortavia.clingsdk.util.ClingUtil.getAppContext();
        // Runs on the thread that ran onCreate. Each code is posted by one of the methods above;
        // for example, 1009 from uploadMinuteData starts the minute upload.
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
        case MSG_DAILY_ACTIVITY_INFO_UPDATED: 
          broadcastAction("com.tortavia.cling.bleservice.ACTION_CLING_DAILY_INFO_AVAILABLE");
          break;
        case 1001: 
          broadcastAction("com.tortavia.cling.bleservice.ACTION_CLING_SCAN_DEVICE_FOUND");
          break;
        case 1002: 
          broadcastAction("com.tortavia.cling.bleservice.ACTION_CLING_DEREGISTER");
          break;
        case MSG_END_DE_REGISTER: 
          broadcastAction("com.tortavia.clingsdk.util.ClingConst.CLING_ACTION_DEVICE_UNBIND");
          break;
        // The unbind-failed broadcast requires the global app context to exist.
        case 1007: 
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
        // The day-total upload is only logged here.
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
        // A new Handler on the same looper posts the scan 500 ms later.
        case 1013: 
          new Handler().postDelayed(delayedRunnable, 500L);
          break;
        case 1014: 
          AppLogger.debug(TAG, "msg_CLING_FIND_PHONE_MESSAGE_RECEIVED");
          ClingUtil.startPhoneAlert(0);
          break;
        // Disconnect alarm: the phone alert gets 60000 here, while the find-phone alert in 1014
        // gets 0.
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
        // The bundle is attached whole under pillremindinfo; its string list is only logged.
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
    mHdlerBind = new Handler();
    // Each run increments mnBindDeviceRetries after sending, so the next failure waits one second
    // longer.
    mRunnableBindDevice = new Runnable()
    {
      @Override
      public void run()
      {
        AppLogger.info(TAG, "mRunnableDeviceBind run");
        requestServerBinding();
        mnBindDeviceRetries += 1;
      }
    };
    commitRetryHandler = new Handler();
    // Registered after the rest of the setup; onReceive2 ignores intents while bleControl is null.
    registerReceiver(bleReceiver, buildActionFilter());
    AppLogger.debug(TAG, "onCreate() exited");
  }

  @Override
  public void onDestroy()
  {
    AppLogger.debug(TAG, "onDestroy() entered.");
    stopAutoConnecting();
    stopDeviceLeScan();
    // When getConnectionState reports STATE_CONNECTED the device is disconnected. Any other state
    // only closes the connection.
    if (getConnectionState() == BluetoothProfile.STATE_CONNECTED) {
      disconnectBleDevice();
    } else {
      closeConnection();
    }
    // onCreate registers the receiver, and sets localBinder, only when initialize succeeds.
    if (localBinder != null) {
      unregisterReceiver(bleReceiver);
    }
    super.onDestroy();
  }

  /**
   * Marks the service as started. If not connected, it loads the registered id and device label
   * from the cache and, with auto-connect enabled, resolves the MAC and tries to connect.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    int result = super.onStartCommand(intent, flags, startId);
    mbClingCommServiceStarted = true;
    if (isBleConnected()) {
      return result;
    }
    registeredDeviceId = LocalCache.getInstance().getRegisteredDeviceId();
    if (registeredDeviceId != null)
    {
      AppLogger.debug(TAG, "registeredDeviceID=" + registeredDeviceId);
      AppContext.getInstance().deviceLabel = String.format("%s %s", new Object[] { com.tortavia.clingsdk.util.ClingUtil.getClientName(), registeredDeviceId });
    }
    if (LocalCache.getInstance().isAutoConnectEnabled())
    {
      getBluetoothAddress();
      tryToConnectDevice();
    }
    return result;
  }

  /**
   * Drives registration from the band's binding state: 5 starts binding, 4 waits, and 3 checks
   * that the band belongs to this account. Exits early with no control layer or no account id.
   */
  public void performRegisteration()
  {
    AppLogger.debug(TAG, "performRegisteration() entered.");
    // This empty packet is only passed to cwsStartBinding.
    PERIPHERAL_STREAMING_DATA streamingData = new PERIPHERAL_STREAMING_DATA();
    if (bleControl == null) {
      return;
    }
    ensureSdkUserId();
    int userId = AppContext.getInstance().getAccountId();
    AppLogger.debug(TAG, "account_id : " + userId);
    if (bleControl != null) {
      String codeKey = bleControl.cwsGetAuthTokenCodeKey();
      AppLogger.debug(TAG, "performRegisteration: Code_Key is: %s", new Object[] { codeKey == null ? null : "<hidden>" });
    }
    if (userId <= 0) {
      return;
    }
    int peribindingstate = bleControl.cwsGetBindingState();
    int dev_user_id = (int)bleControl.cwsGetBondAccountUserID();
    AppLogger.debug(TAG, "performRegistration: 80, peribindingstate=" + peribindingstate + ", dev_user_id=" + dev_user_id + ", current user id account=" + userId);
    PERIPHERAL_DEVICE_INFO_CONTEXT deviceInfo = new PERIPHERAL_DEVICE_INFO_CONTEXT();
    bleControl.cwsGetDeviceInfo(deviceInfo);
    // With autoRegisterDeviceId, the band's clingId becomes the registered id when none is set.
    if ((ClingUtil.autoRegisterDeviceId) && (TextUtils.isEmpty(registeredDeviceId)) && (!TextUtils.isEmpty(deviceInfo.clingId)))
    {
      setRegisteredDeviceID(deviceInfo.clingId);
    }
    // A missing clingId disconnects in any binding state other than 0 and 1, but the method
    // continues with the state it read.
    if ((deviceInfo.clingId == null) && (peribindingstate != 0) && (peribindingstate != 1))
    {
      AppLogger.debug(TAG, "performRegisteration: GetDeviceInfo clingid is null");
      disconnectBleDevice();
    }
    if (peribindingstate == 5)
    {
      AppLogger.debug(TAG, "performRegistration: 100, PERIPHERAL_BINDING_STATE_NOT_AUTHORIZED");
      // On force-upgrade models, software versions exactly "1.298" or "1.299" must be upgraded
      // before registering, so binding is not started.
      if ((ClingUtil.isForceUpgradeModel()) && ((deviceInfo.softwareVersion.compareTo("1.298") == 0) || (deviceInfo.softwareVersion.compareTo("1.299") == 0)))
      {
        if (callback != null) {
          callback.onForceUpgradeBeforeReg();
        }
        return;
      }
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
      // With no registered id on this phone while logged in as a member, the band is deregistered
      // and the callback is told.
      if (!loadRegisteredDeviceId())
      {
        if (AppContext.getInstance().loggedIn)
        {
          UserProfileModel currentUser = AppContext.getInstance().getUserProfile();
          if ((currentUser != null) && (currentUser.mMemberId > 0))
          {
            AppLogger.debug(TAG, "This device doesn't belong to this account or has been previously deregistered, let's deregister this one more time!");
            deRegister();
            AppLogger.debug(TAG, "after deregister, mstrTriedToConnectDeviceName = " + mstrTriedToConnectDeviceName);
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
        // The band is bound to another account: a bond user id of -1 starts binding, any other id
        // unbinds the band, and Integer.MAX_VALUE starts binding directly. Both binding calls use
        // user-id binding when useUserIdBinding is set.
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

  /**
   * Commits the minute backup with 3 retries before disconnecting, then clears the registered id
   * and the device info.
   */
  public void resetBle()
  {
    commitAllMinData(3);
    stopAutoConnecting();
    setRegisteredDeviceID(null);
    stopLeScanDevice();
    setmRegDeviceInfo(null);
    disconnectBleDevice();
  }

  /**
   * Sends whenever a control layer exists, with no connection check; sendGpsDataInfo and other
   * senders that test isBleConnected send only while connected.
   */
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

  /**
   * Requires one of four device groups and a live connection.
   */
  public void sendBloodPressureCalibrationDirectly()
  {
    if ((bleControl != null) && ((ClingUtil.isBloodPressureDevice()) || (ClingUtil.isGoGpsDevice()) || (ClingUtil.isHealthBandDevice()) || (ClingUtil.isSmartWatchDevice()))) {
      if (isBleConnected()) {
        bleControl.cwsSendGoGPSBloodPressureCalibration();
      }
    }
  }

  public void sendClingCommand(int nSubCmd, boolean bHasSubSubCmd)
  {
    if (bleControl != null) {
      bleControl.cwsSendEmptyCmd(nSubCmd, bHasSubSubCmd);
    }
  }


    public void setmAccCallback(AccDataListener listener){
        accCallback = listener;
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
        // Only for isGoGpsDevice, isGoGpsPlusDevice or isGoGpsLiteDevice devices, while connected.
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

    /**
     * Uses the new reminder command when supportsNewReminderProtocol says so, otherwise the old
     * one; setPeripheralUserReminderInfo fills the slots using the same test.
     */
    public void sendUserReminder() {
        if (isBleConnected()) {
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
        // A null id is cached as the string "null", which loadRegisteredDeviceId treats as
        // missing. deviceRegistered is recomputed last, after both stores are updated.
        ClingCommunicatorService.registeredDeviceId = devId;
        // 将当前设备ID保存到本地缓存
        LocalCache localCache = LocalCache.getInstance();
        if (devId != null) {
            localCache.saveDeviceId(devId);
        } else {
            localCache.saveDeviceId("null");
        }
        // 记录当前绑定设备id
        AppContext.getInstance().boundDeviceId = devId;
        deviceRegistered = isDeviceRegistered();
    }

    /**
     * Takes effect on the next ensureSdkUserId call, which copies a positive id into the profile.
     */
    public void setSdkUserId(final int uid) {
        sdkUserId = uid;
        AppLogger.debug(TAG, "setSdkUserId() mnSDKUserId is "
                + sdkUserId);
    }

    // 下发当前工作模式配置到设备
    public void setDeviceCfgCtx(final DeviceConfiguration deviceCfg) {
        // Does nothing without a configuration or a control layer. Intervals given in minutes are
        // sent in milliseconds, so 10 becomes 600000.
        if (deviceCfg == null || bleControl == null)
            return;

        PERIPHERAL_DEVICE_CONFIG_CONTEXT deviceCfgCtx = new PERIPHERAL_DEVICE_CONFIG_CONTEXT();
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
            // A disabled idle alert is sent with an interval and window of 0.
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
        // The city falls back to the area, then the province, and province suffixes are removed.
        String strCity = LocalCache.getInstance().getCity();
        if (TextUtils.isEmpty(strCity)) {
            strCity = LocalCache.getInstance().getArea();
        }
        if (TextUtils.isEmpty(strCity)) {
            strCity = LocalCache.getInstance().getProvince();
        }
        if (!TextUtils.isEmpty(strCity)) {
            strCity = strCity.replaceAll("省", "");
            strCity = strCity.replaceAll("Province", "");
            strCity = strCity.replaceAll("province", "");
        }
        deviceCfgCtx.cityname = strCity;
        // The length is in bytes of the platform charset, UTF-8 on Android, so a two-character CJK
        // name counts 6.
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
     * Chooses the prewrite profile or the real profile and sends its mTagDeviceCFG.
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
        // Stores the override for onReceive2 and pushes the matching capability mask to the band.
        deviceNotification = notification;

        setSmartNotificationCapability();
    }

    /**
     * Returns 1 without a control layer, and any nonzero code reports onFirmwareUpgradeFailed(1).
     * On success, devices that need a trigger get two of them 2000 ms apart, blocking the calling
     * thread for about 2.1 s.
     */
    public int setFirmwareParams(byte[] param, int len) {
        AppLogger.debug(TAG, "setFirmwareParams entered. length=%d", len);
        int code = 1;
        if (bleControl != null) {
            AppLogger.debug(TAG, "call cwsSetFirmwareParams");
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

    /**
     * Both values must be 1 to 255, and the device must be in one of the GoGps or blood-pressure
     * groups and connected.
     */
    public void setGoGPSBloodPressureCalibrationData(int nSDP, int nDBP) {
        if (bleControl == null)
            return;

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
            // Data with a checksum size above 64 is rejected.
            if (downStreamData.checksumsize > 64) {
                return;
            }
            if (isBleConnected()) {
                bleControl.cwsSetGoGPSDownStreamData(downStreamData);
            }
        }
    }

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
        // A null service is ignored. If Init fails, the service is still kept but networkHelper is
        // not created. With autoInitNetwork set, initNetworkState runs after a successful Init.
        if (service == null) {
            AppLogger.debug(TAG, "ClingNetWorkService is null");
            return;
        }
        networkService = service;
        if (!networkService.Init()) {
            AppLogger.error(TAG,
                    "Unable to initialize mClingNetWorkService");
            return;
        }
        networkHelper = new DeviceListRequester(networkService);
        if (AppContext.getInstance().autoInitNetwork == true) {
            initNetworkState();
        }
    }

    public void setOclockAlarm() {
        // The o'clock alarms are user reminders (isOclockAlarm); setPeripheralUserReminderInfo
        // has put them in the band's reminder slots, and this sends them to the band.
        sendUserReminder();
    }

    public void setOnGetGPSDataListener(OnGetGPSDataListener listener) {
        gpsDataListener = listener;
    }

    public void setOnGetGPSProcessListener(
            OnGetGPSProcessListener listener) {
        gpsProcessListener = listener;
    }

    /**
     * The config is stored in AppContext before it is sent.
     */
    public void setPeripheralAccDataConfig(PERIPHERAL_GOGPS_ACCDATACONFIG config) {
        AppLogger.debug(TAG, "setPeripheralAccDataConfig entered.");
        if (bleControl != null) {
            AppLogger.debug(TAG, "setPeripheralAccDataConfig: acc data config ready.");
            AppContext.getInstance().accDataConfig = config;
            bleControl.cwsUpdateAccDataConfig(config);
        } else {
            AppLogger.debug(TAG, "setPeripheralAccDataConfig: mBleCtrl == null");
        }
    }

    /**
     * Stored and sent only when checkData passes and a control layer exists; the failure log
     * covers both cases.
     */
    public void setPeripheralAirInfo(PERIPHERAL_VOC_AIRINFO info) {
        AppLogger.debug(TAG, "setPeripheralAirInfo entered.");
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
        // Needs a live connection. Each non-null reminder takes the next slot, so nulls leave no
        // gaps. An empty or null list clears all reminders with whichever protocol is in use.
        if (bleControl == null || isBleConnected() == false) return;
        ArrayList<PERIPHERAL_USER_REMINDER_CONTEXT> reminders = BleControlV2.getInstance().getUserReminders(true);
        if (reminders != null && reminders.size() > 0) {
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

    /**
     * Each forecast entry is sent with its list index as the slot. The list is also stored in
     * AppContext, from which downloadPhoneSetting later pushes it.
     */
    public void setPeripheralWeatherInfo(ArrayList<PERIPHERAL_WEATHER_DATA> weatherList) {
        AppLogger.debug(TAG, "setPeripheralWeatherInfo entered.");
        if (bleControl != null && weatherList != null && weatherList.size() > 0) {
            AppLogger.debug(TAG, "setPeripheralWeatherInfo: weather info ready.");
            AppContext.getInstance().weatherInfo = weatherList;
            for (int i = 0; i < weatherList.size(); ++i) {
                PERIPHERAL_WEATHER_DATA data = weatherList.get(i);
                bleControl.cwsUpdateWeatherForecast(data, i);
            }
        } else {
            AppLogger.debug(TAG, "setPeripheralWeatherInfo: weather info NULL.");
        }
    }

    /**
     * Reminders go to slots 0, 1, 2 in list order. An empty list clears the band's reminders,
     * which requires a connection; setting them checks neither the connection nor the control
     * layer.
     */
    public void setPillReminderInfo() {
        ArrayList<PillReminderInforModel> arrayList = PillReminderDao.getInstance()
                .getPillReminders();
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
            bleControl.cwsSetPillReminder(sdkInforModel, i, true);
        }

    }

    /**
     * Falls back to the profile's push settings when no override is set.
     */
    public void setSmartNotificationCapability() {
        DeviceNotification notification = deviceNotification;
        if (notification == null) {
            notification = AppContext.getInstance().getUserProfile().mTagDevicePush;
        }
        AppLogger.debug(TAG, "devnot.incomingcall %d, devnot.missedcall %d, devnot.social %d",
                notification.incomingcall, notification.missedcall, notification.social);
        // 来电、未接来电、社交通知开关按位组合成能力掩码
        short capability = (short) (notification.incomingcall * 2);
        // For 0/1 switches the mask has incoming call at bit 10, missed call at bit 9 and social
        // at bit 7. With all three on, ((1 + (1 + 1 * 2) * 4) * 128) = 1664, which is 0x680.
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

    public void setUserProfileDirectly() {
        if (!ClingUtil.supportsUserProfileSetting())
            return;
        if (bleControl != null)
            bleControl.cwsSetUserProfileDirectly();
    }

    public void setmRegDeviceInfo(
            PERIPHERAL_DEVICE_INFO_CONTEXT deviceInfo) {
        // Writes the shared static field, so every instance sees the change.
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
        // The time-zone offsets are sent right after cwsInit on every start.
        bleControl.cwsEnableLog(0);
        bleControl.cwsInit();

        syncTimezone();
    }

    /**
     * Starts a thread only if none is marked running; a second call while streaming does nothing.
     */
    public void startStreamingMode() {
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
        // deregisterTimeout, release and onBleDisconnected all call this, and bleControl must be
        // non-null.
        bleControl.cwsDeinit();

        AppLogger.debug(TAG, "JNI thread exits.");
    }

  /**
   * lastEntrySecIndex holds the secIndex of the previous GPS entry, used for speed;
   * lastSwimLapIndex and swimLapStartTime track swim laps.
   */
  private static int lastEntrySecIndex;
  private static int lastSwimLapIndex;
  private static long swimLapStartTime;

  /**
   * The flag stops the loop after its current wait, while streaming is switched off on the band at
   * once.
   */
  public void stopStreamingMode() {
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

  /**
   * Requires the service to be ready, streaming enabled, and device info with a software version.
   * Classic models qualify from version 1.194 or below 1.0; the other listed models qualify at any
   * version.
   */
  @Override
    protected boolean isStreamingSupported() {
    if (!isServiceReady()) {
      return false;
    }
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

  /**
   * Turns one body into up to ENTRY_SIZE points. Slots with secIndex 65535 are skipped. A body
   * whose first secIndex repeats the last one is dropped, though gpsBlockIndex still counts it.
   */
  public void updateGoGPSUpBodyEntry(PERIPHERAL_GOGPS_UP_STREAM_BODY_V2 gogpsUpBody) {
    checkAndReconnect();

    gogpsUpBody.check();
    // A new header restarts the trail. Distance goes back to 0, the start time is taken from this
    // body, and lastEntrySecIndex, which holds the previous entry's secIndex, goes back to 0.
    if (gpsHeaderChanged) {
      gpsHeaderChanged = false;
      lastDistanceKm = 0.0f;
      lastDataTimestamp = gogpsUpBody.timestamp;
      currentTrailTime = 0;
      lastEntrySecIndex = 0;
    }

    gpsBlockIndex++;

    if (gogpsUpBody.gpsdata[0].secIndex == gpsLastTimestamp) {
      AppLogger.debug(TAG, "updateGoGPSUpBodyEntry duplicated entry: " + gogpsUpBody.toString());
      return;
    } else {
      AppLogger.debug(TAG, "updateGoGPSUpBodyEntry update: " + gogpsUpBody.toString());
      gpsLastTimestamp = gogpsUpBody.gpsdata[0].secIndex;
    }

    for (int i = 0; i < PERIPHERAL_GOGPS_UP_STREAM_BODY_V2.ENTRY_SIZE; i++) {
      if (gogpsUpBody.gpsdata[i].secIndex != 65535) {
        // positions accumulate as deltas in millionths of a degree
        double newLatDouble = gpsLatitude + gogpsUpBody.gpsdata[i].latDelta;
        double newLongDouble = gpsLongitude + gogpsUpBody.gpsdata[i].lonDelta;
        // dis is the step from the old point to the new one, both converted to degrees.
        float dis = ClingUtil.distanceBetween(gpsLatitude / 1000000.0f, gpsLongitude / 1000000.0f,
            newLatDouble / 1000000.0f, newLongDouble / 1000000.0f);
        AppLogger.debug(TAG, "updateGoGPSUpBodyEntry: dis=" + dis);
        gpsLatitude = newLatDouble;
        gpsLongitude = newLongDouble;

        PERIPHERAL_GOGPS_UPSTREAMDATA pgu = new PERIPHERAL_GOGPS_UPSTREAMDATA();
        pgu.mSport_type = gpsUpHeader.workoutType;
        // Distance is cumulative, except that GoGps models in sport types 13 to 15 take the
        // device's own distance.
        float disKm = lastDistanceKm + dis;
        if (ClingUtil.isGoGpsModel() &&
            pgu.mSport_type >= 13 &&
            pgu.mSport_type <= 15) {
          disKm = gogpsUpBody.gpsdata[i].distance;
        }

        pgu.timestamp = gogpsUpBody.timestamp;
        pgu.secondindex = gogpsUpBody.gpsdata[i].secIndex;
        pgu.heartrate = (short) gogpsUpBody.gpsdata[i].heartrate;
        pgu.latitude = gpsLatitude / 1000000.0f;
        pgu.longitude = gpsLongitude / 1000000.0f;
        // Stored as an int, so fractions are dropped.
        pgu.distance_km = (int) disKm;
        // Speed is the step divided by the seconds since the previous entry, so a step of 20
        // between secIndex 10 and 15 gives 4. The first entry after a header change measures from
        // secIndex 0, and no time gap gives 0. Type 13 on GoGps models uses the device-distance
        // step instead.
        if (gogpsUpBody.gpsdata[i].secIndex - lastEntrySecIndex > 0) {
          if (ClingUtil.isGoGpsModel() &&
              pgu.mSport_type == 13) {
            pgu.speed = (disKm - lastDistanceKm) / (gogpsUpBody.gpsdata[i].secIndex - lastEntrySecIndex);
          } else {
            pgu.speed = dis / (gogpsUpBody.gpsdata[i].secIndex - lastEntrySecIndex);
          }
        } else {
          pgu.speed = 0;
        }
        lastEntrySecIndex = gogpsUpBody.gpsdata[i].secIndex;
        if (ClingUtil.isGoGpsModel() &&
            pgu.mSport_type >= 13 &&
            pgu.mSport_type <= 15) {
          pgu.deltadis = disKm - lastDistanceKm;
          pgu.steps = gogpsUpBody.gpsdata[i].steps;
        } else {
          pgu.deltadis = dis;
        }
        if (ClingUtil.isGoGpsModel() &&
            (pgu.mSport_type < 13 ||
                pgu.mSport_type > 15)) {
          pgu.altitude = gogpsUpBody.gpsdata[i].altitude;
        }

        AppLogger.debug(TAG, "updateGoGPSUpBodyEntry: pgu is " + pgu.toString());
        AppLogger.debug(TAG, "updateGoGPSUpBodyEntry: pgu.distance_km=" + disKm + ", pre: " + lastDistanceKm);

        // Saved with the distance before this point; the running totals advance afterwards.
        saveGpsDataWithProgress(pgu, lastDistanceKm);

        if (gpsDataListener != null) {
          gpsDataListener.onGetGPSData(pgu);
        }

        lastDistanceKm = disKm;
        currentDistanceKm = lastDistanceKm;
        // currentTrailTime keeps the latest point time, so out-of-order entries do not move it
        // back.
        if (currentTrailTime < (pgu.timestamp + pgu.secondindex)) {
          currentTrailTime = pgu.timestamp + pgu.secondindex;
        }
      } else {
        AppLogger.debug(TAG, "gogpsUpBody.gpsdata[i].secIndex == 0xffff");
      }
    }
  }

  /**
   * Each body is one lap. A header change restarts distance and lap state, and the first lap
   * starts at the body's timestamp.
   */
  public void updateGoGPSUpBodyEntrySwim(PERIPHERAL_GOGPS_UP_STREAM_BODY_SWIM gogpsUpBody) {

    // swimLapStartTime starts at the body timestamp and then tracks the start time of each lap.
    if (this.gpsHeaderChanged) {
      this.gpsHeaderChanged = false;
      this.lastDistanceKm = 0.0f;
      this.lastDataTimestamp = gogpsUpBody.timestamp;
      this.currentTrailTime = 0;
      this.lastSwimLapIndex = 0;
      this.swimLapStartTime = gogpsUpBody.timestamp;
    }
    this.gpsBlockIndex++;
    // lastSwimLapIndex holds the last lap index here. A lap index of 0, or one equal to the last lap,
    // is dropped as a repeat.
    if (((gogpsUpBody.swimlapindex == this.lastSwimLapIndex) || (gogpsUpBody.swimlapindex == 0))) {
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
    // Speed is 3600 divided by the average pace, so 120 gives 30; a pace of 0 gives float
    // infinity.
    pgu.speed = 3600.0f / pgu.swimavgpaceonelap;

    pgu.swimlapindex = gogpsUpBody.swimlapindex;
    // Distance is laps times the header's lap distance, so lap 4 at 25 gives 100. Each lap is
    // stamped with the running start time: T, then T + 40 after a 40 s lap.
    pgu.distance_km = gogpsUpBody.swimlapindex * this.gpsUpHeader.lapdistance;
    pgu.kcal = (int) this.gpsUpHeader.calories;
    this.lastSwimLapIndex = pgu.swimlapindex;
    pgu.timestamp = this.swimLapStartTime;
    this.swimLapStartTime += gogpsUpBody.swimtime;
    AppLogger.debug(TAG, "swim gpsdata is " + pgu.toString());

    // Swim points are saved under the trail's start time rather than with a prior distance.
    this.saveGpsDataWithTimestamp(pgu, this.lastDataTimestamp);

    if (null != this.gpsDataListener) {
      this.gpsDataListener.onGetGPSData(pgu);
    }
  }

  /**
   * Records the trail as a sport activity from its last stored point; nothing happens when no
   * point is stored for trailStartTime. The stored timestamp is divided by 1000 to match
   * trailStartTime.
   */
  public void updateGogpsTrailRecord(long trailStartTime) {
    AppLogger.debug(TAG,
        "mlGOGPSTrailStartTime: %d, mlGOGPSTrailEndTime: %d, mfGOGPSTrailRunDis: %.1f,mfGOGPSTrailCal: %.1f",
        lastDataTimestamp,
        currentTrailTime,
        currentDistanceKm, currentKcal
    );

    TrailRecordDao record = TrailRecordDao.getInstance();
    SQLiteDatabase db = BleControlV2.getInstance().getReadableDatabase();

    PERIPHERAL_GOGPS_UPSTREAMDATA lastUpData = record.getLastUpData(db, trailStartTime);
    if (null != lastUpData) {
      boolean isValidGps;
      // GPS trails (type 13 on GoGps models, type 1 elsewhere) take their distance from
      // BleControlV2's GPS distance; other trails sum the trail record.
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
      // Calories come from the header on GoGps models and from currentKcal otherwise.
      if (ClingUtil.isGoGpsModel()) {
        kcal = (float) gpsUpHeader.calories;
      }
      recordSportActivity(trailStartTime, lastUpData.timestamp / 1000 - trailStartTime, specificDis, kcal);
    }

  }

  /**
   * Builds the band profile from the app user profile and sends it; the single-argument form
   * repeats the support check.
   */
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

  /**
   * Returns 1 when not ready, without reporting a failure.
   */
  public int updatePeripheralFirmware(byte[] fwdata, int nVersion) {
    if (null != this.bleControl && isBleConnected()) {
      return this.updatePeripheralFirmwareNow(fwdata, nVersion);
    } else {
      return 1;
    }
  }

  /**
   * Devices that need it pause syncing first. A nonzero result makes the connection request and
   * reports memory full for 3, or onFirmwareUpgradeFailed(1) for anything else. A result of 0
   * leaves progress to the jresFirmware* callbacks.
   */
  public int updatePeripheralFirmwareNow(byte[] fwdata, int nVersion) {
    int ret = 1;
    if (null != this.bleControl && isBleConnected()) {
      AppLogger.debug(TAG, "start firmware upgrade");
      if (ClingUtil.needsUpgradePause() || ClingUtil.isGoGpsModel()) {
        pauseSyncForUpgrade();
      }
      this.firmwareUpgradeProgress = 0;
      this.firmwareUpgrading = true;
      firmwareFailCount = 0;
      ret = this.bleControl.cwsUpdatePeripheralFirmware(fwdata, nVersion);
      AppLogger.debug(TAG, "updatePeripheralFirmware result is: " + ret);
      if (0 != ret) {
        AppLogger.debug(TAG, "updatePeripheralFirmwareNow postConnectionRequest low power.");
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

  /**
   * The language code is stored in the profile only after it is sent. The log names 0 and 1 and
   * calls every other value zh_tw.
   */
  public void updateLanguageType(int languageType) {
    if (ClingUtil.supportsLanguageSetting() && null != bleControl) {
      AppLogger.debug(TAG, "updateLanguageType: %s",
          languageType == 0 ? "en" : (languageType == 1 ? "zh_cn" : "zh_tw"));
      bleControl.cwsSetLanguageType(languageType);
      AppContext.getInstance().getUserProfile()
          .mTagDeviceCFG.language = languageType;
    }
  }

  /**
   * The almanac always goes to file id 0 under fixed file names.
   */
  public boolean updateAlmanac(byte[] data, int length, OnBleListener.OnBleFildDownloadListener listener) {
    return startFileDownload("ephemeris.bin", "ephemeris_fail.txt", data, length, 0, listener);
  }

  /**
   * pn is used as the device file id.
   */
  public boolean updateClockFace(byte[] data, int length, int pn,
                                 OnBleListener.OnBleFildDownloadListener listener) {
    return startFileDownload("clockface.bin", "clockface_ok.txt", data, length, pn, listener);
  }

  /**
   * A known deviceAddress connects directly. Otherwise the address is looked up from the
   * registration prefix and the registered id, and cached when longer than 12 characters. If none
   * is found, a scan is scheduled through message 1013 and the method returns.
   */
  public void tryToConnectDevice() {
    String regdevid = null;
    if (null != deviceAddress) {
      // connect to last connected device directly
      AppLogger.debug(TAG, "Connect device directly: " + deviceAddress);
    } else {
      if (registeredDeviceId != null) {
        regdevid = ClingUtil.getRegistrationPrefix() + " " + registeredDeviceId;

        deviceAddress = findDeviceAddress(regdevid);
        if (null != deviceAddress && deviceAddress.length() > 12) {
          LocalCache.getInstance().putString(regdevid, deviceAddress);
        }
        AppLogger.debug(TAG, "regdevid: " + regdevid);
      }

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

  /**
   * Offline mode unbinds locally at once. Online, it waits for the server response, whose success
   * calls finishDeregistration.
   */
  public void unbindDevice() {
    if (ClingUtil.OFFLINE_MODE) {
      finishDeregistration();
    } else {
      unbindDeviceWithServer();
    }
  }

  @Override
    protected void postDeviceFoundMessage() {
    // Message 1001 broadcasts ACTION_CLING_SCAN_DEVICE_FOUND.
    sendEmptyMessage(1001);
  }

  /**
   * Clears the pending flags left from the previous link and sets deviceConnected, so the first
   * commit after connecting runs the post-sync steps.
   */
  @Override
    void onConnected() {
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

  /**
   * Clears the pace-run, pending and auto-reconnect state and the device info, and stops the SDK.
   * It then commits the minute backup with 3 retries before telling the callback and the download
   * listener.
   */
  @Override
    void onBleDisconnected() {
    AppLogger.debug(TAG, "onBleDisconnected: entered");
    super.onBleDisconnected();

    ClingCommunicatorService.paceRunning = false;

    this.streamingPending = false;
    this.transferPending = false;
    this.firmwareUpgrading = false;

    ClingCommunicatorService.autoReconnect = false;

    setmRegDeviceInfo(null);

    AppContext.getInstance().syncState = 0;
    this.lastActivityTime = 0L;

    AppLogger.debug(TAG, "onBleDisconnected: stop jni.");
    stopClingSDK();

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

  /**
   * The SDK starts before the connect, and connectToPeripheral sets phoneSettingsPending for the
   * first device info.
   */
  @Override
    void startSdkAndConnect() {
    AppLogger.debug(TAG, "start cling sdk now.");
    startClingSDK();

    connectToPeripheral();
  }
}
