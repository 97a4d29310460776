// Stand-in for the runtime's dispatchers: background runs jobs on daemon threads.
package tasks;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public final class TaskDispatchers {
    public static final Executor background = Executors.newCachedThreadPool(job -> {
        Thread thread = new Thread(job, "background");
        thread.setDaemon(true);
        return thread;
    });

    private TaskDispatchers() {
    }
}
