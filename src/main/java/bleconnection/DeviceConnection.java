/*
 * Keeps one remote device's GATT handle and the callback the platform drives for it. connect opens
 * the link once through connectGatt and reuses that handle afterwards. The callback reports to
 * BleContext.connectListener, starts service discovery on a successful connect, and on disconnect
 * unregisters and closes the link. Write acknowledgements release whatever latch a waiting write
 * left in pendingWrite.
 */
package bleconnection;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;

import blecore.BleContext;
import bledevice.BluetoothDeviceWrapper;
import bledevice.ConnectError;
import java.util.concurrent.CountDownLatch;

/** One device's GATT link. */
public final class DeviceConnection {
    public final BluetoothDeviceWrapper device;
    /**
     * Null until the first connect; later connects reuse it, so a device keeps a single
     * BluetoothGatt.
     */
    public BluetoothGatt gatt;
    /** Counted down by the next onCharacteristicWrite; set by a write that waits for it. */
    public volatile CountDownLatch pendingWrite;

    private final BluetoothGattCallback callback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            ConnectListener listener = BleContext.connectListener;
            // A non-success status goes only to onError, whatever newState says.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                if (listener != null) {
                    listener.onError(device, new ConnectError());
                }
            } else if (newState == BluetoothProfile.STATE_CONNECTED) {
                gatt.discoverServices();
                if (listener != null) {
                    listener.onConnected(device);
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                DeviceRegistry registry = BleContext.getRegistry();
                synchronized (registry) {
                    // The two-argument remove drops the entry only while it still maps to this
                    // connection, so a newer connection under the same address is kept.
                    registry.getDevices().remove(device.getAddress(), DeviceConnection.this);
                }
                gatt.close();
                if (listener != null) {
                    listener.onDisconnected(device);
                }
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Read once into a local, since a new write may replace the volatile field between the
            // check and the countDown.
            CountDownLatch latch = pendingWrite;
            if (latch != null) {
                latch.countDown();
            }
        }
    };

    public DeviceConnection(BluetoothDeviceWrapper device) {
        this.device = device;
    }

    /** Opens the GATT link over transport, or reconnects the one already opened. Returns the gatt, or null. */
    public BluetoothGatt connect(BluetoothDeviceWrapper wrapper, boolean autoConnect, int transport) {
        if (gatt != null) {
            // A false from gatt.connect() returns null but keeps the handle for the next try.
            return gatt.connect() ? gatt : null;
        }
        gatt = wrapper.device.connectGatt(BleContext.context, autoConnect, callback, transport);
        return gatt;
    }
}
