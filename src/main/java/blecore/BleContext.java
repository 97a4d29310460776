package blecore;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import bleconnection.ConnectListener;
import bleconnection.DeviceConnection;
import bleconnection.DeviceRegistry;
import bleconnection.ScanListener;
import bledevice.BluetoothDeviceWrapper;
import bledevice.ScanConfig;
import scantask.ScanTask;

/** The plug-in's shared state; the host hands in the context and the listeners. */
public final class BleContext {
    public static Context context;
    /**
     * Defaults: no service filter, no name filters, a 10000 ms timeout; 12 sets bits 4 and 8, so
     * discoverClassic and autoConnect are off.
     */
    public static ScanConfig scanConfig = new ScanConfig(null, new String[0], 10000L, 12);
    /** The running scan, or null. */
    public static ScanTask scanTask;
    public static ConnectListener connectListener;
    public static ScanListener scanListener;
    /** The fallbacks of notify and write when a call names no UUID. */
    public static String defaultServiceUuid;
    public static String defaultCharacteristicUuid;
    /** How long a write waits for its acknowledgement, in ms. */
    public static long writeTimeout = 5000L;

    private static final DeviceRegistry registry = new DeviceRegistry();

    private BleContext() {
    }

    public static BluetoothAdapter getAdapter() {
        // context must be set before this is called; it is read anew each time.
        return ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    public static DeviceRegistry getRegistry() {
        return registry;
    }

    /** Disconnects and closes the device's GATT and unregisters it; an unknown device changes nothing. */
    public static void disconnect(BluetoothDeviceWrapper device) {
        DeviceConnection connection;
        synchronized (registry) {
            // The entry is removed under the registry lock first, so a find made after this sees
            // no connection.
            connection = registry.getDevices().remove(device.getAddress());
        }
        if (connection != null && connection.gatt != null) {
            BluetoothGatt gatt = connection.gatt;
            gatt.disconnect();
            gatt.close();
        }
    }
}
