// Stand-in for the runtime's result helpers.
package results;

import basics.Failure;

public final class ResultUtil {
    private ResultUtil() {
    }

    public static Failure failure(Throwable exception) {
        return new Failure(exception);
    }
}
