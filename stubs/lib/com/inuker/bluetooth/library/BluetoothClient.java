/*
 * Stand-in for BluetoothKit's BluetoothClient (com.inuker.bluetooth.library), which no registry
 * serves: the calls the binding feature makes, done over android.bluetooth. One GATT connection per
 * address; every response is delivered on the main thread.
 */
package com.inuker.bluetooth.library;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import com.inuker.bluetooth.library.connect.options.BleConnectOptions;
import com.inuker.bluetooth.library.connect.response.BleConnectResponse;
import com.inuker.bluetooth.library.connect.response.BleMtuResponse;
import com.inuker.bluetooth.library.connect.response.BleWriteResponse;
import com.inuker.bluetooth.library.model.BleGattCharacter;
import com.inuker.bluetooth.library.model.BleGattProfile;
import com.inuker.bluetooth.library.model.BleGattService;
import com.inuker.bluetooth.library.search.SearchRequest;
import com.inuker.bluetooth.library.search.SearchResult;
import com.inuker.bluetooth.library.search.response.SearchResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

@SuppressWarnings("MissingPermission")
public class BluetoothClient {

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<String, Connection> connections = new HashMap<>();
    private Search search;

    public BluetoothClient(Context context) {
        this.context = context.getApplicationContext();
    }

    private BluetoothAdapter adapter() {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return manager == null ? null : manager.getAdapter();
    }

    public boolean isBluetoothOpened() {
        BluetoothAdapter adapter = adapter();
        return adapter != null && adapter.isEnabled();
    }

    public boolean openBluetooth() {
        BluetoothAdapter adapter = adapter();
        return adapter != null && adapter.enable();
    }

    /**
     * A BluetoothProfile.STATE_* value of this client's connection to the address.
     */
    public int getConnectStatus(String mac) {
        Connection connection = connections.get(mac);
        // Gives BluetoothProfile states, where the library's getConnectStatus gives its own
        // Constants.STATUS_DEVICE_* codes, so a caller that compares against those codes sees
        // different numbers here.
        return connection == null ? BluetoothProfile.STATE_DISCONNECTED : connection.state;
    }

    public void connect(String mac, BleConnectOptions options, BleConnectResponse response) {
        Connection connection = connections.get(mac);
        if (connection == null) {
            connection = new Connection();
            connections.put(mac, connection);
        }
        connection.connect(mac, options, response);
    }

    public void requestMtu(String mac, int mtu, BleMtuResponse response) {
        Connection connection = connections.get(mac);
        if (connection == null || connection.gatt == null || !connection.gatt.requestMtu(mtu)) {
            mainHandler.post(() -> response.onResponse(Constants.REQUEST_FAILED, null));
            return;
        }
        connection.mtuResponse = response;
    }

    public void write(String mac, UUID service, UUID character, byte[] value, BleWriteResponse response) {
        Connection connection = connections.get(mac);
        BluetoothGattCharacteristic characteristic = null;
        if (connection != null && connection.gatt != null) {
            BluetoothGattService gattService = connection.gatt.getService(service);
            characteristic = gattService == null ? null : gattService.getCharacteristic(character);
        }
        if (characteristic == null) {
            mainHandler.post(() -> response.onResponse(Constants.REQUEST_FAILED));
            return;
        }
        connection.writeResponse = response;
        characteristic.setValue(value);
        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        if (!connection.gatt.writeCharacteristic(characteristic)) {
            connection.writeResponse = null;
            mainHandler.post(() -> response.onResponse(Constants.REQUEST_FAILED));
        }
    }

    public void search(SearchRequest request, SearchResponse response) {
        stopSearch();
        search = new Search(request.getTasks(), response);
        response.onSearchStarted();
        search.next();
    }

    public void stopSearch() {
        if (search != null) {
            Search current = search;
            search = null;
            current.cancel();
            current.response.onSearchCanceled();
        }
    }

