package mapping;

import android.bluetooth.BluetoothGattCharacteristic;
import basics.MapEntry;
import collectionutil.MapBuilder;
import java.util.Map;

public final class CharacteristicMapper {
    private CharacteristicMapper() {
    }

    public static Map<Object, Object> toMap(BluetoothGattCharacteristic characteristic) {
        return MapBuilder.of(new MapEntry("uuid", characteristic.getUuid().toString()),
                new MapEntry("properties", characteristic.getProperties()));
    }
}
