/*
 * Static front end of the SDK. start registers a receiver, starts two services and binds the
 * communicator; until onServiceConnected sets mService, every request routed through call is
 * queued in mPendingCalls and then replayed in order on the bound service. The service reports
 * through one ClingCommunicatorCallback that forwards to whichever listeners were set last.
 * Register and deregister listeners are one-shot and are cleared when their result arrives.
 * mRegisterAddress carries a band to connect across the disconnect that registerDevice starts.
 * stop undoes start and drops queued calls.
 */
package com.tortavia.clingsdk;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;

import com.tortavia.clingsdk.bleservice.ClingCommunicatorService;
import com.tortavia.clingsdk.database.BleControlV2;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_DEVICE_INFO_CONTEXT;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_VOC_AIRINFO;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_VOC_LOCATIONINFO;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_WEATHER_DATA;
import com.tortavia.clingsdk.listener.OnBleListener;
import com.tortavia.clingsdk.listener.OnGetGPSDataListener;
import com.tortavia.clingsdk.listener.OnNetworkListener;
import com.tortavia.clingsdk.model.MinuteData;
import com.tortavia.clingsdk.network.ClingNetWorkService;
import com.tortavia.clingsdk.network.NetworkRequest;
import com.tortavia.clingsdk.network.NetworkResponseListener;
import com.tortavia.clingsdk.systembroadcast.ClingSystemBroadcastService;
import com.tortavia.clingsdk.util.AppContext;
import com.tortavia.clingsdk.util.AppLogger;
import com.tortavia.clingsdk.util.ClingUtil;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The SDK's entry point: joins the app to the bound ClingCommunicatorService. Calls made before
 * the service is bound wait and run, in order, once it is.
 */
public class ClingSdk {
    private static final String TAG = "ClingSdk";

    /**
     * Work that needs the bound service; call runs it now or queues it.
     */
    private interface ServiceCall {
        void run(ClingCommunicatorService service);
    }

    private static ClingNetWorkService mNetWorkService;
    /**
     * Set and cleared under the mPendingCalls lock in onServiceConnected and stop, so call cannot
     * check it and enqueue in between. onServiceDisconnected clears it without the lock.
     */
    private static volatile ClingCommunicatorService mService;
    /**
     * Non-null between start and stop; it is also the flag that makes a repeated start or stop
     * return early.
     */
    private static ServiceConnection mConnection;
    /**
     * Guarded by its own monitor, which also covers changes to mService made by binding and stop.
     */
    private static final ArrayList<ServiceCall> mPendingCalls = new ArrayList<>();

    private static OnBleListener.OnBleDataListener mBleDataListener;
    private static OnBleListener.OnDeviceConnectedListener mDeviceConnectedListener;
    private static OnBleListener.OnRegisterDeviceListener mRegisterListener;
    private static OnBleListener.OnDeregisterDeviceListener mDeregisterListener;
    private static OnBleListener.OnScanDeviceListener mScanListener;
    /**
     * Address of a band that registerDevice wants connected once the current link drops; the next
     * onDeviceDisconnected uses it up.
     */
    private static volatile String mRegisterAddress;

