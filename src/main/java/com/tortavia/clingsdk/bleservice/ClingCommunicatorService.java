package com.tortavia.clingsdk.bleservice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;

import com.tortavia.clingsdk.core.BleControlV2;
import com.tortavia.clingsdk.common.AccountStore;
import com.tortavia.clingsdk.common.AppContext;
import com.tortavia.clingsdk.common.AppLogger;
import com.tortavia.clingsdk.common.BindingManager;
import com.tortavia.clingsdk.common.ClingUtil;
import com.tortavia.clingsdk.common.LostDeviceManager;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Service that drives the BLE device and reacts to server responses for binding, unbinding,
 * profile sync and lost devices. Most of its state is static and shared by all instances.
 */
public final class ClingCommunicatorService extends BaseBleService {

	public interface AddressResolver {
		String resolveAddress(double latitude, double longitude);
	}

	public interface AccDataListener {
		void onAccData(PERIPHERAL_GOGPS_ACC_DATA_SINGLE_ENTRY entry);
	}

	public interface ClingCommunicatorCallback {
		void onDeregisterDone(boolean netDeregistered, boolean deviceDeregistered);

		void onDeviceConnected();

		void onDeviceDisconnected();

		void onDeviceInfoAvailable(PERIPHERAL_DEVICE_INFO_CONTEXT deviceInfo);

		void onEndRegistration(boolean netSuccess, boolean deviceSuccess);

		void onFirmwareUpgradeComplete();

		void onFirmwareUpgradeFailed(int errorCode);

		void onFirmwareUpgradeMemoryFull();

		void onFirmwareUpgradeProgress(double progress);

		void onForceUpgradeBeforeReg();

		void onPerformRegistrationEndAuthorized();

		void onRegistrationDeregFinished();

		void onStreamingCommitted();

		void onStreamingMinuteData(MinuteData minuteData);

		void onStreamingProgressUpdate();
	}

	/**
	 * Returned for in-process binding. It hands back this service instance itself.
	 */
	public class LocalBinder extends Binder {
		public ClingCommunicatorService getService() {
			return ClingCommunicatorService.this;
		}
	}

