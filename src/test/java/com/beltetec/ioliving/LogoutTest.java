/*
 * Walks a logged-in user through logout from the list screen's menu and checks everything it
 * undoes: the repeating alarm, the stored token and credentials, the running service and
 * Bluetooth. It then follows the screen that logout opens and checks that the login button stays
 * hidden behind a wait message until 30 seconds have passed.
 */
package com.beltetec.ioliving;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.beltetec.ioliving.ui.AfterLoginScreen;
import com.beltetec.ioliving.ui.LoginScreen;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

public class LogoutTest extends AppTest {

    @Test
    public void logoutClearsLoginStopsServiceAndWaitsOnLoginScreen() {
        loggedIn();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Login arms exactly one alarm, which logout must remove.
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        AfterLoginScreen list = Robolectric.buildActivity(AfterLoginScreen.class).setup().get();
        runService();

        // Choosing logout only opens a confirmation dialog; nothing is cleared until its button is
        // pressed.
        list.onOptionsItemSelected(menuItem(list, R.id.logout));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.dialog_text),
                ((TextView) dialog.findViewById(R.id.dialog_title)).getText().toString());
        dialog.findViewById(R.id.dialogButtonLogout).performClick();
        // The service instance is kept so that its stopSelf can be checked.
        BtGwService service = runService();

        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
        assertNull(db.getAuthToken());
        assertEquals("", db.getUserAccount());
        assertEquals("", db.getUserPassword());
        assertTrue(shadowOf(service).isStoppedBySelf());
        // Logout also switches the Bluetooth adapter off.
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertTrue(list.isFinishing());

        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(LoginScreen.class.getName(), next.getComponent().getClassName());
        // Built from the intent the list screen started, so the login screen sees whatever extras
        // logout put there.
        LoginScreen login = Robolectric.buildActivity(LoginScreen.class, next).setup().get();
        assertEquals(View.GONE, login.findViewById(R.id.loginButton).getVisibility());
        assertEquals(app.getString(R.string.wait_login),
                ((TextView) login.findViewById(R.id.errorMessageText)).getText().toString());
        later(Duration.ofSeconds(30));
        // After 30 seconds the button is shown again.
        assertEquals(View.VISIBLE, login.findViewById(R.id.loginButton).getVisibility());
    }
}
