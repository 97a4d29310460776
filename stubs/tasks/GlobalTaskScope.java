// Stand-in for the runtime's global scope, alive for the app's whole life, on background threads.
package tasks;

public final class GlobalTaskScope {
    public static final TaskScope INSTANCE = new TaskScope(TaskDispatchers.background);

    private GlobalTaskScope() {
    }
}
