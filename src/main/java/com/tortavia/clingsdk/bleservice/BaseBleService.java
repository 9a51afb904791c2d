/*
 * The BLE state machine under the communicator service. scanLeDevice fills scannedDevices and,
 * when a scan is pending, calls tryToConnectDevice; connectDevice opens GATT and
 * onConnectionStateChanged marks the link up and discovers services. setUpBand then picks
 * characteristics and asks for a larger MTU, and enableNextNotification chains descriptor writes
 * until bandReady is set and startSdkAndConnect runs. Incoming values are copied and handed to
 * handleCharacteristicRead; outgoing packets go through sendPackets, with packetConfirmed tracking
 * the write's acknowledgement. initialize starts a one-second tick for the subclass hooks, and
 * auto-connect retries 5 seconds after a disconnect or the end of a scan.
 */
package com.tortavia.clingsdk.bleservice;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;

import com.tortavia.clingsdk.model.ClingBleAlarmConnectionModel;
import com.tortavia.clingsdk.util.AgeCalculator;
import com.tortavia.clingsdk.util.AppContext;
import com.tortavia.clingsdk.util.AppLogger;
import com.tortavia.clingsdk.util.LocalCache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

/**
 * The Android BLE side of the communicator service: LE scans, the GATT link to the band and its
 * characteristics, auto-connect and a periodic tick. GATT callbacks are posted to the main looper,
 * so the hooks that ClingCommunicatorService overrides all run on the service thread.
 */
public abstract class BaseBleService extends Service {
    static final String LOG_TAG = "BaseBleService";
    /**
     * Static; each connectDevice sets it to the scanned name for the address, or else to the
     * device's own name.
     */
    static String mstrTriedToConnectDeviceName;

    // The periodic tasks check their own intervals; checkDeviceInfo retries every 5+ seconds.
    private static final long TICK_PERIOD_MS = 1000L;
    /**
     * Wait between a disconnect or the end of a scan and the next auto-connect attempt.
     */
    private static final long RECONNECT_DELAY_MS = 5000L;
    /**
     * Two minutes, the length of the scan started by startScanning.
     */
    private static final long SCAN_PERIOD_MS = 120000L;
    private static final int MTU_SIZE = 247;
    /**
     * Looked up in this order. The first writable one becomes the write characteristic, so the
     * streaming characteristic wins when it is writable.
     */
    private static final String[] BAND_CHARACTERISTICS = {
            ClingGattAttributes.STREAMING_CHARACTERISTIC,
            ClingGattAttributes.CHARACTERISTIC_E2,
            ClingGattAttributes.CHARACTERISTIC_E3,
            ClingGattAttributes.CHARACTERISTIC_E4};

    /**
     * Target of connectDevice, and the filter a pending scan uses; when null, any newly found
     * device triggers a connect.
     */
    String deviceAddress;
    BluetoothAdapter bluetoothAdapter;
    BluetoothGatt bluetoothGatt;
    IBinder localBinder;
    BluetoothDevice bondedDevice;
    String bondedDeviceAddress;
    String peripheralMacAddress;
    /**
     * Set by startScanning and cleared by the first matching scan result, so a scan triggers at
     * most one connect.
     */
    Boolean scanPending = Boolean.FALSE;

    /**
     * DISCONNECTED goes to CONNECTING in connectDevice and to CONNECTED in the state callback;
     * closeGatt sets it back to DISCONNECTED.
     */
    int connectState = BluetoothProfile.STATE_DISCONNECTED;
    boolean bleConnecting;
    boolean pendingEnable;
    boolean isRegistering;
    boolean recordAlarmConnection;
    boolean deviceRegistered;
    int syncType;
    long lastDeviceInfoCheck;
    int deviceInfoRetries;

    boolean fileDownloading;
    boolean fileListLoaded;
    boolean fileDownloadCancelled;
    int downloadIndex;
    int pendingCommands;
    boolean almanacDownloading;
    boolean almanacFailed;
    boolean firmwareUpgrading;
    int firmwareUpgradeProgress;
    boolean streamingPending;
    boolean transferPending;

