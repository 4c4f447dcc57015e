/*
 * Drives one reading cycle over catcher BLE devices. runConnectionTask either scans for a fixed
 * window or reuses the devices already seen. connectBtDeviceByPriority then binds CatcherService
 * and connects to the chosen device. Action strings passed to handleStateChange step through a
 * chain: enabling the measurement notifications, activating the stream, writing any pending
 * commands from the store packet by packet, and finally disconnecting. disconnectLeDevice moves on
 * to the next seen device while the cycle is within three minutes of the store's comms timestamp;
 * otherwise it posts finishCycleRunnable for the API sync. The static instance, seenDevices,
 * connectedAddress and lastConnectTime are the state that these steps share.
 */
package com.beltetec.ioliving.catcherComms;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.util.Pair;

import com.beltetec.ioliving.BtGwService;
import com.beltetec.ioliving.common.GatewayDatabase;
import com.beltetec.ioliving.common.Log2;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import static java.lang.System.currentTimeMillis;


/**
 * Responsible for establishing both read and write connection for Catcher BLE devices.
 */
public class CatcherCommsController {

    public final GatewayDatabase store;
    public final BtGwService btGwService;
    /**
     * Set by the constructor and cleared by close(); the delayed scan stop and the scan callback
     * do nothing once it is null.
     */
    private static CatcherCommsController instance = null;


    private BluetoothAdapter bluetoothAdapter;

    private CatcherService catcherService;

    /**
     * Index of the next packet in pendingCommands to write. It is reset to 0 whenever a new
     * command list is built, and advanced on each completed descriptor write of the command
     * characteristic.
     */
    private int commandIndex = 0;
    /**
     * Milliseconds at binding or at GATT connect, or -1 when no connection is live. Every write
     * step checks it before using the service, and runConnectionTask treats a value older than 180
     * s as a hung connection.
     */
    public long lastConnectTime = -1;

    private ArrayList<byte[]> pendingCommands = new ArrayList<byte[]>();
    /**
     * Devices found by the latest scan with their RSSI, one entry per address. The chosen device
     * is removed before connecting. The list is copy-on-write, so the scan callback can add
     * entries while other code iterates it.
     */
    private final List<Pair<BluetoothDevice, Integer>> seenDevices;
    private boolean serviceBound = false;
    /**
     * Address of the device being served. While it is non-null, runConnectionTask neither scans
     * nor starts another connection.
     */
    private String connectedAddress;

    private static final UUID serviceUuid = UUID.fromString("83c8aa00-156c-4549-a43c-88920e26aff6");

    // INPUT from app
    private static final UUID measurementUuid = UUID.fromString("83c8aa02-156c-4549-a43c-88920e26aff6");
    // OUTPUT from app
    private static final UUID commandUuid = UUID.fromString("83c8aa03-156c-4549-a43c-88920e26aff6");

    private final Handler mainHandler;
    /**
     * Both handlers are bound to the looper of the thread that constructs the controller, so the
     * posted runnables run on that thread.
     */
    private final Handler handler = new Handler();



    /**
     * Instantiates a new communications controller and initializes Bluetooth.
     */
    public CatcherCommsController(final GatewayDatabase store, BtGwService btGwService) {
        Log2.debug("BtGw-cc", "CatcherCommsController()");

        // Set before Bluetooth is initialised, so getInstance returns this object from here until
        // close().
        instance = this;
        this.store = store;
        this.btGwService = btGwService;

        mainHandler = new Handler();

        seenDevices = new CopyOnWriteArrayList<>();
        initializeBluetooth(this.btGwService.getBaseContext());
        Log2.verbose("BtGw-cc", "CatcherCommsController constructor out");
    }


    /**
     * Returns null before any controller is constructed and after close().
     */
    public static CatcherCommsController getInstance() {
        return instance;
    }