    private static final ClingCommunicatorService.ClingCommunicatorCallback mCallback =
            new ClingCommunicatorService.ClingCommunicatorCallback() {
        @Override
        public void onDeregisterDone(boolean netDeregistered, boolean deviceDeregistered) {
            // The listener is taken and cleared first, so any later result for the same request
            // reaches nobody.
            OnBleListener.OnDeregisterDeviceListener l = mDeregisterListener;
            mDeregisterListener = null;
            if (l == null) {
                return;
            }
            // The band's own result decides: in offline mode the server is never asked.
            if (deviceDeregistered) {
                l.onDeregisterDeviceSucceed();
            } else {
                // The code is always -1, and the message carries both flags, for example "net:
                // true, device: false".
                l.onDeregisterDeviceFailed(-1, "net: " + netDeregistered + ", device: " + deviceDeregistered);
            }
        }

        @Override
        public void onDeviceConnected() {
            if (mDeviceConnectedListener != null) {
                mDeviceConnectedListener.onDeviceConnected();
            }
        }

        @Override
        public void onDeviceDisconnected() {
            // Taken and cleared before reconnecting, so only the first disconnect after
            // registerDevice connects the new band; the app's listener still hears the disconnect.
            String address = mRegisterAddress;
            mRegisterAddress = null;
            if (address != null && mService != null) {
                mService.connectDevice(address);
            }
            if (mDeviceConnectedListener != null) {
                mDeviceConnectedListener.onDeviceDisconnected();
            }
        }

        @Override
        public void onDeviceInfoAvailable(PERIPHERAL_DEVICE_INFO_CONTEXT deviceInfo) {
            if (mDeviceConnectedListener != null) {
                mDeviceConnectedListener.onDeviceInfoReceived(deviceInfo);
            }
        }

        @Override
        public void onEndRegistration(boolean netSuccess, boolean deviceSuccess) {
            // Succeeds only when both the cloud and the band report success; netSuccess true with
            // deviceSuccess false fails with "net: true, device: false".
            endRegistration(netSuccess && deviceSuccess, "net: " + netSuccess + ", device: " + deviceSuccess);
        }

        @Override
        public void onPerformRegistrationEndAuthorized() {
            // The band is already bound to this user.
            endRegistration(true, null);
        }

        @Override
        public void onForceUpgradeBeforeReg() {
            // This and the case below end the pending registration as failed with code -1 and a
            // fixed message.
            endRegistration(false, "firmware upgrade needed before registration");
        }

        @Override
        public void onRegistrationDeregFinished() {
            endRegistration(false, "device belongs to another account and was deregistered");
        }

        @Override
        public void onStreamingCommitted() {
            if (mBleDataListener != null) {
                mBleDataListener.onDataSyncedFromDevice();
            }
        }

        @Override
        public void onStreamingMinuteData(MinuteData minuteData) {
            if (mBleDataListener != null) {
                mBleDataListener.onDataSyncingMinuteData(minuteData);
            }
        }

        @Override
        public void onStreamingProgressUpdate() {
            if (mBleDataListener != null) {
                // The progress value is read from the AppContext singleton, not passed in by the
                // service.
                mBleDataListener.onDataSyncingProgress(AppContext.getInstance().syncProgress);
            }
        }

        // The firmware upgrade events end here and reach no app listener.
        @Override
        public void onFirmwareUpgradeComplete() {}

        @Override
        public void onFirmwareUpgradeFailed(int errorCode) {}

        @Override
        public void onFirmwareUpgradeMemoryFull() {}

        @Override
        public void onFirmwareUpgradeProgress(double progress) {}
    };

