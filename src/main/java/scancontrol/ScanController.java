package scancontrol;

import android.os.Handler;
import android.os.Looper;

import kotlin.Lazy;
import kotlin.LazyKt;
import bleconnection.ScanSession;
import tasks.TaskScope;

/** Runs a scan session's jobs on its timeoutHandler, creating that handler at first use. */
public final class ScanController {
    public final ScanSession session;
    /**
     * The scope posts every job through post below.
     */
    public final Lazy<TaskScope> scopeLazy = LazyKt.lazy(() -> new TaskScope(this::post));

    public ScanController(ScanSession session) {
        this.session = session;
    }

    private void post(Runnable job) {
        // Made at the first post and kept afterwards; every job runs on the main looper.
        if (session.timeoutHandler == null) {
            session.timeoutHandler = new Handler(Looper.getMainLooper());
        }
        session.timeoutHandler.post(job);
    }
}
