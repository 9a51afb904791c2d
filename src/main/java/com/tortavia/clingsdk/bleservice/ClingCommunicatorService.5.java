package com.tortavia.clingsdk.bleservice;

import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.tortavia.clingsdk.common.AgeCalculator;
import com.tortavia.clingsdk.common.AppContext;
import com.tortavia.clingsdk.common.AppLogger;
import com.tortavia.clingsdk.common.BindingManager;
import com.tortavia.clingsdk.common.ClingUtil;
import com.tortavia.clingsdk.common.LocalCache;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_ACCOUNT_BINDING_DATA;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_DEVICE_INFO_CONTEXT;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_GOGPS_ACC_DATA;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_GOGPS_ACC_DATA_SINGLE_ENTRY;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_STREAMING_DATA;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_STREAMING_DAY_TOTAL;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_STREAMING_PILL_DATA;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_STREAMING_PILL_ENTRY_DATA;
import com.tortavia.clingsdk.listener.OnBleListener;
import com.tortavia.clingsdk.model.MinuteData;
import com.tortavia.clingsdk.model.PillReminderInforModel;
import com.tortavia.clingsdk.network.ClingNetWorkService;
import com.tortavia.clingsdk.network.DeviceListRequester;
import com.tortavia.clingsdk.network.NetworkResponseListener;
import com.tortavia.clingsdk.storage.dao.PillRecordDao;
import com.tortavia.clingsdk.storage.dao.PillReminderDao;
import com.tortavia.clingsdk.storage.dao.TrailRecordDao;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Most state here is static, so it is shared by every instance of the service and survives
 * rebinding.
 */
public final class ClingCommunicatorService extends BaseBleService {

	private static final String TAG;

	private long lastActivityTime = 0L;

	/*
	 * Track Recorder handle
	 */

	private static long lastDataTimestamp;

	private static long currentTrailTime;

	private static float currentDistanceKm;

	private static float currentKcal;

	private final long startTime;

	/*
	 * Variables
	 */
	private static ClingCommunicatorCallback callback;

	private static AccDataListener accCallback;

	private boolean streamingStopped;
	private static boolean autoReconnect;

	private static ClingBleControl bleControl;

	private static Handler broadcastHandler;

	private static Handler mainHandler;

	private static PERIPHERAL_DEVICE_INFO_CONTEXT deviceInfo;

	private static PERIPHERAL_ACCOUNT_BINDING_DATA accountBindingData;

	private static boolean streamingInProgress;

	private static boolean deregisterSucceeded;

	private static Boolean cachedFlag;
	private static long connectionPendingSince;

	private static ClingNetWorkService networkService;
	private static DeviceListRequester networkHelper;

	private static int lastBindingState;
	private static int lastRegistrationState;

	private static double doubleCache;

	private static long lastFindPhoneTime;
	static Boolean bondFlag;

	private NetworkResponseListener networkResponseListener;

	private Runnable deregisterTimeout;

	private boolean deregisterDone;

