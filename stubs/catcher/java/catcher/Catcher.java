/*
 * Stand-in for a catcher, a Bluetooth LE sensor device that can't be had here. It plays one
 * through Robolectric's Bluetooth shadows: it advertises a scan record whose manufacturer data
 * holds company id 414 (little-endian), a type byte and 26 data bytes; it accepts the GATT
 * connection and offers the catcher service (83c8aa00-...) with its stream control (aa01), raw
 * data (aa02) and command (aa03) characteristics; on the {1, 1} write to aa01 it sends its
 * measurement chunks on aa02, then a status packet on aa01 with their count in bytes 2 and 3; it
 * keeps the command chunks written to aa03. Its answers come later, from the main looper, as a
 * device's would.
 */
package catcher;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Registers itself as the device's GATT connection interceptor, so each connection the phone opens
 * lands in accept. Accept builds the service, then puts in its own callback, which checks every
 * characteristic write before passing it to the phone's callback. The whole stream goes out in one
 * posted task: the chunks that are not dropped come first and the status last, so the phone sees
 * the status only after them. The count keeps only its low 16 bits, so 65,536 chunks would report
 * 0.
 */
public class Catcher {
    public static final UUID SERVICE = UUID.fromString("83c8aa00-156c-4549-a43c-88920e26aff6");
    public static final UUID STREAM_CONTROL = UUID.fromString("83c8aa01-156c-4549-a43c-88920e26aff6");
    public static final UUID RAW_DATA = UUID.fromString("83c8aa02-156c-4549-a43c-88920e26aff6");
    public static final UUID COMMANDS = UUID.fromString("83c8aa03-156c-4549-a43c-88920e26aff6");
    public static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final BluetoothDevice device;
    private final byte[] manufacturerData;
    private final List<byte[]> measurementChunks;
    private final Handler air = new Handler(Looper.getMainLooper());
    /** Command chunks written to aa03, in order. */
    public final List<byte[]> commandChunks = new ArrayList<>();
    /** GATT connections the phone opened to this catcher. */
    public final List<BluetoothGatt> connections = new ArrayList<>();
    /** False: the catcher takes the connection request and never answers it. */
    public boolean answers = true;
    /** Measurement chunks that get lost on the air (by index); the status still counts them. */
    public final List<Integer> lostChunks = new ArrayList<>();

    /**
     * @param type the broadcast's type byte
     * @param data the broadcast's 26 data bytes
     * @param measurementChunks the measurement stream, 20 bytes a chunk
     */
    public Catcher(String address, int type, byte[] data, List<byte[]> measurementChunks) {
        this.device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        this.measurementChunks = measurementChunks;
        manufacturerData = new byte[29];
        manufacturerData[0] = (byte) (414 & 0xFF);
        manufacturerData[1] = (byte) (414 >> 8);
        manufacturerData[2] = (byte) type;
        System.arraycopy(data, 0, manufacturerData, 3, 26);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    /** The advertisement: one AD structure of type 0xFF, manufacturer specific data. */
    public byte[] scanRecord() {
        byte[] record = new byte[2 + manufacturerData.length];
        record[0] = (byte) (1 + manufacturerData.length);
        record[1] = (byte) 0xFF;
        System.arraycopy(manufacturerData, 0, record, 2, manufacturerData.length);
        return record;
    }

    /** Sends one advertisement to every scan running on the phone now. */
    public void advertise(int rssi) {
        for (BluetoothAdapter.LeScanCallback scan :
                new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())) {
            scan.onLeScan(device, rssi, scanRecord());
        }
    }

    private void accept(BluetoothGatt gatt) {
        connections.add(gatt);
        ShadowBluetoothGatt link = shadowOf(gatt);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (UUID uuid : new UUID[] {STREAM_CONTROL, RAW_DATA, COMMANDS}) {
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid,
                    BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY
                            | BluetoothGattCharacteristic.PROPERTY_INDICATE,
                    BluetoothGattCharacteristic.PERMISSION_WRITE);
            characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(characteristic);
            link.allowCharacteristicNotification(characteristic);
        }
        link.addDiscoverableService(service);
        BluetoothGattCallback phone = link.getGattCallback();
        link.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                phone.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                phone.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                phone.onDescriptorWrite(g, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
                byte[] value = characteristic.getValue().clone();
                if (COMMANDS.equals(characteristic.getUuid())) {
                    commandChunks.add(value);
                } else if (STREAM_CONTROL.equals(characteristic.getUuid()) && Arrays.equals(value, new byte[] {1, 1})) {
                    air.post(() -> sendStream(g, phone));
                }
                phone.onCharacteristicWrite(g, characteristic, status);
            }
        });
        if (answers) {
            air.post(() -> phone.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED));
        }
    }

    private void sendStream(BluetoothGatt gatt, BluetoothGattCallback phone) {
        BluetoothGattService service = gatt.getService(SERVICE);
        BluetoothGattCharacteristic raw = service.getCharacteristic(RAW_DATA);
        for (int i = 0; i < measurementChunks.size(); i++) {
            if (!lostChunks.contains(i)) {
                raw.setValue(measurementChunks.get(i));
                phone.onCharacteristicChanged(gatt, raw);
            }
        }
        BluetoothGattCharacteristic control = service.getCharacteristic(STREAM_CONTROL);
        int count = measurementChunks.size();
        control.setValue(new byte[] {1, 0, (byte) (count >> 8), (byte) count});
        phone.onCharacteristicChanged(gatt, control);
    }
}
