package bleconnection;

import android.bluetooth.le.BluetoothLeScanner;

import kotlin.Lazy;
import kotlin.LazyKt;
import blecore.BleContext;

/** The one device scan's state; INSTANCE is its lock. */
public final class ScanState {
    public static final ScanState INSTANCE = new ScanState();
    /** 1: idle, 2: scanning. */
    public static int state = 1;
    public static final ScanSession session = new ScanSession();
    public static final Lazy<ScanCallbackImpl> callback = LazyKt.lazy(ScanCallbackImpl::new);

    private ScanState() {
    }

    /** Stops the running scan and tells the scan listener; does nothing when no scan runs. */
    public static void stop() {
        // Checks and changes of state happen under INSTANCE, so a second stop finds state 1 and
        // returns.
        synchronized (INSTANCE) {
            if (state != 2) {
                return;
            }
            BluetoothLeScanner scanner = BleContext.getAdapter().getBluetoothLeScanner();
            // The scanner is null while the adapter is off.
            if (scanner != null) {
                scanner.stopScan(callback.getValue());
            }
            if (BleContext.scanConfig.discoverClassic) {
                BleContext.getAdapter().cancelDiscovery();
            }
            // Drops a pending timeout so it cannot end a later scan.
            session.handler.removeCallbacks(ScanTimeoutTask.INSTANCE);
            state = 1;
            BleContext.scanTask = null;
        }
        // The listener is called after the lock is released.
        ScanListener listener = BleContext.scanListener;
        if (listener != null) {
            listener.onScanStopped();
        }
    }
}
