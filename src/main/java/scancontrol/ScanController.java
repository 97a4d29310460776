package scancontrol;

import android.os.Handler;
import android.os.Looper;

import basics.LazyValue;
import bleconnection.ScanSession;
import tasks.TaskScope;

/** Runs a scan session's jobs on its timeoutHandler, creating that handler at first use. */
public final class ScanController {
    public final ScanSession session;
    public final LazyValue<TaskScope> scopeLazy = new LazyValue<>(() -> new TaskScope(this::post));

    public ScanController(ScanSession session) {
        this.session = session;
    }

    private void post(Runnable job) {
        if (session.timeoutHandler == null) {
            session.timeoutHandler = new Handler(Looper.getMainLooper());
        }
        session.timeoutHandler.post(job);
    }
}
