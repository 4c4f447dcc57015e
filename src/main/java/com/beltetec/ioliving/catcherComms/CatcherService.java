/*
 * Runs a bound Android service that owns one Bluetooth LE GATT connection and turns the platform's
 * GATT callbacks into state strings for the CatcherCommsController singleton, local status
 * broadcasts and app-wide intents. A client calls initialize, then connect with an address. The
 * callback reports the connection, starts service discovery, and then reports whether the
 * proprietary service exists. The notification, characteristic-write and descriptor-write helpers
 * work against the current handle. A measurement download starts when a descriptor write on the
 * activate-stream characteristic completes: raw-data notifications pile up in a shared list, and a
 * later status notification with the expected packet count decides whether the list goes to
 * CatcherDataWriter. Failed connections are retried by closing and reconnecting while the shared
 * retry counter is below 2.
 */
package com.beltetec.ioliving.catcherComms;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.beltetec.ioliving.common.Log2;

import java.util.ArrayList;
import java.util.UUID;

/**
 * The fields below are shared by the public methods that a bound client calls and by the callback
 * object that the Bluetooth stack invokes, so stream and connection state set on one path is read
 * on the other.
 */
public class CatcherService extends Service
{
    /**
     * Every onBind returns this same instance, so each in-process client reaches this service
     * through LocalBinder.getService.
     */
    private final IBinder binder = new CatcherService.LocalBinder();
    /**
     * Scratch lookup result, overwritten by each call to setCharacteristicNotification,
     * writeCharacteristic or writeDescriptor; it holds whatever the latest of those calls found.
     */
    private BluetoothGattCharacteristic gattCharacteristic;
    /**
     * Scratch lookup result, overwritten in the same three helpers as gattCharacteristic.
     */
    private BluetoothGattService gattService;
    /**
     * Fetched once from the system by initialize and reused on later calls.
     */
    private BluetoothManager bluetoothManager;
    /**
     * Refreshed on every initialize call; while it is null, connect and all three helpers refuse
     * to act.
     */
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Current connection handle: set by connect and set to null by close. The helpers and the
     * reuse path in connect depend on it being non-null.
     */
    private BluetoothGatt bluetoothGatt;
    /**
     * The UUIDs from here through MANUFACTURER_NAME_STRING are 16-bit Bluetooth assigned numbers
     * placed in the Bluetooth base UUID; the callbacks match incoming characteristics against them
     * with equals.
     */
    public static final UUID BATTERY_SERVICE =
            UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");

    public static final UUID DEVICE_INFO_SERVICE =
            UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");

    /**
     * writeDescriptor always targets this descriptor on whichever characteristic it is given.
     */
    public static final UUID CLIENT_CONFIG_DESCRIPTOR =
            UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public static final UUID DEVICE_NAME =
            UUID.fromString("00002a00-0000-1000-8000-00805f9b34fb");
    public static final UUID BATTERY_LEVEL =
            UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
    public static final UUID MODEL_NUMBER_STRING =
            UUID.fromString("00002a24-0000-1000-8000-00805f9b34fb");
    public static final UUID SERIAL_NUMBER_STRING =
            UUID.fromString("00002a25-0000-1000-8000-00805f9b34fb");
    public static final UUID FIRMWARE_REVISION_STRING =
            UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
    public static final UUID HARDWARE_REVISION_STRING =
            UUID.fromString("00002a27-0000-1000-8000-00805f9b34fb");
    public static final UUID SOFTWARE_REVISION_STRING =
            UUID.fromString("00002a28-0000-1000-8000-00805f9b34fb");
    public static final UUID MANUFACTURER_NAME_STRING =
            UUID.fromString("00002a29-0000-1000-8000-00805f9b34fb");

    /**
     * After discovery, the presence of this service decides whether the device is reported as
     * accepted or rejected. The write callbacks check it again before acting.
     */
    public static final UUID CATCHER_PROPRIETARY_SERVICE =
            UUID.fromString("83c8aa00-156c-4549-a43c-88920e26aff6");

    /**
     * Plays two roles: a completed descriptor write on it starts a measurement stream, and its
     * notifications carry the stream's expected packet count in bytes 2 and 3.
     */
    public static final UUID CATCHER_ACTIVATE_MEASUREMENT_STREAM =
            UUID.fromString("83c8aa01-156c-4549-a43c-88920e26aff6");
    /**
     * Each notification on this characteristic is one chunk of stream data, appended to
     * rawDataChunks in arrival order.
     */
    public static final UUID CATCHER_RAW_DATA =
            UUID.fromString("83c8aa02-156c-4549-a43c-88920e26aff6");
    public static final UUID CATCHER_WRITE_COMMAND_STACK =
            UUID.fromString("83c8aa03-156c-4549-a43c-88920e26aff6");
    public static final UUID CATCHER_CHARACTERISTIC_04 =
            UUID.fromString("83c8aa04-156c-4549-a43c-88920e26aff6");

