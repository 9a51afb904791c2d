/*
 * Builds the Android world that the SDK and the module run in. The constructor starts the cloud
 * server and puts its value in the clingsdk.server property, grants the Bluetooth and location
 * permissions, and turns the shadow adapter on. It also builds the communicator service without
 * creating it and registers its LocalBinder for bindService. advertise and dropLink move bands in
 * and out of range, and answerConnection gives every accepted connection the same GATT layout.
 * pump is the clock: each 20 ms step first acts on services the app asked to start or stop, then
 * advances the main looper, so the SDK's startService calls take effect only while pumping.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import com.tortavia.clingsdk.bleservice.ClingBleControl;
import com.tortavia.clingsdk.bleservice.ClingCommunicatorService;
import com.tortavia.clingsdk.bleservice.ClingGattAttributes;
import com.tortavia.clingsdk.systembroadcast.ClingSystemBroadcastService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import cloud.ClingCloudServer;

/**
 * Plays what surrounds the SDK when it runs under Robolectric: Android (Bluetooth on, the services
 * created when the SDK starts them, the communicator handed to its binding, bands in range that
 * scans find and that answer GATT connections), the band behind the ClingBleControl stand-in, and
 * the cloud replacement that the SDK's server setting points at.
 */
public class Host {
    public final Application app = RuntimeEnvironment.getApplication();
    public final BluetoothAdapter adapter;
    public final ClingCloudServer cloud = new ClingCloudServer();
    /**
     * The shared ClingBleControl instance: reset in the constructor, and given the service only
     * while that service is created.
     */
    public final ClingBleControl band = ClingBleControl.getInstance();
    /**
     * Built in the constructor but created only on the first start intent seen in
     * startOrStopService.
     */
    public ServiceController<ClingCommunicatorService> controller;
    public ClingCommunicatorService service;
    /**
     * Address to advertised name. answerConnection turns away addresses not in this map, so a band
     * that has left cannot connect again.
     */
    private final Map<String, String> bandsInRange = new HashMap<>();
    /**
     * Whether controller is created: repeated start requests create it once, and a stop destroys
     * it only when it exists.
     */
    private boolean created;
    /**
     * Non-null only while the phone-events service is running; it is built on demand.
     */
    private ServiceController<ClingSystemBroadcastService> phoneEvents;

    public Host() throws java.io.IOException {
        // Set first, before any SDK object is built here, so the SDK sees the local cloud's value
        // from the start.
        System.setProperty("clingsdk.server", cloud.start());
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION);
        adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        band.reset();
        // buildService only constructs the service; its onCreate runs later, in
        // startOrStopService, once the SDK's start intent is seen.
        controller = Robolectric.buildService(ClingCommunicatorService.class);
        service = controller.get();
        // Android hands a binding the service's binder; the service itself is created when started
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ClingCommunicatorService.class),
                service.new LocalBinder());
    }

    /**
     * A band comes into range: scans find it under its name, and it answers a GATT connection
     * with the band's service.
     */
    public BluetoothDevice advertise(String name, String address) {
        // Recorded before the interceptor is set, so answerConnection accepts this address.
        bandsInRange.put(address, name);
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::answerConnection);
        // The result has no scan record and an RSSI of -60, so BaseBleService falls back to the
        // name set above on the device.
        ScanResult result = new ScanResult(device, null, -60, SystemClock.elapsedRealtimeNanos());
        // Added to the shadow scanner for later scans, and also delivered at once to every
        // callback already registered.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(result);
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        return device;
    }

    /**
     * Runs when the SDK calls connectGatt on an advertised device.
     */
    private void answerConnection(BluetoothGatt gatt) {
        String address = gatt.getDevice().getAddress();
        if (!bandsInRange.containsKey(address)) {
            return;
        }
        // The band's service gets the streaming and E2 characteristics, each with notify and write
        // and a client config descriptor; E3 and E4 are absent, and BaseBleService skips
        // characteristics it cannot find.
        BluetoothGattService gattService = new BluetoothGattService(UUID.fromString(ClingGattAttributes.CLING_SERVICE),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (String uuid : new String[] {ClingGattAttributes.STREAMING_CHARACTERISTIC, ClingGattAttributes.CHARACTERISTIC_E2}) {
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(UUID.fromString(uuid),
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE,
                    BluetoothGattCharacteristic.PERMISSION_WRITE);
            c.addDescriptor(new BluetoothGattDescriptor(UUID.fromString(ClingGattAttributes.CLIENT_CHARACTERISTIC_CONFIG),
                    BluetoothGattDescriptor.PERMISSION_WRITE));
            gattService.addCharacteristic(c);
            // Without this, the shadow refuses setCharacteristicNotification for the
            // characteristic.
            shadowOf(gatt).allowCharacteristicNotification(c);
        }
        shadowOf(gatt).addDiscoverableService(gattService);
        // The link is reported up only after the service is discoverable, so the SDK's discovery
        // finds it.
        shadowOf(gatt).notifyConnection(address);
    }

    /**
     * The band goes out of range: its link drops.
     */
    public void dropLink(String address) {
        // Removed first, so a reconnect attempt made while the links drop is not answered.
        bandsInRange.remove(address);
        // Every GATT ever opened to this address gets a disconnection, including ones left from
        // earlier connects.
        for (BluetoothGatt gatt : shadowOf(adapter.getRemoteDevice(address)).getBluetoothGatts()) {
            shadowOf(gatt).notifyDisconnection(address);
        }
    }

    /**
     * Lets the app run for ms of real time, with the main looper's clock kept in step; starts and
     * stops the SDK's services when the SDK asks Android to.
     */
    public void pump(long ms) {
        // Wall time bounds the loop while each step advances the looper by 20 ms and sleeps 20 ms,
        // so the looper clock roughly tracks real time; 1500 ms gives at most about 75 steps. A
        // value of 0 or less still runs one step, since the loop is do-while.
        long end = System.currentTimeMillis() + ms;
        do {
            startOrStopService();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                // The sleep lets other threads, such as the JS thread in ExampleHost, run in real
                // time between steps.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        } while (System.currentTimeMillis() < end);
    }

    private void startOrStopService() {
        // Drains every queued start intent. Phone-events intents build that service once; any
        // other intent is taken as the communicator service, which is created, sent one start
        // command (flags 0, startId 1) and handed to band.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (isPhoneEvents(i)) {
                if (phoneEvents == null) {
                    phoneEvents = Robolectric.buildService(ClingSystemBroadcastService.class).create();
                }
            } else if (!created) {
                created = true;
                controller.create().startCommand(0, 1);
                band.setService(service);
            }
        }
        // Stops mirror starts: each service is destroyed only if it exists, and band loses the
        // communicator service.
        for (Intent i; (i = shadowOf(app).getNextStoppedService()) != null; ) {
            if (isPhoneEvents(i)) {
                if (phoneEvents != null) {
                    phoneEvents.destroy();
                    phoneEvents = null;
                }
            } else if (created) {
                created = false;
                controller.destroy();
                band.setService(null);
            }
        }
    }

    private static boolean isPhoneEvents(Intent intent) {
        return ClingSystemBroadcastService.class.getName().equals(intent.getComponent().getClassName());
    }

    /**
     * Only services that are still running are destroyed; the cloud is stopped last.
     */
    public void close() {
        if (created) {
            controller.destroy();
        }
        if (phoneEvents != null) {
            phoneEvents.destroy();
        }
        cloud.stop();
    }
}
