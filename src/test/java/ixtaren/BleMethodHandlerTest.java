/*
 * Checks BleMethodHandler's replies and listener events call by call under Robolectric, using
 * BleChannelExample's helpers to act as host and remote device. Each test starts with the adapter
 * on, the default scan config, an empty registry and no default UUIDs, and ends by stopping any
 * scan. All of that state lives in static fields that would otherwise carry over from one test to
 * the next. events keeps the listener callbacks in order, so the tests can assert exact sequences.
 */
package ixtaren;

import static ixtaren.BleChannelExample.ADDRESS;
import static ixtaren.BleChannelExample.CHARACTERISTIC;
import static ixtaren.BleChannelExample.NOT_IMPLEMENTED;
import static ixtaren.BleChannelExample.SERVICE;
import static ixtaren.BleChannelExample.acceptConnection;
import static ixtaren.BleChannelExample.advertise;
import static ixtaren.BleChannelExample.awaitWrite;
import static ixtaren.BleChannelExample.call;
import static ixtaren.BleChannelExample.hostSetUp;
import static ixtaren.BleChannelExample.remoteService;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Looper;

import blecore.BleContext;
import bledevice.ScanConfig;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

@RunWith(RobolectricTestRunner.class)
public class BleMethodHandlerTest {
    /**
     * A second service UUID that remoteService does not offer, used for filter misses and
     * unknown-service lookups.
     */
    private static final String OTHER = "0000180f-0000-1000-8000-00805f9b34fb";
    /**
     * Filled by the listener that hostSetUp installs, one line per callback, in the order they
     * arrive.
     */
    private final List<String> events = new ArrayList<>();
    private BluetoothAdapter adapter;

    /** The adapter has a connected profile, which Robolectric's own shadow never reports. */
    @Implements(BluetoothAdapter.class)
    public static class ConnectedAdapterShadow extends ShadowBluetoothAdapter {
        @Implementation
        protected int getConnectionState() {
            // Only the sysConnectedDevices test installs this shadow, through its @Config; the
            // other tests keep Robolectric's default one.
            return BluetoothAdapter.STATE_CONNECTED;
        }
    }

    @Before
    public void setUp() {
        // Comes before every other call, because it sets the context that BleContext.getAdapter
        // reads.
        adapter = hostSetUp(events::add);
        call("enableBle", null);
        // An empty map restores the default config: no service UUIDs, no name filters and a 10000
        // ms timeout.
        call("setScanConfig", Map.of());
        // Cleared directly because the registry is static and an earlier test may have left
        // connections in it.
        BleContext.getRegistry().getDevices().clear();
        BleContext.defaultServiceUuid = null;
        BleContext.defaultCharacteristicUuid = null;
    }

    @After
    public void tearDown() {
        // Stopping is harmless when no scan runs, because ScanState.stop returns early unless the
        // state is 2.
        call("stopDeviceScan", null);
    }

    @Test
    public void adapterGoesOffAndOn() {
        assertNull(call("disableBle", null));
        assertEquals(false, call("isBleOpen", null));
        assertNull(call("enableBle", null));
        assertEquals(true, call("isBleOpen", null));
    }

    @Test
    public void setScanConfigReplacesTheConfigAndKeepsItOnAMalformedUuid() {
        call("setScanConfig", Map.of("serviceUUID", List.of(SERVICE), "nameFilter", List.of("A.*"), "timeoutMillis", 500));
        ScanConfig config = BleContext.scanConfig;
        assertArrayEquals(new UUID[] {UUID.fromString(SERVICE)}, config.serviceUuids);
        assertArrayEquals(new String[] {"A.*"}, config.nameFilters);
        assertEquals(500L, config.timeoutMillis);
        // A map that sets neither flag leaves both discoverClassic and autoConnect false.
        assertFalse(config.discoverClassic || config.autoConnect);

        // A malformed UUID throws out of the call, and the earlier config object stays in place
        // unchanged.
        assertThrows(IllegalArgumentException.class, () -> call("setScanConfig", Map.of("serviceUUID", List.of("bad"))));
        assertSame(config, BleContext.scanConfig);

        call("setScanConfig", Map.of());
        assertNull(BleContext.scanConfig.serviceUuids);
        assertEquals(0, BleContext.scanConfig.nameFilters.length);
        assertEquals(10000L, BleContext.scanConfig.timeoutMillis);
    }

