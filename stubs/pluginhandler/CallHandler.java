// Stand-in for the host's method channel handler type.
package pluginhandler;

import plugincall.PluginCall;
import pluginresult.ResultCallback;

public interface CallHandler {
    void onMethodCall(PluginCall call, ResultCallback result);
}
