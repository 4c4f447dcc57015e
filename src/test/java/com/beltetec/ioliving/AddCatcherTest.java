/*
 * Drives the add-a-catcher flow through the screens and checks where its result lands.
 * searchScreen walks from the list screen's add-device menu item through its dialog to the
 * SearchScreen that the list starts. activate then simulates a near advertisement, presses
 * Activate and confirms a nickname. The outcome is read from the search screen's texts, the local
 * database and the back end's catcher record. Every test calls loggedIn first, so the demo
 * account's token is stored before any activation is tried.
 */
package com.beltetec.ioliving;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.beltetec.ioliving.ui.AfterLoginScreen;
import com.beltetec.ioliving.ui.SearchScreen;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

import backend.BackEnd;
import catcher.Catcher;

public class AddCatcherTest extends AppTest {
    /**
     * The back end keys this catcher by the address without colons, "C1B2C3D4E5F6", as the
     * assertions below do.
     */
    private static final String UNOWNED = "C1:B2:C3:D4:E5:F6";

    /**
     * The SearchScreen is built from the very Intent the list started, so it gets exactly the
     * extras that the add-device dialog puts in.
     */
    private SearchScreen searchScreen() {
        // setup() runs the list through create, start and resume, so its options menu can be built
        // and used.
        AfterLoginScreen list = Robolectric.buildActivity(AfterLoginScreen.class).setup().get();
        list.onOptionsItemSelected(menuItem(list, R.id.menu_add_device));
        ShadowDialog.getLatestDialog().findViewById(R.id.addButtonOK).performClick();
        Intent search = shadowOf(list).getNextStartedActivity();
        return Robolectric.buildActivity(SearchScreen.class, search).setup().get();
    }

    /** A near catcher is found, Activate is pressed and the nickname confirmed. */
    private SearchScreen activate(SearchScreen screen, String address, String nickname) {
        // An advertisement at -45 is strong enough to show Activate; at -70 the first test shows
        // the button staying hidden.
        new Catcher(address, 0, new byte[26], new ArrayList<>()).advertise(-45);
        idle();
        // Fails at once if the screen did not react to the advertisement, before any dialog is
        // looked up.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.button_activate).getVisibility());
        screen.findViewById(R.id.button_activate).performClick();
        // The nickname dialog is the newest dialog shown after Activate is pressed.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.dialog_nickname_edit)).setText(nickname);
        dialog.findViewById(R.id.addButtonOK).performClick();
        // Runs the work posted to the main looper after OK, so the activation's result is already
        // on screen when this returns.
        idle();
        return screen;
    }

    @Test
    public void nearUnregisteredCatcherIsActivatedAndStored() throws Exception {
        loggedIn();
        SearchScreen screen = searchScreen();
        new Catcher(UNOWNED, 0, new byte[26], new ArrayList<>()).advertise(-70);
        new Catcher("A1:B2:C3:D4:E5:F6", 0, new byte[26], new ArrayList<>()).advertise(-40);
        idle();
        // A weak advertisement of the unowned address (-70) and a strong one (-40) from the A1
        // address both leave Activate hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.button_activate).getVisibility());

        new Catcher(UNOWNED, 0, new byte[26], new ArrayList<>()).advertise(-45);
        idle();
        // The found message groups the twelve address digits in fours, for example
        // C1:B2:C3:D4:E5:F6 becomes "C1B2 C3D4 E5F6".
        assertEquals(app.getString(R.string.activation_device_found, "C1B2 C3D4 E5F6"),
                text(screen, R.id.tv_search_status));
        activate(screen, UNOWNED, "Porch");

        // A successful activation closes the search screen, stores the nickname locally and sets
        // owner and nickname at the back end.
        assertTrue(screen.isFinishing());
        assertEquals("Porch", db.getCatcherName(UNOWNED));
        JSONObject atBackEnd = BackEnd.catcher("C1B2C3D4E5F6");
        assertEquals("demo", atBackEnd.getString("owner"));
        assertEquals("Porch", atBackEnd.getString("nickname"));
    }

    @Test
    public void refusedActivationsShowTheirMessages() throws Exception {
        loggedIn();
        // Marks the C1 catcher as already owned by demo, so that the first case is refused as
        // already the user's.
        BackEnd.catcher("C1B2C3D4E5F6").put("owner", "demo");
        // Each case pairs an address with the name of the string resource it should show.
        String[][] cases = {
                {UNOWNED, "activation_error_already_user"},
                {"B1:B2:C3:D4:E5:F6", "activation_error_already_other"},
                {"D1:B2:C3:D4:E5:F6", "activation_error_not_registered"},
        };
        for (String[] refused : cases) {
            // A refused activation leaves its screen open, so each case starts from a fresh search
            // screen.
            SearchScreen screen = activate(searchScreen(), refused[0], "Porch");
            // Resolves the resource name to its id at run time.
            int message = app.getResources().getIdentifier(refused[1], "string", app.getPackageName());
            assertEquals(app.getString(message), text(screen, R.id.tv_helping_message));
            assertEquals(View.GONE, screen.findViewById(R.id.button_activate).getVisibility());
        }
        // With a token the back end does not know, activating is refused with the no-permission
        // message.
        db.storeAuthToken("no-such-token");
        SearchScreen screen = activate(searchScreen(), UNOWNED, "Porch");
        assertEquals(app.getString(R.string.activation_error_no_permission), text(screen, R.id.tv_helping_message));
    }

    @Test
    public void withoutNetworkNothingIsSentAndSearchAgainRestartsTheScan() throws Exception {
        loggedIn();
        SearchScreen screen = searchScreen();
        // The network is cut after the search screen opened, so only the activation request meets
        // the missing network.
        noNetwork();
        activate(screen, UNOWNED, "Porch");

        assertEquals(app.getString(R.string.activation_error_generic), text(screen, R.id.tv_helping_message));
        // The owner stays null, which shows that no activation reached the back end.
        assertTrue(BackEnd.catcher("C1B2C3D4E5F6").isNull("owner"));

        // Search again resets the status text and hides Activate until a new near advertisement
        // arrives.
        screen.findViewById(R.id.button_search).performClick();
        assertEquals(app.getString(R.string.activation_title), text(screen, R.id.tv_search_status));
        assertEquals(View.GONE, screen.findViewById(R.id.button_activate).getVisibility());
        new Catcher(UNOWNED, 0, new byte[26], new ArrayList<>()).advertise(-45);
        idle();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.button_activate).getVisibility());
    }
}