    /**
     * Binding is asynchronous, so the address is stored first; onServiceConnected connects to it
     * once the service arrives. lastConnectTime also starts the hang timer here, before any GATT
     * connection exists.
     */
    private void connectLeDevice(BluetoothDevice device, Context context) {
        Log2.debug("BtGw-cc", "connectLeDevice()");
        connectedAddress = device.getAddress();
        Intent gattServiceIntent = new Intent(context, CatcherService.class);
        serviceBound = context.bindService(gattServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        lastConnectTime = System.currentTimeMillis();
    }





    /**
     * Initializes a reference to the local Bluetooth adapter.
     *
     */
    private void initializeBluetooth( Context context) {
        Log2.debug("BtGw-cc", "initializeBluetooth()");
        // For API level 18 and above, get a reference to BluetoothAdapter through
        // BluetoothManager.
        final BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);

        // If either the manager or the adapter is missing, bluetoothAdapter stays null.
        if  (bluetoothManager == null) {
            Log2.error("BtGw-cc", "Could not open BT manager!");
        } else {
            bluetoothAdapter =  bluetoothManager.getAdapter();

            if(bluetoothAdapter == null) {
                Log2.error("BtGw-cc", "Could not open BT adapter!");
            }
            else if (!bluetoothAdapter.isEnabled()) {
                Log2.info("BtGw-cc", "Explicitly turning on BT now");
                // enable() only requests turning Bluetooth on, so the adapter can still report
                // disabled right after this call.
                bluetoothAdapter.enable();
            }
        }
    }



