/*
 * Turns a GATT characteristic into a two-entry map of its UUID string and its property bit flags,
 * the shape the service query replies carry.
 */
package mapping;

import android.bluetooth.BluetoothGattCharacteristic;
import kotlin.Pair;
import kotlin.collections.MapsKt;
import java.util.Map;

public final class CharacteristicMapper {
    private CharacteristicMapper() {
    }

    public static Map<Object, Object> toMap(BluetoothGattCharacteristic characteristic) {
        return MapsKt.mapOf(new Pair("uuid", characteristic.getUuid().toString()),
                new Pair("properties", characteristic.getProperties()));
    }
}