    private static BleGattProfile profile(BluetoothGatt gatt) {
        List<BleGattService> services = new ArrayList<>();
        for (BluetoothGattService service : gatt.getServices()) {
            List<BleGattCharacter> characters = new ArrayList<>();
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                characters.add(new BleGattCharacter(characteristic.getUuid(), characteristic.getProperties()));
            }
            services.add(new BleGattService(service.getUuid(), characters));
        }
        return new BleGattProfile(services);
    }

    /**
     * The GATT link to one address; system callbacks are moved to the main thread.
     */
    private class Connection extends BluetoothGattCallback {
        BluetoothGatt gatt;
        int state = BluetoothProfile.STATE_DISCONNECTED;
        BleConnectResponse connectResponse;
        BleMtuResponse mtuResponse;
        BleWriteResponse writeResponse;
        private final Runnable timeout = () -> finishConnect(Constants.REQUEST_FAILED);

        void connect(String mac, BleConnectOptions options, BleConnectResponse response) {
            if (state == BluetoothProfile.STATE_CONNECTED && !gatt.getServices().isEmpty()) {
                mainHandler.post(() -> response.onResponse(Constants.REQUEST_SUCCESS, profile(gatt)));
                return;
            }
            connectResponse = response;
            mainHandler.removeCallbacks(timeout);
            // One deadline covers both the connection and service discovery here, and running out
            // of time reports REQUEST_FAILED, where the library times the two stages apart.
            mainHandler.postDelayed(timeout, options.getConnectTimeout() + options.getServiceDiscoverTimeout());
            BluetoothAdapter adapter = adapter();
            if (adapter == null) {
                finishConnect(Constants.REQUEST_FAILED);
                return;
            }
            if (gatt != null) {
                gatt.close();
            }
            state = BluetoothProfile.STATE_CONNECTING;
            gatt = adapter.getRemoteDevice(mac).connectGatt(context, false, this);
        }

        void finishConnect(int code) {
            mainHandler.removeCallbacks(timeout);
            BleConnectResponse response = connectResponse;
            connectResponse = null;
            if (response != null) {
                response.onResponse(code, code == Constants.REQUEST_SUCCESS ? profile(gatt) : null);
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            mainHandler.post(() -> {
                state = newState;
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    if (!gatt.discoverServices()) {
                        finishConnect(Constants.REQUEST_FAILED);
                    }
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    finishConnect(Constants.REQUEST_FAILED);
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            mainHandler.post(() -> finishConnect(status == BluetoothGatt.GATT_SUCCESS
                    ? Constants.REQUEST_SUCCESS : Constants.REQUEST_FAILED));
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            mainHandler.post(() -> {
                BleMtuResponse response = mtuResponse;
                mtuResponse = null;
                if (response != null) {
                    response.onResponse(status == BluetoothGatt.GATT_SUCCESS
                            ? Constants.REQUEST_SUCCESS : Constants.REQUEST_FAILED, mtu);
                }
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            mainHandler.post(() -> {
                BleWriteResponse response = writeResponse;
                writeResponse = null;
                if (response != null) {
                    response.onResponse(status == BluetoothGatt.GATT_SUCCESS
                            ? Constants.REQUEST_SUCCESS : Constants.REQUEST_FAILED);
                }
            });
        }
    }

    /**
     * Runs the request's passes one after another: classic discovery, then an LE scan.
     */
    private class Search {
        final List<int[]> tasks;
        final SearchResponse response;
        int index = 0;
        BroadcastReceiver classicReceiver;
        ScanCallback leCallback;
        final Runnable nextTask = this::next;

        Search(List<int[]> tasks, SearchResponse response) {
            this.tasks = tasks;
            this.response = response;
        }

        void next() {
            stopPass();
            BluetoothAdapter adapter = adapter();
            if (index >= tasks.size() || adapter == null) {
                search = null;
                response.onSearchStopped();
                return;
            }
            int[] task = tasks.get(index++);
            if (task[0] == SearchRequest.TYPE_CLASSIC) {
                classicReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                        if (device != null) {
                            response.onDeviceFounded(new SearchResult(device.getName(), device.getAddress()));
                        }
                    }
                };
                context.registerReceiver(classicReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
                adapter.startDiscovery();
            } else {
                BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
                if (scanner != null) {
                    leCallback = new ScanCallback() {
                        @Override
                        public void onScanResult(int callbackType, ScanResult result) {
                            String name = result.getScanRecord() != null ? result.getScanRecord().getDeviceName() : null;
                            String found = name != null ? name : result.getDevice().getName();
                            String address = result.getDevice().getAddress();
                            mainHandler.post(() -> response.onDeviceFounded(new SearchResult(found, address)));
                        }
                    };
                    scanner.startScan(leCallback);
                }
            }
            mainHandler.postDelayed(nextTask, task[1]);
        }

        void stopPass() {
            BluetoothAdapter adapter = adapter();
            if (classicReceiver != null) {
                context.unregisterReceiver(classicReceiver);
                classicReceiver = null;
                if (adapter != null) {
                    adapter.cancelDiscovery();
                }
            }
            if (leCallback != null) {
                if (adapter != null && adapter.getBluetoothLeScanner() != null) {
                    adapter.getBluetoothLeScanner().stopScan(leCallback);
                }
                leCallback = null;
            }
        }

        void cancel() {
            mainHandler.removeCallbacks(nextTask);
            stopPass();
        }
    }
}
