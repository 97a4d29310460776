package bleconnection;

import bledevice.BluetoothDeviceWrapper;
import bledevice.ConnectError;

/** Hears the outcome of connections; the host sets it on BleContext.connectListener. */
public interface ConnectListener {
    void onConnected(BluetoothDeviceWrapper device);

    void onDisconnected(BluetoothDeviceWrapper device);

    /**
     * Called for a connection-state change whose status is not GATT_SUCCESS.
     */
    void onError(BluetoothDeviceWrapper device, ConnectError error);
}