	/**
	 * Holds the state of one file download in progress, including its data buffer and completion
	 * listener.
	 */
	private class FileDownloadTask {
		String fileName;
		String filePath;
		byte[] data;
		int offset;
		int length;
		OnBleListener.OnBleFildDownloadListener listener;
	}
	public static final String ACTION_CLING_ACTIVITY_UPDATE_RT = "com.tortavia.cling.bleservice.ACTION_CLING_ACTIVITY_UPDATE_RT";
	public static final String ACTION_CLING_ALERT_NOTIFICATION_FIND_PHONE_MESSAGE = "com.tortavia.cling.bleservice.ACTION_CLING_ALERT_NOTIFICATION_FIND_PHONE_MESSAGE";
	public static final String ACTION_CLING_ALERT_NOTIFICATION_SIGNALED_MESSAGE = "com.tortavia.cling.bleservice.ACTION_CLING_ALERT_NOTIFICATION_SIGNALED_MESSAGE";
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
	public static final String KEY_FOR_ACTION_CLING_MINUTE_DATA_DBG_DATA_SIZE = "key.com.tortavia.cling.bleservice.KEY_FOR_ACTION_CLING_MINUTE_DATA_DBG_DATA_SIZE";
	/**
	 * All of these fields are static, so their state is shared by every instance of the service
	 * and outlives any single instance.
	 */
	private static BleControlV2 minuteDataStore;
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
	private static ClingNetWorkService mNetWorkService;
	private static DeviceListRequester mDeviceListRequester;
	private static ArrayList<MinuteData> mStreamingMinuteData;
	private static ArrayList<MinuteData> mCachedMinuteData;
	private static PERIPHERAL_DEVICE_INFO_CONTEXT mDeviceInfo;
	private static PERIPHERAL_ACCOUNT_BINDING_DATA mAccountBindingData;
	private static int mnDeviceState;
	private static int mnLastDeviceState;
	private static boolean mbRegistering;
	private static ClingBleControl mBleControl;
	private static Handler mHandlerBroadcast;
	private static Handler mHdlerProfile;
	private static Handler mHdlerBind;
	private static Handler mHdlerBind2;
	private static boolean mbPerformRegistration;
	private static int mnBindDeviceRetries;
	private static int mAutoSyncData;
	private static boolean mbBindDeviceDone;
	private static boolean mbNetDeregister;
	private static PERIPHERAL_GOGPS_UP_STREAM_HEADER_V2 mGPSStreamHeader;
	private static boolean mbNeedScan;
	private static Boolean mbDataSyncing;
	private static long mlLastSyncTime;
	private static FileDownloadTask mFileDownloadTask;
	private static ClingCommunicatorCallback mCallback;
	private static AccDataListener mAccDataListener;
	private static boolean mbFileDownloading;
	private static OnBleListener.OnBleFildDownloadListener mFileDownloadListener;
	private static double mdLastDistance;
	private static int mnLastSteps;
	private static int mnLastHeartRate;
	/**
	 * Autoboxing false yields the shared Boolean.FALSE instance. This field and mbDataSyncing
	 * therefore start out as the same object as every other boxed false in the process.
	 */
	static Boolean mbSyncLock;
	private static double mdLatitude;
	private static double mdLongitude;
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
	private static OnGetGPSProcessListener mGPSProcessListener;
	private static OnGetGPSDataListener mGPSDataListener;
	private int mCommitCount = 0;
	private int mCommitCount2 = 0;
	private DeviceNotification mDeviceNotification = null;
	private long mlStartTick = 0L;
	private final long mStartTime;
	final int mnType_None;
	final int mnType_Single;
	final int mnType_Double;
	final int DEVICE_CONVERSION_ALL;
	final int DEVICE_CONVERSION_DISTANCE;
	final int DEVICE_CONVERSION_TIME;
	final int DEVICE_CONVERSION_CALORIE;
	private final int BIND_DEVICE_MAX_RETRIES;
	private final int COMMIT_DATA_MAX_RETRIES;
	private final int INITIAL_RETRY_COUNT;
	private Runnable mRunnableScan;
	private Runnable mRunnableDataStreaming;
	private Runnable mRunnableDataStreamingV2;
	private Thread mStreamingThread;
	private boolean mbStopStreaming;
	private NetworkResponseListener mNetworkListener;
	protected final BroadcastReceiver mGattUpdateReceiver;
	private final long mLastGPSTimeStamp;
	private boolean mbDataStored;
	private final long INITIAL_TICK;
	private long mlStartTickbeforeReg;
	private Runnable mRunnableCommitRetry;
	private int mCommitRetryCount;
	private Runnable mRunnableStopCling;
	private boolean mbDeregisterDoneStatus;
	private ClingCommunicatorService.AddressResolver mAddressResolver;
	private long mlGpsStartTime;
	private long mlGpsEndTime;
	final long INTERVAL_SHORT;
	final long INTERVAL_LONG;

	static {
		TAG = "ClingCommunicatorService";
		String simpleName = ClingCommunicatorService.class.getSimpleName();
		// For example, this yields "ClingCommunicatorService_EPH"; SLEEP_TAG below yields
		// "ClingCommunicatorService_SLP".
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
		mNetWorkService = null;
		mDeviceListRequester = null;
		mStreamingMinuteData = null;
		mCachedMinuteData = null;
		mDeviceInfo = new PERIPHERAL_DEVICE_INFO_CONTEXT();
		mAccountBindingData = new PERIPHERAL_ACCOUNT_BINDING_DATA();
		mnDeviceState = 0;
		mnLastDeviceState = 0;
		mbRegistering = false;
		mBleControl = null;
		mHandlerBroadcast = null;
		mHdlerProfile = null;
		mHdlerBind = null;
		mHdlerBind2 = null;
		mbPerformRegistration = false;
		// This matches INITIAL_RETRY_COUNT, so the first bind retry waits 1000 ms.
		mnBindDeviceRetries = 1;
		mAutoSyncData = 0;
		mbBindDeviceDone = false;
		mbNetDeregister = false;
		mGPSStreamHeader = null;
		mbNeedScan = true;
		mbDataSyncing = falseValue;
		mlLastSyncTime = 0L;
		mFileDownloadTask = null;
		mCallback = null;
		mAccDataListener = null;
		mbFileDownloading = false;
		mFileDownloadListener = null;
		mdLastDistance = -1.0;
		mnLastSteps = -1;
		mnLastHeartRate = -1;
		mbSyncLock = falseValue;
		mdLatitude = 0.0;
		mdLongitude = 0.0;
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
		mGPSProcessListener = null;
		mGPSDataListener = null;
	}

