// Stand-in for the runtime's task scope: jobs launched in it run on its own executor.
package tasks;

import java.util.concurrent.Executor;

public class TaskScope {
    public final Executor executor;

    public TaskScope(Executor executor) {
        this.executor = executor;
    }
}
