/*
 * Runs full sync cycles against the back end after changing its catcher records, and checks what
 * the app keeps: the status sequence, the catcher list and ids, and the location reported with the
 * gateway state. Other cases check that an answer with a field the app cannot read leaves the list
 * alone and that a token the back end no longer knows is dropped and reported by notification.
 */
package com.beltetec.ioliving;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import backend.BackEnd;

public class SyncTest extends AppTest {

    /**
     * Names in the order the database returns them, so each assertion also checks order.
     */
    private List<String> catcherNames() {
        List<String> names = new ArrayList<>();
        for (HashMap<String, Object> catcher : db.getCatchers()) {
            names.add((String) catcher.get("catcher_name"));
        }
        return names;
    }

    @Test
    public void cycleWithNoCatcherInReachSyncsAndStoresTheAnswer() throws Exception {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(60.17);
        location.setLongitude(24.94);
        location.setTime(System.currentTimeMillis());
        // A GPS fix with the current time, so it is the newest fix the location lookup can find.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        loggedIn();
        // Changes the uid of the C1 record, so it turns up as a new catcher, 0C7D9E1F2A3B, owned
        // by demo.
        BackEnd.catcher("C1B2C3D4E5F6").put("uid", "0C7D9E1F2A3B").put("owner", "demo").put("nickname", "Porch");
        BackEnd.catcher("A1B2C3D4E5F6").put("nickname", "Cellar");
        // Taking away F7's owner drops it from the account's answer, so Kitchen must leave the
        // list.
        BackEnd.catcher("A1B2C3D4E5F7").put("owner", JSONObject.NULL);

        runCycle();

        assertEquals(List.of(0, 1, 2, 12, 3, 5, 6, 8), statuses);
        assertEquals(List.of("Cellar", "Porch"), catcherNames());
        JSONObject reported = BackEnd.account("demo").getJSONObject("gatewayDebug");
        assertEquals(60.17, reported.getJSONObject("location").getDouble("latitude"), 1e-9);
        // The hex uid is stored colon-separated: 0C7D9E1F2A3B becomes 0C:7D:9E:1F:2A:3B.
        assertEquals("0C:7D:9E:1F:2A:3B", db.getCatchers().get(1).get("catcher_id"));

        // The next sync, once 20 seconds have passed, goes on with that catcher
        db.updateServerCommsTimestamp(0);
        BackEnd.catcher("0C7D9E1F2A3B").put("nickname", "Veranda");
        runCycle();
        assertEquals(List.of("Cellar", "Veranda"), catcherNames());
    }

    @Test
    public void answerThatCannotBeReadDropsNoCatcher() throws Exception {
        loggedIn();
        // A boolean prioritize is a value the app cannot read in the answer, so the stored list
        // must stay as it was.
        BackEnd.catcher("A1B2C3D4E5F6").put("prioritize", true);

        runCycle();

        assertEquals(List.of(0, 1, 2, 12, 3, 5, 6, 8), statuses);
        assertEquals(List.of("Garage", "Kitchen"), catcherNames());
    }

    @Test
    public void tokenTheBackEndNoLongerKnowsIsClearedAndReported() throws Exception {
        db.updateBtRebootState(1);
        loggedIn();
        // Restarting forgets every session token issued so far, so the token stored at login gets
        // a 403 on the next sync.
        BackEnd.start();

        runCycle();

        assertEquals(List.of(0, 1, 2, 12, 3, 5, 6, 8), statuses);
        assertNull(db.getAuthToken());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The authentication error uses notification id 2.
        assertNotNull(shadowOf(notifications).getNotification(2));
        assertEquals(app.getString(R.string.notification_error_message_authentication),
                shadowOf(shadowOf(notifications).getNotification(2)).getContentText());
    }
}
