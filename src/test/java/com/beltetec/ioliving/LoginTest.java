/*
 * Drives the login screen under Robolectric and checks what a login leaves behind: the stored auth
 * token, the catcher list and sensor flags in the database, a repeating alarm, and the move to the
 * list screen. The failure cases check the error dialog text, which credentials are wiped or kept,
 * and that empty fields stop the attempt before any service is started. Each test logs in, calls
 * runService, and only then asserts on stored state.
 */
package com.beltetec.ioliving;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.widget.EditText;
import android.widget.TextView;

import com.beltetec.ioliving.ui.AfterLoginScreen;
import com.beltetec.ioliving.ui.LoginScreen;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class LoginTest extends AppTest {

    /**
     * Reads the error_title text of the newest dialog Robolectric recorded; if no dialog was
     * shown, getLatestDialog gives null and the test fails with an exception.
     */
    private String errorDialogText() {
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(R.id.error_title)).getText().toString();
    }

    @Test
    public void loginStoresTokenAndCatchersArmsAlarmAndOpensList() {
        LoginScreen screen = logIn("demo", "secret");
        runService();

        assertNotNull(db.getAuthToken());
        List<String> names = new ArrayList<>();
        for (HashMap<String, Object> catcher : db.getCatchers()) {
            names.add((String) catcher.get("catcher_name"));
        }
        // The list is compared in order, so the catchers must come back Garage first, then
        // Kitchen.
        assertEquals(List.of("Garage", "Kitchen"), names);
        // The two sensor checks use different catchers: the one ending F7 for CO2 and the one
        // ending F6 for humidity.
        assertTrue(db.hasCo2("A1:B2:C3:D4:E5:F7"));
        assertTrue(db.hasHumidity("A1:B2:C3:D4:E5:F6"));
        ShadowAlarmManager.ScheduledAlarm alarm =
                shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
        // 240000 ms is a four-minute repeat.
        assertEquals(240000, alarm.getIntervalMs());
        assertEquals(AfterLoginScreen.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // The login screen closes itself once it has started the list screen.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void rejectedLoginShowsErrorAndClearsCredentials() {
        logIn("demo", "wrong");
        runService();

        assertEquals(app.getString(R.string.error_login), errorDialogText());
        assertNull(db.getAuthToken());
        // Rejected credentials are reset to empty strings, not null.
        assertEquals("", db.getUserAccount());
        assertEquals("", db.getUserPassword());

        // A screen closed before the answer shows no dialog
        logIn(Robolectric.buildActivity(LoginScreen.class).setup(), "demo", "wrong").pause().stop().destroy();
        // Clears the dialog left by the first attempt, so any dialog seen after this could only
        // come from the destroyed screen.
        ShadowDialog.reset();
        runService();
        idle();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void emptyFieldsGetAnErrorAndSendNothing() {
        LoginScreen screen = logIn("", "secret");
        assertEquals(app.getString(R.string.username_check),
                ((EditText) screen.findViewById(R.id.loginNameEdit)).getError().toString());

        ((EditText) screen.findViewById(R.id.loginNameEdit)).setText("demo");
        ((EditText) screen.findViewById(R.id.loginPasswordEdit)).setText("");
        // The second click fills the name and empties the password, so the error moves to the
        // password field.
        screen.findViewById(R.id.loginButton).performClick();
        assertEquals(app.getString(R.string.password_check),
                ((EditText) screen.findViewById(R.id.loginPasswordEdit)).getError().toString());
        // Neither click started a service, so nothing went out for either invalid form.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void noNetworkShowsErrorAndKeepsCredentials() {
        noNetwork();
        logIn("demo", "secret");
        runService();

        assertEquals(app.getString(R.string.error_wifi), errorDialogText());
        assertNull(db.getAuthToken());
        // Unlike a rejected login, a network failure leaves the stored user name in place.
        assertEquals("demo", db.getUserAccount());
    }
}
