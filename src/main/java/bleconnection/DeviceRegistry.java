/*
 * Maps device addresses to their connections in a HashMap built on first use;
 * BleContext.disconnect and DeviceConnection lock the registry while removing.
 */
package bleconnection;

import kotlin.Lazy;
import kotlin.LazyKt;
import java.util.HashMap;

/** The connections by device address. */
public final class DeviceRegistry {
    public final Lazy<HashMap<String, DeviceConnection>> devicesLazy = LazyKt.lazy(HashMap::new);

    public HashMap<String, DeviceConnection> getDevices() {
        return devicesLazy.getValue();
    }

    public DeviceConnection find(String id) {
        return getDevices().get(id);
    }
}
