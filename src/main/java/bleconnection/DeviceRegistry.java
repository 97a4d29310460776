package bleconnection;

import basics.LazyValue;
import java.util.HashMap;

/** The connections by device address. */
public final class DeviceRegistry {
    public final LazyValue<HashMap<String, DeviceConnection>> devicesLazy = new LazyValue<>(HashMap::new);

    public HashMap<String, DeviceConnection> getDevices() {
        return devicesLazy.get();
    }

    public DeviceConnection find(String id) {
        return getDevices().get(id);
    }
}