    /**
     * Every posted GATT event and timer runs on the main looper, one after another, in the order
     * posted.
     */
    private final Handler bleHandler = new Handler(Looper.getMainLooper());
    private final ArrayList<BluetoothDeviceInfo> scannedDevices = new ArrayList<>();
    /**
     * Characteristics whose notifications still need enabling, in BAND_CHARACTERISTICS order; each
     * descriptor write takes the next one.
     */
    private final ArrayList<BluetoothGattCharacteristic> pendingNotifications = new ArrayList<>();
    private BluetoothGattCharacteristic writeCharacteristic;
    private boolean bandReady;
    /**
     * Starts true, so a check made before any packet is written reports confirmed.
     */
    private boolean packetConfirmed = true;
    private boolean scanning;
    private boolean lostDeviceScan;
    private boolean autoConnecting;

    /**
     * Runs the hooks in this order every second and then reposts itself, so it goes on until
     * onDestroy or initialize removes it.
     */
    private final Runnable periodicTick = new Runnable() {
        @Override
        public void run() {
            runPeriodicTasks();
            checkAutoSync();
            checkDeviceInfo();
            expireConnectionPending();
            bleHandler.postDelayed(this, TICK_PERIOD_MS);
        }
    };

    private final Runnable scanTimeout = new Runnable() {
        @Override
        public void run() {
            // The scan is stopped and, with auto-connect on, a reconnect follows in 5 seconds; a
            // scan that never found the band therefore leads to a retry.
            stopLeScanDevice();
            scheduleReconnect();
        }
    };