    private static final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Listeners and the service are read once into locals, so a concurrent stop or
            // listener change cannot turn them null between the check and the use.
            OnBleListener.OnScanDeviceListener scan = mScanListener;
            OnBleListener.OnBleDataListener data = mBleDataListener;
            ClingCommunicatorService service = mService;
            if (ClingCommunicatorService.ACTION_CLING_SCAN_DEVICE_FOUND.equals(action)) {
                if (scan != null && service != null) {
                    // Each found band hands over a fresh copy of the whole list. With no listener
                    // or no bound service, the broadcast is dropped.
                    scan.onDevicesFound(new ArrayList<>(service.getScannedDevices()));
                }
            } else if (data != null && ClingCommunicatorService.ACTION_CLING_DAY_TOTAL_UPDATE.equals(action)) {
                // The day totals are read from AppContext; the broadcast itself carries nothing
                // that is used here.
                data.onGetDayTotalData(AppContext.getInstance().getDayTotalData());
            } else if (data != null && ClingCommunicatorService.ACTION_CLING_SOS_MESSAGE_RECEIVED.equals(action)) {
                data.onGotSosMessage();
            }
        }
    };

    private static void endRegistration(boolean succeeded, String msg) {
        // Same one-shot pattern as deregistration: cleared before the listener is told.
        OnBleListener.OnRegisterDeviceListener l = mRegisterListener;
        mRegisterListener = null;
        if (l == null) {
            return;
        }
        if (succeeded) {
            l.onRegisterDeviceSucceed();
        } else {
            l.onRegisterDeviceFailed(-1, msg);
        }
    }

    /**
     * Runs the call now when the service is bound, else once it is.
     */
    private static void call(ServiceCall c) {
        ClingCommunicatorService service;
        // The check and the enqueue share the lock that onServiceConnected holds while it drains
        // the queue and publishes mService, so every call is either queued before the drain or
        // sees the service. The call itself runs outside the lock, on the caller's thread.
        synchronized (mPendingCalls) {
            service = mService;
            if (service == null) {
                mPendingCalls.add(c);
                return;
            }
        }
        c.run(service);
    }

    /**
     * Keeps the app context, sets up the network service and asks the cloud to authorise the app
     * key. The listener hears onSucceeded only when the cloud answers status 200.
     */
    public static void init(Context ctx, String appKey, String appSecret, final OnNetworkListener listener) {
        // The application context is kept rather than ctx, so the SDK does not hold on to an
        // Activity.
        ClingUtil.setAppContext(ctx.getApplicationContext());
        mNetWorkService = new ClingNetWorkService();
        mNetWorkService.Init();
        mNetWorkService.authorizeApp(appKey, appSecret, new NetworkResponseListener() {
            @Override
            public void onFailed(NetworkRequest request, Object result) {
                listener.onFailed(-1, String.valueOf(result));
            }

            @Override
            public void onResponse(NetworkRequest request, String response) {
                try {
                    JSONObject object = new JSONObject(response);
                    String code = object.getString("status_code");
                    // status_code is compared as text. Any other code is parsed into the failure
                    // code ("401" gives 401); a missing field or non-numeric code gives -1 with
                    // the raw response.
                    if (code.equals("200")) {
                        listener.onSucceeded(request, response);
                    } else {
                        listener.onFailed(Integer.parseInt(code), response);
                    }
                } catch (JSONException | NumberFormatException e) {
                    listener.onFailed(-1, response);
                }
            }

            @Override
            public boolean onMapResponse(NetworkRequest request, HashMap<String, Object> map) {
                return false;
            }

            @Override
            public boolean onHttpResponse(NetworkRequest request, HttpResponse response) {
                return false;
            }

            @Override
            public void onFinished(NetworkRequest request, Object result) {}
        });
    }

    public static void enableDebugMode(boolean enable) {
        AppLogger.setDebugEnabled(enable);
    }

    /**
     * Starts and binds ClingCommunicatorService and listens to its broadcasts; starts
     * ClingSystemBroadcastService, which hands it the phone's calls and SMS.
     */
    public static void start(Context ctx) {
        // A second start before stop returns here, so the receiver and services are set up once.
        if (mConnection != null) {
            return;
        }
        Context context = ctx.getApplicationContext();
        // Queued while mService is still null, so on binding it runs after any calls made before
        // start and before any made later. mNetWorkService is read when it runs: whatever init has
        // set by then, or null.
        call(s -> {
            s.setNetworkService(mNetWorkService);
            s.SetCommCallback(mCallback);
        });
        mConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                AppLogger.debug(TAG, "service bound");
                ArrayList<ServiceCall> calls;
                // The binder is cast to LocalBinder, so this only works when the service runs in
                // the same process.
                ClingCommunicatorService service = ((ClingCommunicatorService.LocalBinder) binder).getService();
                // Copying and clearing the queue while publishing mService under the lock means
                // new calls run directly from now on, and queued ones run here exactly once, in
                // order, outside the lock.
                synchronized (mPendingCalls) {
                    calls = new ArrayList<>(mPendingCalls);
                    mPendingCalls.clear();
                    mService = service;
                }
                for (ServiceCall c : calls) {
                    c.run(service);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(ClingCommunicatorService.ACTION_CLING_SCAN_DEVICE_FOUND);
        filter.addAction(ClingCommunicatorService.ACTION_CLING_DAY_TOTAL_UPDATE);
        filter.addAction(ClingCommunicatorService.ACTION_CLING_SOS_MESSAGE_RECEIVED);
        // On Tiramisu and later the receiver is registered as not exported, so broadcasts from
        // other apps do not reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(mReceiver, filter);
        }
        Intent intent = new Intent(context, ClingCommunicatorService.class);
        // Both services are started, so they keep running apart from the binding; BIND_AUTO_CREATE
        // then binds the communicator.
        context.startService(intent);
        context.startService(new Intent(context, ClingSystemBroadcastService.class));
        context.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Unbinds and stops the services; calls still waiting for the bound one are dropped.
     */
    public static void stop(Context ctx) {
        if (mConnection == null) {
            return;
        }
        Context context = ctx.getApplicationContext();
        // Undone on the application context, the same one start used, whatever ctx the caller
        // passes.
        context.unregisterReceiver(mReceiver);
        context.unbindService(mConnection);
        context.stopService(new Intent(context, ClingCommunicatorService.class));
        context.stopService(new Intent(context, ClingSystemBroadcastService.class));
        // Queued calls, including the setup queued by start, are dropped under the lock and never
        // run; the next start queues the setup again.
        synchronized (mPendingCalls) {
            mPendingCalls.clear();
            mService = null;
        }
        mConnection = null;
    }

    /**
     * Tells the service the app is back in front: it syncs the time zone and reloads data.
     */
    public static void onResume(Context ctx) {
        // Not routed through call, so it does not wait for binding: only receivers registered when
        // it is sent hear it.
        ctx.sendBroadcast(new Intent(ClingCommunicatorService.ACTION_CLING_APP_IS_BACK_FROM_BACKGOUND));
    }

    public static void onGetGPSData(OnGetGPSDataListener listener) {
        call(s -> s.setOnGetGPSDataListener(listener));
    }

    public static void setBleDataListener(OnBleListener.OnBleDataListener listener) {
        // Read afresh on every event, so a new listener replaces the old one and null silences
        // data events.
        mBleDataListener = listener;
    }

    public static void setDeviceConnectListener(OnBleListener.OnDeviceConnectedListener listener) {
        mDeviceConnectedListener = listener;
    }

    public static void setClingDeviceType(int type) {
        ClingUtil.setDeviceType(type);
    }

    /**
     * Scans for timeoutMs; each band found hands the listener every band found so far.
     */
    public static void startScan(int timeoutMs, OnBleListener.OnScanDeviceListener listener) {
        // The listener is set at once, even when the scan itself waits in the queue for binding.
        mScanListener = listener;
        call(s -> s.scanLeDevice(timeoutMs));
    }

    public static void stopScan() {
        // Cleared first, so results still arriving are dropped by the receiver's null check.
        mScanListener = null;
        call(s -> s.stopLeScanDevice());
    }

    /**
     * Connects the band and binds it to userId; a band already connected is registered at once, and
     * another band connected is disconnected first. The band's binding answer ends the registration.
     */
    public static void registerDevice(int userId, BluetoothDevice device, OnBleListener.OnRegisterDeviceListener listener) {
        // The user id goes into AppContext now and into the service when the queued call runs.
        AppContext.getInstance().setUserId(userId);
        mRegisterListener = listener;
        // The band's own id becomes the registered id once it is connected.
        ClingUtil.autoRegisterDeviceId = true;
        // The address is read now, so the queued lambda only captures a string.
        String address = device.getAddress();
        call(s -> {
            s.setSdkUserId(userId);
            String connected = s.getPeripheralMacAddress();
            // Three cases: the service is already linked to this band, so registration starts at
            // once; another band is linked, so this one waits for the disconnect; or nothing is
            // linked and this band is connected.
            if (address.equals(connected)) {
                s.performRegisteration();
            } else if (connected != null) {
                // the band asked for is connected once this link is down
                mRegisterAddress = address;
                s.disconnectBleDevice();
            } else {
                s.connectDevice(address);
            }
        });
    }

    public static void deregisterDevice(OnBleListener.OnDeregisterDeviceListener listener) {
        // The result arrives through onDeregisterDone, which clears this listener.
        mDeregisterListener = listener;
        call(s -> s.unbindDevice());
    }

    public static void clearDatabase() {
        // Runs at once on the caller's thread; it does not wait for the service.
        BleControlV2.getInstance().clearDatabase();
    }

    public static void connectDevice(BluetoothDevice device) {
        String address = device.getAddress();
        call(s -> s.connectDevice(address));
    }

    /**
     * Connects the band registered as clingId, scanning for it when its address is unknown.
     */
    public static void connectDeviceByClingid(int userId, String clingId) {
        AppContext.getInstance().setUserId(userId);
        call(s -> {
            s.setSdkUserId(userId);
            // The registered id is set before tryToConnectDevice, which the service overrides to
            // find the band's address.
            s.setRegisteredDeviceID(clingId);
            s.tryToConnectDevice();
        });
    }

    /**
     * isReset also forgets the registered band.
     */
    public static void disconnectDevice(boolean isReset) {
        call(s -> {
            if (isReset) {
                // resetBle is used for a reset; a plain disconnect goes through
                // disconnectBleDevice.
                s.resetBle();
            } else {
                s.disconnectBleDevice();
            }
        });
    }

    public static void setPeripheralWeatherInfo(ArrayList<PERIPHERAL_WEATHER_DATA> list) {
        // The lambda captures the list itself, so changes the caller makes before the call runs
        // are seen.
        call(s -> s.setPeripheralWeatherInfo(list));
    }

    public static void setAirInfo(PERIPHERAL_VOC_AIRINFO info) {
        call(s -> s.setPeripheralAirInfo(info));
    }

    public static void setLocationInfo(PERIPHERAL_VOC_LOCATIONINFO info) {
        call(s -> s.setPeripheralLocationInfo(info));
    }
}
