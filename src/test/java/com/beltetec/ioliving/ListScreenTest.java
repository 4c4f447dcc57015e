/*
 * Exercises AfterLoginScreen, the catcher list. It checks rows built from the database, signal
 * icons and out-of-range text worked out from rssi and broadcast age, the 5-second refresh, the
 * blinking cycle status light and its error dialogs, and loss of network. It also checks the
 * settings dialog's Bluetooth reboot option and what a timer cycle then does on a locked phone.
 * seen writes rssi and broadcast time straight into the catcher table, and later lets the screen's
 * refresh pick them up.
 */
package com.beltetec.ioliving;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.beltetec.ioliving.ui.AfterLoginScreen;
import com.beltetec.ioliving.ui.DetailsActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;

import java.time.Duration;

import backend.BackEnd;

public class ListScreenTest extends AppTest {
    private static final String KITCHEN = "A1:B2:C3:D4:E5:F6";
    private static final String GARAGE = "A1:B2:C3:D4:E5:F7";

    private void seen(String address, int rssi, long msAgo) {
        // Writes both columns directly with SQL. msAgo sets the broadcast timestamp that far
        // before now.
        db.getWritableDatabase().execSQL("UPDATE catcher SET rssi = ?, broadcast_timestamp = ? WHERE catcher_id = ?",
                new Object[] {rssi, System.currentTimeMillis() - msAgo, address});
    }

    private static int imageOf(ImageView view) {
        // The resource id the drawable was created from, so icons can be compared with R.drawable
        // ids.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    private ActivityController<AfterLoginScreen> listScreen() {
        ActivityController<AfterLoginScreen> screen = Robolectric.buildActivity(AfterLoginScreen.class).setup();
        // Delivers the service intents that the screen sent on creation, so the cycle it asks for
        // really runs.
        runService();
        return screen;
    }

    private AfterLoginScreen openList() {
        return listScreen().get();
    }

    @Test
    public void rowsShowNamesSignalRangeAndNeverSeenCatchers() throws Exception {
        loggedIn();
        seen(KITCHEN, -50, 60000);
        AfterLoginScreen list = openList();
        ListView rows = list.findViewById(R.id.list2);

        // The garage is at position 0 and the kitchen at 1. The garage was never seen, so its name
        // is dimmed and it shows 0 bars; the kitchen, at -50 a minute ago, shows 3 bars.
        View garage = rows.getAdapter().getView(0, null, rows);
        View kitchen = rows.getAdapter().getView(1, null, rows);
        assertEquals("Garage", text(garage, R.id.catcher_name));
        assertEquals(app.getColor(R.color.dimmed), ((TextView) garage.findViewById(R.id.catcher_name)).getCurrentTextColor());
        assertEquals(R.drawable.rssi_0bar, imageOf(garage.findViewById(R.id.rssi_image)));
        assertEquals("Kitchen", text(kitchen, R.id.catcher_name));
        assertEquals(R.drawable.rssi_3bar, imageOf(kitchen.findViewById(R.id.rssi_image)));
        assertEquals("", text(kitchen, R.id.sync_status));

        // At 301,000 ms, just over five minutes, the kitchen drops to 0 bars with no text. At
        // 481,000 ms, just over eight minutes, the garage also shows "Out of range since" despite
        // its -30. The rows are rebuilt through getView after the 5-second refresh.
        seen(KITCHEN, -50, 301000);
        seen(GARAGE, -30, 481000);
        later(Duration.ofSeconds(5));
        kitchen = rows.getAdapter().getView(1, null, rows);
        garage = rows.getAdapter().getView(0, null, rows);
        assertEquals(R.drawable.rssi_0bar, imageOf(kitchen.findViewById(R.id.rssi_image)));
        assertEquals("", text(kitchen, R.id.sync_status));
        assertEquals(R.drawable.rssi_0bar, imageOf(garage.findViewById(R.id.rssi_image)));
        assertTrue(text(garage, R.id.sync_status).startsWith("Out of range since "));

        // Clicking position 1 opens DetailsActivity with the kitchen's address as the extra.
        rows.performItemClick(kitchen, 1, 1);
        Intent details = shadowOf(list).getNextStartedActivity();
        assertEquals(DetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(KITCHEN, details.getStringExtra("com.beltetec.ioliving.address"));

        // A sync that takes the account's last catchers away empties the list
        BackEnd.catcher("A1B2C3D4E5F6").put("owner", JSONObject.NULL);
        BackEnd.catcher("A1B2C3D4E5F7").put("owner", JSONObject.NULL);
        db.updateServerCommsTimestamp(0);
        runCycle();
        assertEquals(0, rows.getAdapter().getCount());
    }

    @Test
    public void statusLightAndTextsFollowTheCycle() {
        loggedIn();
        ActivityController<AfterLoginScreen> screen = listScreen();
        AfterLoginScreen list = screen.get();
        ImageView light = list.findViewById(R.id.status_image);
        // Right after opening, the screen shows that a scan is running.
        assertEquals(app.getString(R.string.cycle_status_scan), text(list, R.id.tv_cycle_status));

        // The light is green at 3 seconds and grey at 6. After 20 seconds in all, the cycle found
        // nothing, so the error and idle texts are shown.
        later(Duration.ofSeconds(3));
        assertEquals(R.drawable.green_circle, imageOf(light));
        later(Duration.ofSeconds(3));
        assertEquals(R.drawable.grey_circle, imageOf(light));
        later(Duration.ofSeconds(14));
        assertEquals(app.getString(R.string.error_search), text(list, R.id.tv_error_status));
        assertEquals(app.getString(R.string.cycle_status_idle), text(list, R.id.tv_cycle_status));

        // Clicking the light opens a dialog titled error_1 after the failed search.
        light.performClick();
        assertEquals(app.getString(R.string.error_1), text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.error_title));

        // A closed screen's light blinks no more
        screen.pause().stop().destroy();
        // The drawable is cleared by hand; if the light still blinked, a new image would appear
        // within 6 seconds.
        light.setImageDrawable(null);
        later(Duration.ofSeconds(6));
        assertNull(light.getDrawable());
    }

