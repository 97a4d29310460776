// Stand-in for the host's method channel call: a method name and its arguments.
package plugincall;

import java.util.Map;

public final class PluginCall {
    public final String method;
    public final Object arguments;

    public PluginCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    /** The value under key when the arguments are a map, else null. */
    public Object argument(String key) {
        // Non-map arguments give null here, where the host's call throws.
        return arguments instanceof Map ? ((Map<?, ?>) arguments).get(key) : null;
    }
}
