// Stand-in for the runtime's map builder: a map of the entries in their order.
package collectionutil;

import basics.MapEntry;
import java.util.LinkedHashMap;
import java.util.Map;

public final class MapBuilder {
    private MapBuilder() {
    }

    public static Map<Object, Object> of(MapEntry... entries) {
        Map<Object, Object> map = new LinkedHashMap<>();
        for (MapEntry entry : entries) {
            map.put(entry.key, entry.value);
        }
        return map;
    }
}