    @Test
    public void withoutNetworkTheLightIsRedAndItsDialogSaysSo() {
        loggedIn();
        // The network is lost before the list opens, so the light turns red and its dialog shows
        // error_3.
        noNetwork();
        AfterLoginScreen list = openList();
        ImageView light = list.findViewById(R.id.status_image);

        later(Duration.ofSeconds(3));
        assertEquals(R.drawable.red_circle, imageOf(light));
        light.performClick();
        assertEquals(app.getString(R.string.error_3), text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.error_title));
    }

    @Test
    public void btRebootSettingIsSavedOnOkOnlyAndBringsTheRunningNotificationAndBluetoothReset() {
        loggedIn();
        AfterLoginScreen list = openList();

        list.onOptionsItemSelected(menuItem(list, R.id.settings));
        Dialog settings = ShadowDialog.getLatestDialog();
        ((CheckBox) settings.findViewById(R.id.toggleButton1)).setChecked(true);
        // Cancel throws the checked box away, so the stored state stays 0.
        settings.findViewById(R.id.dialogButtonCancel).performClick();
        assertEquals(0, db.getBtRebootState());

        list.onOptionsItemSelected(menuItem(list, R.id.settings));
        settings = ShadowDialog.getLatestDialog();
        ((CheckBox) settings.findViewById(R.id.toggleButton1)).setChecked(true);
        // The button with id dialogButtonLogout stores the checked state as 1.
        settings.findViewById(R.id.dialogButtonLogout).performClick();
        assertEquals(1, db.getBtRebootState());

        // Lets the cycle that the login started run out first.
        later(Duration.ofSeconds(20));
        // The phone is locked and no scan has found anything for 40 minutes
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(true);
        db.updateScanTimestamp(System.currentTimeMillis() - 40 * 60 * 1000);
        startService("ioliving.intent.action.TIMER_START_CYCLE");
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(app.getString(R.string.notification_service_running_title),
                shadowOf(shadowOf(notifications).getNotification(1)).getContentTitle());
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertEquals(8, (int) statuses.get(statuses.size() - 1));
        // The newest wake lock has been released by the end of the cycle.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }
}
