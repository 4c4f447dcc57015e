/*
 * Scans for BLE devices on behalf of a search screen and reports nearby catcher devices. startScan
 * and stopScan start and stop the scan with one shared callback. Each advertisement first stores
 * the device's RSSI; devices whose manufacturer data lacks company id 414 are then dropped. For
 * payload types 1, 3 or 5, a device with RSSI above -50 for which store.isOkToRead is false goes
 * to SearchScreen.onDeviceFound. Every device that passes the company id check is also kept in
 * seenDevices with its latest RSSI.
 */
package com.beltetec.ioliving.catcherComms;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.util.Pair;

import com.beltetec.ioliving.common.GatewayDatabase;
import com.beltetec.ioliving.common.Log2;
import com.beltetec.ioliving.ui.SearchScreen;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CatcherScanner {
    private final GatewayDatabase store;
    private BluetoothAdapter bluetoothAdapter;
    private final List<Pair<BluetoothDevice, Integer>> seenDevices;

    private final SearchScreen searchScreen;
    public CatcherScanner(GatewayDatabase store, SearchScreen searchScreen) {
        this.searchScreen = searchScreen;
        Log2.verbose("IolivingSS-cc", "CatcherCommsController constructor in");
        this.store = store;

        seenDevices = new CopyOnWriteArrayList<>();

        // searchScreen must be non-null at construction, because its base context is read here.
        initializeBluetooth(searchScreen.getBaseContext());
        Log2.verbose("IolivingSS-cc", "CatcherCommsController constructor out");
    }

    private void initializeBluetooth( Context context) {
        // For API level 18 and above, get a reference to BluetoothAdapter through
        // BluetoothManager.
        final BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // Without a Bluetooth manager or adapter, bluetoothAdapter stays null, and startScan and
        // stopScan then throw NullPointerException.
        if (bluetoothManager != null) {
            bluetoothAdapter = bluetoothManager.getAdapter();
        }

        if(bluetoothAdapter == null) {
            Log2.error("IolivingSS-cc", "Could not open BT adapter!");
        } else if (!bluetoothAdapter.isEnabled()) {
            Log2.info("IolivingSS-cc", "Explicitly turning on BT now");
            bluetoothAdapter.enable();
        }
    }

    // Callbacks for BLE device scan
    private final BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan( BluetoothDevice device, int rssi, byte[] scanRecord) {

            final ScanRecord finalScanRecord = new ScanRecord(scanRecord);
            CatcherBroadcast catcherBroadcast;

            synchronized (GatewayDatabase.class) {
                // The RSSI is always needed for connection priorities
                store.updateRssi(device.getAddress(), rssi);
                catcherBroadcast = new CatcherBroadcast(finalScanRecord.getManufacturerData());
                if (catcherBroadcast.getCompanyId() != 414) {
                    return;
                }
                if(catcherBroadcast.getPayloadType() == 1
                 || catcherBroadcast.getPayloadType() == 3 ||
                 catcherBroadcast.getPayloadType() == 5) {
                    // The limit of -50 keeps only strong signals: -45 passes, while -60 does not.
                    if(searchScreen != null  && rssi > -50) {
                        if (!store.isOkToRead(device.getAddress())) {
                            searchScreen.onDeviceFound(device.getAddress());
                        }
                    }
                }
            }

            // Stores the discovered device in the seen devices list
            synchronized (GatewayDatabase.class) {
                // The old entry for the address is replaced, which is allowed during iteration
                // because the copy-on-write iterator walks a snapshot.
                for (Pair<BluetoothDevice, Integer> entry : seenDevices) {
                    if (entry.first.getAddress().equals(device.getAddress())) {
                        seenDevices.remove(entry);
                    }
                }

                seenDevices.add(Pair.create(device, rssi));
            }
        }
    };

    public void startScan() {
        // startScan and stopScan pass the same callback instance, which stopLeScan needs in order
        // to stop this particular scan.
        bluetoothAdapter.startLeScan(scanCallback);
    }
    public void stopScan() {
        bluetoothAdapter.stopLeScan(scanCallback);
    }
}