    private final Runnable reconnectTask = new Runnable() {
        @Override
        public void run() {
            // The state is checked when the task runs, so a link that came up in the meantime is
            // left alone.
            if (autoConnecting && connectState == BluetoothProfile.STATE_DISCONNECTED) {
                tryToConnectDevice();
            }
        }
    };

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            onDeviceScanned(result);
        }
    };

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
            // GATT callbacks arrive on a Binder thread; posting each one keeps every state change
            // on the main looper, in arrival order.
            bleHandler.post(() -> onConnectionStateChanged(gatt, status, newState));
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
            bleHandler.post(() -> {
                // The gatt check drops events from a GATT that was closed or replaced.
                if (gatt == bluetoothGatt && status == BluetoothGatt.GATT_SUCCESS) {
                    setUpBand(gatt);
                }
            });
        }

        @Override
        public void onMtuChanged(final BluetoothGatt gatt, final int mtu, final int status) {
            bleHandler.post(() -> {
                if (gatt == bluetoothGatt) {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        setMtuSize(mtu);
                    }
                    // Success or not, the MTU answer starts the notification chain; once bandReady
                    // is set, later MTU changes do not restart it.
                    if (!bandReady) {
                        enableNextNotification(gatt);
                    }
                }
            });
        }

        @Override
        public void onDescriptorWrite(final BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            bleHandler.post(() -> {
                // Each descriptor write completion, failed or not, moves the chain to the next
                // characteristic.
                if (gatt == bluetoothGatt && !bandReady) {
                    enableNextNotification(gatt);
                }
            });
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Failed reads are dropped; notified changes always go on with a success status.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                postCharacteristicValue(gatt, characteristic, status);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            postCharacteristicValue(gatt, characteristic, BluetoothGatt.GATT_SUCCESS);
        }

        @Override
        public void onCharacteristicWrite(final BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, final int status) {
            bleHandler.post(() -> {
                if (gatt == bluetoothGatt) {
                    // A failed write leaves packetConfirmed false until a later write succeeds.
                    packetConfirmed = status == BluetoothGatt.GATT_SUCCESS;
                }
            });
        }
    };

    // ---------------------------------------------------------------- hooks for the service

    void broadcastConnectionStatus(int connectionStatus) {
    }

    void onConnected() {
    }

    /**
     * Every disconnect of a link that was up. The base closes the GATT; the service then resets
     * its own state.
     */
    void onBleDisconnected() {
        closeGatt();
    }

    void release() {
    }

    void startSdkAndConnect() {
    }

    protected void checkAutoSync() {
    }

    protected void checkDeviceInfo() {
    }

    protected void expireConnectionPending() {
    }

    /**
     * The default names are just the numbers as text.
     */
    protected String getProtocolName(int proto) {
        return String.valueOf(proto);
    }

    protected String getSystemCmdName(int cm) {
        return String.valueOf(cm);
    }

    protected void handleCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
    }

    protected boolean isStreamingSupported() {
        return false;
    }

    /**
     * The band dropped a link that was up; a disconnect the phone asked for does not come here.
     */
    protected void onDisconnected() {
    }

    protected void onReset() {
    }

    /**
     * A scan found a device it had not seen before.
     */
    protected void postDeviceFoundMessage() {
    }

    /**
     * During a lost-device scan, a newly found device, by its advertised name.
     */
    protected void reportLostDevices(String deviceName) {
    }

    protected String resolveAddress(double latitude, double longitude) {
        return null;
    }

    protected void runPeriodicTasks() {
    }

    /**
     * Each time the link to the band comes up or goes down.
     */
    protected void saveAndUploadAlarm(ClingBleAlarmConnectionModel alarm) {
    }

    protected void setMtuSize(int mtuSize) {
    }

    // ---------------------------------------------------------------- adapter and tick

    /**
     * Takes the adapter from BluetoothManager and starts the periodic tick. False when the phone
     * has no Bluetooth.
     */
    boolean initialize() {
        // Returns false without starting the tick when the phone has no Bluetooth, so the service
        // is left without an adapter.
        BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        if (manager == null) {
            return false;
        }
        bluetoothAdapter = manager.getAdapter();
        if (bluetoothAdapter == null) {
            return false;
        }
        // Removed before posting, so a second initialize keeps one tick rather than two.
        bleHandler.removeCallbacks(periodicTick);
        bleHandler.postDelayed(periodicTick, TICK_PERIOD_MS);
        return true;
    }

    @Override
    public void onDestroy() {
        // Only the tick is removed; a pending scan timeout or reconnect task stays queued.
        bleHandler.removeCallbacks(periodicTick);
        super.onDestroy();
    }

    // ---------------------------------------------------------------- scanning

    public void scanLeDevice(long periodMs) {
        scanLeDevice(periodMs, false);
    }

    /**
     * Scans for periodMs. A scan already running keeps its list and runs until the new period
     * ends. lostDevices reports each new device to reportLostDevices.
     */
    void scanLeDevice(long periodMs, boolean lostDevices) {
        // Does nothing when the adapter is missing or off or has no LE scanner, so the caller
        // hears of no device.
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            return;
        }
        BluetoothLeScanner scanner = bluetoothAdapter.getBluetoothLeScanner();
        if (scanner == null) {
            return;
        }
        // The old timeout is replaced, so the scan ends periodMs after the latest call. For
        // example, a 10000 ms scan called again after 4 s with 3000 ms ends at 7 s, not at 10 s.
        bleHandler.removeCallbacks(scanTimeout);
        // This only ever sets the flag; stopLeScanDevice clears it, so a lost-device scan stays
        // one until the scan stops.
        if (lostDevices) {
            lostDeviceScan = true;
        }
        if (!scanning) {
            // The list is cleared only when a new scan actually starts, so extending a running
            // scan keeps its devices.
            synchronized (scannedDevices) {
                scannedDevices.clear();
            }
            scanning = true;
            AppLogger.debug(LOG_TAG, "scan started for %d ms", periodMs);
            scanner.startScan(scanCallback);
        }
        bleHandler.postDelayed(scanTimeout, periodMs);
    }

    void startScanning() {
        // The next device found whose address matches deviceAddress, or any device when it is
        // null, triggers tryToConnectDevice.
        scanPending = true;
        scanLeDevice(SCAN_PERIOD_MS);
    }

    public void stopLeScanDevice() {
        // The timeout is removed even when no scan runs, so a stale one cannot call
        // scheduleReconnect later.
        bleHandler.removeCallbacks(scanTimeout);
        if (!scanning) {
            return;
        }
        scanning = false;
        lostDeviceScan = false;
        // stopScan is called only while the adapter is on; with it off, just the flags are
        // cleared.
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            BluetoothLeScanner scanner = bluetoothAdapter.getBluetoothLeScanner();
            if (scanner != null) {
                scanner.stopScan(scanCallback);
            }
        }
        AppLogger.debug(LOG_TAG, "scan stopped");
    }

    void stopDeviceLeScan() {
        stopLeScanDevice();
    }

    /**
     * The devices that the running or last scan found.
     */
    public ArrayList<BluetoothDeviceInfo> getScannedDevices() {
        synchronized (scannedDevices) {
            // Returns a copy made under the lock, so callers can keep the list while scans go on
            // adding to it.
            return new ArrayList<>(scannedDevices);
        }
    }

    /**
     * The address of the scanned device advertising deviceName, or null.
     */
    String findDeviceAddress(String deviceName) {
        synchronized (scannedDevices) {
            // The first device with exactly this name wins.
            for (BluetoothDeviceInfo info : scannedDevices) {
                if (deviceName.equals(info.mDeviceName)) {
                    return info.mBleDevice.getAddress();
                }
            }
        }
        return null;
    }

    private void onDeviceScanned(ScanResult result) {
        BluetoothDevice device = result.getDevice();
        String address = device.getAddress();
        synchronized (scannedDevices) {
            // Repeated advertisements only update the RSSI: the name and position stay those of
            // the first sighting, and no found message is posted.
            for (BluetoothDeviceInfo info : scannedDevices) {
                if (info.mBleDevice.getAddress().equals(address)) {
                    info.mRssi = result.getRssi();
                    return;
                }
            }
        }
        // The name comes from the scan record, else from the device, and may stay null;
        // findDeviceAddress never matches a null name.
        String name = result.getScanRecord() != null ? result.getScanRecord().getDeviceName() : null;
        if (name == null) {
            name = device.getName();
        }
        synchronized (scannedDevices) {
            scannedDevices.add(new BluetoothDeviceInfo(device, name, result.getRssi()));
        }
        AppLogger.debug(LOG_TAG, "found %s %s", name, address);
        postDeviceFoundMessage();
        if (lostDeviceScan) {
            reportLostDevices(name);
        }
        // A scan for the band: its address when known, else the service looks the name up
        if (scanPending && (deviceAddress == null || deviceAddress.equals(address))) {
            // Cleared before connecting, so later results do not trigger another connect.
            scanPending = false;
            tryToConnectDevice();
        }
    }

    // ---------------------------------------------------------------- connection

    /**
     * Connects to deviceAddress. The service overrides this to find the address first.
     */
    public void tryToConnectDevice() {
        connectDevice();
    }

    public void connectDevice(String address) {
        deviceAddress = address;
        connectDevice();
    }

    void connectDevice() {
        // Ignored while a link is connecting or up, or with no address. A second
        // connectDevice(address) during an attempt only changes deviceAddress, which the next
        // attempt uses.
        if (bluetoothAdapter == null || TextUtils.isEmpty(deviceAddress)
                || connectState != BluetoothProfile.STATE_DISCONNECTED) {
            return;
        }
        // Any old GATT is closed first, which also resets bandReady, the write characteristic and
        // the notification queue.
        closeGatt();
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(deviceAddress);
        String name = null;
        synchronized (scannedDevices) {
            for (BluetoothDeviceInfo info : scannedDevices) {
                if (info.mBleDevice.getAddress().equals(deviceAddress)) {
                    name = info.mDeviceName;
                }
            }
        }
        mstrTriedToConnectDeviceName = name != null ? name : device.getName();
        AppLogger.debug(LOG_TAG, "connecting to %s (%s)", deviceAddress, mstrTriedToConnectDeviceName);
        bleConnecting = true;
        connectState = BluetoothProfile.STATE_CONNECTING;
        // A direct attempt (autoConnect false) over LE; the result comes through gattCallback as a
        // state change.
        bluetoothGatt = device.connectGatt(this, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
    }

    /**
     * Disconnects a link that is up, which then reports through onBleDisconnected; an attempt still
     * connecting is dropped.
     */
    public void disconnectBleDevice() {
        if (connectState == BluetoothProfile.STATE_CONNECTED) {
            bluetoothGatt.disconnect();
        } else {
            // Closing here calls no hook and schedules no reconnect, since neither happens outside
            // the state callback.
            closeGatt();
        }
    }

    void disconnectGatt() {
        disconnectBleDevice();
    }

    /**
     * Closes the GATT without waiting for a disconnect, and releases the protocol engine.
     */
    void closeConnection() {
        closeGatt();
        release();
    }

    int getConnectionState() {
        return connectState;
    }

    boolean isBleConnected() {
        return connectState == BluetoothProfile.STATE_CONNECTED;
    }

    boolean isServiceReady() {
        return bandReady;
    }

    /**
     * An almanac still being fetched from the cloud is not busy: its own file download has to start.
     */
    boolean isBusy() {
        return fileDownloading || firmwareUpgrading;
    }

    /**
     * Resets every piece of link state to disconnected, whatever the state was before.
     */
    private void closeGatt() {
        if (bluetoothGatt != null) {
            bluetoothGatt.close();
            bluetoothGatt = null;
        }
        connectState = BluetoothProfile.STATE_DISCONNECTED;
        bleConnecting = false;
        bandReady = false;
        writeCharacteristic = null;
        pendingNotifications.clear();
    }

    private void onConnectionStateChanged(BluetoothGatt gatt, int status, int newState) {
        // Events from an old GATT are ignored.
        if (gatt != bluetoothGatt) {
            return;
        }
        AppLogger.debug(LOG_TAG, "connection state %d, status %d", newState, status);
        // A non-success status is passed to the subclass first, whatever the new state is.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            broadcastConnectionStatus(status);
        }
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            bleConnecting = false;
            connectState = BluetoothProfile.STATE_CONNECTED;
            bondedDevice = gatt.getDevice();
            bondedDeviceAddress = bondedDevice.getAddress();
            peripheralMacAddress = bondedDeviceAddress;
            // The change is recorded before onConnected and before discovery; the band is not
            // ready until its notifications are enabled.
            recordConnectionChange(true);
            onConnected();
            gatt.discoverServices();
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            // Only a link that was up counts as a disconnect; a failed attempt just closes the
            // GATT. Either way, a reconnect is scheduled when auto-connect is on.
            if (connectState == BluetoothProfile.STATE_CONNECTED) {
                recordConnectionChange(false);
                // a local disconnect reports success; any other status means the band went away
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    onDisconnected();
                }
                onBleDisconnected();
            } else {
                closeGatt();
            }
            scheduleReconnect();
        }
    }

    private void recordConnectionChange(boolean connected) {
        // Uses the clingId held in AppContext at this moment and the current time in seconds.
        saveAndUploadAlarm(new ClingBleAlarmConnectionModel(AppContext.getInstance().clingId,
                peripheralMacAddress, AgeCalculator.nowSeconds(), connected));
    }

    /**
     * Finds the band's characteristics, asks for a larger MTU, then enables notifications one
     * descriptor at a time. Without the band's service nothing starts, and checkDeviceInfo
     * reconnects later.
     */
    private void setUpBand(BluetoothGatt gatt) {
        BluetoothGattService service = gatt.getService(UUID.fromString(ClingGattAttributes.CLING_SERVICE));
        if (service == null) {
            AppLogger.debug(LOG_TAG, "band service not found");
            return;
        }
        // Cleared, so that a second discovery starts from scratch.
        pendingNotifications.clear();
        writeCharacteristic = null;
        for (String uuid : BAND_CHARACTERISTICS) {
            BluetoothGattCharacteristic c = service.getCharacteristic(UUID.fromString(uuid));
            if (c == null) {
                continue;
            }
            int properties = c.getProperties();
            if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                pendingNotifications.add(c);
            }
            if (writeCharacteristic == null && (properties & (BluetoothGattCharacteristic.PROPERTY_WRITE
                    | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0) {
                writeCharacteristic = c;
            }
        }
        // When requestMtu returns false, no onMtuChanged will come, so the chain starts here;
        // otherwise onMtuChanged starts it.
        if (!gatt.requestMtu(MTU_SIZE)) {
            enableNextNotification(gatt);
        }
    }

    private void enableNextNotification(BluetoothGatt gatt) {
        // Characteristics without the descriptor, or whose write is not queued, are skipped
        // without waiting. With streaming and E2 both writable, streaming returns here, E2 follows
        // from onDescriptorWrite, and then the empty queue sets bandReady.
        while (!pendingNotifications.isEmpty()) {
            BluetoothGattCharacteristic c = pendingNotifications.remove(0);
            gatt.setCharacteristicNotification(c, true);
            BluetoothGattDescriptor descriptor =
                    c.getDescriptor(UUID.fromString(ClingGattAttributes.CLIENT_CHARACTERISTIC_CONFIG));
            if (descriptor != null) {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                if (gatt.writeDescriptor(descriptor)) {
                    // the next one follows in onDescriptorWrite
                    return;
                }
            }
        }
        // Reached once the queue is empty, including when no characteristic could notify;
        // startSdkAndConnect always follows bandReady.
        bandReady = true;
        startSdkAndConnect();
    }

    private void postCharacteristicValue(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic,
                                         final int status) {
        // the value is copied now, as a later packet may overwrite it before the post runs
        final byte[] value = characteristic.getValue();
        if (value == null) {
            return;
        }
        final byte[] copy = Arrays.copyOf(value, value.length);
        bleHandler.post(() -> {
            // Dropped if the GATT was replaced. The copy is put back on the characteristic so that
            // handleCharacteristicRead reads it.
            if (gatt == bluetoothGatt) {
                characteristic.setValue(copy);
                handleCharacteristicRead(gatt, characteristic, status);
            }
        });
    }

    /**
     * Writes a packet from the protocol engine to the band.
     */
    void sendPackets(byte[] data, int length) {
        // Read once into locals, so a concurrent closeGatt cannot null them between the check and
        // the write.
        BluetoothGatt gatt = bluetoothGatt;
        BluetoothGattCharacteristic c = writeCharacteristic;
        if (gatt == null || c == null) {
            return;
        }
        packetConfirmed = false;
        // Only length bytes are sent: longer data is cut, and a length past the array pads with
        // zeros.
        c.setValue(Arrays.copyOf(data, length));
        // The return value is not checked; if the write is not queued, no callback comes and
        // packetConfirmed stays false.
        gatt.writeCharacteristic(c);
    }

    /**
     * True once the band has acknowledged the last packet written.
     */
    boolean packetSentConfirmed() {
        return packetConfirmed;
    }

    void requestConnectionPriority(int priority) {
        if (bluetoothGatt != null) {
            bluetoothGatt.requestConnectionPriority(priority);
        }
    }

    /**
     * Mode 1 asks for a low-power connection once a transfer is over.
     */
    void postConnectionRequest(long mode) {
        // Mode 1 gives low power and any other value gives balanced; the request is posted so it
        // runs on the main looper.
        final int priority = mode == 1L ? BluetoothGatt.CONNECTION_PRIORITY_LOW_POWER
                : BluetoothGatt.CONNECTION_PRIORITY_BALANCED;
        bleHandler.post(() -> requestConnectionPriority(priority));
    }

    /**
     * A load moves many packets, so it runs on a fast connection.
     */
    void prepareDeviceLoad() {
        requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
    }

    void triggerFirmwareUpgrade() {
        requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
    }

    /**
     * Before an upgrade the scan stops, so that the radio serves the transfer.
     */
    void pauseSyncForUpgrade() {
        stopLeScanDevice();
        requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
    }

    // ---------------------------------------------------------------- auto-connect

    /**
     * While on, a disconnected band is connected again.
     */
    void startAutoConnect() {
        autoConnecting = true;
        bleHandler.removeCallbacks(reconnectTask);
        // Posted at once, so a band that is already disconnected is tried on the next looper turn
        // rather than after 5 seconds.
        bleHandler.post(reconnectTask);
    }

    void startAutoConnecting() {
        startAutoConnect();
    }

    boolean isAutoConnecting() {
        return autoConnecting;
    }

    void stopAutoConnecting() {
        autoConnecting = false;
        // Clears the flag and any pending retry, so later calls to scheduleReconnect do nothing.
        bleHandler.removeCallbacks(reconnectTask);
    }

    private void scheduleReconnect() {
        if (autoConnecting) {
            // The pending retry is replaced, so at most one is ever waiting.
            bleHandler.removeCallbacks(reconnectTask);
            bleHandler.postDelayed(reconnectTask, RECONNECT_DELAY_MS);
        }
    }

    // ---------------------------------------------------------------- state

    /**
     * The adapter came back on: any GATT of before is gone, and a link still marked up is handled
     * as disconnected.
     */
    void resetBleState() {
        // The flags are cleared without stopScan. A scan timeout still pending then finds no scan,
        // returns early, and only schedules a reconnect.
        scanning = false;
        lostDeviceScan = false;
        // A link still marked up goes through onBleDisconnected so the subclass resets; anything
        // else is closed silently. onReset always runs last.
        if (connectState == BluetoothProfile.STATE_CONNECTED) {
            onBleDisconnected();
        } else {
            closeGatt();
        }
        onReset();
    }

    void resetDownloadState() {
        // fileDownloading and downloadIndex are left as they are.
        fileListLoaded = false;
        fileDownloadCancelled = false;
        pendingCommands = 0;
    }

    boolean isFileDownloading() {
        return fileDownloading;
    }

    boolean isDeviceRegistered() {
        return LocalCache.getInstance().isRegistered();
    }

    void setSyncState(long state) {
        // The long is narrowed to int, so values beyond the int range wrap.
        AppContext.getInstance().syncState = (int) state;
    }

    void waitMillis(long ms) {
        // Blocks the calling thread; on the main looper, posted GATT events wait until it returns.
        // An interrupt ends the wait early and keeps the interrupt flag set.
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    void pause(long ms) {
        waitMillis(ms);
    }
}
