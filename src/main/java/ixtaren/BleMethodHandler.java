/*
 * Dispatches plugin method calls by name to Bluetooth adapter, scan, connection and GATT
 * operations, and each branch ends by answering through the result callback and returning. The
 * handler keeps no state of its own. All shared state lives in static fields of BleContext
 * (adapter, scan configuration, device registry, default UUIDs, write timeout) and ScanState (scan
 * state, session, scan callback). setScanConfig stores the configuration that startDeviceScan and
 * connect later read. connect registers a DeviceConnection under the device address, and
 * isConnected, notify, write and the service queries look it up by that address. Scans and writes
 * are handed to handlers or coroutines, so replies report acceptance and not completion.
 */
package ixtaren;

import scancontrol.ScanStopJob;
import scancontrol.ScanController;

import blecore.BleContext;
import blecore.WriteJob;

import bleconnection.ConnectListener;
import bleconnection.DeviceConnection;
import bleconnection.DeviceRegistry;
import bleconnection.ScanSession;
import bleconnection.ScanStartTask;
import bleconnection.ScanState;
import bleconnection.ScanTimeoutTask;
import bleconnection.UuidUtil;

import pluginresult.ResultCallback;

import tasks.CoroutineLauncher;
import tasks.GlobalTaskScope;
import tasks.TaskDispatchers;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.Context;
import android.os.Looper;
import android.util.Log;

import plugincall.PluginCall;

import pluginhandler.CallHandler;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import kotlin.Pair;
import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;

import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;
import kotlin.collections.MapsKt;

import scantask.ScanTask;

import mapping.CharacteristicMapper;

import kotlin.text.Regex;

import bledevice.BluetoothDeviceWrapper;
import bledevice.ConnectError;
import bledevice.ScanConfig;

/**
 * Stateless between calls. Several calls may share this instance, and the registry and scan state
 * are guarded by their own locks below rather than by this object.
 */