	public ClingCommunicatorService() {
		mStartTime = 5L;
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
		mRunnableScan = new Runnable() {
			@Override
			public void run() {
				// Each scan runs for 120000 ms, which is 2 minutes.
				ClingCommunicatorService.this.scanLeDevice(120000L);
			}
		};
		mRunnableDataStreaming = new Runnable() {
			@Override
			public void run() {
				AppLogger.info(ClingCommunicatorService.TAG, "Data Streaming started");
				// Streaming mode is re-enabled every 5000 ms until mbStopStreaming is set. The
				// flag is checked only between waits, so a stop can take up to one interval to
				// take effect.
				while (!ClingCommunicatorService.this.mbStopStreaming) {
					AppLogger.info(ClingCommunicatorService.TAG, "streaming again");
					if (ClingCommunicatorService.mBleControl != null) {
						ClingCommunicatorService.mBleControl.cwsEnableStreamingMode(true);
					}
					ClingCommunicatorService.this.waitMillis(5000L);
				}
				AppLogger.info(ClingCommunicatorService.TAG, "streaming thread stopped");
			}
		};
		mRunnableDataStreamingV2 = new Runnable() {
			@Override
			public void run() {
				AppLogger.info(ClingCommunicatorService.TAG, "Data Streaming started");
				while (!ClingCommunicatorService.this.mbStopStreaming) {
					AppLogger.info(ClingCommunicatorService.TAG, "streaming again");
					if (ClingCommunicatorService.mBleControl != null) {
						ClingCommunicatorService.mBleControl.cwsSetStreamingMode(true);
					}
					// The V2 loop repeats every 300000 ms, which is 5 minutes.
					ClingCommunicatorService.this.waitMillis(300000L);
				}
				AppLogger.info(ClingCommunicatorService.TAG, "streaming threadV2 stopped");
			}
		};
		mStreamingThread = null;
		// Streaming starts out stopped. A loop thread started without first clearing this flag
		// exits at once.
		mbStopStreaming = true;
		// Dispatches server results by request name or URL prefix against mServerBaseUrl.
		// Responses whose prefix matches no branch are ignored.
		mNetworkListener = new NetworkResponseListener() {
			@Override
			public void onFailed(NetworkRequest request, Object result) {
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
							if (ClingCommunicatorService.mnBindDeviceRetries <= 5) {
								// mnBindDeviceRetries starts at 1, so the delay is the retry count
								// in seconds. For example, a count of 3 waits 3000 ms. Counts 1 to
								// 5 retry; any higher count ends registration with
								// onEndRegistration(false, false).
								AppLogger.warn(ClingCommunicatorService.TAG,
										"onNetworkFailed mnBindDeviceRetries <= BIND_DEVICE_MAX_RETRIES");
								// mHdlerBind and mRunnableBindDevice start as null, so both must
								// be assigned before any bindDevice failure reaches this point.
								ClingCommunicatorService.mHdlerBind.postDelayed(ClingCommunicatorService.mRunnableBindDevice,
										ClingCommunicatorService.mnBindDeviceRetries * 1000);
							} else if (ClingCommunicatorService.mCallback != null) {
								ClingCommunicatorService.mCallback.onEndRegistration(false, false);
							}
						} else if (request.requestName.equals("unbindDevice")) {
							// A failed unbind still reports onDeregisterDone, with both results
							// false, so the caller is not left waiting.
							ClingCommunicatorService.this.sendMessageDelayed(1007);
							if (ClingCommunicatorService.mCallback != null) {
								AppLogger.info(ClingCommunicatorService.TAG, "onDeregisterDone bb");
								ClingCommunicatorService.mCallback.onDeregisterDone(false, false);
							}
						}
					} else if (request.url != null
							&& request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "sos/emergency/send?")) {
						ClingCommunicatorService.this.jresReceivedSosMsg();
					}
				}
			}

			@Override
			public void onResponse(NetworkRequest request, String response) {
				// Each branch tests a distinct path prefix, so only one branch handles a given
				// response.
				if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "user/quick/bind")) {
					try {
						JSONObject object = new JSONObject(response);
						AppLogger.info(BaseBleService.LOG_TAG,
								"onResponse, mstrTriedToConnectDeviceName: " + BaseBleService.mstrTriedToConnectDeviceName
								+ ", clingid: " + AppContext.getInstance().clingId);
						if (object.getString("status_code").equals("200")) {
							// The flag is set before the nested data string is parsed. If "data"
							// or "cling_id" is missing, the JSONException skips the rest of this
							// branch, including updateHealthBits, but mbBindDeviceDone stays true.
							ClingCommunicatorService.mbBindDeviceDone = true;
							int userId = AppContext.getInstance().getUserId();
							AccountStore accountStore = AccountStore.getInstance();
							String storedClingId = accountStore.getClingId(userId);
							// The "data" field holds a JSON document as a string, so it is parsed
							// a second time to reach cling_id.
							String string = object.getString("data");
							String clingId = new JSONObject(string).getString("cling_id");
							AppLogger.info(BaseBleService.LOG_TAG, "strClingid data is: %s", clingId);
							// If either ID is null, the user's ID is not overwritten and no
							// binding is confirmed, but the health bits below are still updated.
							if (storedClingId != null && clingId != null) {
								AppLogger.info(ClingCommunicatorService.TAG, "strClingid is: %s, data is: %s", storedClingId, clingId);
								// When both IDs are present, the current user gets the locally
								// stored ID, not the one the server returned, even when the two
								// differ.
								AppContext.getInstance().getCurrentUser().mstrClingId = storedClingId;
								// The binding is confirmed and saved only when the server's ID
								// matches the stored one, ignoring case. A mismatch still counts
								// as a successful bind above.
								if (clingId.compareToIgnoreCase(storedClingId) == 0) {
									accountStore.confirmBinding(userId);
									BindingManager.saveBinding(AppContext.getInstance().getCurrentUser().mstrUserName, clingId);
								}
							}
							// This runs on every status 200 bind response, whether or not the
							// cling IDs matched.
							AppContext.getInstance().getDeviceConfig().updateHealthBits();
							AppLogger.info(BaseBleService.LOG_TAG,
									"onResponse exit, mstrTriedToConnectDeviceName: "
									+ BaseBleService.mstrTriedToConnectDeviceName + ", clingid: " + AppContext.getInstance().clingId);
						}
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
				} else if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "user/device/remove")) {
					// The flag is set before finishDeregistration runs so that it can see the
					// server-side unbind succeeded.
					ClingCommunicatorService.mbNetDeregister = true;
					AppLogger.info(ClingCommunicatorService.TAG, "unbind device successfully, mbNetDeregister is: %b",
							Boolean.valueOf(ClingCommunicatorService.mbNetDeregister));
					ClingCommunicatorService.this.finishDeregistration();
				} else {
					String url = request.url;
					ClingNetWorkService service = ClingCommunicatorService.mNetWorkService;
					// A profile edit response triggers a fresh profile fetch. The fetch response
					// is then handled by the branch below, which pushes the profile to the device.
					if (url.startsWith(ClingNetWorkService.mServerBaseUrl + "user/profile/edit")) {
						AppLogger.info(ClingCommunicatorService.TAG, "editUserProfile pace running had the response");
						ClingCommunicatorService.mDeviceListRequester.requestUserProfile(ClingCommunicatorService.this.mNetworkListener);
					} else {
						String url2 = request.url;
						ClingNetWorkService service1 = ClingCommunicatorService.mNetWorkService;
						if (url2.startsWith(ClingNetWorkService.mServerBaseUrl + "user/profile/get")) {
							AppLogger.info(ClingCommunicatorService.TAG, "getUserProfile pace running had the response");
							// The fetched profile is sent to the device only while BLE is
							// connected; otherwise the response is dropped.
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
				ClingNetWorkService service = ClingCommunicatorService.mNetWorkService;
				if (url.startsWith(ClingNetWorkService.mServerBaseUrl + "lost/data?")) {
					AppLogger.info(ClingCommunicatorService.TAG, "getAllLostedDevicesList for trinket the response");
					LostDeviceManager lostDeviceManager = LostDeviceManager.getInstance();
					// The list is cleared before parsing, so a null map or an empty "losts" list
					// leaves no lost devices rather than the previous ones.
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
					String url2 = request.url;
					ClingNetWorkService service1 = ClingCommunicatorService.mNetWorkService;
					if (!url2.startsWith(ClingNetWorkService.mServerBaseUrl + "lost/found?")) {
						String url3 = request.url;
						ClingNetWorkService service2 = ClingCommunicatorService.mNetWorkService;
						url3.startsWith(ClingNetWorkService.mServerBaseUrl + "pill/confirm?");
					}
				}
				// Every path returns false.
				return false;
			}

			@Override
			public boolean onHttpResponse(NetworkRequest request, HttpResponse response) {
				return false;
			}

			@Override
			public void onFinished(NetworkRequest request, Object result) {}
		};
		mGattUpdateReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// All GATT update broadcasts are delegated to onReceive2.
				ClingCommunicatorService.this.onReceive2(context, intent);
			}
		};
		mLastGPSTimeStamp = -1L;
		mbDataStored = false;
		INITIAL_TICK = 0L;
		mlStartTickbeforeReg = 0L;
		mRunnableCommitRetry = new Runnable() {
			@Override
			public void run() {
				ClingCommunicatorService service = ClingCommunicatorService.this;
				// The retry count is read when the runnable runs, not when it is posted, so
				// changes made in between are used.
				service.commitMinDataWithRetry(service.mCommitRetryCount);
			}
		};
		mCommitRetryCount = 1;
		mRunnableStopCling = new Runnable() {
			@Override
			public void run() {
				// mBleControl must be non-null here, since it starts as null. The order is
				// peripheral disconnect, SDK stop, GATT disconnect, and only then the callback
				// reporting both deregistration results.
				ClingCommunicatorService.mBleControl.cwsPeripheralDisconnect();
				ClingCommunicatorService.this.stopClingSDK();
				AppLogger.info(ClingCommunicatorService.TAG, "disconnectGatt place 03");
				ClingCommunicatorService.this.disconnectGatt();
				if (ClingCommunicatorService.mCallback != null) {
					AppLogger.info(ClingCommunicatorService.TAG, "onDeregisterDone cc");
					AppLogger.info(ClingCommunicatorService.TAG,
							"mbNetDeregister is:" + ClingCommunicatorService.mbNetDeregister + ", mbDeregisterDoneStatus is:"
							+ ClingCommunicatorService.this.mbDeregisterDoneStatus);
					// mbNetDeregister reflects the server unbind and mbDeregisterDoneStatus the
					// device side, matching the order of the callback parameters.
					ClingCommunicatorService.mCallback.onDeregisterDone(ClingCommunicatorService.mbNetDeregister,
							ClingCommunicatorService.this.mbDeregisterDoneStatus);
				}
				AppLogger.info(BaseBleService.LOG_TAG,
						"mRunnableStopCling, mstrTriedToConnectDeviceName: " + BaseBleService.mstrTriedToConnectDeviceName
						+ ", clingid: " + AppContext.getInstance().clingId);
			}
		};
		mbDeregisterDoneStatus = false;
		mAddressResolver = null;
		mlGpsStartTime = 0L;
		mlGpsEndTime = 0L;
		INTERVAL_SHORT = 180L;
		INTERVAL_LONG = 240L;
	}
}
