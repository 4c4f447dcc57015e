package com.beltetec.ioliving;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.beltetec.ioliving.common.GatewayDatabase;
import com.beltetec.ioliving.ui.AfterLoginScreen;
import com.beltetec.ioliving.ui.LoginScreen;
import com.beltetec.ioliving.ui.SplashScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    private String openedBySplash() {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        return next.getComponent().getClassName();
    }

    @Test
    public void splashOpensLoginWithoutTokenAndListWithOne() {
        assertEquals(LoginScreen.class.getName(), openedBySplash());

        Application app = RuntimeEnvironment.getApplication();
        GatewayDatabase.getInstance(app).storeAuthToken2("token");
        assertEquals(AfterLoginScreen.class.getName(), openedBySplash());
    }
}
