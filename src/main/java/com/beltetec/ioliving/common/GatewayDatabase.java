/*
 * Keeps the gateway's local state in a SQLite database with three tables: a single settings row,
 * one catcher row per known device, and a queue of raw measurement blobs per device. A sync round
 * trip runs through two methods. buildServerSyncEntity gathers readable catchers, queued
 * measurements, command feedback and phone status into a JSON request and records which
 * measurement timestamps it sent. handleSyncResponse then deletes exactly those measurements and
 * merges the server's device list back into the catcher table. Device ids are colon-separated hex
 * strings locally and numeric uids in JSON, converted in both directions. The instance also holds
 * state shared between calls: the sent-timestamp list, the ids seen in the last response, the
 * restart-cycle flag and the last location.
 */
package com.beltetec.ioliving.common;

import android.app.KeyguardManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.beltetec.ioliving.catcherComms.CatcherCommsController;
import com.beltetec.ioliving.catcherComms.CatcherBroadcast;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide singleton, so every caller shares one helper and the in-memory fields below. A
 * timestamp list built by one caller is therefore consumed by whichever caller handles the
 * response.
 */
public class GatewayDatabase extends SQLiteOpenHelper {

    private static final String SETTINGS_TABLE = "settings";
    private static final String CATCHER_TABLE = "catcher";
    private static final String MEASUREMENT_TABLE = "measurement";

    private static final String SETTINGS_COL_SERVER_COMMS_TIMESTAMP = "server_comms_timestamp";
    private static final String SETTINGS_COL_USER_ACCOUNT = "user_account";
    private static final String SETTINGS_COL_USER_PASSWORD = "user_password";
    private static final String SETTINGS_COL_AUTH_TOKEN = "auth_token";
    private static final String SETTINGS_COL_GW_COMMS_TIMESTAMP = "gw_comms_timestamp";
    private static final String SETTINGS_COL_SCAN_TIMESTAMP = "scan_timestamp";
    private static final String SETTINGS_COL_BT_REBOOT_STATE = "bt_reboot_state";
    private static final String SETTINGS_COL_FCM_REGISTRATION_TOKEN = "FCM_registration_token";

    private static final String CATCHER_COL_ID = "catcher_id";
    private static final String CATCHER_COL_PENDING_COMMANDS = "pending_commands";
    private static final String CATCHER_COL_COMMANDS_DONE = "commands_done";
    private static final String CATCHER_COL_RSSI = "rssi";
    private static final String CATCHER_COL_OK_TO_READ = "ok_to_read";
    private static final String CATCHER_COL_NAME = "catcher_name";
    private static final String CATCHER_COL_SERVER_COMMS_TIME = "server_comms_time";
    private static final String CATCHER_COL_PRIORITY_TIMESTAMP = "priority_timestamp";
    private static final String CATCHER_COL_BROADCAST_TIMESTAMP = "broadcast_timestamp";
    private static final String CATCHER_COL_BROADCAST_DATA = "broadcast_data";
    private static final String CATCHER_COL_MEASUREMENT_SYNC_TIMESTAMP = "measurement_sync_timestamp";
    private static final String CATCHER_COL_BROADCAST_SYNC_TIMESTAMP = "broadcast_sync_timestamp";
    private static final String CATCHER_COL_INTERNAL_TEMPERATURE = "internal_temperature";
    private static final String CATCHER_COL_EXTERNAL_TEMPERATURE = "external_temperature";
    private static final String CATCHER_COL_EXTERNAL_HUMIDITY = "external_humidity";
    private static final String CATCHER_COL_HUMIDITY = "humidity";
    private static final String CATCHER_COL_CO2 = "co2";
    private static final String CATCHER_COL_MOVEMENT = "movement";
    private static final String CATCHER_COL_MEASUREMENT_TIMESTAMP = "measurement_timestamp";

    private static final String MEASUREMENT_COL_ID = "catcher_id";
    private static final String MEASUREMENT_COL_GW_TIMESTAMP = "gw_timestamp";
    private static final String MEASUREMENT_COL_BINARY_DATA = "measurements_bin";

    /**
     * Created lazily by getInstance and never reset afterwards.
     */
    private static GatewayDatabase instance = null;

    /**
     * Set from outside through setLastLocation and read only when the debug part of the sync
     * request is built. It is null until the first call, and then no location is sent.
     */
    private Location lastLocation;
    /**
     * Filled by storeDeviceDatasets with the id of every device the server listed in the current
     * response, then read by deleteStaleCatchers to decide which rows to drop. It is cleared at
     * the start of each response, so it reflects only the latest list.
     */
    private final ArrayList<String> seenCatcherIds = new ArrayList<>();
    /**
     * Raised by storeDeviceDatasets when new commands arrive for a recently heard catcher, and by
     * setRestartCycle. It is read only through isRestartCycle.
     */
    private boolean restartCycle = false;

    // These are measurement times that have been collected from devices and send to server.
    // They should be removed from database after server responds that it have been synced successfully.
    private final List<Long> pendingMeasurementTimes = new ArrayList<>(1);

    private final FirebaseInstanceId firebaseInstance = FirebaseInstanceId.getInstance();

    /**
     * Opens the database file with schema version 9. A file stored with a lower version goes
     * through onUpgrade, which rebuilds every table.
     */
    private GatewayDatabase(Context context) {
        super(context, "BtGw-dDB", null, 9);
    }