    /**
     * Shared by every retry path (connection failure, missing handle, discovery status 129).
     * Retries happen only while it is below 2, so two failures are retried and the third is
     * reported.
     */
    private int connectionRetryCount;
    /**
     * Set at stream activation and cleared by the first raw packet, so only that packet overwrites
     * the start time.
     */
    private boolean awaitingFirstPacket;
    /**
     * Starts as the activation time and is replaced by the first raw packet's arrival time. It is
     * passed to the data writer, or to the store when the stream holds no measurements.
     */
    private long measurementStreamStartTime;

    /**
     * Address from the latest connect call that got past the device lookup. Together with a
     * non-null handle, it lets a repeat call for the same address reuse the handle.
     */
    private String deviceAddress;
    /**
     * Set by connect. Retries reconnect through its address, and the data writer and store key
     * measurements by that address.
     */
    private BluetoothDevice bluetoothDevice;
    /**
     * Replaced by each onStartCommand and cancelled in onDestroy.
     */
    private CountDownTimer countDownTimer;
    /**
     * Packet count the device reported in its last stream status notification; reset to 0 at
     * activation.
     */
    private int measurementStreamCount;
    /**
     * Chunks of the current stream in arrival order. The list is cleared only when a new stream is
     * activated, so after a completed stream the chunks stay until the next activation.
     */
    private final ArrayList<byte[]> rawDataChunks = new ArrayList<>();
    /**
     * True from activation until a valid status notification has been handled.
     */
    private boolean measurementStreamActive;

