/*
 * Drives the plug-in the way its host would, under Robolectric's simulated Bluetooth. It installs
 * an application context and a listener that turns each callback into one line of text, then sends
 * method calls through BleMethodHandler one at a time. It also plays the remote device: it injects
 * advertisements, accepts the GATT link and reads back the bytes written. Each call idles the main
 * looper so posted jobs finish before the reply is read. runSession walks a whole session from
 * enabling the adapter to an unknown method. BleMethodHandlerTest reuses these static helpers.
 */
package ixtaren;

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
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Looper;

import bleconnection.ConnectListener;
import bleconnection.ScanListener;
import blecore.BleContext;
import bledevice.BluetoothDeviceWrapper;
import bledevice.ConnectError;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import plugincall.PluginCall;
import pluginresult.ResultCallback;

/** The host's part under Robolectric: a session of calls through BleMethodHandler, printing every reply. */
@RunWith(RobolectricTestRunner.class)
public class BleChannelExample {
    /**
     * The device id sent in calls and the key under which the registry holds the connection.
     */
    static final String ADDRESS = "00:11:22:33:44:55";
    static final String SERVICE = "0000180d-0000-1000-8000-00805f9b34fb";
    static final String CHARACTERISTIC = "00002a37-0000-1000-8000-00805f9b34fb";
    /**
     * Recorded when the handler answers notImplemented, so it differs from the null that
     * success(null) leaves.
     */
    static final Object NOT_IMPLEMENTED = "notImplemented";

    /** Hands every listener event to a consumer, as one line of text. */
    static final class EventListener implements ScanListener, ConnectListener {
        /**
         * Receives each event as soon as the listener is called, so the events stay in the order
         * the plug-in raised them.
         */
        private final Consumer<String> events;

        EventListener(Consumer<String> events) {
            this.events = events;
        }

        public void onScanStarted(boolean started) {
            events.accept("scan started: " + started);
        }

        public void onDeviceFound(BluetoothDeviceWrapper device, int rssi) {
            events.accept("found " + device.getAddress() + " rssi " + rssi);
        }

        public void onScanStopped() {
            events.accept("scan stopped");
        }

        public void onConnected(BluetoothDeviceWrapper device) {
            events.accept("connected " + device.getAddress());
        }

        public void onDisconnected(BluetoothDeviceWrapper device) {
            events.accept("disconnected " + device.getAddress());
        }

        public void onError(BluetoothDeviceWrapper device, ConnectError error) {
            events.accept("error " + device.getAddress());
        }
    }

    /** Sets up BleContext as the host does and returns the adapter. */
    static BluetoothAdapter hostSetUp(Consumer<String> events) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        // Set first, because BleContext.getAdapter reads the context on every Bluetooth call.
        BleContext.context = app;
        EventListener listener = new EventListener(events);
        BleContext.scanListener = listener;
        BleContext.connectListener = listener;
        // The same adapter the plug-in reaches through BleContext.getAdapter, so shadow set-ups
        // made on it apply to the plug-in too.
        return ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /** Sends one call through the handler and returns its reply. */
    static Object call(String method, Object arguments) {
        // A one-element array lets the anonymous callback store the reply; it stays "no reply" if
        // the handler answers neither way.
        Object[] reply = {"no reply"};
        // A fresh handler serves each call; the registry, scan state and config persist between
        // calls in static fields.
        new BleMethodHandler().onMethodCall(new PluginCall(method, arguments), new ResultCallback() {
            public void success(Object result) {
                reply[0] = result;
            }

            public void notImplemented() {
                reply[0] = NOT_IMPLEMENTED;
            }
        });
        // Runs what was posted to the main looper, such as scan jobs, so a reply sent from a
        // posted job is also in place.
        shadowOf(Looper.getMainLooper()).idle();
        return reply[0];
    }

