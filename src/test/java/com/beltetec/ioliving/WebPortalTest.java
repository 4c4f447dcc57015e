/*
 * Checks that the web buttons on the list screen and on a catcher's details screen open the portal
 * in a browser with a fresh disposable token. The catcher page is passed as a url parameter that
 * names the catcher by its address as a number.
 */
package com.beltetec.ioliving;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.beltetec.ioliving.ui.AfterLoginScreen;
import com.beltetec.ioliving.ui.DetailsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class WebPortalTest extends AppTest {

    @Test
    public void webButtonsOpenThePortalWithADisposableToken() {
        loggedIn();
        AfterLoginScreen list = Robolectric.buildActivity(AfterLoginScreen.class).setup().get();
        list.findViewById(R.id.web_button).performClick();
        Intent browser = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        Uri page = browser.getData();
        // Clearing the query compares only the login page address, since the token changes every
        // time.
        assertEquals("https://www.portal.example/account/do_login_token.php", page.buildUpon().clearQuery().build().toString());
        assertTrue(page.getQueryParameter("token").length() > 0);

        DetailsActivity details = Robolectric.buildActivity(DetailsActivity.class,
                new Intent().putExtra("com.beltetec.ioliving.address", "A1:B2:C3:D4:E5:F6")).setup().get();
        details.findViewById(R.id.buttonOpenCatcherWeb).performClick();
        Uri catcherPage = shadowOf(details).getNextStartedActivity().getData();
        // The address without colons, read as hex and written in decimal.
        assertEquals("dashboard.php?id=" + 0xA1B2C3D4E5F6L, catcherPage.getQueryParameter("url"));
        // Each button fetches its own token; the two must differ.
        assertTrue(!catcherPage.getQueryParameter("token").equals(page.getQueryParameter("token")));
    }
}
