/*
 * Runs gateway cycles of BtGwService against simulated catchers and checks the ordered statuses
 * the app broadcasts. It also checks stored broadcast data, measurement streams uploaded to the
 * back end, command writing, no-scan cycles and recovery from a jammed connection. cycle starts a
 * manual cycle, lets the given catchers advertise while the scan runs, then advances 20 seconds.
 * Catcher connections go through the real CatcherService binder installed before each test. In
 * every completed cycle shown here the last status is 8.
 */
package com.beltetec.ioliving;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.util.Base64;

import com.beltetec.ioliving.catcherComms.CatcherService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import backend.BackEnd;
import catcher.Catcher;

public class CycleTest extends AppTest {
    /**
     * KITCHEN and GARAGE differ only in the last byte. The back end keys them without colons.
     */
    private static final String KITCHEN = "A1:B2:C3:D4:E5:F6";
    private static final String GARAGE = "A1:B2:C3:D4:E5:F7";

    /**
     * Runs after preparePhone, so the service is created in the fresh application.
     */
    @Before
    public void handCatcherServiceToBinds() {
        // Android would create the bound service; Robolectric is handed its binder
        CatcherService catcherService = Robolectric.buildService(CatcherService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, CatcherService.class), catcherService.onBind(null));
        // As on Android, unbinding calls no onServiceDisconnected
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
    }

    /**
     * Chunk i holds the bytes i*20 to i*20+19, so n chunks joined give 0 to 20n-1. For example, 3
     * chunks give the 60 bytes 0 to 59 that the upload test expects.
     */
    private static List<byte[]> chunks(int count) {
        List<byte[]> chunks = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            byte[] chunk = new byte[20];
            for (int b = 0; b < 20; b++) {
                chunk[b] = (byte) (i * 20 + b);
            }
            chunks.add(chunk);
        }
        return chunks;
    }

    private static Catcher catcher(String address, int streamChunks) {
        return new Catcher(address, 4, new byte[26], chunks(streamChunks));
    }

    /** A cycle in which the given catchers advertise during the scan. */
    private void cycle(Catcher... inReach) {
        // The advertisements come after the start command, once the scan has registered its
        // callbacks.
        startService("ioliving.intent.action.MANUAL_START_CYCLE");
        for (Catcher catcher : inReach) {
            catcher.advertise(-60);
        }
        later(Duration.ofSeconds(20));
    }

    private long query(String sql, String... args) {
        // Reads the first column of the first row. The query must return a row, and
        // try-with-resources closes the cursor.
        try (Cursor cursor = db.getReadableDatabase().rawQuery(sql, args)) {
            cursor.moveToFirst();
            return cursor.getLong(0);
        }
    }

    private static void assertBetween(long before, long time) {
        // Checks that a time stored during the test lies between its start and now.
        assertTrue(before <= time && time <= System.currentTimeMillis());
    }

    private HashMap<String, Object> row(String address) {
        // Linear search over the stored catchers. Returns null when the address has no row.
        for (HashMap<String, Object> catcher : db.getCatchers()) {
            if (address.equals(catcher.get("catcher_id"))) {
                return catcher;
            }
        }
        return null;
    }

    @Test
    public void scanStoresBroadcastsOfRegisteredCatchersOnly() {
        loggedIn();
        // Data byte 0 appears at payload index 1, after the type byte, as the check below shows.
        byte[] data = new byte[26];
        data[0] = 42;
        Catcher kitchen = new Catcher(KITCHEN, 4, data, chunks(3));
        long before = System.currentTimeMillis();
        startService("ioliving.intent.action.MANUAL_START_CYCLE");
        kitchen.advertise(-61);
        // Each scanRecord() call gives a separate array, so the two changes below do not affect
        // each other.
        byte[] otherMaker = kitchen.scanRecord();
        // A record whose byte 2 differs is ignored, even from the registered GARAGE address, which
        // keeps rssi 0 and timestamp 0.
        otherMaker[2] = 0x4C;
        byte[] rssiOnly = kitchen.scanRecord();
        rssiOnly[4] = 3;
        // The records are fed straight to every registered LE scan callback, so exact bytes can be
        // given for chosen addresses.
        for (BluetoothAdapter.LeScanCallback scan : shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks()) {
            scan.onLeScan(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(GARAGE), -40, otherMaker);
            scan.onLeScan(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(KITCHEN), -55, rssiOnly);
        }

        // The type-byte-3 broadcast updates the RSSI and keeps the stored data frame
        assertEquals(-55, row(KITCHEN).get("rssi"));
        assertBetween(before, db.getBroadcastTimestamp(KITCHEN));
        assertEquals(5, db.getBroadcastPacket(KITCHEN).getPayloadType());
        assertEquals(42, db.getBroadcastPacket(KITCHEN).getPayload()[1]);
        assertEquals(0, row(GARAGE).get("rssi"));
        assertEquals(0, db.getBroadcastTimestamp(GARAGE));
        later(Duration.ofSeconds(20));
        // Only the first four statuses are fixed here; later ones depend on the connection.
        assertEquals(List.of(0, 1, 2, 3), statuses.subList(0, 4));
        assertEquals(1, kitchen.connections.size());
    }

    @Test
    public void streamIsSavedAsOneMeasurementUploadedAndDeleted() throws Exception {
        loggedIn();
        Catcher kitchen = catcher(KITCHEN, 3);
        long before = System.currentTimeMillis();

        // The stream's three chunks are joined into one 60-byte measurement, which is uploaded and
        // then deleted locally.
        cycle(kitchen);

        // The full status sequence of a cycle that reads, uploads and syncs without error.
        assertEquals(List.of(0, 1, 2, 3, 5, 6, 8), statuses);
        JSONArray uploaded = BackEnd.catcher("A1B2C3D4E5F6").getJSONArray("measurementStreams");
        assertEquals(1, uploaded.length());
        JSONObject measurement = uploaded.getJSONObject(0);
        byte[] expected = new byte[60];
        for (int b = 0; b < 60; b++) {
            expected[b] = (byte) b;
        }
        // The back end holds the measurement Base64-encoded; flag 0 is Base64.DEFAULT.
        assertArrayEquals(expected, Base64.decode(measurement.getString("data"), 0));
        assertBetween(before, measurement.getLong("gatewayReadTime"));
        // An empty measurement table shows that the measurement was deleted after the upload.
        assertEquals(0, query("SELECT count(*) FROM measurement"));
        assertTrue(shadowOf(kitchen.connections.get(0)).isClosed());
    }

    @Test
    public void shortStreamStoresTheReadTimeOnly() throws Exception {
        loggedIn();
        long before = System.currentTimeMillis();

        // A stream of only two chunks saves no measurement; only the catcher's
        // measurement_timestamp is set.
        cycle(catcher(KITCHEN, 2));

        assertEquals(0, query("SELECT count(*) FROM measurement"));
        assertBetween(before, query("SELECT measurement_timestamp FROM catcher WHERE catcher_id = ?", KITCHEN));
        assertFalse(BackEnd.catcher("A1B2C3D4E5F6").has("measurementStreams"));
        assertEquals(8, (int) statuses.get(statuses.size() - 1));
    }

    @Test
    public void lostChunkSavesNothingAndReportsStatus13() {
        loggedIn();
        Catcher kitchen = catcher(KITCHEN, 3);
        // The chunk at index 1, the second one, is never delivered.
        kitchen.lostChunks.add(1);

        cycle(kitchen);

        assertTrue(statuses.contains(13));
        assertFalse(BackEnd.catcher("A1B2C3D4E5F6").has("measurementStreams"));
        assertEquals(8, (int) statuses.get(statuses.size() - 1));
    }

    @Test
    public void waitingCommandsAreWrittenInChunksAndTheirFeedbackStopsThem() throws Exception {
        // 184 bytes make 11 chunks. Each chunk has a two-byte header (its index, then the total
        // 0x0B) followed by up to 18 command bytes. Since 184 = 10*18 + 4, the last chunk carries
        // only 4 bytes, 180 to 183, and is 6 bytes long.
        byte[] commands = new byte[184];
        for (int b = 0; b < 184; b++) {
            commands[b] = (byte) (0xA0 + b);
        }
        String commandStream = Base64.encodeToString(commands, Base64.NO_WRAP);
        // The command stream is queued at the back end before the login.
        BackEnd.catcher("A1B2C3D4E5F6").put("commandStream", commandStream);
        loggedIn();
        Catcher kitchen = catcher(KITCHEN, 3);

        cycle(kitchen);

        assertEquals(11, kitchen.commandChunks.size());
        byte[] first = new byte[20];
        first[0] = 0x00;
        first[1] = 0x0B;
        System.arraycopy(commands, 0, first, 2, 18);
        assertArrayEquals(first, kitchen.commandChunks.get(0));
        byte[] last = new byte[6];
        last[0] = 0x0A;
        last[1] = 0x0B;
        System.arraycopy(commands, 180, last, 2, 4);
        assertArrayEquals(last, kitchen.commandChunks.get(10));
        JSONObject atBackEnd = BackEnd.catcher("A1B2C3D4E5F6");
        // The feedback echoes the command stream. Both the back end's queued commands and the
        // local pending commands are gone afterwards.
        assertEquals(commandStream, atBackEnd.getJSONArray("commandFeedback").getString(0));
        assertFalse(atBackEnd.has("commandStream"));
        assertNull(db.getPendingCommands(KITCHEN));
    }

    @Test
    public void catcherConnectedAfterAnotherOnesCommandsIsStillFollowed() throws Exception {
        // Sixteen bytes fit in one chunk of at most 18, so exactly one command chunk is written.
        BackEnd.catcher("A1B2C3D4E5F6").put("commandStream", Base64.encodeToString(new byte[16], Base64.NO_WRAP));
        loggedIn();
        Catcher kitchen = catcher(KITCHEN, 3);
        Catcher garage = catcher(GARAGE, 3);
        // The garage connects but never answers, so the cycle stalls after status 3 and does not
        // go on to its final statuses.
        garage.answers = false;

        cycle(kitchen, garage);
        assertEquals(1, kitchen.commandChunks.size());
        assertEquals(List.of(0, 1, 2, 3, 3), statuses);

        // The garage's link then drops, and the cycle goes on to the sync
        BluetoothGatt link = garage.connections.get(0);
        // The dropped link is simulated through the GATT callback that the app registered.
        shadowOf(link).getGattCallback().onConnectionStateChange(link, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        idle();
        assertEquals(List.of(0, 1, 2, 3, 3, 5, 6, 8), statuses);
    }

    @Test
    public void withoutBluetoothLeEachCycleEndsAtOnce() {
        // Turns the feature off after preparePhone has turned it on.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        loggedIn();

        runCycle();
        runCycle();

        // Each cycle only broadcasts 0 and then 8.
        assertEquals(List.of(0, 8, 0, 8), statuses);
    }

    @Test
    public void noScanCycleConnectsCatchersSeenByTheLastScan() {
        loggedIn();
        // With a priority timestamp of now, the garage is not connected, even though it
        // advertises.
        db.updatePriorityTimestamp(GARAGE, System.currentTimeMillis());
        Catcher kitchen = catcher(KITCHEN, 3);
        Catcher garage = catcher(GARAGE, 3);
        cycle(kitchen, garage);
        assertEquals(1, kitchen.connections.size());
        assertEquals(0, garage.connections.size());

        // 4*60*60*1000 is 14,400,000 ms, four hours. One millisecond more makes the garage due in
        // the no-scan cycle.
        db.updatePriorityTimestamp(GARAGE, System.currentTimeMillis() - 4 * 60 * 60 * 1000 - 1);
        statuses.clear();
        startService("ioliving.intent.action.MANUAL_START_CYCLE_NO_SCAN");

        assertEquals(1, garage.connections.size());
        // Status 1 is missing, because a no-scan cycle uses the catchers the last scan saw.
        assertFalse(statuses.contains(1));
        // The garage's stream is still in the measurement table after this cycle.
        assertEquals(1, query("SELECT count(*) FROM measurement WHERE catcher_id = ?", GARAGE));
    }

    @Test
    public void hungConnectionIsForceClosedWhenTheNextCycleFindsTheOldOneJammed() {
        loggedIn();
        Catcher kitchen = catcher(KITCHEN, 3);
        kitchen.answers = false;
        cycle(kitchen);
        assertEquals(List.of(0, 1, 2, 3), statuses);

        // The jammed cycle started 11 minutes ago
        db.updateGwCommsTimestamp(System.currentTimeMillis() - 11 * 60 * 1000);
        startService("ioliving.intent.action.MANUAL_START_CYCLE");

        assertTrue(shadowOf(kitchen.connections.get(0)).isClosed());
        // The old cycle's 0, 1, 2, 3 are followed by the new cycle's 0 and 8, then 5, 6, 8. The
        // kitchen's hung link is closed by then.
        assertEquals(List.of(0, 1, 2, 3, 0, 8, 5, 6, 8), statuses);
        statuses.clear();
        // After the recovery, a normal cycle starts again with the usual first statuses.
        cycle(kitchen);
        assertEquals(List.of(0, 1, 2, 3), statuses.subList(0, 4));
    }
}