    /**
     * Wraps the application context so the long-lived singleton does not keep the caller's own
     * context alive. The first call's context is used, and the argument of every later call is
     * ignored.
     */
    public static GatewayDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new GatewayDatabase(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Merges the server's deviceDatasets array into the catcher table. Each listed device gets a
     * row (inserted if absent), its name, capability flags, ok_to_read = 1, any new command stream
     * and possible priority changes, and unlisted rows are deleted at the end. Returns false on a
     * JSON error or when a dataset lacks its uid or nickname. Rows already handled then keep their
     * updates.
     */
    private boolean storeDeviceDatasets(JSONObject syncResponse) {
        // Must be reset before the loop, because deleteStaleCatchers treats every id left in this
        // list as still wanted.
        seenCatcherIds.clear();
        boolean success;
        try {
            SQLiteDatabase db = getWritableDatabase();
            JSONArray deviceDatasets = syncResponse.getJSONArray("deviceDatasets");

            for (int i = 0; deviceDatasets != null && i < deviceDatasets.length(); ++i) {
                JSONObject deviceDataset = deviceDatasets.getJSONObject(i);

                if (!deviceDataset.has("deviceUid") || !deviceDataset.has("deviceNickname")) {
                    Log2.error("BtGw-d", "Mandatory device ID or device name missing server response");
                    // Returning here also skips deleteStaleCatchers, so no catcher is removed when
                    // a dataset is malformed.
                    return false;
                }

                Long deviceUid = deviceDataset.getLong("deviceUid");
                String deviceNickname = deviceDataset.getString("deviceNickname");

                // Fix a case when server returns null instead of missing value
                if (deviceDataset.isNull("deviceNickname")) {
                    deviceNickname = "";
                }

                String deviceMac = "";
                // Turns the numeric uid into the local colon-separated id. Example: uid 266
                // formats to "00000000010a" and gets a colon after every pair, giving
                // "00:00:00:00:01:0a:". substring(0, 17) cuts the trailing colon and uppercasing
                // gives "00:00:00:00:01:0A". A negative uid or one above 48 bits yields more than
                // 12 hex digits, so the id stays empty.
                String hexUid = String.format("%012x", deviceUid);
                if (hexUid.length() == 12) {
                    deviceMac = hexUid.replaceAll("(.{2})", "$1" + ":");
                    deviceMac = deviceMac.substring(0, 17);
                }
                // Uppercase ids are what the catcher rows are keyed on. buildServerSyncEntity
                // parses them back as hex, which ignores case, so both directions agree.
                deviceMac = deviceMac.toUpperCase(Locale.getDefault());

                // Each capability flag defaults to 0 when the supports object or its key is
                // missing. Values are stored as given, and the has... getters treat any non-zero
                // value as supported.
                Integer supportsInternalTemperature = 0;
                Integer supportsExternalTemperature = 0;
                Integer supportsHumidity = 0;
                Integer supportsExternalHumidity = 0;
                Integer supportsCo2 = 0;
                Integer supportsMovement = 0;
                if (deviceDataset.has("supports")) {
                    JSONObject supports = deviceDataset.getJSONObject("supports");
                    if (supports.has("internalTemperature"))
                        supportsInternalTemperature = supports.getInt("internalTemperature");
                    if (supports.has("externalTemperature"))
                        supportsExternalTemperature = supports.getInt("externalTemperature");
                    if (supports.has("humidity"))
                        supportsHumidity = supports.getInt("humidity");
                    if (supports.has("externalHumidity"))
                        supportsExternalHumidity = supports.getInt("externalHumidity");
                    if (supports.has("co2"))
                        supportsCo2 = supports.getInt("co2");
                    if (supports.has("movement"))
                        supportsMovement = supports.getInt("movement");
                }

                // Recorded before the row is touched, so this device survives the stale cleanup
                // even if its update below fails.
                seenCatcherIds.add(deviceMac);
                // Counting first keeps the insert below from creating a second row for an id that
                // is already stored.
                Cursor cursor = db.rawQuery("SELECT count(" + CATCHER_COL_ID + ") FROM catcher WHERE " + CATCHER_COL_ID + " = ?", new String[]{deviceMac});
                int numberOfCatcherRows = 0;
                if (cursor != null) {
                    if (cursor.moveToNext()) {
                        numberOfCatcherRows = cursor.getInt(0);
                    }
                    cursor.close();
                }

                if (numberOfCatcherRows == 0) {
                    // New rows start with zero timestamps and an empty name. The single update
                    // below then fills the name, flags and ok_to_read.
                    db.execSQL("insert into catcher(" + CATCHER_COL_ID + ","
                            + CATCHER_COL_SERVER_COMMS_TIME + "," + CATCHER_COL_NAME + ","
                            + CATCHER_COL_PRIORITY_TIMESTAMP + "," + CATCHER_COL_BROADCAST_TIMESTAMP + ","
                            + CATCHER_COL_MEASUREMENT_SYNC_TIMESTAMP + ","
                            + CATCHER_COL_BROADCAST_SYNC_TIMESTAMP + ") values (?,null,'',0,0,0,0)",
                            new Object[]{deviceMac});
                }

                // Collects every column for this device so the row is written with one update.
                ContentValues cv = new ContentValues();

                // If the server has something to configure the gateway, try to store that information
                if (deviceDataset.has("commandStream")) {
                    String commandStream = deviceDataset.getString("commandStream");
                    // An empty stream leaves any stored pending commands as they are.
                    if (commandStream.length() > 0) {
                        try {
                            // Base64.decode throws IllegalArgumentException on malformed input. It
                            // is caught below so one bad stream does not abort the whole response.
                            byte[] commands = Base64.decode(commandStream, Base64.DEFAULT);
                            boolean isNew = true;
                            // getPendingCommands returns the stored blob as lowercase hex, or null
                            // when none is pending. The new bytes are hex-encoded the same way, so
                            // the strings are equal only for identical byte sequences. Example:
                            // bytes 0x0A, 0xFF become "0aff".
                            String storedCommands = getPendingCommands(deviceMac);
                            if (storedCommands != null) {
                                // Stored commands are kept as a hex string
                                StringBuilder hex = new StringBuilder();
                                for (byte x : commands) {
                                    hex.append(String.format("%02x", x));
                                }
                                isNew = !storedCommands.equals(hex.toString());
                            }
                            // Only a changed command set is written, so repeating the same stream
                            // in every response does not move the priority or raise the restart
                            // flag again.
                            if (isNew) {
                                cv.put(CATCHER_COL_PENDING_COMMANDS, commands);
                                // Puts this catcher one below the smallest priority timestamp in
                                // the table. Example: stored values 0 and 500 give -1.
                                updatePriorityTimestamp(deviceMac, getMinPriorityTimestamp() - 1);
                                // 240000 ms is four minutes. A catcher never heard has broadcast
                                // timestamp 0, so the difference is the whole current time and no
                                // restart is requested for it.
                                if (System.currentTimeMillis() - getBroadcastTimestamp(deviceMac) < 240000) {
                                    setRestartCycle(true);
                                }
                            }
                        } catch (IllegalArgumentException ex) {
                            Log2.error("BtGw-d", "Received command was not properly base64 encoded");
                        }
                    }
                }

                cv.put(CATCHER_COL_NAME, deviceNickname);
                // commands_done is cleared on every response, so feedback copied there by
                // markCommandsDone is sent only in the sync that follows it.
                cv.putNull(CATCHER_COL_COMMANDS_DONE);
                // Every listed device becomes readable again, which undoes clearOkToRead for it.
                cv.put(CATCHER_COL_OK_TO_READ, 1);
                cv.put(CATCHER_COL_INTERNAL_TEMPERATURE, supportsInternalTemperature);
                cv.put(CATCHER_COL_EXTERNAL_TEMPERATURE, supportsExternalTemperature);
                cv.put(CATCHER_COL_EXTERNAL_HUMIDITY, supportsExternalHumidity);
                cv.put(CATCHER_COL_HUMIDITY, supportsHumidity);
                cv.put(CATCHER_COL_CO2, supportsCo2);
                cv.put(CATCHER_COL_MOVEMENT, supportsMovement);

                // Matches on the id. A count other than 1 is logged, and the loop carries on with
                // the next dataset.
                int retval = db.update(CATCHER_TABLE, cv, CATCHER_COL_ID + " = ?", new String[]{deviceMac});
                if (retval != 1) {
                    Log2.error("BtGw-d", "Problem when updating catcher data to DB: " + deviceMac);
                }

                // A prioritized device gets a priority timestamp no later than four hours ago.
                // Example: at now = 20,000,000 ms the limit is 20,000,000 - 14,400,000 =
                // 5,600,000. A stored 6,000,000 is lowered to 5,600,000, while 0, or a value set
                // by the command step above, is left alone.
                if (deviceDataset.has("prioritize") && deviceDataset.getInt("prioritize") == 1) {
                    long expirationLimitTimestamp = System.currentTimeMillis() - 4 * 60 * 60 * 1000;
                    if (getPriorityTimestamp(deviceMac) > expirationLimitTimestamp) {
                        updatePriorityTimestamp(deviceMac, expirationLimitTimestamp);
                    }
                }
            }

            // Delete stale catcher entries from the database, once every dataset has been read
            deleteStaleCatchers();
            success = true;
        } catch (JSONException e) {
            // Covers a missing deviceDatasets key and wrong value types. Rows written before the
            // exception stay as written, and stale rows are not deleted.
            Log2.error("BtGw-d", e.toString());
            success = false;
        }

        return success;
    }

    /**
     * Stores a measurement timestamp in the catcher's server_comms_time column.
     * buildServerSyncEntity calls it for each measurement in ascending order, so the last value
     * written is the newest one sent. Returns false when no row, or more than one row, matched.
     */
    private boolean updateSyncLogTime(String catcherId, long timestamp) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(CATCHER_COL_SERVER_COMMS_TIME, timestamp);
        int retval = db.update(CATCHER_TABLE, cv, CATCHER_COL_ID + " = ?", new String[]{catcherId});
        if (retval != 1) {
            Log2.error("BtGw-d", "updateSyncLogTime failed");
            return false;
        }
        return true;
    }

    // Delete stale catcher entries from the database
    private void deleteStaleCatchers() {

        // Deletes every readable catcher whose id is not in seenCatcherIds, so it must run after
        // storeDeviceDatasets has filled that list. getCatchers returns only rows with ok_to_read
        // = 1, so rows cleared by clearOkToRead are never removed here.
        SQLiteDatabase db = getWritableDatabase();

        ArrayList<HashMap<String, Object>> catchers = getCatchers();
        for (int i = 0; i < catchers.size(); i++) {
            String catcherId = (String) catchers.get(i).get(CATCHER_COL_ID);
            if (!seenCatcherIds.contains(catcherId)) {
                try {
                    // A failed delete is logged, and the loop moves on to the next catcher.
                    db.execSQL("DELETE FROM " + CATCHER_TABLE + " WHERE " + CATCHER_COL_ID + " = ?", new Object[]{catcherId});
                } catch (SQLiteException e) {
                    Log2.error("BtGw-d", "Could not delete catcher data from DB: " + e.toString());
                }
            }
        }
    }

    /**
     * Returns the smallest priority_timestamp across all catchers, or 0 when the table is empty.
     * storeDeviceDatasets uses it to place a catcher with new commands below every other.
     */
    private long getMinPriorityTimestamp() {
        long minPriority = 0;
        SQLiteDatabase db = getReadableDatabase();
        if (db != null) {
            Cursor cursor = db.rawQuery("SELECT " + CATCHER_COL_PRIORITY_TIMESTAMP + " FROM " + CATCHER_TABLE + " ORDER BY " + CATCHER_COL_PRIORITY_TIMESTAMP + " ASC LIMIT 1", null);
            if (cursor != null) {
                try {
                    if (cursor.moveToNext()) {
                        minPriority = cursor.getLong(0);
                    }
                } finally {
                    cursor.close();
                }
            }
        }
        return minPriority;
    }

    private Location getLastLocation() {
        return lastLocation;
    }

