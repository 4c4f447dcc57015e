/*
 * Sets up a fresh simulated phone before each test and gives the tests helpers to drive it.
 * preparePhone clears the app's singletons, opens a new database, starts the back end and turns on
 * Bluetooth LE. It also records every status the app broadcasts, in order. Robolectric only queues
 * the services the app starts, so runService hands the queued BtGwService intents to a single
 * service controller. idle and later advance the main looper, which is where posted and timed work
 * runs. Tests call loggedIn first. It logs in, delivers the intents the login sent and clears the
 * recorded statuses.
 */
package com.beltetec.ioliving;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.beltetec.ioliving.catcherComms.CatcherCommsController;
import com.beltetec.ioliving.common.GatewayDatabase;
import com.beltetec.ioliving.ui.LoginScreen;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import backend.BackEnd;

/**
 * A phone for each test: its own state (an ANDROID_ID, Bluetooth LE, an enabled adapter), a
 * fresh app database, the back-end stand-in, and the service that Android would run for the
 * intents the app sends to BtGwService.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Application app;
    protected GatewayDatabase db;
    /**
     * Created on the first BtGwService intent and reused afterwards, so every start command in a
     * test reaches the same service instance.
     */
    protected ServiceController<BtGwService> service;
    /** Every status the app broadcast, in order. */
    protected final List<Integer> statuses = new ArrayList<>();
    /**
     * Incremented for each delivered command, so each onStartCommand sees a new start id as on a
     * device.
     */
    private int startId;

    @Before
    public void preparePhone() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A fresh phone: none of the app's singletons from another test
        for (Class<?> type : new Class<?>[] {GatewayDatabase.class, CatcherCommsController.class}) {
            // Reflection sets each class's static field named instance to null, so the next
            // getInstance builds a new object. If that field is ever renamed, this throws
            // NoSuchFieldException.
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // Runs after the reset, so db is this test's fresh instance.
        db = GatewayDatabase.getInstance(app);
        BackEnd.start();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "1a2b3c4d5e6f7a8b");
        // Tests that need a phone without Bluetooth LE turn the feature off again after this runs.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The background part of each AsyncTask runs at once, on the thread that starts it
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // -1 is recorded when a broadcast carries no status extra.
                statuses.add(intent.getIntExtra("com.beltetec.ioliving.STATUS", -1));
            }
        }, new IntentFilter("com.beltetec.ioliving.BROADCAST"));
    }

    /** Hands the intents the app sent to BtGwService to the service, as Android would. */
    protected BtGwService runService() {
        Intent intent;
        // Drains the whole queue. Intents for other services are taken off the queue as well, but
        // they are not run.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (!intent.getComponent().getClassName().equals(BtGwService.class.getName())) {
                continue;
            }
            if (service == null) {
                // The first intent is also the one the service is created with.
                service = Robolectric.buildService(BtGwService.class, intent).create();
            }
            service.withIntent(intent).startCommand(0, ++startId);
        }
        // Runs whatever the commands posted. This needs at least one BtGwService intent in the
        // test, because service is null until then.
        idle();
        return service.get();
    }

    protected void startService(String action) {
        app.startService(new Intent(app, BtGwService.class).setAction(action));
        runService();
    }

    /** A manual cycle, run to its end. */
    protected void runCycle() {
        startService("ioliving.intent.action.MANUAL_START_CYCLE");
        // Twenty seconds of looper time lets the cycle's timed steps run to the end.
        later(Duration.ofSeconds(20));
    }

    protected static void idle() {
        // Runs only the tasks that are already due; later also moves the clock forward and runs
        // delayed tasks as their time comes.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void later(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /** The phone loses its network. */
    protected void noNetwork() {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Marks every network disconnected and clears the active one, so checks of either kind see
        // no network.
        for (NetworkInfo info : connectivity.getAllNetworkInfo()) {
            shadowOf(info).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
        }
        shadowOf(connectivity).setActiveNetworkInfo(null);
    }

    /** Fills in the login screen and presses its login button. */
    protected static LoginScreen logIn(String user, String password) {
        return logIn(Robolectric.buildActivity(LoginScreen.class).setup(), user, password).get();
    }

    /**
     * Returns the controller, so the caller can still drive the screen's lifecycle after the
     * click.
     */
    protected static ActivityController<LoginScreen> logIn(ActivityController<LoginScreen> controller,
                                                           String user, String password) {
        LoginScreen screen = controller.get();
        ((EditText) screen.findViewById(R.id.loginNameEdit)).setText(user);
        ((EditText) screen.findViewById(R.id.loginPasswordEdit)).setText(password);
        screen.findViewById(R.id.loginButton).performClick();
        return controller;
    }

    /** Logs in with the back end's demo account and lets the service do its part. */
    protected void loggedIn() {
        // demo is the account whose name the back end stores as owner in the activation test.
        logIn("demo", "secret");
        // Delivers the service intents that the login started.
        runService();
        // Clears the statuses, so each test sees only the statuses of its own actions.
        statuses.clear();
    }

    protected static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    protected static String text(Activity screen, int id) {
        // Looks the view up through the decor view, so any view in the activity's window can be
        // read.
        return text(screen.getWindow().getDecorView(), id);
    }

    /** An item of the app's options menu, as the action bar would hand it over. */
    protected static MenuItem menuItem(Activity activity, int id) {
        // A PopupMenu supplies a real Menu for the activity to inflate into, so the item carries
        // the id and state the activity's own menu gives it.
        PopupMenu popup = new PopupMenu(activity, activity.getWindow().getDecorView());
        activity.onCreateOptionsMenu(popup.getMenu());
        return popup.getMenu().findItem(id);
    }
}