    /** The remote device's advertisement, handed to every running scan. */
    static void advertise(BluetoothAdapter adapter, String address, String name, String serviceUuid, int rssi) {
        // getRemoteDevice gives a device for the address; the shadow name set next is what the
        // scan's name filters see.
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        // Flags, then one complete list of 128-bit service UUIDs, least significant byte first.
        byte[] record = new byte[21];
        // The buffer holds 5 header bytes followed by the 16 bytes of one UUID, 21 in all.
        record[0] = 2;
        record[1] = 1;
        record[2] = 6;
        record[3] = 17;
        record[4] = 7;
        UUID uuid = UUID.fromString(serviceUuid);
        // Byte i of each half goes to offsets 5+i and 13+i; for i = 0 the lowest byte of the least
        // significant half lands at 5, so the 16 bytes run from least to most significant.
        for (int i = 0; i < 8; i++) {
            record[5 + i] = (byte) (uuid.getLeastSignificantBits() >>> (8 * i));
            record[13 + i] = (byte) (uuid.getMostSignificantBits() >>> (8 * i));
        }
        // The parsed record lists this one service UUID, which ScanCallbackImpl compares against
        // its serviceUuids.
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record), rssi, 0);
        // Only callbacks registered with the shadow scanner receive the result, so an
        // advertisement sent with no scan running reaches nothing.
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    /** The remote device's GATT side: one service with a characteristic that notifies and takes writes. */
    static BluetoothGattService remoteService() {
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(SERVICE),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // The NOTIFY and WRITE flags together form the properties value the service queries are
        // expected to report.
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.fromString(CHARACTERISTIC),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        // The descriptor that notify fills with ENABLE_NOTIFICATION_VALUE, checked as descriptor 0
        // of the characteristic.
        characteristic.addDescriptor(new BluetoothGattDescriptor(
                UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(characteristic);
        return service;
    }

    /** The remote device accepts the link and offers its service and notifications. */
    static BluetoothGatt acceptConnection(String address, BluetoothGattService service) {
        // connect must already have registered the address; otherwise find returns null and this
        // throws a NullPointerException.
        BluetoothGatt gatt = BleContext.getRegistry().find(address).gatt;
        // The service is added before notifyConnection, so the discovery started by the connected
        // callback can find it.
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(service.getCharacteristics().get(0));
        // Fires the connected state change, which makes DeviceConnection start discovery and
        // report onConnected.
        shadowOf(gatt).notifyConnection(address);
        return gatt;
    }

    /** Waits up to two seconds for the background write to replace what the remote device last received. */
    static byte[] awaitWrite(BluetoothGatt gatt, byte[] before) throws InterruptedException {
        // Compares array references, not contents, so it stops once any new array is stored; 100
        // tries of 20 ms make the two-second bound.
        for (int i = 0; i < 100 && shadowOf(gatt).getLatestWrittenBytes() == before; i++) {
            Thread.sleep(20);
        }
        return shadowOf(gatt).getLatestWrittenBytes();
    }

    static Object print(String method, Object arguments) {
        Object reply = call(method, arguments);
        System.out.println(method + " -> " + reply);
        return reply;
    }

    @Test
    public void runSession() throws InterruptedException {
        // Listener events print indented under the call that raised them.
        BluetoothAdapter adapter = hostSetUp(event -> System.out.println("  listener: " + event));
        print("enableBle", null);
        print("isBleOpen", null);
        // Only names that fully match Heart.* are reported, and the scan ends by itself after 5000
        // ms.
        print("setScanConfig", Map.of("nameFilter", List.of("Heart.*"), "timeoutMillis", 5000));
        print("startDeviceScan", null);
        // Sent after startDeviceScan, because only a running scan has a callback to receive it.
        advertise(adapter, ADDRESS, "Heart Rate", SERVICE, -60);
        print("isScanning", null);
        print("stopDeviceScan", null);
        print("connect", Map.of("deviceId", ADDRESS));
        // acceptConnection needs the entry that connect has just registered.
        BluetoothGatt gatt = acceptConnection(ADDRESS, remoteService());
        print("isConnected", ADDRESS);
        print("getServiceUUIDs", Map.of("deviceId", ADDRESS));
        print("allServicesAndCharacteristics", Map.of("deviceId", ADDRESS));
        print("notify", Map.of("deviceId", ADDRESS, "serviceUUID", SERVICE, "characteristicUUID", CHARACTERISTIC));
        // Keeps the array from the last write (from notify) so awaitWrite can tell when the data
        // write replaces it.
        byte[] before = shadowOf(gatt).getLatestWrittenBytes();
        print("write", Map.of("deviceId", ADDRESS, "serviceUUID", SERVICE, "characteristicUUID", CHARACTERISTIC,
                "data", new byte[] {1, 2, 3}));
        System.out.println("  remote device received " + Arrays.toString(awaitWrite(gatt, before)));
        print("disconnect", ADDRESS);
        print("isConnected", ADDRESS);
        // Expected to print the notImplemented sentinel.
        print("unknownMethod", null);
    }
}
