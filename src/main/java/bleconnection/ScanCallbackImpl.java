/*
 * Receives BLE scan results, single or batched, and runs each through two filters: the advertised
 * service UUIDs against serviceUuids, then the device name against the session's regexes. A device
 * that passes both is reported to BleContext.scanListener only when its address is first added to
 * the session's discovered set. Repeat sightings in the same scan are dropped, and the rssi
 * reported is the one from that first sighting.
 */
package bleconnection;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.ParcelUuid;

import blecore.BleContext;
import bledevice.BluetoothDeviceWrapper;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/** Filters scan results and reports each new device of the scan to the scan listener. */
public final class ScanCallbackImpl extends ScanCallback {
    /** Only devices advertising one of these are reported; null or empty: no filter. */
    public UUID[] serviceUuids;

    @Override
    public void onScanResult(int callbackType, ScanResult result) {
        report(result);
    }

    @Override
    public void onBatchScanResults(List<ScanResult> results) {
        for (ScanResult result : results) {
            report(result);
        }
    }

    private void report(ScanResult result) {
        BluetoothDevice device = result.getDevice();
        ScanSession session = ScanState.session;
        // The service check runs first and short-circuits, so a result without a wanted service is
        // never name-matched or recorded as discovered.
        if (!advertisesService(result.getScanRecord()) || !nameMatches(device.getName(), session.nameFilters)) {
            return;
        }
        boolean isNew;
        synchronized (session.discovered) {
            // add returns false for an address already in the set; for example, a second
            // advertisement at -50 after one at -60 reports nothing.
            isNew = session.discovered.add(device.getAddress());
        }
        ScanListener listener = BleContext.scanListener;
        if (isNew && listener != null) {
            listener.onDeviceFound(new BluetoothDeviceWrapper(device), result.getRssi());
        }
    }

    private boolean advertisesService(ScanRecord record) {
        if (serviceUuids == null || serviceUuids.length == 0) {
            return true;
        }
        // With a filter set, a result that has no scan record or no service list fails.
        List<ParcelUuid> advertised = record == null ? null : record.getServiceUuids();
        if (advertised != null) {
            List<UUID> wanted = Arrays.asList(serviceUuids);
            for (ParcelUuid uuid : advertised) {
                if (wanted.contains(uuid.getUuid())) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Whole-name regex match against any filter; no filters: every name, a null name: none. */
    private static boolean nameMatches(String name, String[] nameFilters) {
        if (nameFilters.length == 0) {
            return true;
        }
        for (String filter : nameFilters) {
            // matches needs the whole name to fit, so "My Heart" fails against "Heart.*".
            if (name != null && name.matches(filter)) {
                return true;
            }
        }
        return false;
    }
}