    /**
     * Reads the push registration token from the settings row. Returns null when no row exists or
     * no token was stored.
     */
    private String getFcmRegistrationToken() {
        String token = null;
        SQLiteDatabase db = getReadableDatabase();
        if (db != null) {
            Cursor c = db.rawQuery("SELECT " + SETTINGS_COL_FCM_REGISTRATION_TOKEN + " FROM " + SETTINGS_TABLE, null);
            if (c != null) {
                try {
                    if (c.moveToNext()) {
                        token = c.getString(0);
                    }
                } finally {
                    assert c != null;
                    c.close();
                }
            }
        }
        return token;
    }

    /**
     * Returns 0 when the settings row is missing.
     */
    public int getBtRebootState() {
        int state = 0;
        SQLiteDatabase db = getReadableDatabase();
        if (db != null) {
            Cursor c = db.rawQuery("SELECT " + SETTINGS_COL_BT_REBOOT_STATE + " FROM " + SETTINGS_TABLE, null);
            if (c != null) {
                try {
                    if (c.moveToNext()) {
                        state = c.getInt(0);
                    }
                } finally {
                    assert c != null;
                    c.close();
                }
            }
        }
        return state;
    }

    /**
     * Integer.MAX_VALUE is the sentinel for unknown signal strength and is stored as NULL.
     * buildServerSyncEntity maps NULL back to that sentinel and then leaves rssi out of the
     * request. Returns the number of rows changed, which is 0 for an unknown id.
     */
    public int updateRssi(String catcherId, int rssi) {

        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();

        if (rssi == Integer.MAX_VALUE) {
            cv.putNull(CATCHER_COL_RSSI);
        } else {
            cv.put(CATCHER_COL_RSSI, rssi);
        }

        return db.update(CATCHER_TABLE, cv, CATCHER_COL_ID + " = ?", new String[]{catcherId});
    }

    /**
     * Builds the registration request from the stored account, password and push token plus the
     * phone's Bluetooth name and build details. The object is filled only when both account and
     * password are non-null; otherwise it comes back empty, which callers can detect with
     * length().
     */
    public JSONObject buildRegistrationJson(Long id) {
        JSONObject registrationEntity = new JSONObject();
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        String name = bluetoothAdapter.getName();
        String model = Build.MODEL;
        String manufacturer = Build.MANUFACTURER;
        String android = Build.VERSION.RELEASE;

        Log2.verbose("BtGw-d", "id: " + id + " model:" + model + " manufacturer: " + manufacturer
                + " name: " + name + " android version: " + android
                + " gateway version: 1.0.14");

        SQLiteDatabase db = getReadableDatabase();
        if (db != null) {
            Cursor cursor = db.rawQuery("SELECT " + SETTINGS_COL_USER_ACCOUNT + ", "
                    + SETTINGS_COL_USER_PASSWORD + ", "
                    + SETTINGS_COL_FCM_REGISTRATION_TOKEN + " FROM " + SETTINGS_TABLE, null);

            if (cursor != null) {
                try {
                    if (cursor.moveToNext()) {
                        if (!cursor.isNull(0) && !cursor.isNull(1)) {
                            registrationEntity.put("username", cursor.getString(0));
                            registrationEntity.put("password", cursor.getString(1));
                            registrationEntity.put("id", id);
                            registrationEntity.put("version", "1.0.14");
                            registrationEntity.put("manufacturer", manufacturer);
                            registrationEntity.put("model", model);
                            registrationEntity.put("name", name);
                            registrationEntity.put("android", android);
                            // org.json removes a key whose value is null, so a missing push token
                            // leaves "token" out of the request.
                            registrationEntity.put("token", cursor.getString(2));
                        }
                    }
                } catch (Exception e) {
                    // Any failure while filling the object is logged, and the partly filled object
                    // is still returned.
                    Log2.error("BtGw-d", e.toString());
                } finally {
                    assert cursor != null;
                    cursor.close();
                }
            }
        }
        return registrationEntity;
    }

    public void setLastLocation(Location location) {
        lastLocation = location;
    }

    /**
     * A failed update, such as for an id with no row, is logged but not reported to the caller.
     */
    public void updateMeasurementSyncTime(String catcherId, long timestamp) {

        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(CATCHER_COL_MEASUREMENT_SYNC_TIMESTAMP, timestamp);
        int retval = db.update(CATCHER_TABLE, cv, CATCHER_COL_ID + " = ?", new String[]{catcherId});
        if (retval != 1) {
            Log2.error("BtGw-d", "updateMeasurementSyncTime failed");
        }
    }

    /**
     * Inserts a readable catcher row without checking for an existing one, unlike
     * storeDeviceDatasets, which counts first. An empty name is replaced by the id's hex digits in
     * groups of four.
     */
    public void addNewCatcher(String catcherId, String name) {
        Log2.verbose("BtGw-d", "addNewCatcher(" + catcherId + ")");

        if (name.length() == 0) {
            // Zero padded address as the default name
            name = String.format("%12s", catcherId.replace(":", "")).replace(' ', '0');
            name = name.substring(0, 4) + " " + name.substring(4, 8) + " " + name.substring(8, 12);
        }

        SQLiteDatabase db = getReadableDatabase();
        if (db != null) {
            db.execSQL("insert into catcher(" + CATCHER_COL_ID + ","
                    + CATCHER_COL_SERVER_COMMS_TIME + "," + CATCHER_COL_NAME + ","
                    + CATCHER_COL_PRIORITY_TIMESTAMP + "," + CATCHER_COL_BROADCAST_TIMESTAMP + ","
                    + CATCHER_COL_MEASUREMENT_SYNC_TIMESTAMP + ","
                    + CATCHER_COL_BROADCAST_SYNC_TIMESTAMP + "," + CATCHER_COL_OK_TO_READ +
                    ") values (?,null,?,0,0,0,0,1)", new Object[]{catcherId, name});
        }

    }

    /**
     * Only sets the shared flag. Within this class the flag is otherwise only raised, by
     * storeDeviceDatasets.
     */
    public void setRestartCycle(boolean status) {
        Log2.verbose("BtGw-d", "setRestartCycle(" + status + ")");
        restartCycle = status;
    }

    /**
     * Settings updates have no WHERE clause and touch every row. The result equals 1 only while
     * the table holds its single row, created by onCreate or onUpgrade.
     */
    public boolean updateBtRebootState(int i) {

        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(SETTINGS_COL_BT_REBOOT_STATE, i);
        int retval = db.update(SETTINGS_TABLE, cv, null, null);
        return retval == 1;
    }

    /**
     * Follows the same single-row rule as the other settings writers. getServerCommsTimestamp
     * reads the value back.
     */
    public boolean updateServerCommsTimestamp(long timestamp) {

        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(SETTINGS_COL_SERVER_COMMS_TIMESTAMP, timestamp);
        int retval = db.update(SETTINGS_TABLE, cv, null, null);
        if (retval != 1) {
            Log2.error("BtGw-d", "updateServerCommsInterval failed");
            return false;
        }
        return true;
    }

    /**
     * Returns false when the catcher has no row or its flag is NULL; only the exact value 1 counts
     * as readable.
     */
    public boolean isOkToRead(String catcherId) {

        boolean okToRead = false;
        SQLiteDatabase db = getReadableDatabase();
        if (db != null) {
            Cursor cursor = db.rawQuery("SELECT " + CATCHER_COL_OK_TO_READ + " FROM " + CATCHER_TABLE + " WHERE " +
                    CATCHER_COL_ID + " = ?", new String[]{catcherId});

            if (cursor != null) {
                try {
                    if (cursor.moveToNext()) {
                        if (!cursor.isNull(0)) {
                            okToRead = (cursor.getInt(0) == 1);
                        }
                    }
                } finally {
                    cursor.close();
                }
            }
        }
        return okToRead;
    }

    /**
     * Stores the latest raw advertisement and its time for a catcher, but only when
     * shouldIncludeCatcher allows it. Returns false when the catcher is excluded and also when no
     * row exists. buildServerSyncEntity later sends the packet if this timestamp is newer than the
     * last broadcast sync.
     */
    public boolean updateBroadcastData(String catcherId, long timestamp, byte[] packet) {

        if (shouldIncludeCatcher(catcherId)) {

            SQLiteDatabase db = getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put(CATCHER_COL_BROADCAST_TIMESTAMP, timestamp);
            cv.put(CATCHER_COL_BROADCAST_DATA, packet);
            int retval = db.update(CATCHER_TABLE, cv, CATCHER_COL_ID + " = ?", new String[]{catcherId});

            if (retval != 1) {
                Log2.verbose("BtGw-d", "updateBroadcastData failed for unregistered catcher");
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Stores the device list without first deleting sent measurements; handleSyncResponse does
     * both.
     */
    public boolean handleDeviceDatasets(JSONObject syncResponse) {
        return storeDeviceDatasets(syncResponse);
    }

    /**
     * Wraps the stored packet in a CatcherBroadcast. The data is null when the catcher is unknown
     * or no packet has been stored yet.
     */
    public CatcherBroadcast getBroadcastPacket(String catcherId) {
        SQLiteDatabase db = getReadableDatabase();

        byte[] broadcast_data = null;
        Cursor cursor = db.rawQuery(
                "SELECT " + CATCHER_COL_BROADCAST_DATA +
                        " FROM " + CATCHER_TABLE +
                        " WHERE " + CATCHER_COL_ID + " = ?"
                , new String[]{catcherId});

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    broadcast_data = cursor.getBlob(0);
                }
            } finally {
                assert cursor != null;
                cursor.close();
            }
        }
        return new CatcherBroadcast(414, broadcast_data);
    }