    @Test
    @Config(shadows = ConnectedAdapterShadow.class)
    public void sysConnectedDevicesListsConnectedBondedDevicesByWholeName() {
        // Three bonded devices are set up; only the first two are connected, and the second has no
        // name.
        BluetoothDevice named = bonded("00:00:00:00:00:01", "Sensor-1", true);
        BluetoothDevice unnamed = bonded("00:00:00:00:00:02", null, true);
        shadowOf(adapter).setBondedDevices(Set.of(named, unnamed, bonded("00:00:00:00:00:03", "Sensor-3", false)));

        // The unnamed device is listed with "" as its name and the unconnected Sensor-3 is left
        // out; the order is not fixed, so the lists are compared as sets.
        assertEquals(Set.of(device("00:00:00:00:00:01", "Sensor-1"), device("00:00:00:00:00:02", "")),
                new HashSet<>((List<?>) call("sysConnectedDevices", null)));
        // Filters must match the whole name: Sensor-\d matches "Sensor-1", and the unnamed device
        // drops out once any filter is given.
        assertEquals(List.of(device("00:00:00:00:00:01", "Sensor-1")),
                call("sysConnectedDevices", Map.of("nameFilter", List.of("Sensor-\\d"))));
        // "Sensor" matches no whole name, so the reply is an empty list, not null.
        assertEquals(List.of(), call("sysConnectedDevices", Map.of("nameFilter", List.of("Sensor"))));
    }

