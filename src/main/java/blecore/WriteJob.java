/*
 * Performs one characteristic write on whatever thread runs the job. It parses the UUID strings,
 * looks up the service and characteristic on the connection's gatt, sets the value and starts the
 * write. When awaitWrite is set and the write started, it blocks until DeviceConnection's callback
 * counts the latch down or timeoutMillis passes. A missing gatt, service or characteristic is
 * logged instead. then runs in every case.
 */
package blecore;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import bleconnection.DeviceConnection;
import bleconnection.UuidUtil;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Writes data to a characteristic, optionally waiting for the write's acknowledgement, then runs then. */
public final class WriteJob implements Runnable {
    private final DeviceConnection connection;
    private final byte[] data;
    private final String serviceUuid;
    private final String characteristicUuid;
    private final boolean awaitWrite;
    private final long timeoutMillis;
    private final Runnable then;

    public WriteJob(DeviceConnection connection, byte[] data, String serviceUuid, String characteristicUuid,
            boolean awaitWrite, long timeoutMillis, Runnable then) {
        this.connection = connection;
        this.data = data;
        this.serviceUuid = serviceUuid;
        this.characteristicUuid = characteristicUuid;
        this.awaitWrite = awaitWrite;
        this.timeoutMillis = timeoutMillis;
        this.then = then;
    }

    @Override
    public void run() {
        BluetoothGatt gatt = connection.gatt;
        // A null from UuidUtil.parse for a malformed string simply fails the lookup and ends in
        // the log branch.
        BluetoothGattService service = gatt == null ? null : gatt.getService(UuidUtil.parse(serviceUuid));
        BluetoothGattCharacteristic characteristic =
                service == null ? null : service.getCharacteristic(UuidUtil.parse(characteristicUuid));
        if (characteristic == null) {
            Log.w("SampleBle", "no characteristic " + characteristicUuid + " in service " + serviceUuid);
        } else {
            CountDownLatch written = new CountDownLatch(1);
            // The latch is published before writeCharacteristic, so an acknowledgement that
            // arrives at once still finds it.
            connection.pendingWrite = written;
            characteristic.setValue(data);
            if (gatt.writeCharacteristic(characteristic) && awaitWrite) {
                try {
                    // The await's boolean is ignored, so a timeout and an acknowledgement both go
                    // on to then.
                    written.await(timeoutMillis, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so code running after this job can still see it.
                    Thread.currentThread().interrupt();
                }
            }
        }
        if (then != null) {
            then.run();
        }
    }
}