    /**
     * Lists readable catchers only (ok_to_read = 1), sorted by name ignoring case. Each one is a
     * map keyed by the catcher-table column names for id, rssi and name. deleteStaleCatchers and
     * clearOkToRead both rely on this filter.
     */
    public ArrayList<HashMap<String, Object>> getCatchers() {

        ArrayList<HashMap<String, Object>> records = new ArrayList<>();
        SQLiteDatabase db = getWritableDatabase();

        String query = "SELECT " +
                CATCHER_COL_ID + ", " +
                CATCHER_COL_RSSI + ", " +
                CATCHER_COL_NAME + " FROM " + CATCHER_TABLE +
                " WHERE " + CATCHER_COL_OK_TO_READ + " = 1" +
                " ORDER BY " + CATCHER_COL_NAME + " COLLATE NOCASE ASC";

        Cursor cursor = db.rawQuery(query, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    do {
                        HashMap<String, Object> catcher = new HashMap<>();
                        catcher.put(CATCHER_COL_ID, cursor.getString(0));
                        catcher.put(CATCHER_COL_RSSI, cursor.getInt(1));
                        catcher.put(CATCHER_COL_NAME, cursor.getString(2));
                        records.add(catcher);
                    } while (cursor.moveToNext());
                }
            } finally {
                assert cursor != null;
                cursor.close();
            }
        }
        return records;
    }

    /**
     * Builds the sync request. It reads every readable catcher's state into maps, then adds each
     * device's broadcast (when newer than the last broadcast sync), queued measurements and
     * command feedback. Last come the push token, gateway time and a debug object with battery,
     * lock, location and network data. Sent measurement timestamps stay in pendingMeasurementTimes
     * for handleSyncResponse to delete, so this must run before that method. Returns null on a
     * JSON error or when no database is available.
     */
    public JSONObject buildServerSyncEntity(Long id) {

        Log2.verbose("BtGw-d", "serverSyncEntity()");

        JSONObject syncEntity = null;
        JSONArray deviceArray;

        // Per-device values from the first query, keyed by catcher id, so that cursor is closed
        // before the per-device measurement queries run.
        Hashtable<String, byte[]> commandFeedbackMap = new Hashtable<>(1);
        Hashtable<String, Integer> RssiMap = new Hashtable<>(1);
        Hashtable<String, Long> broadcastTimeMap = new Hashtable<>(1);
        Hashtable<String, Long> broadcastSyncTimeMap = new Hashtable<>(1);
        Hashtable<String, byte[]> broadcastPacketMap = new Hashtable<>(1);
        SQLiteDatabase db = getReadableDatabase();
        // Cleared at the start so the list holds only what this request carries. Calling this
        // method twice before a response discards the first list.
        pendingMeasurementTimes.clear();

        // Running total of raw measurement bytes across all devices, checked against the 100 KiB
        // limit below.
        int measurementByteTotal = 0;
        if (db != null) {

            try {
                syncEntity = new JSONObject();
                syncEntity.put("id", id);

                deviceArray = new JSONArray();

                List<String> deviceIds = new ArrayList<>(1);
                // The column numbers in the trailing comments match the getters used below. NULL
                // columns become sentinels: empty arrays for blobs, Integer.MAX_VALUE for rssi and
                // Long.MAX_VALUE for timestamps.
                Cursor cursor = db.rawQuery("SELECT " +
                        CATCHER_COL_ID + ", " +
                        CATCHER_COL_COMMANDS_DONE + ", " +
                        CATCHER_COL_RSSI + ", " + // .       2
                        CATCHER_COL_BROADCAST_DATA + ", " + // .          3
                        CATCHER_COL_BROADCAST_TIMESTAMP + ", " + // . 4
                        CATCHER_COL_BROADCAST_SYNC_TIMESTAMP + // .5
                        " FROM " + CATCHER_TABLE + " WHERE " + CATCHER_COL_OK_TO_READ + " = 1"
                        , null);

                if (cursor != null) {
                    // While we are processing deviceses store the process status information to maps
                    while (cursor.moveToNext()) {
                        String deviceId = cursor.getString(0);
                        if (cursor.isNull(1)) {
                            commandFeedbackMap.put(deviceId, new byte[]{});
                        } else {
                            commandFeedbackMap.put(deviceId, cursor.getBlob(1));
                        }

                        deviceIds.add(deviceId);

                        if (cursor.isNull(2)) {
                            RssiMap.put(deviceId, Integer.MAX_VALUE);
                        } else {
                            RssiMap.put(deviceId, cursor.getInt(2));
                        }
                        if (cursor.isNull(3)) {
                            broadcastPacketMap.put(deviceId, new byte[]{});
                        } else {
                            broadcastPacketMap.put(deviceId, cursor.getBlob(3));
                        }

                        if (cursor.isNull(4)) {
                            broadcastTimeMap.put(deviceId, Long.MAX_VALUE);
                        } else {
                            broadcastTimeMap.put(deviceId, cursor.getLong(4));
                        }

                        if (cursor.isNull(5)) {
                            broadcastSyncTimeMap.put(deviceId, Long.MAX_VALUE);
                        } else {
                            broadcastSyncTimeMap.put(deviceId, cursor.getLong(5));
                        }
                    }
                    cursor.close();
                }

                // Get device ids from registered devicest list
                for (String deviceId : deviceIds) {

                    // Each device's queued measurements are read oldest first, so
                    // updateSyncLogTime ends on the newest timestamp.
                    Cursor measurementCursor = db.rawQuery("SELECT " +
                            MEASUREMENT_COL_GW_TIMESTAMP + ", " + // .   0
                            MEASUREMENT_COL_BINARY_DATA +  // .                    1
                            " FROM " + MEASUREMENT_TABLE + " WHERE " + MEASUREMENT_COL_ID +
                            " = ? order by " + MEASUREMENT_COL_GW_TIMESTAMP + " "
                            , new String[]{deviceId});
                    JSONObject deviceInfo = new JSONObject();
                    // Reverses the id conversion in storeDeviceDatasets by dropping the colons and
                    // parsing the rest as hex. Example: "00:00:00:00:01:0A" gives 266.
                    String[] bytes = deviceId.split(":");
                    String deviceMac = "";
                    for (String m : bytes) {
                        deviceMac += m;
                    }
                    Long deviceUid = Long.parseLong(deviceMac, 16);
                    deviceInfo.put("deviceUid", deviceUid);

                    Long lastBroadcastSyncTime = broadcastSyncTimeMap.get(deviceId);
                    // Add a latest broadcast stream to the message i.e. if broadcast time
                    // is higher than previous syncronized packet.
                    Long broadcastTime = broadcastTimeMap.get(deviceId);
                    // The broadcast part is added only when a broadcast time is stored and either
                    // it is later than the last broadcast sync or no sync has been recorded.
                    if (broadcastTime != Long.MAX_VALUE) {
                        if (broadcastTime > lastBroadcastSyncTime
                                || lastBroadcastSyncTime == Long.MAX_VALUE) {
                            Integer rssi = RssiMap.get(deviceId);
                            if (rssi != null) {
                                if (rssi != Integer.MAX_VALUE) {
                                    deviceInfo.put("rssi", rssi);
                                }
                            }

                            // A zero time is left out, but the packet, possibly an empty one, is
                            // still sent.
                            if (broadcastTime != 0) {
                                // Time zero means no broadcast time yet.
                                deviceInfo.put("broadcastTime", broadcastTime);
                            }

                            byte[] broadcastPacket = broadcastPacketMap.get(deviceId);
                            if (broadcastPacket != null) {
                                deviceInfo.put("broadcastStream",
                                        Base64.encodeToString(broadcastPacket, Base64.NO_WRAP));
                            }
                        }
                    }

                    // Add measurement byte arrays to measurements stream array
                    JSONArray measurementArray = new JSONArray();

                    // The limit is checked once per device, before its rows are read, so one
                    // device can push the total past 100 KiB. Example: a first device with 120 KiB
                    // queued is sent in full. Every later device then gets an empty measurement
                    // array, and its rows stay queued for a later sync.
                    if (measurementCursor != null && measurementByteTotal < 100 * 1024) {
                        while (measurementCursor.moveToNext()) {
                            JSONObject measurement = new JSONObject();

                            long timestamp = measurementCursor.getLong(0);
                            // Each sent timestamp is remembered so handleSyncResponse can delete
                            // its rows once the server answers.
                            pendingMeasurementTimes.add(timestamp);
                            updateSyncLogTime(deviceId, timestamp);
                            byte[] data = measurementCursor.getBlob(1);
                            measurementByteTotal += data.length;
                            Log2.verbose("BtGw-d", "Measurements to be transferred "
                                    + measurementByteTotal + " bytes...");
                            measurement.put("gatewayReadTime", timestamp);
                            measurement.put("data", Base64.encodeToString(data, Base64.NO_WRAP));
                            measurementArray.put(measurement);
                        }
                        measurementCursor.close();
                    } else {
                        Log2.info("BtGw-d", "Measurement data limit for sync API reached:" +
                                measurementByteTotal + " bytes");
                        if (measurementCursor != null) {
                            measurementCursor.close();
                        }
                    }
                    deviceInfo.put("measurementStreams", measurementArray);

                    JSONArray feedbackStreamsArray = new JSONArray();
                    byte[] commandFeedbackStream = commandFeedbackMap.get(deviceId);

                    // Feedback blobs of 10 bytes or fewer are not attached, including the empty
                    // array used for NULL.
                    if (commandFeedbackStream != null && commandFeedbackStream.length > 10) {
                        // Attach the command feedback stored in the database
                        feedbackStreamsArray.put(Base64.encodeToString(commandFeedbackStream, Base64.NO_WRAP));
                    }

                    deviceInfo.put("commandFeedbackStreams", feedbackStreamsArray);
                    deviceArray.put(deviceInfo);
                }
                Log2.verbose("BtGw-d", "Total measurements to be transferred " +
                        measurementByteTotal + " bytes");

                syncEntity.put("deviceDatasets", deviceArray);
                // Captured after the device loop and sent as gatewayTime.
                long now = System.currentTimeMillis();
                String fcmToken = getFcmRegistrationToken();
                if (fcmToken != null) {
                    syncEntity.put("token", fcmToken);
                }
                JSONObject debug = new JSONObject();

                // Battery state of the gateway phone for the debug object
                IntentFilter iFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
                // Registering a null receiver for the sticky battery broadcast returns its last
                // value without subscribing. This and the other system services use the context
                // held by CatcherCommsController, so its service must be set before a request is
                // built.
                Intent intent = CatcherCommsController.getInstance().btGwService.getApplicationContext()
                        .registerReceiver(null, iFilter);
                if (intent != null) {
                    int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                    boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                            status == BatteryManager.BATTERY_STATUS_FULL;
                    debug.put("charging", isCharging);

                    int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                    int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                    // Gives a fraction from 0 to 1. Example: level 45 at scale 100 gives 0.45.
                    float batteryPct = level / (float) scale;
                    debug.put("battery", batteryPct);
                }

                KeyguardManager kgMgr = (KeyguardManager) CatcherCommsController.getInstance().btGwService
                        .getApplicationContext().getSystemService(Context.KEYGUARD_SERVICE);

                boolean lockedState = kgMgr.isKeyguardLocked();
                debug.put("locked", lockedState);

                JSONObject location = new JSONObject();
                if (getLastLocation() != null) {
                    Log2.info("BtGw-d", "Location set to JSON");
                    double lng = getLastLocation().getLongitude();
                    double lat = getLastLocation().getLatitude();

                    location.put("longitude", lng);
                    location.put("latitude", lat);

                    debug.put("location", location);
                }

                // Status data about the active network connection
                ConnectivityManager cm =
                        (ConnectivityManager) CatcherCommsController.getInstance().btGwService
                                .getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

                // Sends the numeric connection type constant defined by ConnectivityManager.
                debug.put("networkType", activeNetwork.getType());

                syncEntity.put("debug", debug);

                Log2.verbose("BtGw-d", "serverSyncEntity() gatewayTime set to JSON");
                syncEntity.put("gatewayTime", now);

            } catch (JSONException e) {
                Log2.verbose("BtGw-d", e.toString());
                syncEntity = null;
            }
        }
        return syncEntity;
    }

    /**
     * Follows the same single-row update rule as the other settings writers. getScanTimestamp
     * reads the value back.
     */
    public boolean updateScanTimestamp(long timestamp) {

        Log2.verbose("BtGw-d", "updateScanTimestamp()");

        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(SETTINGS_COL_SCAN_TIMESTAMP, timestamp);
        int retval = db.update(SETTINGS_TABLE, cv, null, null);
        if (retval != 1) {
            Log2.error("BtGw-d", "updateScanTimestamp failed");
            return false;
        }
        return true;
    }

    /**
     * Recording the broadcast sync time stops buildServerSyncEntity from resending a broadcast
     * whose timestamp is not newer than this value.
     */
    public boolean updateBroadcastSyncTimestamp(String catcherId, long timestamp) {

        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(CATCHER_COL_BROADCAST_SYNC_TIMESTAMP, timestamp);
        int retval = db.update(CATCHER_TABLE, cv, CATCHER_COL_ID + " = ?", new String[]{catcherId});
        if (retval != 1) {
            Log2.error("BtGw-d", "updateBroadcastSyncSuccessTimestamp failed");
            return false;
        }
        return true;
    }

    /**
     * Queues one raw measurement for a catcher under the given gateway timestamp. The row stays
     * until a response follows a request that carried it. The count query afterwards only feeds a
     * log line.
     */
    public boolean saveMeasurement(String catcherId, long timestamp, byte[] data) {

        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(MEASUREMENT_COL_ID, catcherId);
        cv.put(MEASUREMENT_COL_GW_TIMESTAMP, timestamp);
        cv.put(MEASUREMENT_COL_BINARY_DATA, data);

        // SQLiteDatabase.insert returns -1 on failure.
        boolean success = (db.insert(MEASUREMENT_TABLE, null, cv) != -1);
        Log2.verbose("BtGw-d", "Saved (" + success + ") measurement for device " + catcherId +
                " len = " + data.length + " using ts " + timestamp);
        Cursor cursor = db.rawQuery("SELECT count(" + MEASUREMENT_COL_BINARY_DATA + "), max(" + MEASUREMENT_COL_GW_TIMESTAMP + ") FROM "
                + MEASUREMENT_TABLE + " WHERE " + MEASUREMENT_COL_ID +
                " = ?", new String[]{catcherId});
        if (cursor != null) {
            try {
                if (cursor.moveToNext()) {
                    Log2.debug("BtGw-d", "Number of measurements in db for that catcher = "
                            + cursor.getInt(0) + " ts = " + cursor.getLong(1));
                }
            } finally {
                cursor.close();
            }
        }
        return success;
    }

    /**
     * Both values are read by buildRegistrationJson and by the getters below. The update fails
     * when the settings row is missing.
     */
    public boolean updateLoginCredentials(String username, String password) {

        Log2.verbose("BtGw-d", "updateLoginCredentials()");

        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(SETTINGS_COL_USER_ACCOUNT, username);
        cv.put(SETTINGS_COL_USER_PASSWORD, password);
        int retval = db.update(SETTINGS_TABLE, cv, null, null);

        if (retval != 1) {
            Log2.error("BtGw-d", "updateLoginCredentials failed");
            return false;
        }
        return true;
    }

    /**
     * Deletes each measurement row whose timestamp the last buildServerSyncEntity sent, then
     * merges the response's device list. The delete matches on timestamp alone, across all
     * catchers. The list is cleared afterwards so a second response cannot delete the same rows
     * again.
     */
    public boolean handleSyncResponse(JSONObject syncResponse) {

        SQLiteDatabase db = getWritableDatabase();
        Log2.verbose("BtGw-d", "Server response: " + syncResponse.toString());
        for (Long measurementTime : pendingMeasurementTimes) {
            db.execSQL("DELETE FROM " + MEASUREMENT_TABLE + " WHERE " +
                    MEASUREMENT_COL_GW_TIMESTAMP + " = " + measurementTime.toString());
            Log2.verbose("BtGw-d", "Deleting measurement with timestamp: " + measurementTime.toString());
        }
        pendingMeasurementTimes.clear(); // Now everything done.

        return storeDeviceDatasets(syncResponse);
    }

    // Time when sync to server was last done
    public long getServerCommsTimestamp() {
        // Returns Long.MAX_VALUE when no settings row exists. A fresh or rebuilt database starts
        // this column at 1000.
        SQLiteDatabase db = getReadableDatabase();
        long stamp = Long.MAX_VALUE;
        if (db != null) {
            Cursor cursor = db.rawQuery("SELECT " +
                    SETTINGS_COL_SERVER_COMMS_TIMESTAMP +
                    " FROM " + SETTINGS_TABLE, null);

            if (cursor != null) {
                try {
                    if (cursor.moveToNext()) {
                        stamp = cursor.getLong(0);
                    }
                } finally {
                    cursor.close();
                }
            }
        }
        return stamp;
    }

    /**
     * Returns 0 for an unknown catcher.
     */
    public long getMeasurementSyncTimestamp(String catcherId) {
        SQLiteDatabase db = getReadableDatabase();
        long sTime = 0;
        if (db != null) {
            Cursor cursor = db.rawQuery("SELECT " +
                    CATCHER_COL_MEASUREMENT_SYNC_TIMESTAMP + " FROM " + CATCHER_TABLE +
                    " WHERE " + CATCHER_COL_ID + " = ?", new String[]{catcherId});
            if (cursor != null) {
                try {
                    if (cursor.moveToNext()) {
                        sTime = cursor.getLong(0);
                    }
                } finally {
                    cursor.close();
                }
            }
        }
        return sTime;
    }

    // Start time of the gateway comms cycle
    public boolean updateGwCommsTimestamp(long timestamp) {

        // Fails when the settings row is missing. onUpgrade seeds this column with the upgrade
        // time, while onCreate seeds it with 0.
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(SETTINGS_COL_GW_COMMS_TIMESTAMP, timestamp);
        int retval = db.update(SETTINGS_TABLE, cv, null, null);
        if (retval != 1) {
            Log2.error("BtGw-d", "updateCycleStartTimestamp failed");
            return false;
        }
        return true;
    }

    /**
     * storeDeviceDatasets writes lowered values here when new commands arrive or the server
     * prioritizes a device. Returns false when no single row matched.
     */
    public boolean updatePriorityTimestamp(String catcherId, long timestamp) {

        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(CATCHER_COL_PRIORITY_TIMESTAMP, timestamp);
        int retval = db.update(CATCHER_TABLE, cv, CATCHER_COL_ID + " = ?", new String[]{catcherId});
        if (retval != 1) {
            Log2.error("BtGw-d", "updatePriorityTimestamp failed");
            return false;
        }
        return true;
    }

    /**
     * Returns Long.MAX_VALUE when the settings row is missing.
     */
    public long getGwCommsTimestamp() {

        SQLiteDatabase db = getReadableDatabase();
        long stamp = Long.MAX_VALUE;
        if (db != null) {
            Cursor cursor = db.rawQuery("SELECT " +
                    SETTINGS_COL_GW_COMMS_TIMESTAMP +
                    " FROM " + SETTINGS_TABLE, null);

            if (cursor != null) {
                try {
                    if (cursor.moveToNext()) {
                        stamp = cursor.getLong(0);
                    }
                } finally {
                    cursor.close();
                }
            }
        }
        return stamp;
    }

    /**
     * Returns 0 for an unknown catcher. buildServerSyncEntity reads this column directly and
     * treats NULL as never synced.
     */
    public long getBroadcastSyncTimestamp(String catcherId) {
        SQLiteDatabase db = getReadableDatabase();
        long sTime = 0;
        if (db != null) {
            Cursor cursor = db.rawQuery("SELECT " +
                    CATCHER_COL_BROADCAST_SYNC_TIMESTAMP +
                    " FROM " + CATCHER_TABLE + " WHERE " + CATCHER_COL_ID + " = ?", new String[]{catcherId});

            if (cursor != null) {
                try {
                    if (cursor.moveToNext()) {
                        sTime = cursor.getLong(0);
                    }
                } finally {
                    cursor.close();
                }
            }
        }
        return sTime;
    }

    /**
     * Writes the separate measurement_timestamp column, not the measurement sync one. A missing
     * row is only logged.
     */
    public void updateMeasurementTimestamp(String catcherId, long timestamp) {

        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(CATCHER_COL_MEASUREMENT_TIMESTAMP, timestamp);
        int retval = db.update(CATCHER_TABLE, cv, CATCHER_COL_ID + " = ?", new String[]{catcherId});
        if (retval != 1) {
            Log2.error("BtGw-d", "updateMeasurementSyncTime failed");
        }
    }

    /**
     * Returns Long.MAX_VALUE when no settings row exists. onCreate and onUpgrade both store 0.
     */
    public long getScanTimestamp() {
        SQLiteDatabase db = getReadableDatabase();

        long stamp = Long.MAX_VALUE;
        if (db != null) {
            Cursor cursor = db.rawQuery("SELECT " + SETTINGS_COL_SCAN_TIMESTAMP +
                    " FROM " + SETTINGS_TABLE, null);

            if (cursor != null) {
                try {
                    if (cursor.moveToNext()) {
                        stamp = cursor.getLong(0);
                    }
                } finally {
                    cursor.close();
                }
            }
        }
        return stamp;
    }

    /**
     * Returns 0 for an unknown catcher, which keeps storeDeviceDatasets from requesting a restart
     * for a catcher never heard.
     */
    public long getBroadcastTimestamp(String catcherId) {
        SQLiteDatabase db = getReadableDatabase();
        long sTime = 0;
        if (db != null) {
            Cursor cursor = db.rawQuery("SELECT " +
                    CATCHER_COL_BROADCAST_TIMESTAMP +
                    " FROM " + CATCHER_TABLE +
                    " WHERE " + CATCHER_COL_ID + " = ?", new String[]{catcherId});

            if (cursor != null) {
                try {
                    if (cursor.moveToNext()) {
                        sTime = cursor.getLong(0);
                    }
                } finally {
                    cursor.close();
                }
            }
        }
        return sTime;
    }

    /**
     * Returns null when no row exists. onCreate leaves the column NULL, while onUpgrade carries
     * over the previous value.
     */
    public String getAuthToken() {
        String authToken = null;
        SQLiteDatabase db = getReadableDatabase();
        if (db != null) {
            Cursor cursor = db.rawQuery("SELECT " + SETTINGS_COL_AUTH_TOKEN +
                    " FROM " + SETTINGS_TABLE, null);

            if (cursor != null) {
                try {
                    if (cursor.moveToNext()) {
                        authToken = cursor.getString(0);
                    }
                } finally {
                    cursor.close();
                }
            }
        }
        return authToken;
    }

    /**
     * Overwrites the token in the single settings row and fails when that row is missing.
     */
    public boolean storeAuthToken(String token) {
        Log2.debug("BtGw-d", "storeAuthToken()");
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(SETTINGS_COL_AUTH_TOKEN, token);
        int retval = db.update(SETTINGS_TABLE, cv, null, null);

        if (retval != 1) {
            Log2.error("BtGw-d", "storeAuthToken failed");
            return false;
        }
        return true;
    }

    /**
     * Returns an empty string when no row exists. The stored value itself can be NULL after
     * onUpgrade carries over a NULL account.
     */
    public String getUserAccount() {

        String username = "";
        SQLiteDatabase db = getReadableDatabase();
        if (db != null) {
            Cursor cursor = db.rawQuery("SELECT " + SETTINGS_COL_USER_ACCOUNT +
                    " FROM " + SETTINGS_TABLE, null);

            if (cursor != null) {
                try {
                    if (cursor.moveToNext()) {
                        username = cursor.getString(0);
                    }
                } finally {
                    assert cursor != null;
                    cursor.close();
                }
            }
        }
        return username;
    }

    /**
     * Does this catcher's readings should be included to clud sync messages.
     * Readings are included if that is defined in user settings (default
     * settings) or by server by send ok to read flag.
     *
     * @param catcherId Hardware unique id of catcher
     * @return true if reading should be included.
     */
    public boolean shouldIncludeCatcher(String catcherId) {

        // The preference overrides the per-catcher flag and admits every catcher, even one with no
        // row. The key is used exactly as spelled here.
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(CatcherCommsController.getInstance()
                        .btGwService.getApplicationContext());
        if (prefs.getBoolean("pref_key_include_all_cathcers", false)) {
            Log2.verbose("BtGw-d", "Returning ok_to_read = true due to settings item for "
                    + catcherId);
            return true;
        }

        // Without the override, the test matches isOkToRead: ok_to_read must be exactly 1.
        boolean okToRead = false;
        SQLiteDatabase db = getReadableDatabase();
        if (db != null) {
            Cursor cursor = db.rawQuery("SELECT " + CATCHER_COL_OK_TO_READ + " FROM " +
                    CATCHER_TABLE + " WHERE " + CATCHER_COL_ID + " = ?", new String[]{catcherId});

            if (cursor != null) {
                try {
                    if (cursor.moveToNext()) {
                        if (!cursor.isNull(0)) {
                            okToRead = (cursor.getInt(0) == 1);
                        }
                    }
                } finally {
                    cursor.close();
                }
            }

        }
        return okToRead;
    }

    public String getUserPassword() {

        // Returns an empty string when no row exists.
        String password = "";
        SQLiteDatabase db = getReadableDatabase();
        if (db != null) {
            Cursor cursor = db.rawQuery("SELECT " +
                    SETTINGS_COL_USER_PASSWORD + " FROM " + SETTINGS_TABLE, null);

            if (cursor != null) {
                try {
                    if (cursor.moveToNext()) {
                        password = cursor.getString(0);
                    }
                } finally {
                    assert cursor != null;
                    cursor.close();
                }
            }
        }
        return password;
    }

    /**
     * Copies the pending command blob to commands_done, then clears pending. The copy must run
     * first or the blob would be lost. The next buildServerSyncEntity sends commands_done as
     * feedback, and the response after it clears the column in storeDeviceDatasets.
     */
    public void markCommandsDone(String catcherId) {

        SQLiteDatabase db = getWritableDatabase();

        if (db != null) {
            db.execSQL("UPDATE " + CATCHER_TABLE + " SET " +
                    CATCHER_COL_COMMANDS_DONE + " = " + CATCHER_COL_PENDING_COMMANDS +
                    " WHERE " + CATCHER_COL_ID + " = ?", new Object[]{catcherId});

            ContentValues cv = new ContentValues();
            cv.putNull(CATCHER_COL_PENDING_COMMANDS);
            int retval = db.update(CATCHER_TABLE, cv, CATCHER_COL_ID + " = ?",
                    new String[]{catcherId});
            if (retval != 1) {
                Log2.error("BtGw-d", "Number of db rows  updated for one catcher was not 1???");
            }
            Log2.verbose("BtGw-d", "Commands-done server-report updated");
        }
    }

    /**
     * Returns 0 for an unknown catcher.
     */
    public long getPriorityTimestamp(String catcherId) {
        SQLiteDatabase db = getReadableDatabase();
        long priority_timestamp = 0;
        if (db != null) {
            Cursor cursor = db.rawQuery("SELECT " +
                            CATCHER_COL_PRIORITY_TIMESTAMP + " FROM " + CATCHER_TABLE + " WHERE " +
                            CATCHER_COL_ID + " = ?",
                    new String[]{catcherId});

            if (cursor != null) {
                try {
                    if (cursor.moveToNext()) {
                        priority_timestamp = cursor.getLong(0);
                    }
                } finally {
                    cursor.close();
                }
            }
        }
        return priority_timestamp;
    }

    /**
     * Sets ok_to_read to 0 on every currently readable catcher. Afterwards getCatchers returns
     * nothing, and these catchers are left out of sync requests until a response lists them again.
     */
    public void clearOkToRead() {
        SQLiteDatabase db = getWritableDatabase();
        ArrayList<HashMap<String, Object>> catchers = getCatchers();

        String[] catcherIds = new String[catchers.size()];

        for (int i = 0; i < catchers.size(); ++i) {
            catcherIds[i] = (String) catchers.get(i).get(CATCHER_COL_ID);
            ContentValues cv = new ContentValues();
            cv.put(CATCHER_COL_OK_TO_READ, 0);
            db.update(CATCHER_TABLE, cv, CATCHER_COL_ID + "=?", new String[]{catcherIds[i]});
        }
    }

    /**
     * Returns the pending blob as lowercase hex, two digits per byte, or null when nothing is
     * pending or the id is unknown. Negative bytes print as their unsigned value, so byte -1
     * becomes "ff".
     */
    public String getPendingCommands(String catcherId) {
        String commandString = null;
        SQLiteDatabase db = getReadableDatabase();
        if (db != null) {

            Cursor cursor = db.rawQuery("SELECT " +
                    CATCHER_COL_PENDING_COMMANDS +
                    " FROM " + CATCHER_TABLE + " WHERE " + CATCHER_COL_PENDING_COMMANDS +
                    " is not null and " + CATCHER_COL_ID + " = ?", new String[]{catcherId});

            if (cursor != null) {
                try {
                    if (cursor.moveToNext()) {
                        byte[] command = cursor.getBlob(0);
                        StringBuilder sb = new StringBuilder();
                        for (byte b : command) {
                            sb.append(String.format("%02x", b));
                        }
                        commandString = sb.toString();
                        Log2.verbose("BtGw-d", "Returning pending_commands from db of length = "
                                + commandString.length() + " for device " + catcherId);
                    }
                } finally {
                    cursor.close();
                }
            }
        }
        return commandString;
    }

    public boolean isRestartCycle() {
        Log2.verbose("BtGw-d", "getRestartCycle()");
        return restartCycle;
    }

    /**
     * A fixed limit that nothing in the database enforces.
     */
    public int getMaxCatchers() {
        return 20;
    }

    /**
     * True for any non-zero stored flag and false for an unknown catcher. The other has... methods
     * apply the same rule to their own column.
     */
    public boolean hasInternalTemperature(String catcherId) {

        int supports = 0;
        SQLiteDatabase db = getReadableDatabase();
        if (db != null) {
            Cursor cursor = db.rawQuery("SELECT " + CATCHER_COL_INTERNAL_TEMPERATURE + " FROM " +
                    CATCHER_TABLE + " WHERE " + CATCHER_COL_ID + " = ?", new String[]{catcherId});

            if (cursor != null) {
                try {
                    if (cursor.moveToNext()) {
                        supports = cursor.getInt(0);
                    }
                } finally {
                    assert cursor != null;
                    cursor.close();
                }
            }
        }
        return (supports != 0);
    }

    /**
     * Reads the flag set from supports.externalTemperature.
     */
    public boolean hasExternalTemperature(String catcherId) {

        int supports = 0;
        SQLiteDatabase db = getReadableDatabase();
        if (db != null) {
            Cursor cursor = db.rawQuery("SELECT " + CATCHER_COL_EXTERNAL_TEMPERATURE + " FROM " +
                    CATCHER_TABLE + " WHERE " + CATCHER_COL_ID + " = ?", new String[]{catcherId});

            if (cursor != null) {
                try {
                    if (cursor.moveToNext()) {
                        supports = cursor.getInt(0);
                    }
                } finally {
                    assert cursor != null;
                    cursor.close();
                }
            }
        }
        return (supports != 0);
    }

    /**
     * Reads the flag set from supports.humidity.
     */
    public boolean hasHumidity(String catcherId) {

        int supports = 0;
        SQLiteDatabase db = getReadableDatabase();
        if (db != null) {
            Cursor cursor = db.rawQuery("SELECT " + CATCHER_COL_HUMIDITY + " FROM " +
                    CATCHER_TABLE + " WHERE " + CATCHER_COL_ID + " = ?", new String[]{catcherId});

            if (cursor != null) {
                try {
                    if (cursor.moveToNext()) {
                        supports = cursor.getInt(0);
                    }
                } finally {
                    assert cursor != null;
                    cursor.close();
                }
            }
        }
        return (supports != 0);
    }

    /**
     * Reads the flag set from supports.externalHumidity.
     */
    public boolean hasExternalHumidity(String catcherId) {

        int supports = 0;
        SQLiteDatabase db = getReadableDatabase();
        if (db != null) {
            Cursor cursor = db.rawQuery("SELECT " + CATCHER_COL_EXTERNAL_HUMIDITY + " FROM " +
                    CATCHER_TABLE + " WHERE " + CATCHER_COL_ID + " = ?", new String[]{catcherId});

            if (cursor != null) {
                try {
                    if (cursor.moveToNext()) {
                        supports = cursor.getInt(0);
                    }
                } finally {
                    assert cursor != null;
                    cursor.close();
                }
            }
        }
        return (supports != 0);
    }

    /**
     * Reads the flag set from supports.co2.
     */
    public boolean hasCo2(String catcherId) {

        int supports = 0;
        SQLiteDatabase db = getReadableDatabase();
        if (db != null) {
            Cursor cursor = db.rawQuery("SELECT " + CATCHER_COL_CO2 + " FROM " +
                    CATCHER_TABLE + " WHERE " + CATCHER_COL_ID + " = ?", new String[]{catcherId});

            if (cursor != null) {
                try {
                    if (cursor.moveToNext()) {
                        supports = cursor.getInt(0);
                    }
                } finally {
                    assert cursor != null;
                    cursor.close();
                }
            }
        }
        return (supports != 0);
    }

    /**
     * Creates the three tables and seeds the single settings row that every settings update
     * depends on. Without that row those updates change nothing and report failure.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

        Log2.debug("BtGw-d", "onCreate"); // For debugging

        db.execSQL("CREATE TABLE " + SETTINGS_TABLE + " (" +
                SETTINGS_COL_SERVER_COMMS_TIMESTAMP + " bigint," +
                SETTINGS_COL_USER_ACCOUNT + " text," +
                SETTINGS_COL_USER_PASSWORD + " text," +
                SETTINGS_COL_AUTH_TOKEN + " text," +
                SETTINGS_COL_GW_COMMS_TIMESTAMP + " bigint," +
                SETTINGS_COL_SCAN_TIMESTAMP + " bigint," +
                SETTINGS_COL_BT_REBOOT_STATE + " int," +
                SETTINGS_COL_FCM_REGISTRATION_TOKEN + " string" +
                ")");

        // The server comms timestamp starts at 1000. The auth and push token columns stay NULL
        // until written.
        db.execSQL("insert into " + SETTINGS_TABLE + "(" +
                SETTINGS_COL_SERVER_COMMS_TIMESTAMP + "," +
                SETTINGS_COL_USER_ACCOUNT + "," +
                SETTINGS_COL_USER_PASSWORD + "," +
                SETTINGS_COL_GW_COMMS_TIMESTAMP + "," +
                SETTINGS_COL_SCAN_TIMESTAMP + "," +
                SETTINGS_COL_BT_REBOOT_STATE +
                ")" +
                "values " +
                "(1000,'','',0,0,0)");

        // catcher_id has no unique constraint. Uniqueness rests on the count check in
        // storeDeviceDatasets.
        db.execSQL("CREATE TABLE " + CATCHER_TABLE + "(" +
                CATCHER_COL_ID + " text not null," +
                CATCHER_COL_PENDING_COMMANDS + " blob," +
                CATCHER_COL_COMMANDS_DONE + " blob," +
                CATCHER_COL_RSSI + " int," +
                CATCHER_COL_OK_TO_READ + " int," +
                CATCHER_COL_NAME + " string," +
                CATCHER_COL_SERVER_COMMS_TIME + " string," +
                CATCHER_COL_PRIORITY_TIMESTAMP + " bigint," +
                CATCHER_COL_BROADCAST_TIMESTAMP + " bigint," +
                CATCHER_COL_BROADCAST_DATA + " blob," +
                CATCHER_COL_MEASUREMENT_SYNC_TIMESTAMP + " bigint," +
                CATCHER_COL_BROADCAST_SYNC_TIMESTAMP + " bigint," +
                CATCHER_COL_INTERNAL_TEMPERATURE + " int," +
                CATCHER_COL_EXTERNAL_TEMPERATURE + " int," +
                CATCHER_COL_EXTERNAL_HUMIDITY + " int," +
                CATCHER_COL_HUMIDITY + " int," +
                CATCHER_COL_CO2 + " int," +
                CATCHER_COL_MOVEMENT + " int," +
                CATCHER_COL_MEASUREMENT_TIMESTAMP + " bigint" +
                ")");

        // Holds one row per queued measurement. Rows are deleted only by handleSyncResponse or
        // when onUpgrade drops the table.
        db.execSQL("CREATE TABLE " + MEASUREMENT_TABLE + "(" +
                MEASUREMENT_COL_ID + " text not null," +
                MEASUREMENT_COL_GW_TIMESTAMP + " bigint," +
                MEASUREMENT_COL_BINARY_DATA + " blob" +
                ")");
    }

    /**
     * Rebuilds the schema on any version change. Account, password and auth token are read from
     * the old settings row and carried over. All catchers, queued measurements and the push token
     * are dropped. The server comms timestamp is reset to 1000 and the gateway comms timestamp is
     * set to the upgrade time.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        Log2.debug("BtGw-d", "onUpgrade"); // For debugging

        String username = "";
        String password = "";
        String token = "";

        long gw_timestamp = System.currentTimeMillis();
        int scan_timestamp = 0;
        // Get existing user account information from settings
        Cursor cursor = db.rawQuery("SELECT " + SETTINGS_COL_USER_ACCOUNT + ", " +
                SETTINGS_COL_USER_PASSWORD + ", " +
                SETTINGS_COL_AUTH_TOKEN + " FROM " + SETTINGS_TABLE, null);

        if (cursor != null) {
            try {
                if (cursor.moveToNext()) {
                    username = cursor.getString(0);
                    password = cursor.getString(1);
                    token = cursor.getString(2);
                }
            } finally {
                assert cursor != null;
                cursor.close();
            }
        }

        // The drops run only after the credentials have been read from the old settings table.
        db.execSQL("DROP TABLE IF EXISTS " + SETTINGS_TABLE);
        db.execSQL("DROP TABLE IF EXISTS " + CATCHER_TABLE);
        db.execSQL("DROP TABLE IF EXISTS " + MEASUREMENT_TABLE);

        db.execSQL("CREATE TABLE " + SETTINGS_TABLE + " (" +
                SETTINGS_COL_SERVER_COMMS_TIMESTAMP + " bigint," +
                SETTINGS_COL_USER_ACCOUNT + " text," +
                SETTINGS_COL_USER_PASSWORD + " text," +
                SETTINGS_COL_AUTH_TOKEN + " text," +
                SETTINGS_COL_GW_COMMS_TIMESTAMP + " bigint," +
                SETTINGS_COL_SCAN_TIMESTAMP + " bigint," +
                SETTINGS_COL_BT_REBOOT_STATE + " int," +
                SETTINGS_COL_FCM_REGISTRATION_TOKEN + " string" +
                ")");

        // Restore existing login values to settings table
        ContentValues cv = new ContentValues();
        cv.put(SETTINGS_COL_SERVER_COMMS_TIMESTAMP, 1000);
        cv.put(SETTINGS_COL_USER_ACCOUNT, username);
        cv.put(SETTINGS_COL_USER_PASSWORD, password);
        cv.put(SETTINGS_COL_AUTH_TOKEN, token);

        // Set current time as gw_timestamp
        cv.put(SETTINGS_COL_GW_COMMS_TIMESTAMP, gw_timestamp);
        cv.put(SETTINGS_COL_SCAN_TIMESTAMP, scan_timestamp);
        cv.put(SETTINGS_COL_BT_REBOOT_STATE, 0);
        // Inserted as a fresh single row, which the settings update methods require.
        db.insert(SETTINGS_TABLE, null, cv);

        db.execSQL("CREATE TABLE " + CATCHER_TABLE + "(" +
                CATCHER_COL_ID + " text not null," +
                CATCHER_COL_PENDING_COMMANDS + " blob," +
                CATCHER_COL_COMMANDS_DONE + " blob," +
                CATCHER_COL_RSSI + " int," +
                CATCHER_COL_OK_TO_READ + " int," +
                CATCHER_COL_NAME + " string," +
                CATCHER_COL_SERVER_COMMS_TIME + " string," +
                CATCHER_COL_PRIORITY_TIMESTAMP + " bigint," +
                CATCHER_COL_BROADCAST_TIMESTAMP + " bigint," +
                CATCHER_COL_BROADCAST_DATA + " blob," +
                CATCHER_COL_MEASUREMENT_SYNC_TIMESTAMP + " bigint," +
                CATCHER_COL_BROADCAST_SYNC_TIMESTAMP + " bigint," +
                CATCHER_COL_INTERNAL_TEMPERATURE + " int," +
                CATCHER_COL_EXTERNAL_TEMPERATURE + " int," +
                CATCHER_COL_EXTERNAL_HUMIDITY + " int," +
                CATCHER_COL_HUMIDITY + " int," +
                CATCHER_COL_CO2 + " int," +
                CATCHER_COL_MOVEMENT + " int," +
                CATCHER_COL_MEASUREMENT_TIMESTAMP + " bigint" +
                ")");

        db.execSQL("CREATE TABLE " + MEASUREMENT_TABLE + "(" +
                MEASUREMENT_COL_ID + " text not null," +
                MEASUREMENT_COL_GW_TIMESTAMP + " bigint," +
                MEASUREMENT_COL_BINARY_DATA + " blob" +
                ")");
    }

    /**
     * Returns an empty string for an unknown catcher.
     */
    public String getCatcherName(String catcherId) {
        String name = "";
        SQLiteDatabase db = getReadableDatabase();
        if (db != null) {
            Cursor cursor = db.rawQuery("SELECT " + CATCHER_COL_NAME +
                    " FROM " + CATCHER_TABLE + " WHERE " + CATCHER_COL_ID + " = ?", new String[]{catcherId});
            if (cursor != null) {
                try {
                    if (cursor.moveToNext()) {
                        name = cursor.getString(0);
                    }
                } finally {
                    assert cursor != null;
                    cursor.close();
                }
            }
        }
        return name;
    }

    /**
     * Writes the token read by getFcmRegistrationToken and buildRegistrationJson. Fails when the
     * settings row is missing.
     */
    public boolean updateFcmRegistrationToken(String token) {

        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(SETTINGS_COL_FCM_REGISTRATION_TOKEN, token);
        int retval = db.update(SETTINGS_TABLE, cv, null, null);
        if (retval != 1) {
            Log2.error("BtGw-d", "updateFcmRegistrationToken failed");
            return false;
        }
        return true;
    }

}
