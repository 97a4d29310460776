package bleconnection;

import android.os.Handler;
import android.os.Looper;

import kotlin.Lazy;
import kotlin.LazyKt;
import blecore.BleContext;
import java.util.HashSet;
import java.util.Set;
import scancontrol.ScanController;
import scantask.ScanTask;

/** What the current device scan keeps: its filters, timeout, handlers and the devices reported. */
public final class ScanSession {
    public String[] nameFilters = new String[0];
    public long timeoutMillis;
    /** Addresses of the devices already reported in this scan. */
    public final Set<String> discovered = new HashSet<>();
    /**
     * ScanState.stop removes the timeout task from this main-looper handler.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /** Created by the scan controller when it first runs a job. */
    public Handler timeoutHandler;
    /**
     * Built on first use and then kept for the life of this session.
     */
    public final Lazy<ScanController> scanControllerLazy = LazyKt.lazy(() -> new ScanController(this));

    public void start(String[] nameFilters, long timeoutMillis) {
        this.nameFilters = nameFilters;
        this.timeoutMillis = timeoutMillis;
        // ScanState.stop sets this back to null when the scan ends.
        BleContext.scanTask = new ScanTask(this);
    }
}