public final class BleMethodHandler implements CallHandler {
    @Override
    public final void onMethodCall(PluginCall call, ResultCallback result) {
        String method = call.method;
        // Switching on a null String throws NullPointerException, so a missing method name is
        // answered here as unimplemented first.
        if (method == null) {
            result.notImplemented();
            return;
        }
        // Shared result flag for isScanning, isConnected and notify. It starts false so that every
        // path that fails to set it replies false.
        boolean outcome = false;
        switch (method) {
            case "disableBle": {
                Context context = BleContext.context;
                BluetoothAdapter adapter = BleContext.getAdapter();
                // disable is requested only when the adapter is on. The reply is null in every
                // case and does not wait for the adapter to change state.
                if (adapter.isEnabled()) {
                    BleContext.getAdapter().disable();
                }
                result.success(null);
                return;
            }
            case "enableBle": {
                Context context = BleContext.context;
                // enable is called even when the adapter is already on, and its boolean return
                // value is not passed back; the caller always gets null.
                BleContext.getAdapter().enable();
                result.success(null);
                return;
            }
            case "isBleOpen": {
                Context context = BleContext.context;
                BluetoothAdapter adapter = BleContext.getAdapter();
                // Reports the adapter's state at the moment of the call, so a change requested by
                // enableBle may not show yet.
                result.success(adapter.isEnabled());
                return;
            }
            case "setScanConfig": {
                // serviceUUID is expected as a list of strings. UUID.fromString throws
                // IllegalArgumentException on a malformed entry, which leaves this method before
                // any reply is sent.
                List serviceUuidList = (List) call.argument("serviceUUID");
                UUID[] parsed;
                if (serviceUuidList != null) {
                    ArrayList<UUID> uuidList = new ArrayList<>(serviceUuidList.size());
                    for (Object uuidText : serviceUuidList) {
                        uuidList.add(UUID.fromString((String) uuidText));
                    }
                    parsed = uuidList.toArray(new UUID[0]);
                } else {
                    // An absent argument is stored as a null array, which is distinct from an
                    // empty one.
                    parsed = null;
                }
                List nameFilterList = (List) call.argument("nameFilter");
                // An absent nameFilter becomes an empty array, so the stored name filters are
                // never null.
                String[] nameFilters = nameFilterList != null ? (String[]) nameFilterList.toArray(new String[0]) : null;
                if (nameFilters == null) {
                    nameFilters = new String[0];
                }
                Integer timeoutMillisInt = (Integer) call.argument("timeoutMillis");
                // The Integer is widened to long. For example, 5000 gives 5000L, while an absent
                // value stays null and falls back to 10000 below.
                Long timeoutMillis = timeoutMillisInt != null ? (long) timeoutMillisInt.intValue() : null;
                Context context = BleContext.context;
                // The whole configuration is replaced on each call, with no merging. A later call
                // that passes only timeoutMillis therefore drops any serviceUUID or nameFilter set
                // earlier. Fields not passed here, such as autoConnect and discoverClassic, take
                // whatever this constructor gives them.
                BleContext.scanConfig = new ScanConfig(parsed, nameFilters, timeoutMillis != null ? timeoutMillis.longValue() : 10000L, 12);
                result.success(null);
                return;
            }
            case "startDeviceScan": {
                Context context = BleContext.context;
                // The timeout is read from the configuration as it stands now; a setScanConfig
                // that arrives after this point affects only the next scan.
                long timeoutMs = BleContext.scanConfig.timeoutMillis;
                BluetoothAdapter adapter = BleContext.getAdapter();
                // With the adapter off nothing is started, yet the reply is still a plain success
                // with null.
                if (adapter.isEnabled()) {
                    ScanState scanState = ScanState.INSTANCE;
                    // scan state 1: idle, 2: scanning
                    if (ScanState.state != 2) {
                        ScanConfig scanConfig = BleContext.scanConfig;
                        UUID[] uuids = scanConfig.serviceUuids;
                        String[] nameFilters = scanConfig.nameFilters;
                        // The state is tested again under the ScanState lock because it may have
                        // changed since the unlocked check above. Only one thread can move it from
                        // idle to scanning.
                        synchronized (scanState) {
                            // Any state other than idle leads here: a warning is logged, and a
                            // stop of the current ScanTask is requested. This call starts no scan,
                            // so the caller has to call startDeviceScan again after the stop.
                            if (ScanState.state != 1) {
                                Log.w("SampleBle", "scan action already exists, complete the previous scan action first");
                                ScanTask scanTask = BleContext.scanTask;
                                if (scanTask != null) {
                                    ScanController controller = scanTask.owner.scanControllerLazy.getValue();
                                    // The stop runs as a coroutine on the controller's own scope.
                                    // The reply below does not wait for it.
                                    CoroutineLauncher.launch(controller.scopeLazy.getValue(), null, new ScanStopJob(controller, false, null), 3);
                                }
                            } else {
                                ScanSession session = ScanState.session;
                                // The session takes the name filters and timeout from the
                                // configuration before the scanner starts.
                                session.start(nameFilters, timeoutMs);
                                // Devices found and timers queued by an earlier session are
                                // cleared before the scanner starts, so old results are not
                                // reported again, an old timeout cannot stop this scan early and
                                // early results of this scan are kept.
                                session.discovered.clear();
                                session.handler.removeCallbacksAndMessages(null);
                                if (session.timeoutHandler != null) {
                                    session.timeoutHandler.removeCallbacksAndMessages(null);
                                }
                                boolean started = false;
                                // getBluetoothLeScanner returns null while Bluetooth is
                                // unavailable. In that case started stays false, the state returns
                                // to idle, and no timeout is posted.
                                if (BleContext.getAdapter().getBluetoothLeScanner() != null) {
                                    // The service UUIDs are stored on the shared, lazily created
                                    // scan callback before startScan, so the callback holds them
                                    // from the first result onward.
                                    ScanState.callback.getValue().serviceUuids = uuids;
                                    BluetoothLeScanner scanner = BleContext.getAdapter().getBluetoothLeScanner();
                                    // The scanner is fetched and null-checked a second time.
                                    // started is still set to true when the outer check passed.
                                    if (scanner != null) {
                                        scanner.startScan(ScanState.callback.getValue());
                                    }
                                    // Classic Bluetooth discovery runs alongside the LE scan only
                                    // when the configuration asks for it.
                                    if (BleContext.scanConfig.discoverClassic) {
                                        BleContext.getAdapter().startDiscovery();
                                    }
                                    started = true;
                                }
                                // The state becomes scanning (2) only when the scanner was
                                // reached, otherwise idle (1).
                                ScanState.state = started ? 2 : 1;
                                // The automatic stop is posted only when scanning started and the
                                // session timeout is positive. With the default 10000 ms,
                                // ScanTimeoutTask runs on the session handler 10 s later. A
                                // timeout of 0 leaves the scan running until it is stopped.
                                if (started && session.timeoutMillis > 0) {
                                    session.handler.postDelayed(ScanTimeoutTask.INSTANCE, session.timeoutMillis);
                                }
                                // The start outcome, success or not, is delivered through
                                // ScanStartTask on the session handler's thread, not through this
                                // call's reply.
                                session.handler.post(new ScanStartTask(session, started));
                            }
                        }
                    }
                }
                // Every path through startDeviceScan replies null, whether or not a scan began.
                result.success(null);
                return;
            }
            case "stopDeviceScan": {
                Context context = BleContext.context;
                // Stopping is fully delegated to ScanState; the reply does not wait for it.
                ScanState.stop();
                result.success(null);
                return;
            }
            case "isScanning": {
                Context context = BleContext.context;
                // Only state 2 counts as scanning, so idle or any other value reports false.
                if (ScanState.state == 2) {
                    outcome = true;
                }
                result.success(outcome);
                return;
            }
            case "sysConnectedDevices": {
                // Each nameFilter entry is compiled into a Kotlin Regex. An invalid pattern throws
                // PatternSyntaxException before any reply is sent.
                List nameFilter = (List) call.argument("nameFilter");
                List nameFilters;
                if (nameFilter != null) {
                    ArrayList<Regex> filterList = new ArrayList<>(nameFilter.size());
                    nameFilters = filterList;
                    for (String filterText : (List<String>) nameFilter) {
                        filterList.add(new Regex(filterText));
                    }
                } else {
                    nameFilters = EmptyList.INSTANCE;
                }
                // An absent or empty filter list means every connected device is returned
                // unfiltered.
                boolean useDefaultNameFilters = nameFilters.isEmpty();
                Context context = BleContext.context;
                BluetoothAdapter adapter = BleContext.getAdapter();
                ArrayList<BluetoothDevice> devices = new ArrayList<>();
                try {
                    // getConnectionState and isConnected are hidden platform methods reached
                    // through reflection. Any exception, such as a missing method, is printed and
                    // swallowed, and the devices already collected are kept, so the list may be
                    // partial or empty.
                    Method getConnectionState = BluetoothAdapter.class.getDeclaredMethod("getConnectionState", null);
                    getConnectionState.setAccessible(true);
                    if (((Integer) getConnectionState.invoke(adapter, null)).intValue() == BluetoothAdapter.STATE_CONNECTED) {
                        Set<BluetoothDevice> bondedDevices = adapter.getBondedDevices();
                        Method isConnected = BluetoothDevice.class.getDeclaredMethod("isConnected", null);
                        isConnected.setAccessible(true);
                        // Only bonded devices are considered, so a device connected without
                        // bonding is not listed.
                        for (BluetoothDevice bondedDevice : bondedDevices) {
                            if ((Boolean) isConnected.invoke(bondedDevice, null)) {
                                devices.add(bondedDevice);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                List<BluetoothDevice> filteredDevices = new ArrayList<>();
                for (BluetoothDevice device : devices) {
                    if (useDefaultNameFilters) {
                        filteredDevices.add(device);
                    } else if (!nameFilters.isEmpty()) {
                        for (Object element : nameFilters) {
                            Regex filter = (Regex) element;
                            String name = device.getName();
                            // Regex.matches needs the whole name to match. For example, "Dev.*"
                            // matches "Device1" but "Dev" does not. Devices with a null name never
                            // match, and the break adds each device at most once even when several
                            // filters match.
                            if (name != null && filter.matches(name)) {
                                filteredDevices.add(device);
                                break;
                            }
                        }
                    }
                }
                // Each device becomes a map of address, name (empty string when null) and rssi.
                // rssi is fixed at 0 because no signal reading is taken here.
                ArrayList<Object> deviceMaps = new ArrayList<>(filteredDevices.size());
                for (BluetoothDevice device : filteredDevices) {
                    Pair[] entryArr = new Pair[3];
                    String address = device.getAddress();
                    entryArr[0] = new Pair("address", address);
                    String name = device.getName();
                    if (name == null) {
                        name = "";
                    }
                    entryArr[1] = new Pair("name", name);
                    entryArr[2] = new Pair("rssi", 0);
                    deviceMaps.add(MapsKt.mapOf(entryArr));
                }
                result.success(deviceMaps);
                return;
            }
            default:
                switch (method) {
                    case "connect": {
                        // connect reads deviceId from a map argument. getRemoteDevice throws
                        // IllegalArgumentException for a string that is not a valid Bluetooth
                        // address.
                        String deviceKey = (String) call.argument("deviceId");
                        if (deviceKey == null) {
                            result.success(false);
                            return;
                        }
                        Context context = BleContext.context;
                        BluetoothAdapter adapter = BleContext.getAdapter();
                        BluetoothDevice device = adapter.getRemoteDevice(deviceKey);
                        BluetoothDeviceWrapper wrapper = new BluetoothDeviceWrapper(device);
                        BluetoothAdapter currentAdapter = BleContext.getAdapter();
                        // With the adapter off, the registered connect listener, if any, gets a
                        // ConnectError and the reply is false; nothing is registered.
                        if (!currentAdapter.isEnabled()) {
                            Log.e("SampleBle", "Bluetooth not enable!");
                            ConnectListener connectListener = BleContext.connectListener;
                            if (connectListener != null) {
                                connectListener.onError(wrapper, new ConnectError());
                            }
                            result.success(false);
                            return;
                        }
                        // Calling from a thread other than the main thread only logs a warning;
                        // the connection still proceeds.
                        if (Looper.myLooper() == null || Looper.myLooper() != Looper.getMainLooper()) {
                            Log.w("SampleBle", "Be careful: currentThread is not MainThread!");
                        }
                        DeviceRegistry registry = BleContext.getRegistry();
                        DeviceConnection newConnection;
                        // A connection that is already registered under this address is reused,
                        // so connect below reconnects its GATT client instead of opening a second
                        // one. A new DeviceConnection is stored only when none was registered.
                        synchronized (registry) {
                            newConnection = registry.find(wrapper.getAddress());
                            if (newConnection == null) {
                                newConnection = new DeviceConnection(wrapper);
                                registry.getDevices().put(wrapper.getAddress(), newConnection);
                            }
                        }
                        // Connects with the autoConnect flag from the current scan configuration
                        // and automatic transport selection. The reply is true when connect
                        // returns a non-null value and does not wait for the GATT link to come up.
                        Object connectResult = newConnection.connect(wrapper, BleContext.scanConfig.autoConnect, BluetoothDevice.TRANSPORT_AUTO);
                        result.success(connectResult != null);
                        return;
                    }
                    case "isConnected": {
                        // Unlike connect, isConnected and disconnect take the device id as the
                        // whole argument object, converted with toString.
                        Object arguments = call.arguments;
                        String deviceId = arguments != null ? arguments.toString() : null;
                        if (deviceId == null) {
                            result.success(false);
                            return;
                        }
                        Context context = BleContext.context;
                        DeviceRegistry registry = BleContext.getRegistry();
                        synchronized (registry) {
                            // Answers from registry membership alone. connect adds the entry
                            // before the link is established, so a pending connection already
                            // reports true here.
                            outcome = registry.getDevices().containsKey(deviceId);
                        }
                        Boolean valueOf = Boolean.valueOf(outcome);
                        result.success(valueOf);
                        return;
                    }
                    case "disconnect": {
                        Object arguments = call.arguments;
                        String deviceId = arguments != null ? arguments.toString() : null;
                        if (deviceId == null) {
                            result.success(false);
                            return;
                        }
                        Object disconnectResult;
                        // Any Throwable, including an invalid address from getRemoteDevice, is
                        // turned into a Result.Failure so the reply is false. Otherwise the reply
                        // is true, even when the device was never connected.
                        try {
                            Context context = BleContext.context;
                            BluetoothDevice remoteDevice = BleContext.getAdapter().getRemoteDevice(deviceId);
                            BleContext.disconnect(new BluetoothDeviceWrapper(remoteDevice));
                            disconnectResult = Unit.INSTANCE;
                        } catch (Throwable e) {
                            disconnectResult = ResultKt.createFailure(e);
                        }
                        result.success(!(disconnectResult instanceof Result.Failure));
                        return;
                    }
                    case "notify": {
                        String deviceId = (String) call.argument("deviceId");
                        if (deviceId == null) {
                            result.success(false);
                            return;
                        }
                        String serviceUuid = (String) call.argument("serviceUUID");
                        String characteristicUuid = (String) call.argument("characteristicUUID");
                        Context context = BleContext.context;
                        // Missing service or characteristic UUIDs fall back to the defaults held
                        // in BleContext.
                        String uuidService = serviceUuid != null ? serviceUuid : BleContext.defaultServiceUuid;
                        String uuidNotify = characteristicUuid != null ? characteristicUuid : BleContext.defaultCharacteristicUuid;
                        // notify needs a registered connection that already has a GATT client;
                        // otherwise outcome stays false.
                        DeviceConnection conn = BleContext.getRegistry().find(deviceId);
                        if (conn != null && conn.gatt != null) {
                            BluetoothGatt gatt = conn.gatt;
                            BluetoothGattService service = gatt.getService(UuidUtil.parse(uuidService));
                            if (service != null) {
                                BluetoothGattCharacteristic characteristic = service.getCharacteristic(UuidUtil.parse(uuidNotify));
                                if (characteristic != null) {
                                    // The reply reflects only whether local notification was
                                    // enabled. The results of the descriptor writes below are
                                    // ignored.
                                    outcome = gatt.setCharacteristicNotification(characteristic, true);
                                    if (outcome) {
                                        List<BluetoothGattDescriptor> descriptors = characteristic.getDescriptors();
                                        Iterator<BluetoothGattDescriptor> descriptorIterator = descriptors.iterator();
                                        while (true) {
                                            if (!descriptorIterator.hasNext()) {
                                                break;
                                            }
                                            BluetoothGattDescriptor descriptor = descriptorIterator.next();
                                            if (descriptor != null) {
                                                // Every descriptor of the characteristic is written.
                                                // Notification is preferred when the characteristic
                                                // supports both notify and indicate. When it
                                                // supports neither, the descriptor is written with
                                                // whatever value it already holds.
                                                if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                                                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                                } else if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) {
                                                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                                                }
                                                gatt.writeDescriptor(descriptor);
                                            }
                                        }
                                    }
                                    // The write type is switched to no-response whenever the
                                    // characteristic exists, even when enabling notification
                                    // failed.
                                    characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                                }
                            }
                        }
                        Boolean valueOf = Boolean.valueOf(outcome);
                        result.success(valueOf);
                        return;
                    }
                    case "write": {
                        String deviceId = (String) call.argument("deviceId");
                        if (deviceId == null) {
                            result.success(false);
                            return;
                        }
                        byte[] data = (byte[]) call.argument("data");
                        if (data != null) {
                            // A null or empty data array skips to the false reply at the end. For
                            // example, passing an empty byte array replies false and writes
                            // nothing.
                            byte[] nonEmptyData = data.length == 0 ? null : data;
                            if (nonEmptyData != null) {
                                byte[] payload = nonEmptyData;
                                Context context = BleContext.context;
                                String serviceUuid = (String) call.argument("serviceUUID");
                                String uuidService = serviceUuid != null ? serviceUuid : BleContext.defaultServiceUuid;
                                String characteristicUuid = (String) call.argument("characteristicUUID");
                                String uuidWrite = characteristicUuid != null ? characteristicUuid : BleContext.defaultCharacteristicUuid;
                                // The write timeout from BleContext is handed to the write job, so
                                // it bounds the background write and not this call.
                                long timeout = BleContext.writeTimeout;
                                // An empty deviceId only logs a warning, yet still replies true
                                // with nothing written.
                                if (deviceId.length() == 0) {
                                    Log.w("SampleBle", "Device key is Empty");
                                } else {
                                    if ((payload.length == 0) == false) {
                                        DeviceConnection connection = BleContext.getRegistry().find(deviceId);
                                        // With no registered connection nothing is written, yet
                                        // the reply is still true. true means the request was
                                        // accepted; the write itself runs later as a WriteJob on
                                        // the background dispatcher.
                                        if (connection != null) {
                                            CoroutineLauncher.launch(GlobalTaskScope.INSTANCE, TaskDispatchers.background, new WriteJob(connection, payload, uuidService, uuidWrite, true, timeout, null), 2);
                                        }
                                    } else {
                                        Log.w("SampleBle", "data is Empty");
                                    }
                                }
                                result.success(true);
                                return;
                            }
                        }
                        result.success(false);
                        return;
                    }
                    case "getServiceUUIDs": {
                        String deviceId = (String) call.argument("deviceId");
                        // Replies null when the id is missing, the device is not registered, or it
                        // has no GATT client. Otherwise it replies with the string form of each
                        // UUID that getServices returns.
                        if (deviceId == null) {
                            result.success(null);
                            return;
                        }
                        Context context = BleContext.context;
                        DeviceConnection conn = BleContext.getRegistry().find(deviceId);
                        Object serviceUuids = null;
                        if (conn != null) {
                            BluetoothGatt gatt = conn.gatt;
                            if (gatt != null) {
                                List<BluetoothGattService> serviceList = gatt.getServices();
                                if (serviceList != null) {
                                    ArrayList<String> uuidStrings = new ArrayList<>(serviceList.size());
                                    for (BluetoothGattService service : serviceList) {
                                        uuidStrings.add(service.getUuid().toString());
                                    }
                                    // The strings are copied into a read-only list before the
                                    // reply.
                                    serviceUuids = CollectionsKt.toList(uuidStrings);
                                }
                            }
                        }
                        result.success(serviceUuids);
                        return;
                    }
                    case "allServicesAndCharacteristics": {
                        String deviceId = (String) call.argument("deviceId");
                        if (deviceId == null) {
                            result.success(null);
                            return;
                        }
                        Context context = BleContext.context;
                        DeviceConnection conn = BleContext.getRegistry().find(deviceId);
                        Object serviceMaps = null;
                        if (conn != null) {
                            BluetoothGatt gatt = conn.gatt;
                            if (gatt != null) {
                                List<BluetoothGattService> serviceList = gatt.getServices();
                                if (serviceList != null) {
                                    ArrayList<Object> serviceEntries = new ArrayList<>(serviceList.size());
                                    for (BluetoothGattService service : serviceList) {
                                        // Each service becomes a map of deviceId, uuid and
                                        // characteristics. characteristics is null when the
                                        // service returned no list, and each entry is built by
                                        // CharacteristicMapper.
                                        Pair deviceEntry = new Pair("deviceId", deviceId);
                                        String uuid = service.getUuid().toString();
                                        Pair uuidEntry = new Pair("uuid", uuid);
                                        List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
                                        ArrayList<Object> characteristicMaps = null;
                                        if (characteristics != null) {
                                            characteristicMaps = new ArrayList<>(characteristics.size());
                                            for (BluetoothGattCharacteristic characteristic : characteristics) {
                                                characteristicMaps.add(CharacteristicMapper.toMap(characteristic));
                                            }
                                        }
                                        serviceEntries.add(MapsKt.mapOf(deviceEntry, uuidEntry, new Pair("characteristics", characteristicMaps)));
                                    }
                                    serviceMaps = serviceEntries;
                                }
                            }
                        }
                        result.success(serviceMaps);
                        return;
                    }
                    case "characteristicsForService": {
                        String deviceId = (String) call.argument("deviceId");
                        if (deviceId == null) {
                            result.success(null);
                            return;
                        }
                        // Both deviceId and serviceUUID are required. A malformed serviceUUID
                        // makes UUID.fromString throw before any reply is sent.
                        String uuid = (String) call.argument("serviceUUID");
                        if (uuid == null) {
                            result.success(null);
                            return;
                        }
                        Context context = BleContext.context;
                        DeviceConnection conn = BleContext.getRegistry().find(deviceId);
                        if (conn != null) {
                            BluetoothGatt gatt = conn.gatt;
                            if (gatt != null) {
                                BluetoothGattService service = gatt.getService(UUID.fromString(uuid));
                                if (service != null) {
                                    List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
                                    if (characteristics != null) {
                                        ArrayList<Object> characteristicMaps = new ArrayList<>(characteristics.size());
                                        for (BluetoothGattCharacteristic characteristic : characteristics) {
                                            characteristicMaps.add(CharacteristicMapper.toMap(characteristic));
                                        }
                                        Pair[] entryArr = new Pair[3];
                                        List characteristicList = CollectionsKt.toList(characteristicMaps);
                                        entryArr[0] = new Pair("deviceId", deviceId);
                                        // uuid echoes the caller's text as given, not
                                        // service.getUuid(). An uppercase request is therefore
                                        // returned uppercase, while allServicesAndCharacteristics
                                        // reports the platform's lowercase form.
                                        entryArr[1] = new Pair("uuid", uuid);
                                        entryArr[2] = new Pair("characteristics", characteristicList);
                                        Object map = MapsKt.mapOf(entryArr);
                                        result.success(map);
                                        return;
                                    }
                                }
                            }
                        }
                        // Reached when the device, its GATT client, the service or its
                        // characteristic list is missing.
                        result.success(null);
                        return;
                    }
                    default: {
                        // Names that neither switch recognises are reported as unimplemented
                        // rather than failing.
                        result.notImplemented();
                        return;
                    }
                }
        }
    }
}
