package bleconnection;

import blecore.BleContext;

/** Tells the scan listener that the scan started, or that it could not. */
public final class ScanStartTask implements Runnable {
    private final ScanSession session;
    private final boolean started;

    public ScanStartTask(ScanSession session, boolean started) {
        this.session = session;
        this.started = started;
    }

    @Override
    public void run() {
        ScanListener listener = BleContext.scanListener;
        if (listener != null) {
            // The listener is read when the task runs, not when it is created.
            listener.onScanStarted(started);
        }
    }
}
