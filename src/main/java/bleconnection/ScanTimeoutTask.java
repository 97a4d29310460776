package bleconnection;

/** Ends a scan at its timeout, as stopDeviceScan does. */
public final class ScanTimeoutTask implements Runnable {
    /**
     * One shared instance, so removeCallbacks can find and cancel it.
     */
    public static final ScanTimeoutTask INSTANCE = new ScanTimeoutTask();

    private ScanTimeoutTask() {
    }

    @Override
    public void run() {
        ScanState.stop();
    }
}
