/*
 * Checks that the list's menu item with id search opens HelpScreen, and that the help page address
 * uses the default locale's language. It also checks that Up from the help screen leads back to
 * the list, and that pressing home finishes the help screen.
 */
package com.beltetec.ioliving;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.NavUtils;
import android.webkit.WebView;

import com.beltetec.ioliving.ui.AfterLoginScreen;
import com.beltetec.ioliving.ui.HelpScreen;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;

import java.util.Locale;

public class HelpTest extends AppTest {

    private static String helpPage() {
        // Each call builds a new HelpScreen, so the address reflects the locale that is set when
        // the screen is created.
        HelpScreen help = Robolectric.buildActivity(HelpScreen.class).setup().get();
        return shadowOf((WebView) help.findViewById(R.id.webView)).getLastLoadedUrl();
    }

    @Test
    public void helpPageFollowsTheLocaleAndUpLeadsToTheList() {
        loggedIn();
        AfterLoginScreen list = Robolectric.buildActivity(AfterLoginScreen.class).setup().get();
        list.onOptionsItemSelected(menuItem(list, R.id.search));
        assertEquals(HelpScreen.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());

        assertEquals("https://www.portal.example/account/static_pages/en/android_help_1.html", helpPage());
        // Only screens built after this call use the Finnish default.
        Locale.setDefault(new Locale("fi", "FI"));
        assertEquals("https://www.portal.example/account/static_pages/fi/android_help_1.html", helpPage());

        HelpScreen help = Robolectric.buildActivity(HelpScreen.class).setup().get();
        assertEquals(AfterLoginScreen.class.getName(),
                NavUtils.getParentActivityIntent(help).getComponent().getClassName());
        // The home item is handled by the screen, which returns true and finishes itself.
        assertTrue(help.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertTrue(help.isFinishing());
    }
}
