/*
 * Routes each time it resumes: to the main screen when GatewayDatabase holds an auth token,
 * otherwise to the login screen. It then finishes itself, so it never stays in the back stack.
 */
package com.beltetec.ioliving.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.beltetec.ioliving.R;
import com.beltetec.ioliving.common.GatewayDatabase;
import com.beltetec.ioliving.common.Log2;

public class SplashScreen extends Activity {
    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        setContentView(R.layout.activity_main);
    }

    @Override
    protected void onResume() {
        super.onResume();
        GatewayDatabase db = GatewayDatabase.getInstance(this);
        // The token check and launch hold the lock on the GatewayDatabase class object, excluding
        // other code that locks that same class.
        synchronized (GatewayDatabase.class) {
            if (db.getAuthToken() != null) {
                startActivity(new Intent(this, AfterLoginScreen.class));
            } else {
                startActivity(new Intent(this, LoginScreen.class));
                Log2.verbose("BtGw-splash", "Started loginscreen activity");
            }
            finish();
        }
    }
}
