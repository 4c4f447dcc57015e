/*
 * Checks that the splash screen opens the login screen when no auth token is stored and the list
 * screen once a token is stored.
 */
package com.beltetec.ioliving;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.beltetec.ioliving.ui.AfterLoginScreen;
import com.beltetec.ioliving.ui.LoginScreen;
import com.beltetec.ioliving.ui.SplashScreen;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LaunchTest extends AppTest {

    private String openedBySplash() {
        // Each call builds a new splash screen and returns the class of the activity it started.
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        return next.getComponent().getClassName();
    }

    @Test
    public void splashOpensLoginWithoutTokenAndListWithOne() {
        assertEquals(LoginScreen.class.getName(), openedBySplash());

        // A token is only stored here; the splash screen opens the list without any login request.
        db.storeAuthToken("token");
        assertEquals(AfterLoginScreen.class.getName(), openedBySplash());
    }
}
