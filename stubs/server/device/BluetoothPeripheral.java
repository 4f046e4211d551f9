/*
 * Stand-in for a new door device's Bluetooth LE side, for tests under Robolectric (whose shadows
 * are the phone's Bluetooth there): it turns the phone's Bluetooth on, advertises its name to LE
 * scans, accepts GATT connections with one service holding a notifying and a writable
 * characteristic, and takes the Wi-Fi configuration written to the latter (an EcpQrcodeContent),
 * after which it joins the Wi-Fi and registers with the cloud stand-in like AccessPointMode.
 */
package device;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.SystemClock;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class BluetoothPeripheral {

    public static final UUID SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    public static final UUID NOTIFY = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    public static final UUID WRITE = UUID.fromString("0000ffe2-0000-1000-8000-00805f9b34fb");

    private final AccessPointMode device;
    private final String name;
    private final String address;

    public BluetoothPeripheral(DeviceServer.DoorDevice device, String name, String address, String cloudUrl) {
        this.device = new AccessPointMode(device, cloudUrl);
        this.name = name;
        this.address = address;
    }

    /**
     * The Wi-Fi the device was told to join, null until configured.
     */
    public String joinedSsid() {
        return device.joinedSsid;
    }

    public void advertise(Context context) {
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice remote = adapter.getRemoteDevice(address);
        shadowOf(remote).setName(name);
        shadowOf(remote).setGattConnectionInterceptor(this::accept);
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        byte[] record = new byte[nameBytes.length + 2];
        record[0] = (byte) (nameBytes.length + 1);
        record[1] = 0x09; // complete local name
        System.arraycopy(nameBytes, 0, record, 2, nameBytes.length);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
                new ScanResult(remote, ScanRecord.parseFromBytes(record), -50, SystemClock.elapsedRealtimeNanos()));
    }

    private void accept(BluetoothGatt gatt) {
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE, 0));
        service.addCharacteristic(new BluetoothGattCharacteristic(WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadowOf(gatt).addDiscoverableService(service);
        BluetoothGattCallback app = shadowOf(gatt).getGattCallback();
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                app.onConnectionStateChange(gatt, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                app.onServicesDiscovered(gatt, status);
            }

            @Override
            public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
                app.onMtuChanged(gatt, mtu, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                if (WRITE.equals(characteristic.getUuid())) {
                    received(shadowOf(gatt).getLatestWrittenBytes());
                }
                app.onCharacteristicWrite(gatt, characteristic, status);
            }
        });
        shadowOf(gatt).notifyConnection(address);
    }

    private void received(byte[] content) {
        try {
            // Only the SSID and the bind token in the written content are used. The password and
            // the user id are skipped, so any password is accepted. A write shorter than 196 bytes
            // is padded with zeros first.
            device.configured(content);
        } catch (IOException e) {
            System.out.println("[device] register failed: " + e);
        }
    }
}
