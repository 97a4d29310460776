/*
 * Wraps a platform BluetoothDevice; its address is the key DeviceRegistry and
 * BleContext.disconnect use.
 */
package bledevice;

import android.bluetooth.BluetoothDevice;

public final class BluetoothDeviceWrapper {
    public final BluetoothDevice device;

    public BluetoothDeviceWrapper(BluetoothDevice device) {
        this.device = device;
    }

    public String getAddress() {
        return device.getAddress();
    }
}
