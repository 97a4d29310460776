// Stand-in for the runtime's task launcher, handed on to java.util.concurrent executors.
package tasks;

import java.util.concurrent.Executor;

/**
 * The runtime's launch returns a cancellable job; this launch returns nothing.
 */
public final class CoroutineLauncher {
    private CoroutineLauncher() {
    }

    /**
     * Runs job on dispatcher. Bits of defaults mark the arguments that take their defaults:
     * 1 the dispatcher (then the scope's own executor), 2 the start (at once, the only start).
     */
    public static void launch(TaskScope scope, Executor dispatcher, Runnable job, int defaults) {
        ((defaults & 1) != 0 ? scope.executor : dispatcher).execute(job);
    }
}
