package bleconnection;

import bledevice.BluetoothDeviceWrapper;

/** Hears of device scans; the host sets it on BleContext.scanListener. */
public interface ScanListener {
    /**
     * started is false when the scan could not be started.
     */
    void onScanStarted(boolean started);

    void onDeviceFound(BluetoothDeviceWrapper device, int rssi);

    void onScanStopped();
}