    private BluetoothDevice bonded(String address, String name, boolean connected) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setConnected(connected);
        return device;
    }

    private static Map<String, Object> device(String address, String name) {
        // These entries carry rssi 0, since they come from the bonded list and not from a scan.
        return Map.of("address", address, "name", name, "rssi", 0);
    }

    @Test
    public void unknownOrMissingMethodIsNotImplemented() {
        assertEquals(NOT_IMPLEMENTED, call("noSuchMethod", null));
        // A null method name also gets notImplemented rather than an error.
        assertEquals(NOT_IMPLEMENTED, call(null, null));
    }

    @Test
    public void scanStartsReportsDevicesAndStops() {
        assertNull(call("startDeviceScan", null));
        assertEquals(true, call("isScanning", null));
        advertise(adapter, ADDRESS, "Heart Rate", SERVICE, -60);
        assertNull(call("stopDeviceScan", null));
        assertEquals(false, call("isScanning", null));
        // Stopping unregisters the scan callback from the scanner.
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        // A second stop raises no second "scan stopped" event, because nothing is running.
        assertNull(call("stopDeviceScan", null));
        assertEquals(List.of("scan started: true", "found " + ADDRESS + " rssi -60", "scan stopped"), events);
    }

    @Test
    public void startDeviceScanStartsNothingWithTheAdapterOffOrAScanRunning() {
        // With the adapter off, startDeviceScan starts nothing and raises no event.
        call("disableBle", null);
        call("startDeviceScan", null);
        assertEquals(false, call("isScanning", null));
        call("enableBle", null);
        call("startDeviceScan", null);
        // A start while a scan runs adds nothing: there is still one active scan and one "scan
        // started" event.
        call("startDeviceScan", null);
        assertEquals(1, shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().size());
        assertEquals(List.of("scan started: true"), events);
    }

    @Test
    public void scanReportsEachDeviceOfTheServiceAndWholeNameOncePerScan() {
        // Both filters apply at once: the service must be advertised and the name must fully match
        // Heart.*.
        call("setScanConfig", Map.of("serviceUUID", List.of(SERVICE), "nameFilter", List.of("Heart.*")));
        call("startDeviceScan", null);
        advertise(adapter, ADDRESS, "Heart Rate", SERVICE, -60);
        // The same address seen again at -50 is not reported a second time.
        advertise(adapter, ADDRESS, "Heart Rate", SERVICE, -50);
        // The wrong service is rejected even though the name matches, and "My Heart" fails the
        // whole-name match.
        advertise(adapter, "00:00:00:00:00:02", "Heart Rate", OTHER, -60);
        advertise(adapter, "00:00:00:00:00:03", "My Heart", SERVICE, -60);
        call("stopDeviceScan", null);
        // A new scan reports the same device again, this time with the new rssi of -40.
        call("startDeviceScan", null);
        advertise(adapter, ADDRESS, "Heart Rate", SERVICE, -40);
        assertEquals(List.of("scan started: true", "found " + ADDRESS + " rssi -60", "scan stopped",
                "scan started: true", "found " + ADDRESS + " rssi -40"), events);
    }

    @Test
    public void scanStopsAtItsOwnTimeoutAndNeverAtZero() {
        // Trace: the first scan is stopped by hand at 600 ms and the second starts then. At 1200
        // ms it is still running, so the first timeout was cancelled by ScanState.stop. By 1600
        // ms, 1000 ms after its own start, it has ended.
        call("setScanConfig", Map.of("timeoutMillis", 1000));
        call("startDeviceScan", null);
        idleFor(600);
        call("stopDeviceScan", null);
        call("startDeviceScan", null);
        idleFor(600);
        assertEquals(true, call("isScanning", null));
        idleFor(400);
        assertEquals(false, call("isScanning", null));
        assertEquals("scan stopped", events.get(events.size() - 1));

        // A timeout of 0 schedules no stop: the scan is still running an hour of simulated time
        // later.
        call("setScanConfig", Map.of("timeoutMillis", 0));
        call("startDeviceScan", null);
        idleFor(3_600_000);
        assertEquals(true, call("isScanning", null));
    }

    private static void idleFor(long millis) {
        // Advances the main looper's clock by millis and runs each delayed task that falls due,
        // such as a scan timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void connectRegistersTheLinkAndReportsItsOutcome() {
        call("disableBle", null);
        // With the adapter off, connect replies false and nothing is registered.
        assertEquals(false, call("connect", Map.of("deviceId", ADDRESS)));
        assertEquals(false, call("isConnected", ADDRESS));
        call("enableBle", null);
        assertEquals(true, call("connect", Map.of("deviceId", ADDRESS)));
        // isConnected is already true before the remote side accepts, so it reflects the registry
        // entry and not the link state.
        assertEquals(true, call("isConnected", ADDRESS));
        acceptConnection(ADDRESS, remoteService());
        assertEquals(true, call("connect", Map.of("deviceId", ADDRESS)));
        // The reconnect reuses the registered handle through gatt.connect(), so the device still
        // has only one BluetoothGatt.
        assertEquals(1, shadowOf(adapter.getRemoteDevice(ADDRESS)).getBluetoothGatts().size());
        assertEquals(List.of("error " + ADDRESS, "connected " + ADDRESS, "connected " + ADDRESS), events);
        // A call without a deviceId replies false.
        assertEquals(false, call("connect", Map.of()));
    }

    @Test
    public void disconnectClosesAndUnregistersTheLink() {
        call("connect", Map.of("deviceId", ADDRESS));
        BluetoothGatt gatt = acceptConnection(ADDRESS, remoteService());
        assertEquals(true, call("disconnect", ADDRESS));
        assertEquals(false, call("isConnected", ADDRESS));
        assertTrue(shadowOf(gatt).isClosed());
        // An unknown address still replies true, since BleContext.disconnect changes nothing for a
        // device it does not know.
        assertEquals(true, call("disconnect", "00:00:00:00:00:09"));
        // A null address replies false for both disconnect and isConnected.
        assertEquals(false, call("disconnect", null));
        assertEquals(false, call("isConnected", null));
        assertEquals(List.of("connected " + ADDRESS, "disconnected " + ADDRESS), events);
    }

    @Test
    public void aLostLinkLeavesTheRegistryAndAFailedOneIsAnError() {
        call("connect", Map.of("deviceId", ADDRESS));
        BluetoothGatt gatt = acceptConnection(ADDRESS, remoteService());
        // The remote side drops the link; DeviceConnection's callback removes the registry entry
        // and closes the gatt.
        shadowOf(gatt).notifyDisconnection(ADDRESS);
        assertEquals(false, call("isConnected", ADDRESS));
        assertTrue(shadowOf(gatt).isClosed());
        String failing = "00:00:00:00:00:07";
        call("connect", Map.of("deviceId", failing));
        // GATT_FAILURE takes the error branch whatever the new state is, so only an "error" event
        // follows and no "disconnected".
        shadowOf(adapter.getRemoteDevice(failing)).simulateGattConnectionChange(BluetoothGatt.GATT_FAILURE,
                BluetoothProfile.STATE_DISCONNECTED);
        assertEquals(List.of("connected " + ADDRESS, "disconnected " + ADDRESS, "error " + failing), events);
    }

    @Test
    public void notifyEnablesNotificationAndWritesTheDescriptors() {
        BluetoothGattService service = remoteService();
        BluetoothGattCharacteristic characteristic = service.getCharacteristics().get(0);
        call("connect", Map.of("deviceId", ADDRESS));
        acceptConnection(ADDRESS, service);
        Map<String, String> ids = Map.of("deviceId", ADDRESS, "serviceUUID", SERVICE, "characteristicUUID", CHARACTERISTIC);
        assertEquals(true, call("notify", ids));
        // notify stores the enable value in the characteristic's descriptor and switches the
        // characteristic to writes without response.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, characteristic.getDescriptors().get(0).getValue());
        assertEquals(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE, characteristic.getWriteType());
        // A missing or unknown device makes notify reply false.
        assertEquals(false, call("notify", Map.of()));
        assertEquals(false, call("notify", Map.of("deviceId", "00:00:00:00:00:09")));
    }

    @Test
    public void writeSendsTheBytesToTheDefaultCharacteristic() throws InterruptedException {
        call("connect", Map.of("deviceId", ADDRESS));
        BluetoothGatt gatt = acceptConnection(ADDRESS, remoteService());
        // These defaults are used because the write call names no UUIDs.
        BleContext.defaultServiceUuid = SERVICE;
        BleContext.defaultCharacteristicUuid = CHARACTERISTIC;
        assertEquals(true, call("write", Map.of("deviceId", ADDRESS, "data", new byte[] {1, 2, 3})));
        // Passing null as the earlier array lets any stored write end the wait.
        assertArrayEquals(new byte[] {1, 2, 3}, awaitWrite(gatt, null));
        // A write with no device, or with empty data, replies false.
        assertEquals(false, call("write", Map.of("data", new byte[] {1})));
        assertEquals(false, call("write", Map.of("deviceId", ADDRESS, "data", new byte[0])));
    }

    @Test
    public void serviceQueriesGiveTheDiscoveredServicesAndNullWhenUnknown() {
        call("connect", Map.of("deviceId", ADDRESS));
        acceptConnection(ADDRESS, remoteService());
        // 0x18 is the NOTIFY and WRITE flags that remoteService gives its characteristic.
        List<Map<String, Object>> characteristics = List.of(Map.of("uuid", CHARACTERISTIC, "properties", 0x18));
        Map<String, Object> service = Map.of("deviceId", ADDRESS, "uuid", SERVICE, "characteristics", characteristics);
        assertEquals(List.of(SERVICE), call("getServiceUUIDs", Map.of("deviceId", ADDRESS)));
        assertEquals(List.of(service), call("allServicesAndCharacteristics", Map.of("deviceId", ADDRESS)));
        assertEquals(service, call("characteristicsForService", Map.of("deviceId", ADDRESS, "serviceUUID", SERVICE)));
        // A service the device does not offer gives null, while a malformed UUID throws.
        assertNull(call("characteristicsForService", Map.of("deviceId", ADDRESS, "serviceUUID", OTHER)));
        assertThrows(IllegalArgumentException.class,
                () -> call("characteristicsForService", Map.of("deviceId", ADDRESS, "serviceUUID", "bad")));
        // For each query, a missing or unknown device gives a null reply.
        for (String method : List.of("getServiceUUIDs", "allServicesAndCharacteristics", "characteristicsForService")) {
            assertNull(call(method, Map.of()));
            assertNull(call(method, Map.of("deviceId", "00:00:00:00:00:09", "serviceUUID", SERVICE)));
        }
    }
}