    /**
     * Scans for nearby compatible BT devices
     *
     *
     */
    private void scanLeDevice() {
        Log2.debug("BtGw-cc", "scanLeDevice()");
        // The scan window is getMaxCatchers() seconds; for example, 10 gives a delay of 10 000 ms.
        // After the window, the delayed runnable stops the scan and posts connectRunnable.
        btGwService.broadcastStatus(1);

        // Stops scanning after the delay, and inits catcher reading
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                btGwService.broadcastStatus(2);
                bluetoothAdapter.stopLeScan(scanCallback);

                // After close() no connection is started.
                if (instance != null) {
                    // connectRunnable is posted even when no device was seen.
                    // connectBtDeviceByPriority then finds no target and posts
                    // finishCycleRunnable.
                    if(0 == seenDevices.size())
                    btGwService.broadcastStatus(12);

                    handler.post(connectRunnable);
                }
            }
        }, store.getMaxCatchers() * 1000);

        // starts scanning
        bluetoothAdapter.startLeScan(scanCallback);
    }



    /**
     * Connects to the seen device with the oldest priority timestamp that is not in cool down.
     *
     */
    private void connectBtDeviceByPriority() {
        Log2.debug("BtGw-cc", "connectBTDeviceBasedOnPriority()");
        btGwService.broadcastStatus(3);
        Log2.debug("BtGw-cc", "mBTDevicesSeen.size() = " + seenDevices.size());

        // The loop picks, among devices the store includes, the one with the smallest priority
        // timestamp that is out of cool down. target stays null, and priorityDeviceState false,
        // when none qualifies.
        Pair<BluetoothDevice, Integer> target = null;
        boolean priorityDeviceState = false;
        long priorityTs = Long.MAX_VALUE;


        synchronized (GatewayDatabase.class) {
            for (Pair<BluetoothDevice, Integer> entry : seenDevices) {
                if (store.shouldIncludeCatcher(entry.first.getAddress())) {
                    long loopTs = store.getPriorityTimestamp(entry.first.getAddress());

                    // A device is in cool down exactly when its timestamp lies within the last 4
                    // hours. Every ready device therefore has a smaller timestamp than every
                    // cooling one, so the loop ends on the ready device with the lowest timestamp.
                    // On equal timestamps, the first entry in the list wins.
                    if (priorityTs > loopTs) {

                        // skipping connection if priority is in cooldown
                        if (loopTs + COOL_DOWN_TIME < currentTimeMillis()) {
                            priorityDeviceState = true;
                            target = entry;
                        }
                        priorityTs = loopTs;
                    }
                }
            }




            if (priorityDeviceState) {

                // Removed before connecting, so the next call within this cycle moves on to a
                // different device.
                seenDevices.remove(target);

                final BluetoothDevice finalTarget = target.first;

                synchronized (GatewayDatabase.class) {
                    Log2.debug("BtGw-cc", "Connect to: " + finalTarget.getAddress());
                    connectLeDevice(finalTarget, btGwService.getBaseContext());
                }

            } else {
                // No ready device is left, so the cycle ends with the API sync instead of a
                // connection.
                handler.post(finishCycleRunnable);
            }
        }
    }



    /**
     *  Connection cool down time, 4 hours.
     */
    private static final long COOL_DOWN_TIME = 4L * 60 * 60 * 1000;


    /**
     * Called when a single read / write cycle finished.
     *
     */
    private void disconnectLeDevice() {
        Log2.debug("BtGw-cc", "disconnectLeDevice()");

        // The GATT service is closed first, then the binding is dropped.
        if (catcherService != null) {
            catcherService.close();
        }

        if (btGwService.getBaseContext() != null)
        {
            // serviceBound prevents a second unbindService for the same binding, which the
            // platform rejects with IllegalArgumentException.
            if (serviceConnection != null && serviceBound) {
                btGwService.getBaseContext().unbindService(serviceConnection);
                serviceBound = false;
            }
        }

        // Clearing both fields marks the controller idle, so runConnectionTask may start a new
        // step and the hang check no longer applies.
        connectedAddress = null;
        lastConnectTime = -1;


            // The reading window is 180 000 ms (3 minutes) from the store's comms timestamp. For
            // example, 200 s after it the cycle goes straight to the API sync even if devices
            // remain in seenDevices.
            if (currentTimeMillis() - store.getGwCommsTimestamp() > 3 * 60 * 1000L) {
                Log2.info("BtGw-cc", "BT reading time limit exceeded. " +
                        "Continuing to API call.");

                handler.post(finishCycleRunnable);
            } else {

                // The next device is connected directly on this thread; only the finish step is
                // posted to the handler.
                if (seenDevices.size() > 0) {
                    // If time still left, connect to the next device
                    connectBtDeviceByPriority();

                } else {
                    // If there are no more devices to connect to, finish the cycle

                    handler.post(finishCycleRunnable);
                }
            }

    }



    /**
     * The service connection.
     */
    public final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            Log2.debug("BtGw-cc", "onServiceConnected()");
            // The binder is cast to CatcherService.LocalBinder, so the service must run in this
            // process.
            catcherService = ((CatcherService.LocalBinder) service).getService();
            if (!catcherService.initialize()) {
                Log2.error("BtGw-cc", "Unable to initialize Bluetooth");
            }

            // Attempts automatic BLE connection to the address
            if (connectedAddress != null) {
                // connectedAddress was set by connectLeDevice before binding. It is null if
                // disconnectLeDevice ran in the meantime, and then no connection is attempted.
                catcherService.connect(connectedAddress);
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Log2.debug("BtGw-cc", "onServiceDisconnected()");
            // The platform calls this when the bound service is lost. Dropping the reference makes
            // every write step take its "not connected" branch, and the -1 stops the hang timer.
            catcherService = null;
            lastConnectTime = -1;
            Log2.debug("BtGw-cc", "CatcherCommsController onServiceDisconnected()");
        }
    };




    /**
     * Connects to the next device if an auth token is present.
     */
    private final Runnable connectRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (GatewayDatabase.class) {
                // Without an auth token, no device is connected and the cycle is not finished
                // either.
                if (store.getAuthToken() != null) {
                    connectBtDeviceByPriority();
                }
            }
        }
    };

    /**
     * Finishes the reading cycle by checking the network if an auth token is present.
     */
    private final Runnable finishCycleRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (GatewayDatabase.class) {
                if (store.getAuthToken() != null) {
                    // Runs whether the cycle ended because the time ran out, because no ready
                    // device was left, or because of forceClose.
                    btGwService.syncApiCall();
                }
            }
        }
    };

    // Callbacks for BLE device scan
    private final BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan( BluetoothDevice device, int rssi, byte[] scanRecord) {

            Log2.verbose("BtGw-cc", "onLeScan(" + device.getAddress() + ")");
            // Results that arrive after close() are dropped before the store is touched.
            if (instance == null) {
                Log2.error("BtGw-cc", "Service is no longer alive. Unable to process BLE scan results.");
                return;
            }



            final ScanRecord finalScanRecord;
             finalScanRecord = new ScanRecord(scanRecord);



             CatcherBroadcast catcherBroadcast;



            // Updates the gateway database
            synchronized (GatewayDatabase.class) {
                // Every advertisement refreshes the scan timestamp, including those rejected by
                // the company id check below.
                store.updateScanTimestamp(currentTimeMillis());
                catcherBroadcast =  new CatcherBroadcast(finalScanRecord.getManufacturerData());

                // Advertisements whose manufacturer data does not carry company id 414 are ignored
                // entirely, so those devices never reach seenDevices.
                if (catcherBroadcast.getCompanyId() != 414) {
                    return;
                }

                // The RSSI is always needed for connection priorities
                store.updateRssi(device.getAddress(), rssi);

                // Payload types 2 and 4 are not stored as broadcast data, but such devices are
                // still added to seenDevices below and can be connected.
                if (catcherBroadcast.getPayloadType() != 2 && catcherBroadcast.getPayloadType() != 4) {
                    store.updateBroadcastData(device.getAddress(), currentTimeMillis(), catcherBroadcast.getPayload());
                }
            }


            // Stores the discovered device in the seen devices list
            synchronized (GatewayDatabase.class) {

                // An earlier entry for the same address is replaced, so the list keeps the latest
                // RSSI. Removing while iterating works because the copy-on-write iterator walks a
                // snapshot.
                for (Pair<BluetoothDevice, Integer> entry : seenDevices) {
                    if (entry.first.getAddress().equals(device.getAddress())) {
                        seenDevices.remove(entry);
                    }
                }

                seenDevices.add(Pair.create(device, rssi));
            }
        }
    };



    /**
     * Responsible for initiating BLE communication with Catcher devices.
     *
     * @param msg the message received
     */
    void onStateChanged(final String msg) {
        Log2.debug("BtGw-cc", "BTDeviceStateChangedCallBack()");
        handleStateChange(msg, null);
    }



    /**
     * Dispatches on the action string. descriptor holds the UUID string of the written
     * characteristic or descriptor, and it is null whenever the call comes through onStateChanged.
     */
    void handleStateChange(final String msg, final String descriptor) {
        Log2.verbose( "BtGw-cc", "BTDeviceStateChangedCallBack( " + msg + " " + ((descriptor == null)?"null":descriptor) + ")" );

        switch (msg) {
            case "com.beltetec.catcher.ACTION_GATT_DISCONNECTED":
                Log2.verbose("BtGw-cc", "case CatcherService.ACTION_GATT_DISCONNECTED:");
                // Only a disconnect during a live connection is handled. A disconnect at time T
                // stores T − 4 h as the priority timestamp, so the cool-down check (T − 4 h) + 4 h
                // < now passes at once and the device is not held back.
                if (lastConnectTime > -1) {
                    lastConnectTime = -1;



                    if (connectedAddress != null) {
                        long coolDownTime = currentTimeMillis() - COOL_DOWN_TIME;
                        store.updatePriorityTimestamp(connectedAddress, coolDownTime);
                    }

                    // The disconnect continues the cycle: another device is connected, or the
                    // cycle finishes.
                    disconnectLeDevice();

                } else {
                    Log2.error("BtGw-cc", "mConnected problem in ACTION_GATT_DISCONNECTED");
                }
                break;
            case "com.beltetec.catcher.ACTION_GATT_SERVICE_DISCOVER_FAILURE":

                Log2.warning("BtGw-cc", "case CatcherService.ACTION_GATT_SERVICE_DISCOVER_FAILURE:");
                break;
            case "com.beltetec.catcher.ACTION_GATT_SERVICES_DISCOVERED":

                // Activate notifications for UUID_CATCHER_MEASUREMENT_STREAM
                if (catcherService.setCharacteristicNotification(serviceUuid, measurementUuid, true)) {
                    // for BTDeviceConstants.CATCHER_MEASUREMENT_STREAM we need to write  0x01, 0x00 to activate notifications
                    if (!catcherService.writeDescriptor(serviceUuid, measurementUuid, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                        // Enabling a notification takes both the local flag and a write of
                        // ENABLE_NOTIFICATION_VALUE to the descriptor. The next step runs in the
                        // ACTION_DESCRIPTOR_WRITE branch for the ...aa02 UUID.
                        Log2.warning("BtGw-cc", "readLeDevice() mCatcherService.writeDescriptor() returns false");
                    }


                } else {
                    Log2.warning("BtGw-cc", "readLeDevice() READ_TYPE_CATCHER_MEASUREMENT returns false");
                }


                break;
            case "com.beltetec.catcher.ACTION_GATT_CONNECTED":

                // Restamped so the 180 s hang limit counts from the GATT connection rather than
                // from binding.
                lastConnectTime = currentTimeMillis();


                break;
            case "com.beltetec.catcher.ACTION_CHARACTERISTIC_WRITE":


                if ("83c8aa03-156c-4549-a43c-88920e26aff6".equals(descriptor)) {
                    Log2.debug("BtGw-cc", "BTDeviceStateChangedCallBack ACTION_CHARACTERISTIC_WRITE CATCHER_WRITE_COMMAND_STACK nrCmd = "
                            + commandIndex + " total = " + pendingCommands.size());
                    // Each packet takes two round trips: a descriptor write, whose branch writes
                    // the packet at commandIndex, and then this characteristic-write branch, which
                    // starts the next descriptor write. With 3 packets, commandIndex is 3 after
                    // the third write, equal to the size, so the else branch completes the device.
                    if (commandIndex < pendingCommands.size()) {
                        if (catcherService != null && lastConnectTime > -1) {
                            catcherService.writeDescriptor(serviceUuid, commandUuid, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                        } else {
                            Log2.warning("BtGw-cc", "writeLeDevice( mCatcherService != null && !mConnected => ERROR )");
                        }

                    } else {
                        // The store marks this device's commands as done only after the last
                        // packet has been written.
                        pendingCommands.clear();
                        Log2.verbose("BtGw-cc", "last command written, write operation complete? ");


                        synchronized (GatewayDatabase.class) {
                            store.markCommandsDone(connectedAddress);
                        }

                        // Reset before disconnecting, so a later ACTION_GATT_DISCONNECTED for this
                        // device takes the error branch and does not run disconnectLeDevice a
                        // second time.
                        lastConnectTime = -1;
                        disconnectLeDevice();
                    }
                }
                break;
            case "com.beltetec.catcher.ACTION_DESCRIPTOR_WRITE":
                if ("83c8aa03-156c-4549-a43c-88920e26aff6".equals(descriptor)) {

                    Log2.debug("BtGw-cc", "BTDeviceStateChangedCallBack CATCHER_WRITE_COMMAND_STACK");

                    if (catcherService != null && lastConnectTime > -1) {

                        // Post-increment: the packet at the current index is written, and the
                        // index then advances for the size check in ACTION_CHARACTERISTIC_WRITE.
                        byte[] command = pendingCommands.get(commandIndex++);

                        catcherService.writeCharacteristic(serviceUuid, commandUuid, command);
                    } else {
                        Log2.error("BtGw-cc", "CATCHER_WRITE_COMMAND_STACK but not connected??");
                    }
                } else if ("83c8aa01-156c-4549-a43c-88920e26aff6".equals(descriptor)) {
                    Log2.debug("BtGw-cc", "BTDeviceStateChangedCallBack CATCHER_ACTIVATE_MEASUREMENT_STREAM");
                    if (catcherService != null && lastConnectTime > -1) {
                        // start the measurement stream with an [0x01, 0x01]
                        byte[] activateStream = {0x01, 0x01};
                        // Writes {0x01, 0x01} to start the measurement stream once indications on
                        // that characteristic are enabled.
                        catcherService.writeCharacteristic(serviceUuid, CatcherService.CATCHER_ACTIVATE_MEASUREMENT_STREAM, activateStream);
                    } else {
                        Log2.error("BtGw-cc", "CATCHER_ACTIVATE_MEASUREMENT_STREAM but not connected??");
                    }
                } else if ("83c8aa02-156c-4549-a43c-88920e26aff6".equals(descriptor)) {
                    Log2.debug("BtGw-cc", "BTDeviceStateChangedCallBack CATCHER_MEASUREMENT_STREAM");

                    if (catcherService != null && lastConnectTime > -1) {
                        // Activate notifications for UUID_CATCHER_ACTIVATE_MEASUREMENT_STREAM


                        if (catcherService.setCharacteristicNotification(serviceUuid, CatcherService.CATCHER_ACTIVATE_MEASUREMENT_STREAM, true)) {
                            // Its completion comes back as ACTION_DESCRIPTOR_WRITE and is matched
                            // against the ...aa01 string above.
                            catcherService.writeDescriptor(serviceUuid, CatcherService.CATCHER_ACTIVATE_MEASUREMENT_STREAM, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                        } else {
                            Log2.error("BtGw-cc", "setCharacteristicNotification UUID_CATCHER_ACTIVATE_MEASUREMENT_STREAM failed");
                        }
                    } else {
                        Log2.error("BtGw-cc", "CATCHER_MEASUREMENT_STREAM but not connected??");
                    }
                }
                break;
            case "com.beltetec.catcher.ACTION_MEASUREMENT_STREAM_READ_COUNT":
                Log2.verbose("BtGw-cc", "case CatcherService.ACTION_MEASUREMENT_STREAM_READ_COUNT:");
                break;
            // After the stream has been read, or when it had no data, the device gets its pending
            // commands written, if the store holds any.
            case "com.beltetec.catcher.ACTION_MEASUREMENT_STREAM_READ_ENDED":
            case "com.beltetec.catcher.ACTION_MEASUREMENT_STREAM_NO_DATA":

                String pendingCommandString = null;
                synchronized (GatewayDatabase.class) {
                    pendingCommandString = store.getPendingCommands(connectedAddress);
                }

                if (pendingCommandString != null && pendingCommandString.length() > 0) {

                    CatcherCommandStream catcherCommandStream = new CatcherCommandStream();


                    pendingCommands.clear();
                    // Each element is one packet with its index and count header, and commandIndex
                    // restarts at 0 for the new list.
                    pendingCommands = catcherCommandStream.readCatcherSettings(pendingCommandString);
                    commandIndex = 0;

                    if (catcherService != null && lastConnectTime > -1) {
                        // Starts the chain of alternating descriptor and characteristic writes
                        // that the two write branches continue.
                        catcherService.writeDescriptor(serviceUuid, commandUuid, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                    } else {
                        Log2.warning("BtGw-cc", "writeLeDevice( mCatcherService != null && !mConnected => ERROR )");
                    }

                    Log2.verbose("BtGw-cc", "writeLeDevice actions started at comms controller");


                } else {

                    // No pending commands to write
                    lastConnectTime = -1;
                    // Ends this device and moves on through disconnectLeDevice.
                    disconnectLeDevice();

                }
                break;
            default:
                Log2.info("BtGw-cc", "Unhandled state: " + msg);
                break;
        }
    }



    /**
     * Runs one connection step: closes a hanged connection, or scans / connects when idle.
     *
     * @param connectToLast true to connect from the already seen devices instead of scanning.
     */
    public void runConnectionTask(boolean connectToLast) {
        Log2.debug("BtGw-cc", "btConnectionTask()");

        if (bluetoothAdapter.isEnabled()) {
            // 180 000 ms is 3 minutes. An older connection is forcibly closed, which also moves
            // the cycle on through disconnectLeDevice.
            if (lastConnectTime > -1 && lastConnectTime + 180000 < currentTimeMillis()) {
                Log2.error("BtGw-cc", "Communication seems to have hanged - forcibly closing");
                disconnectLeDevice();
            } else if (connectedAddress == null) {
                if (connectToLast) {
                    connectBtDeviceByPriority();
                } else {
                    // Clears the devices list
                    seenDevices.clear();
                    scanLeDevice();
                }
            }
        } else {
            Log2.debug("BtGw-cc", "BT is off");

            // Requests Bluetooth again and ends this cycle without scanning; the next run finds
            // the adapter on or retries.
            initializeBluetooth(btGwService.getBaseContext());

            btGwService.broadcastStatus(14);
            btGwService.setCycleStatus(BtGwService.CycleStatus.CYCLE_FINISHED);
        }
    }




    public void close() {
        Log2.verbose("BtGw-cc", "close()");

        instance = null;

        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            // Only the scan is stopped here. A device that is currently connected is not
            // disconnected; forceClose does that.
            bluetoothAdapter.stopLeScan(scanCallback);
        }

    }


    public void forceClose() {
        Log2.debug("BtGw-cc", "forcefullyCloseConnection()");
        // Emptied first so disconnectLeDevice finishes the cycle instead of connecting the next
        // device.
        seenDevices.clear();
        disconnectLeDevice();
    }


    public GatewayDatabase getStore() {
        return store;
    }





    public void clearSeenDevices() {
        seenDevices.clear();
    }
}
