// Stand-in for the runtime's failed result, holding what was thrown.
package basics;

public final class Failure {
    public final Throwable exception;

    public Failure(Throwable exception) {
        this.exception = exception;
    }
}
