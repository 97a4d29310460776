package scancontrol;

import bleconnection.ScanState;

/** Stops the running scan through ScanState.stop(), then runs then. */
public final class ScanStopJob implements Runnable {
    public final ScanController controller;
    // restart: whether a new scan follows this stop; startDeviceScan passes false, so none does.
    public final boolean restart;
    private final Runnable then;

    public ScanStopJob(ScanController controller, boolean restart, Runnable then) {
        this.controller = controller;
        this.restart = restart;
        this.then = then;
    }

    @Override
    public void run() {
        // then runs even when no scan was running, because stop just returns in that case.
        ScanState.stop();
        if (then != null) {
            then.run();
        }
    }
}