	@Override
	protected void checkDeviceInfo() {
		if ((deviceInfo == null || TextUtils.isEmpty(deviceInfo.clingId))
				&& connectState == 2) {
			AppLogger.debug(TAG, "device info is null, check time");
			long now = AgeCalculator.currentTimeSeconds();
			// A stored value below this threshold counts as never set, so the first pass only
			// starts the clock and no retry happens until more than 5 seconds later.
			if (lastDeviceInfoCheck < 1388505600L) {
				lastDeviceInfoCheck = now;
			}
			if (now - lastDeviceInfoCheck > 5) {
				lastDeviceInfoCheck = now;
				deviceInfoRetries++;
				// One retry runs every 5+ seconds. The sixth retry disconnects instead of loading
				// device info and resets the counter, so about 30 seconds pass before a reconnect.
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

	public void initNetworkState() {
		// The flag is set before the work, so later calls skip the upload and the bind check while
		// it stays true.
		if (!bondFlag) {
			bondFlag = true;
			if(ClingUtil.isNetworkAvailable()) {
				networkService.uploadDirtyBleConnectionList();
			}
			AppLogger.info(TAG, "check bind clingid");
			if (!LocalCache.getInstance().isDeviceBound()) {
				final int userId = AppContext.getInstance().getUserId();
				String clingId = BindingManager.getInstance().getClingId(userId);
				AppLogger.info(TAG, "check bind clingid  userid: " + userId
						+ ", clingid " + clingId);
				// A bind request goes to the server only when the device is not bound locally and
				// the user has a stored clingId.
				if (!TextUtils.isEmpty(clingId)) {
					bindDeviceWithServer(clingId, null, null,
							BindingManager.getInstance().getMacAddress(userId));
				}
			}
		}
	}

	public static interface ClingCommunicatorCallback {
		public void onDeviceConnected();

		public void onDeviceDisconnected();

		public void onRegistrationDeregFinished();

		public void onDeregisterDone(boolean success, boolean bNetDeregister);

		public void onEndRegistration(boolean success, boolean bNetRegister);

		public void onForceUpgradeBeforeReg();

		public void onFirmwareUpgradeProgress(double progress);

		public void onFirmwareUpgradeMemoryFull();

		public void onFirmwareUpgradeFailed(int errorcode);

		public void onFirmwareUpgradeComplete();

		public void onStreamingProgressUpdate();

		public void onStreamingMinuteData(MinuteData minuteData);

		public void onStreamingCommitted();

		public void onPerformRegistrationEndAuthorized();

		public void onDeviceInfoAvailable(PERIPHERAL_DEVICE_INFO_CONTEXT deviceInfo);
	}

	public static interface AccDataListener {
		public void onAccDataEntry(
				PERIPHERAL_GOGPS_ACC_DATA_SINGLE_ENTRY accData);
	}

	public static interface CoordinateFormatter {
		public String resolveAddress(double longitude, double lattitude);
	}

	public class LocalBinder extends Binder {
		public ClingCommunicatorService getService() {
			return ClingCommunicatorService.this;
		}
	}

	/**
	 * Both samples are delivered through the same entry object, refilled between the two
	 * callbacks, so a listener that keeps an entry must copy its fields first. Both samples carry
	 * the packet's single heartrate value.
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

	public int getFirmwareUpgradeState() {
		if (null != bleControl) {
			if (isBleConnected()) {
				return bleControl.cwsGetFirmwareUpgradeState();
			}
		}

		return 0;
	}

	private class FileDownloadRequest {
		int offset;
		int length;
		String fileName;
		String filePath;
		byte[] data;
		OnBleListener.OnBleFildDownloadListener listener;

	}

	/**
	 * A registered device id takes its MAC from the local cache. Otherwise both id and MAC come
	 * from the binding record of the current user.
	 */
	public void getBluetoothAddress() {
		String temp = peripheralMacAddress;
		String mAddress = LocalCache.getInstance().getRegisteredDeviceId();
		if (TextUtils.isEmpty(mAddress)) {
			mAddress = BindingManager.getInstance().getClingId(
					AppContext.getInstance().getUserId());
			temp = BindingManager.getInstance().getMacAddress(
					AppContext.getInstance().getUserId());
			peripheralMacAddress = temp;
		} else {
			if (mAddress != null) {
				temp = LocalCache.getInstance().getMacAddress(mAddress);
				peripheralMacAddress = temp;
			}
		}
		AppLogger.debug(TAG, "try to find device directly: " + mAddress + " "
				+ temp);
	}

	public String getPeripheralMacAddress() {
		// Returns null while disconnected, even if an address is stored.
		return isBleConnected() ? peripheralMacAddress : null;
	}

	public int getRegistrationPercent() {
		int percent = 0;
		if (isBleConnected()) {
			int bindingState = bleControl.cwsGetBindingState();
			int registrationState = bleControl.cwsGgetRegisterationState();
			// log only when the states changed since the last check
			if (lastBindingState != bindingState && lastRegistrationState != registrationState) {
				AppLogger.debug(TAG, String.format("Binding state=%d, reg state=%d",
						bindingState, registrationState));
				lastBindingState = bindingState;
				lastRegistrationState = registrationState;
			}
			// Binding state 3 always yields 0. Otherwise registration states 2 to 15 map to 10 to
			// 100 percent, and any other state gives 0.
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



	public void jresActivityUpdated(PERIPHERAL_STREAMING_DATA pData,
			boolean bSecond, int nMinEntries) {

		AppLogger.debug(TAG,
				"jresActivityUpdated() entered, cling, datamindbg: " + pData.toString() +
						", bSecond=" + bSecond + ", entries=" + nMinEntries);
		checkAndReconnect();
		retryCommitFailedMinData(1);

		ArrayList<MinuteData> minDataList = null;

		minDataList = processStreamingData(pData, bSecond, nMinEntries);
		if (minDataList != null) {
			appendMinuteData(minDataList);
		}

		// The semaphore is posted on every call, even when no minute data came out, so whatever
		// waits on it is released once per update.
		bleControl.cwsActivityUpdateSemaphorePost();
	}

	public void jresActivityUpdateList(PERIPHERAL_STREAMING_DATA[] pData, int cnt,
			int nCountCurrent, int nCountTotal) {

		AppLogger.debug(TAG, "BLESYNCING: got min(%d)",cnt);

		checkAndReconnect();
		retryCommitFailedMinData(1);
		ArrayList<MinuteData> minDataList = null;
		// Only the first cnt entries are read. If the array is shorter than cnt, the whole batch
		// is dropped, but the semaphore is still posted and progress is still reported.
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

	public void jresForceAuthSignaled() {
		AppLogger.debug(TAG, "jresForceAuthSignaled entered");
		// Without a clingId, registration is not ended and auto-reconnect is left unchanged.
		if (null == deviceInfo || TextUtils.isEmpty(deviceInfo.clingId))
			return;

		AppLogger.debug(TAG, "jresBindingCompleted() entered.");
		setRegisteredDeviceID(deviceInfo.clingId);

		String clingid = deviceInfo.clingId;
		
		// Binding with the server also needs the peripheral MAC address; registration ends whether
		// or not the bind request is sent.
		if (!TextUtils.isEmpty(clingid) && !TextUtils.isEmpty(peripheralMacAddress)) {
			bindDeviceWithServer(clingid, null, null, peripheralMacAddress);
			
		}

		endRegistration();
		autoReconnect = true;
	}

	public void jresBindingCompleted() {
		AppLogger.debug(TAG, "jresBindingCompleted() entered.");
		// accountBindingData is assigned in jresSendBindingInfo, so that call must come first.
		setRegisteredDeviceID(accountBindingData.deviceID);
		endRegistration();
		autoReconnect = true;
	}

	public void jresDeregisterDone(boolean bSucceed) {
		AppLogger.debug(logTag, "jresDeregisterDone, mstrTriedToConnectDeviceName: "
				+ triedDeviceName + ", clingid: "
				+ AppContext.getInstance().clingId);

		if (bleControl != null) {
			deregisterDone = bSucceed;
			AppLogger.debug(TAG, "unbind peripheral finished, mbNetDeregister: %b",
					deregisterSucceeded);
			// The result is only stored here; reporting happens later through deregisterTimeout,
			// 5000 ms after this call.
			mainHandler.postDelayed(deregisterTimeout, 5000L);
		}
	}

	public void jresCommitActivities() {


		AppLogger.debug(TAG, "jresCommitActivities() entered." + commitCount2++);
		commitActivities();

        if (callback != null) {
            callback.onStreamingCommitted();
        }
	}

	/**
	 * Used only to number the commit log lines.
	 */
	private static int commitCount2;

	private static boolean activitiesCommitting;

	public void jresActivityDailyUpdated(PERIPHERAL_STREAMING_DAY_TOTAL pDayTotal) {

		AppLogger.debug(TAG, "jresActivityDailyUpdated() entered, dayTotal: "
				+ pDayTotal.toString());

		commitActivities();
		// The commit runs before the flag is cleared, so isMinuteDataCommitted reports false only
		// after the commit call returns.
		activitiesCommitting = false;

        saveDayTotal(pDayTotal);

		sendMessageDelayed(1000);

		if (ClingUtil.isFormatDiskSupported() == true) {

			if (!LocalCache.getInstance().isDiskFormatted(
					AppContext.getInstance().userId)) {

				// Formatting is sent only when the device has no minute files and no exclusion
				// applies. deviceInfo must already be set when this callback arrives, since it is
				// read without a null check.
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

	public void jresFileDownloadCompleted() {
		AppLogger.debug(TAG, "jresFileDownloadCompleted() entered.");

		// These resets let the next download or upgrade start from a clean state. The same resets
		// are repeated in every completion and failure path.
		fileDownloadRunning = false;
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

	private static int downloadBlockCount;

	private static OnBleListener.OnBleFildDownloadListener fileDownloadListener;

	public void jresFileDownloadFailed(int errorCode) {
		AppLogger.debug(TAG, "jresFileDownloadFailed() entered: " + errorCode);

		fileDownloadRunning = false;
		fileListLoaded = false;

		// restore cancellation flag
		fileDownloadCancelled = false;

		pendingCommands = 0;

		AppLogger.debug(TAG, "jresFileDownloadFailed postConnectionRequest low power.");
		postConnectionRequest(1L);

		// The first load-list timeout (code 7) notifies the listener but keeps it for one more
		// attempt. Any other failure, or a second timeout, resets the counter and drops the
		// listener.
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

	private static double fileDownloadProgress2;

	public void jresFileDownloadProgress(double nPercentage) {
		// Progress is forwarded only when the value changes, so repeated identical percentages are
		// neither logged nor reported.
		if (fileDownloadProgress2 != nPercentage) {
			fileDownloadProgress2 = nPercentage;
			AppLogger.debug(TAG, "jresFileDownloadProgress() " + nPercentage);

			if (fileDownloadListener != null) {
				fileDownloadListener.onFileDownloadProgress(nPercentage);
			}
		}

	}

	public void jresFirmwareUpdateCompleted() {
		AppLogger.debug(TAG, "jresFirmwareUpdateCompleted() entered.");

		fileDownloadRunning = false;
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

	private static int firmwareFailCount2;

	public void jresFirmwareUpdateFailed(int errCode) {
		AppLogger.debug(TAG, "jresFirmwareUpdateFailed() entered." + errCode);

		fileDownloadRunning = false;
		fileListLoaded = false;

        // restore cancellation flag
        fileDownloadCancelled = false;

        pendingCommands = 0;

		AppLogger.debug(TAG, "jresFirmwareUpdateFailed postConnectionRequest low power.");
		postConnectionRequest(1L);

		// The first firmware failure with code 3 disconnects instead of reporting. The counter is
		// only incremented in this class, so every later failure goes straight to the callback.
		if (firmwareFailCount2 < 1) {
			if (errCode == 3) {
				AppLogger.debug(TAG, "load file list time out");
				firmwareFailCount2++;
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

	public void jresBindingStateChanged() {
		AppLogger.debug(TAG, "jresBindingStateChanged() entered.");
		// While auto-reconnect is set, a binding state change does not restart registration.
		if (!autoReconnect) {
			performRegisteration();
		}

		AppLogger.debug(TAG, "jresBindingStateChanged() exit.");
	}

	public void jresSendBindingInfo(PERIPHERAL_ACCOUNT_BINDING_DATA data) {
		AppLogger.debug(TAG, "jresSendBindingInfo() entered, info: " + data.toString());
		accountBindingData = data;

		sendBindingInfo();
	}

	public void jresSendPacket(byte[] data, int length) {
		AppLogger.debug(TAG, "sending packet: jresSendPacket");
	 	sendPackets(data, length);
	}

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

		int udsport_type = 0;

		TrailRecordDao cdggpsudu = TrailRecordDao.getInstance();
		if (cdggpsudu == null) {
			AppLogger
					.debug(TAG,
							"zouqi ClingCommunicatorService cdggpsudu==null");
		}
		// Sport type 0 saves nothing. Type 2 maps to 4001, and type 1 or any other value maps to
		// 4000. The duration saved is currentTrailTime minus lastDataTimestamp.
		if (sportType != 0) {

			if (sportType == 1) {
				udsport_type = 4000;
			} else if (sportType == 2) {
				udsport_type = 4001;
			} else {
				udsport_type = 4000;
			}

			cdggpsudu.saveTrailRecord(udsport_type, lastDataTimestamp,
					currentTrailTime,
					(currentTrailTime - lastDataTimestamp),
					currentDistanceKm, currentKcal, bodyState,
					breathState);

		}

	}

	public void jresStreamingProgressUpdated(int nCurrent, int nOverall) {
		AppLogger.debug(TAG, "jresStreamingProgressUpdated() entered, current=" + nCurrent
				+ ", overall=" + nOverall);
		AppContext appContext = AppContext.getInstance();
		// Integer percent. For example, 30 of 120 gives 25. A total of zero or less gives -1,
		// which falls into the commit branch below, just like reaching 100.
		appContext.syncProgress = nOverall <= 0 ? -1 : nCurrent * 100 / nOverall;
		long now = AgeCalculator.currentTimestamp();
		LocalCache.getInstance().setLastSyncTime(now);
		sendMessageDelayed(1004);
		if (appContext.syncProgress >= 0 && appContext.syncProgress < 100) {
			streamingInProgress = true;
		} else {
			commitActivities();
		}
		if (callback != null) {
			callback.onStreamingProgressUpdate();
		}
	}

	public void jresReceivePaceRunningMsg(byte[] pacerun, int allsize) {
		AppLogger.debug(TAG, "got pace running msg, length=%d", allsize);
		AppLogger.dumpBytes(TAG, pacerun);

		// Bytes 0 to 3 form paceId, most significant byte first; for example 00 00 01 02 gives
		// 258. Byte 4 is the sport type, read as a signed byte. Byte 5 is a start/end flag, read
		// only when present and the device reports pace flags.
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
				synchronized (cachedFlag) {
					// Flag 1 clears cachedFlag. Any other value, including the default 0, sets it
					// and stamps the time in seconds.
					if (startEndFlag == 1) {

						cachedFlag = false;
					} else {
						cachedFlag = true;
						connectionPendingSince = AgeCalculator.currentTimeSeconds();
					}

				}
			}

			requestConnectionPriority(0);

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
			// The record time is the sample's day start plus the reminder's clock time; 08:30 adds
			// 30600 seconds. Every reminderId must resolve to a stored reminder, because the
			// result is dereferenced.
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
		// Records are stored locally before the upload. Without a network helper the upload is
		// skipped, but the broadcast below is still sent.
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

	public void jresReceivedRejectCallMsg() {
		AppLogger.debug(TAG, "jresReceivedRejectCallMsg entered");
		sendMessageDelayed(1019);
	}

	public void jresReceivedSosMsg() {
		AppLogger.debug(TAG, "got sos msg");
		sendMessageDelayed(1012);
	}

	public void jresReceivedTempAlarmMsg(int alertTemp) {
		AppLogger.debug(TAG, "jresReceivedTempAlarmMsg entered, AlertTemp:" + alertTemp);
		LocalCache.getInstance().setAlertTemperature(alertTemp);
		sendMessageDelayed(1020);
	}

	public void jresReceiveFindPhoneMsg() {
		final long now = AgeCalculator.currentTimeSeconds();

		AppLogger.debug(TAG, "got find phone msg");

		// Find-phone alerts are throttled: one is acted on only if more than 15 seconds have
		// passed since the last accepted one.
		if (now - lastFindPhoneTime > 15) {
			lastFindPhoneTime = now;
			AppLogger.debug(TAG, "got find phone msg, sending notification");
			notifyCommitAck();
		}
	}
}