    /**
     * Receives every event for the handle that connect creates. Each callback reports through
     * controller state strings, the controller's handleStateChange, or broadcasts; none of them
     * returns data directly to a caller.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback()
    {
        // Routes notifications by UUID: raw data is buffered, activate-stream notifications finish
        // a stream, and any other UUID is re-broadcast with its bytes.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
        {
            if (characteristic != null)
            {
                final String charUuid = characteristic.getUuid().toString();
                Log2.debug("BtGw-cs", "onCharacteristicChanged( characteristic = " + charUuid + ")");

                if (CATCHER_RAW_DATA.equals(characteristic.getUuid()))
                {
                    // Only the first raw packet of a stream restamps the start time, so the saved
                    // timestamp marks when data began to arrive rather than when activation was
                    // requested.
                    if (awaitingFirstPacket)
                    {
                        measurementStreamStartTime = System.currentTimeMillis();
                        awaitingFirstPacket = false;
                    }

                    byte[] raw = characteristic.getValue();

                    // Null values are skipped, so the list size counts only packets that carried a
                    // value, and that size is what the count check below compares against.
                    if (raw != null)
                    {
                        rawDataChunks.add(raw);
                        Log2.verbose("BtGw-cs", "raw data size = " + rawDataChunks.size());
                    }
                }
                else if (CATCHER_ACTIVATE_MEASUREMENT_STREAM.equals(characteristic.getUuid()))
                {
                    byte[] dataBuffer = characteristic.getValue();
                    // The count is read from indices 2 and 3, so four bytes are required. A
                    // shorter or null packet returns early and leaves the buffer, the count and
                    // the active flag unchanged.
                    if ((dataBuffer == null) || (dataBuffer.length < 4))
                    {
                        Log2.warning("BtGw-cs", "Measurement stream status packet too short.");
                        return;
                    }
                    // Builds an unsigned big-endian 16-bit value; the masks stop sign extension of
                    // Java bytes. Example: bytes 0x01 and 0x2C give 0x0100 | 0x2C = 300. A high
                    // byte of 0x90 (-112) shifts to 0xFFFF9000, and the mask keeps 0x9000. The
                    // result always lies in 0..65535.
                    measurementStreamCount = ((dataBuffer[2] << 8) & 0xff00) | (dataBuffer[3] & 0x00ff);
                    Log2.debug("BtGw-cs", "measurementStreamCount: " + measurementStreamCount);
                    Log2.debug("BtGw-cs", "measurementStreamRawData.size: " + rawDataChunks.size());

                    // The match must be exact: one missing or extra chunk sends the stream to the
                    // loss branch, and nothing is written.
                    if (rawDataChunks.size() == measurementStreamCount)
                    {
                        // Streams whose matching count is 0, 1 or 2 take the no-data branch
                        // instead of being parsed.
                        if (measurementStreamCount >= 3)
                        {
                            Log2.debug("BtGw-cs", "START measurement stream parsing and saving.");
                            measurementStreamActive = false;
                            // The writer is keyed by the connected device's address and writes
                            // into the controller's store.
                            CatcherDataWriter dataWriter =
                                    new CatcherDataWriter(bluetoothDevice.getAddress(),
                                            CatcherCommsController.getInstance().getStore());
                            // At least three non-null raw packets arrived to reach this point, so
                            // the timestamp here is always the first raw packet's arrival time,
                            // not the activation time.
                            dataWriter.setTimestamp(measurementStreamStartTime);
                            // READ_COUNT is reported before the writeBuffer call and READ_ENDED
                            // after it, so listeners see the start and end of the save around the
                            // parse.
                            CatcherCommsController.getInstance().onStateChanged(
                                    "com.beltetec.catcher.ACTION_MEASUREMENT_STREAM_READ_COUNT");
                            Boolean measurementsSaved = dataWriter.writeBuffer(rawDataChunks);
                            Log2.debug("BtGw-cs", "ENDED measurement stream parsing and saving.");

                            // A failed save is only logged; READ_ENDED is still reported below, so
                            // listeners cannot tell success from failure through this state alone.
                            if (!measurementsSaved)
                            {
                                Log2.error("BtGw-cs", "Measurement saving has failed.");
                            }
                            CatcherCommsController.getInstance().onStateChanged(
                                    "com.beltetec.catcher.ACTION_MEASUREMENT_STREAM_READ_ENDED");
                        }
                        else
                        {
                            // A stream this short carries no measurements.
                            CatcherCommsController.getInstance().store.updateMeasurementTimestamp(
                                    bluetoothDevice.getAddress(), measurementStreamStartTime);

                            // The timestamp stored above can be the activation time. For example,
                            // a count of 0 with an empty buffer means no raw packet ever restamped
                            // it.
                            measurementStreamActive = false;
                            Log2.debug("BtGw-cs", "measurementStreamActive: false");
                            Log2.debug("BtGw-cs", "No measurements available in Catcher.");
                            CatcherCommsController.getInstance().onStateChanged(
                                    "com.beltetec.catcher.ACTION_MEASUREMENT_STREAM_NO_DATA");
                        }
                    }
                    else
                    {
                        // Example: the device reports 5 packets but 4 chunks are held. No data is
                        // written, status 13 goes out on the local broadcast, and READ_ENDED is
                        // reported just as after a successful save.
                        measurementStreamActive = false;
                        Log2.debug("BtGw-cs", "measurementStreamActive: false");
                        Log2.error("BtGw-cs", "Some measurement stream is lost.");
                        broadcastStatus(13);
                        CatcherCommsController.getInstance().onStateChanged(
                                "com.beltetec.catcher.ACTION_MEASUREMENT_STREAM_READ_ENDED");
                    }

                }
                else
                {
                    // Any other notifying characteristic is passed on as a context-wide broadcast
                    // that carries the raw bytes and the UUID string.
                    final Intent intent = new Intent("com.beltetec.catcher.ACTION_CHARACTERISTIC_CHANGED");
                    intent.putExtra("com.beltetec.catcher.EXTRA_DATA", characteristic.getValue());
                    intent.putExtra("com.beltetec.catcher.EXTRA_DATA_UUID", characteristic.getUuid().toString());

                    sendBroadcast(intent);
                    Log2.debug("BtGw-cs", "onCharacteristicChanged()");
                }
            }
        }

        // Only successful reads produce a broadcast; any other status is only logged. Name and
        // information strings are decoded from offset 0, and unknown UUIDs pass their raw bytes.
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic,
                                         int status)
        {
            String charUuid = characteristic.getUuid().toString();
            Log2.debug("BtGw-cs", "onCharacteristicRead( characteristic = " + charUuid + ", status = " + status + ")");

            if (status == BluetoothGatt.GATT_SUCCESS)
            {
                final Intent intent = new Intent("com.beltetec.catcher.ACTION_CHARACTERISTIC_READ");

                if (DEVICE_NAME.equals(characteristic.getUuid()))
                {
                    intent.putExtra("com.beltetec.catcher.EXTRA_DATA", characteristic.getStringValue(0));
                }
                else if (BATTERY_LEVEL.equals(characteristic.getUuid()))
                {
                    // The battery level is read as an unsigned 8-bit value at offset 0 and sent as
                    // decimal text; for example, a byte of 0x64 is sent as "100".
                    intent.putExtra("com.beltetec.catcher.EXTRA_DATA",
                            String.valueOf(characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0).intValue()));
                }
                else if (MODEL_NUMBER_STRING.equals(characteristic.getUuid()))
                {
                    intent.putExtra("com.beltetec.catcher.EXTRA_DATA", characteristic.getStringValue(0));
                    Log2.debug("BtGw-cs", "onCharacteristicRead() UUID_MODEL_NUMBER_STRING");
                }
                else if (SERIAL_NUMBER_STRING.equals(characteristic.getUuid()))
                {
                    intent.putExtra("com.beltetec.catcher.EXTRA_DATA", characteristic.getStringValue(0));
                    Log2.debug("BtGw-cs", "onCharacteristicRead() UUID_SERIAL_NUMBER_STRING");
                }
                else if (FIRMWARE_REVISION_STRING.equals(characteristic.getUuid()))
                {
                    intent.putExtra("com.beltetec.catcher.EXTRA_DATA", characteristic.getStringValue(0));
                    Log2.debug("BtGw-cs", "onCharacteristicRead() UUID_FIRMWARE_REVISION_STRING");
                }
                else if (HARDWARE_REVISION_STRING.equals(characteristic.getUuid()))
                {
                    intent.putExtra("com.beltetec.catcher.EXTRA_DATA", characteristic.getStringValue(0));
                    Log2.debug("BtGw-cs", "onCharacteristicRead() UUID_HARDWARE_REVISION_STRING");
                }
                else if (SOFTWARE_REVISION_STRING.equals(characteristic.getUuid()))
                {
                    intent.putExtra("com.beltetec.catcher.EXTRA_DATA", characteristic.getStringValue(0));
                    Log2.debug("BtGw-cs", "onCharacteristicRead() UUID_SOFTWARE_REVISION_STRING");
                }
                else if (MANUFACTURER_NAME_STRING.equals(characteristic.getUuid()))
                {
                    intent.putExtra("com.beltetec.catcher.EXTRA_DATA", characteristic.getStringValue(0));
                    Log2.debug("BtGw-cs", "onCharacteristicRead() UUID_MANUFACTURER_NAME_STRING");
                }
                else
                {
                    intent.putExtra("com.beltetec.catcher.EXTRA_DATA", characteristic.getValue());
                    Log2.debug("BtGw-cs", "onCharacteristicRead() status = " + status);
                }

                intent.putExtra("com.beltetec.catcher.EXTRA_DATA_UUID", characteristic.getUuid().toString());
                // Because only GATT_SUCCESS reaches this point, the status extra always carries
                // the text form of that constant.
                intent.putExtra("com.beltetec.catcher.EXTRA_DATA_STATUS", Integer.toString(status));

                sendBroadcast(intent);
            }
        }

        // The write status is not examined here; both branches depend only on whether the
        // proprietary service exists on the handle.
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic,
                                          int status)
        {

            String charUuid = characteristic.getUuid().toString();
            Log2.debug("BtGw-cs", "onCharacteristicWrite( characteristic = " + charUuid + ", status = " + status + ")");
            BluetoothGattService catcherService = gatt.getService(CATCHER_PROPRIETARY_SERVICE);

            if (catcherService != null)
            {
                // A completed write on the activate-stream characteristic is only logged, because
                // the stream then proceeds through raw-data and status notifications rather than
                // through the controller.
                if (CATCHER_ACTIVATE_MEASUREMENT_STREAM.equals(characteristic.getUuid()))
                {
                    Log2.debug("BtGw-cs", "onCharacteristicWrite() UUID_CATCHER_ACTIVATE_MEASUREMENT_STREAM");
                    Log2.debug("BtGw-cs", "measurementStreamActive: " + measurementStreamActive);
                }
                else
                {
                    // Every other completed write is handed to the controller with its UUID string
                    // so the controller can choose the next step.
                    CatcherCommsController.getInstance().handleStateChange(
                        "com.beltetec.catcher.ACTION_CHARACTERISTIC_WRITE", characteristic.getUuid().toString());
                }
            }
            else
            {
                Log2.error("BtGw-cs", "onCharacteristicWrite: UUID_CATCHER_PROPRIETARY_SERVICE not found from gatt");
                // Status 13 goes to local receivers when the proprietary service cannot be found
                // on the handle.
                broadcastStatus(13);
            }
        }

        // A non-success status triggers a retry regardless of newState. A successful connect
        // starts service discovery, and a disconnect only reports the state.
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
        {
            Log2.debug("BtGw-cs", "onConnectionStateChange(status: " + status + ", newState: " + newState + ")");

            {
                if (status != BluetoothGatt.GATT_SUCCESS)
                {
                    Log2.verbose("BtGw-cs", "connectionCounter = " + String.valueOf(connectionRetryCount));
                    // Example: the first failure moves the counter from 0 to 1 and retries; the
                    // second moves it from 1 to 2 and retries; the third reports DISCONNECTED.
                    if (connectionRetryCount < 2)
                    {
                        connectionRetryCount++;
                        // close sets bluetoothGatt to null. That makes connect skip its
                        // reuse-existing-handle path and open a fresh connectGatt to the same
                        // device.
                        close();
                        // connect has already set bluetoothDevice, so its address targets the same
                        // device again.
                        connect(bluetoothDevice.getAddress());
                    }
                    else
                    {
                        CatcherCommsController.getInstance().onStateChanged(
                                "com.beltetec.catcher.ACTION_GATT_DISCONNECTED");
                    }
                }
                else
                {
                    switch (newState)
                    {
                        case BluetoothProfile.STATE_CONNECTED:
                        {
                            CatcherCommsController.getInstance().onStateChanged(
                                    "com.beltetec.catcher.ACTION_GATT_CONNECTED");

                            // Discovery results arrive in onServicesDiscovered; the logged boolean
                            // only says whether the request was queued.
                            if (bluetoothGatt != null)
                            {
                                Log2.debug("BtGw-cs", "mBluetoothGatt.discoverServices() result = " + bluetoothGatt.discoverServices());
                            }
                            else
                            {
                                Log2.warning("BtGw-cs", "onConnectionStateChange() mBluetoothGatt == null");
                                // This path uses the same retry budget as connection failures, so
                                // earlier failures reduce the retries left here.
                                if (connectionRetryCount < 2)
                                {
                                    connectionRetryCount++;
                                    close();
                                    connect(bluetoothDevice.getAddress());
                                }
                                else
                                {
                                    CatcherCommsController.getInstance().onStateChanged(
                                            "com.beltetec.catcher.ACTION_GATT_DISCONNECTED");
                                }
                            }
                            break;
                        }
                        // close is not called here, so the handle and deviceAddress survive. A
                        // later connect with the same address takes the reuse path and calls
                        // bluetoothGatt.connect again.
                        case BluetoothProfile.STATE_DISCONNECTED:
                        {
                            CatcherCommsController.getInstance().onStateChanged(
                                    "com.beltetec.catcher.ACTION_GATT_DISCONNECTED");
                            Log2.debug("BtGw-cs", "Disconnected from GATT server.");

                            break;
                        }
                        // Intermediate states such as connecting or disconnecting are only logged.
                        default:
                        {
                            Log2.verbose("BtGw-cs", "onConnectionStateChange() state not handled");
                        }
                    }
                }
            }
        }

        // Logs the read and defers to the platform's default handling.
        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
        {
            Log2.info("BtGw-cs", "onDescriptorRead(status = " + status + ")");
            super.onDescriptorRead(gatt, descriptor, status);
        }

        // The write status is not examined. For the activate-stream characteristic, this callback
        // is what starts a measurement download; other characteristics are passed to the
        // controller.
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
        {

            Log2.debug("BtGw-cs", "onDescriptorWrite(status = " + status + ")");
            BluetoothGattService catcherService = gatt.getService(CATCHER_PROPRIETARY_SERVICE);

            if (catcherService != null)
            {
                BluetoothGattCharacteristic characteristic = descriptor.getCharacteristic();
                Log2.debug("BtGw-cs", "onDescriptorWrite catcherService.getUuid() = " + catcherService.getUuid());
                Log2.debug("BtGw-cs", "onDescriptorWrite characteristic = " + characteristic.getUuid());

                if (CATCHER_ACTIVATE_MEASUREMENT_STREAM.equals(characteristic.getUuid()))
                {
                    Log2.debug("BtGw-cs", "onDescriptorWrite() UUID_CATCHER_ACTIVATE_MEASUREMENT_STREAM");
                    // The counters, chunk list and flags are reset before the {1, 1} write starts
                    // the stream. The raw packets it triggers therefore land in an empty buffer
                    // with a fresh start time. A stream without raw packets keeps the activation
                    // time set here.
                    measurementStreamCount = 0;
                    rawDataChunks.clear();
                    measurementStreamActive = true;
                    awaitingFirstPacket = true;
                    measurementStreamStartTime = System.currentTimeMillis();
                    characteristic.setValue(new byte[]{1, 1});
                    // Completion of this write comes back through onCharacteristicWrite, which
                    // only logs it for this UUID.
                    gatt.writeCharacteristic(characteristic);
                }
                else
                {
                    Log2.debug("BtGw-cs", "onDescriptorWrite() changing state to ACTION_DESCRIPTOR_WRITE");
                    // The controller receives the characteristic's UUID and decides which step
                    // follows a completed descriptor write.
                    CatcherCommsController.getInstance().handleStateChange(
                        "com.beltetec.catcher.ACTION_DESCRIPTOR_WRITE", characteristic.getUuid().toString());
                }
            }
            else
            {
                Log2.error("BtGw-cs", "onDescriptorWrite: UUID_CATCHER_PROPRIETARY_SERVICE not found from gatt");
                broadcastStatus(13);
            }
        }

        // Logs only the status, then defers to the default implementation.
        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status)
        {
            Log2.info("BtGw-cs", "onMtuChanged(status = " + status + ")");
            super.onMtuChanged(gatt, mtu, status);
        }

        // The RSSI value is only logged, whatever the status; nothing is broadcast or stored.
        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status)
        {
            Log2.debug("BtGw-cs", "onReadRemoteRssi()");
            if (status == BluetoothGatt.GATT_SUCCESS)
            {
                Log2.debug("BtGw-cs", "onReadRemoteRssi = GATT_SUCCESS");
            }
            else
            {
                Log2.warning("BtGw-cs", "onReadRemoteRssi received: " + status);
            }

            Log2.debug("BtGw-cs", "onReadRemoteRssi rssi: " + rssi);
        }

        // Logs the status and defers to the default implementation.
        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status)
        {
            Log2.info("BtGw-cs", "onReliableWriteCompleted(status = " + status + ")");
            super.onReliableWriteCompleted(gatt, status);
        }

        // Success leads to an accepted or rejected report depending on the proprietary service.
        // Each listed error status reports DISCOVER_FAILURE. Any unlisted status other than 129
        // reports failure too.
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status)
        {
            Log2.debug("BtGw-cs", "onServicesDiscovered()");

            switch (status)
            {
                case BluetoothGatt.GATT_SUCCESS:           /* 0 */
                {
                    Log2.debug("BtGw-cs", "onServicesDiscovered() GATT_SUCCESS");

                    // A device without the proprietary service is reported as rejected; the
                    // connection itself is not closed here.
                    BluetoothGattService catcherService = gatt.getService(CATCHER_PROPRIETARY_SERVICE);

                    if (catcherService == null)
                    {
                        CatcherCommsController.getInstance().onStateChanged(
                                "com.beltetec.catcher.ACTION_GATT_DEVICE_REJECTED");
                    }
                    else
                    {
                        CatcherCommsController.getInstance().onStateChanged(
                                "com.beltetec.catcher.ACTION_GATT_SERVICES_DISCOVERED");
                    }
                    break;
                }
                case BluetoothGatt.GATT_READ_NOT_PERMITTED:   /* 2 */
                {
                    Log2.warning("BtGw-cs", "onServicesDiscovered() GATT_READ_NOT_PERMITTED");
                    CatcherCommsController.getInstance().onStateChanged(
                            "com.beltetec.catcher.ACTION_GATT_SERVICE_DISCOVER_FAILURE");
                    break;
                }
                case BluetoothGatt.GATT_WRITE_NOT_PERMITTED:  /* 3 */
                {
                    Log2.warning("BtGw-cs", "onServicesDiscovered() GATT_WRITE_NOT_PERMITTED");
                    CatcherCommsController.getInstance().onStateChanged(
                            "com.beltetec.catcher.ACTION_GATT_SERVICE_DISCOVER_FAILURE");
                    break;
                }
                case BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION:  /* 5 */
                {
                    Log2.warning("BtGw-cs", "onServicesDiscovered() GATT_INSUFFICIENT_AUTHENTICATION");
                    CatcherCommsController.getInstance().onStateChanged(
                            "com.beltetec.catcher.ACTION_GATT_SERVICE_DISCOVER_FAILURE");
                    break;
                }
                case BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED:  /* 6 */
                {
                    Log2.warning("BtGw-cs", "onServicesDiscovered() GATT_REQUEST_NOT_SUPPORTED");
                    CatcherCommsController.getInstance().onStateChanged(
                            "com.beltetec.catcher.ACTION_GATT_SERVICE_DISCOVER_FAILURE");
                    break;
                }
                case BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION:    /* 15 */
                {
                    Log2.warning("BtGw-cs", "onServicesDiscovered() GATT_INSUFFICIENT_ENCRYPTION");
                    CatcherCommsController.getInstance().onStateChanged(
                            "com.beltetec.catcher.ACTION_GATT_SERVICE_DISCOVER_FAILURE");
                    break;
                }
                case BluetoothGatt.GATT_INVALID_OFFSET: /* 7 */
                {
                    Log2.warning("BtGw-cs", "onServicesDiscovered() GATT_INVALID_OFFSET");
                    CatcherCommsController.getInstance().onStateChanged(
                            "com.beltetec.catcher.ACTION_GATT_SERVICE_DISCOVER_FAILURE");
                    break;
                }
                case BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH:   /* 13 */
                {
                    Log2.warning("BtGw-cs", "onServicesDiscovered() GATT_INVALID_ATTRIBUTE_LENGTH");
                    CatcherCommsController.getInstance().onStateChanged(
                            "com.beltetec.catcher.ACTION_GATT_SERVICE_DISCOVER_FAILURE");
                    break;
                }
                case BluetoothGatt.GATT_FAILURE:   /* 257 */
                {
                    Log2.warning("BtGw-cs", "onServicesDiscovered() GATT_FAILURE");
                    CatcherCommsController.getInstance().onStateChanged(
                            "com.beltetec.catcher.ACTION_GATT_SERVICE_DISCOVER_FAILURE");
                    break;
                }
                default:
                {
                    Log2.warning("BtGw-cs", "onServicesDiscovered() status = " + status);
                    Log2.debug("BtGw-cs", "connectionCounter: " + String.valueOf(connectionRetryCount));

                    // Status 129 is retried from the same shared budget; once the counter reaches
                    // 2 it falls through to a failure report.
                    if ((status == 129) && (connectionRetryCount < 2))
                    {
                        connectionRetryCount++;
                        close();
                        connect(bluetoothDevice.getAddress());
                    }
                    else
                    {
                        CatcherCommsController.getInstance().onStateChanged(
                                "com.beltetec.catcher.ACTION_GATT_SERVICE_DISCOVER_FAILURE");
                    }
                    break;
                }
            }
        }
    };

    /**
     * Returns false when there is no adapter or handle, or when the service or characteristic
     * lookup fails; otherwise it returns the platform's result.
     */
    public Boolean setCharacteristicNotification(UUID serviceId,
                                            UUID characteristicId, boolean enabled)
    {
        Log2.debug("BtGw-cs", "setCharacteristicNotification()");

        // All three helpers return false without touching the device until initialize has set the
        // adapter and connect has produced a handle.
        if ((bluetoothAdapter == null) || (bluetoothGatt == null))
        {
            Log2.warning("BtGw-cs", "BluetoothAdapter not initialized");
            return false;
        }
        else
        {
            // getService finds services only after discovery has filled the handle, so calling a
            // helper before ACTION_GATT_SERVICES_DISCOVERED gives false.
            gattService = bluetoothGatt.getService(serviceId);
            if (gattService != null)
            {
                gattCharacteristic = gattService.getCharacteristic(characteristicId);
                if (gattCharacteristic != null)
                {
                    // On Android this only enables notification delivery locally. The device sends
                    // notifications only after writeDescriptor writes the client configuration
                    // descriptor.
                    return bluetoothGatt.setCharacteristicNotification(gattCharacteristic, enabled);
                }
                else
                {
                    Log2.warning("BtGw-cs", "setCharacteristicNotification() characteristic == null");
                }
            }
            else
            {
                Log2.warning("BtGw-cs", "setCharacteristicNotification() catcherGattService == null");
            }
        }
        return false;
    }

    /**
     * Sets the value and queues the write. The returned boolean only says whether the request was
     * accepted; completion arrives in onCharacteristicWrite.
     */
    public Boolean writeCharacteristic(UUID serviceId,
                                      UUID characteristicId, byte[] data)
    {
        Log2.debug("BtGw-cs", "writeCharacteristic()");

        if ((bluetoothAdapter == null) || (bluetoothGatt == null))
        {
            Log2.warning("BtGw-cs", "BluetoothAdapter not initialized");
            return false;
        }
        else
        {
            gattService = bluetoothGatt.getService(serviceId);
            if (gattService != null)
            {
                gattCharacteristic = gattService.getCharacteristic(characteristicId);
                if (gattCharacteristic != null)
                {
                    gattCharacteristic.setValue(data);
                    return bluetoothGatt.writeCharacteristic(gattCharacteristic);
                }
                else
                {
                    Log2.warning("BtGw-cs", "writeCharacteristic() characteristic == null");
                }
            }
            else
            {
                Log2.warning("BtGw-cs", "writeCharacteristic() catcherGattService == null");
            }
        }
        return false;
    }

    /**
     * Uses LocalBroadcastManager, so only receivers registered with it in this app process see
     * these status codes, unlike the context-wide broadcasts sent by the callbacks.
     */
    public void broadcastStatus(int status)
    {
        Intent intent = new Intent("com.beltetec.ioliving.BROADCAST")
                .putExtra("com.beltetec.ioliving.STATUS", status);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * This must succeed before connect, which refuses to run while the adapter is null. The
     * manager is looked up once and then reused, but the adapter is fetched again on every call.
     */
    public boolean initialize()
    {
        Log2.debug("BtGw-cs", "initialize()");

        if (bluetoothManager == null)
        {
            bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null)
            {
                Log2.error("BtGw-cs", "Unable to initialize BluetoothManager.");
                return false;
            }
        }

        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null)
        {
            Log2.error("BtGw-cs", "Unable to obtain a BluetoothAdapter.");
            return false;
        }

        return true;
    }

    /**
     * Returns true once a connection request has been made; the outcome arrives through
     * onConnectionStateChange. A repeat call for the same address with a live handle reuses that
     * handle.
     */
    public boolean connect(final String address)
    {
        Log2.debug("BtGw-cs", "connect(" + address + ")");
        if ((bluetoothAdapter == null) || (address == null))
        {
            Log2.warning("BtGw-cs", "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }

        // Previously connected device.  Try to reconnect.
        if ((deviceAddress != null) && address.equals(deviceAddress)
                && (bluetoothGatt != null))
        {
            Log2.debug("BtGw-cs", "Trying to use an existing mBluetoothGatt for connection.");
            // On an existing handle this asks the stack to reconnect; the boolean only says
            // whether the request was accepted.
            if (bluetoothGatt.connect())
            {
                Log2.debug("BtGw-cs", "mBluetoothGatt.connect() was successful!");
                return true;
            }
            else
            {
                Log2.debug("BtGw-cs", "mBluetoothGatt.connect() has failed!");
                return false;
            }
        }

        // The platform throws IllegalArgumentException for a malformed address instead of
        // returning null.
        final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
        if (device == null)
        {
            Log2.warning("BtGw-cs", "Device not found. Unable to connect.");
            return false;
        }

        bluetoothDevice = device;

        Log2.debug("BtGw-cs", "Trying to connect to GATT server.");
        // autoConnect is false, so the stack makes a direct attempt, and every event for this
        // handle goes to gattCallback.
        bluetoothGatt = device.connectGatt(this, false, gattCallback);

        if (bluetoothGatt == null)
        {
            Log2.error("BtGw-cs", "device.connectGatt() returns null.");
            broadcastStatus(13);
            CatcherCommsController.getInstance().clearSeenDevices();
            CatcherCommsController.getInstance().onStateChanged(
                "com.beltetec.catcher.ACTION_GATT_DISCONNECTED");

            if ((bluetoothAdapter != null) &&
                    (CatcherCommsController.getInstance().store.getBtRebootState() == 1))
            {
                bluetoothAdapter.disable();
            }
        }
        else
        {
            Log2.debug("BtGw-cs", "Trying to create a new connection. " + bluetoothGatt.toString());
        }

        // The address is recorded even when connectGatt returned null. With a null handle, the
        // next connect for this address still goes through connectGatt.
        deviceAddress = address;
        return true;
    }

    /**
     * Always writes the client configuration descriptor of the named characteristic. The result
     * comes back in onDescriptorWrite, which starts a stream when the characteristic is the
     * activate-stream one.
     */
    public Boolean writeDescriptor(UUID serviceId,
                                   UUID characteristicId, byte[] data)
    {
        Log2.debug("BtGw-cs", "writeDescriptor()");

        if ((bluetoothAdapter == null) || (bluetoothGatt == null))
        {
            Log2.warning("BtGw-cs", "BluetoothAdapter not initialized");
        }
        else
        {
            gattService = bluetoothGatt.getService(serviceId);
            if (gattService != null)
            {
                gattCharacteristic = gattService.getCharacteristic(characteristicId);
                if (gattCharacteristic != null)
                {
                    final BluetoothGattDescriptor descriptor = gattCharacteristic.getDescriptor
                            (CLIENT_CONFIG_DESCRIPTOR);
                    descriptor.setValue(data);
                    return(bluetoothGatt.writeDescriptor(descriptor));

                }
                else
                {
                    Log2.warning("BtGw-cs", "writeDescriptor() characteristic == null");
                }
            }
            else
            {
                Log2.warning("BtGw-cs", "writeDescriptor() catcherGattService == null");
            }
        }
        return false;
    }

    public void close()
    {
        Log2.debug("BtGw-cs", "close()");
        // close is safe to call more than once; it only acts while a handle exists. Clearing the
        // field makes the next connect create a new connection.
        if (bluetoothGatt != null)
        {
            Log2.debug("BtGw-cs", "gatt server closed");
            bluetoothGatt.close();
            bluetoothGatt.disconnect();
            bluetoothGatt = null;
        }
    }

    /**
     * The same binder is returned for every bind, so all clients share this one service instance
     * and its connection.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        Log2.debug("BtGw-cs", "onBind()");
        return binder;
    }

    @Override
    public void onCreate()
    {
        Log2.debug("BtGw-cs", "onCreate()");
        super.onCreate();
    }

    /**
     * Cancelling the timer stops a pending onFinish broadcast from firing after the service is
     * destroyed.
     */
    @Override
    public void onDestroy()
    {
        Log2.debug("BtGw-cs", "onDestroy()");

        if (countDownTimer != null)
        {
            countDownTimer.cancel();
        }
    }


    @Override
    public void onRebind(Intent intent)
    {
        Log2.debug("BtGw-cs", "onRebind()");
    }

    /**
     * Each start creates a new one-second timer and keeps only the latest one in the field. When
     * it finishes, it sends a context-wide broadcast with no extras.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        Log2.debug("BtGw-cs", "onStartCommand()");
        countDownTimer = new CountDownTimer(1000, 1000)
        {
            @Override
            public void onTick(long millisUntilFinished)
            {
            }

            @Override
            public void onFinish()
            {
                Log2.debug("BtGw-cs", "CatcherService CountDownTimer onFinish()");
                final Intent intent = new Intent("com.beltetec.catcher");
                sendBroadcast(intent);
            }
        };

        countDownTimer.start();

        // With this sticky variant, the platform may restart the service after it is killed, but a
        // call to onStartCommand is not guaranteed, so the timer may not be recreated.
        return START_STICKY_COMPATIBILITY;
    }


    @Override
    public boolean onUnbind(Intent intent)
    {
        Log2.debug("BtGw-cs", "onUnbind()");
        // Unbinding always drops the GATT handle, so a client that binds again has to call
        // connect before the helpers will work.
        close();
        return super.onUnbind(intent);
    }

    /**
     * getService is package-private, so only classes in this package can obtain the service
     * instance through the binder.
     */
    public class LocalBinder extends Binder
    {
        CatcherService getService()
        {
            return CatcherService.this;
        }
    }

}
