/*
 * Runs a background Android service that drives repeated gateway cycles, started by an alarm
 * intent or by the user. Each cycle either logs in with stored credentials or hands work to the
 * catcher Bluetooth controller. loginCompleted and syncCompleted take an outcome and end the
 * cycle. Cycle state is kept in cycleStatus and checked under the GatewayDatabase class lock, and
 * the cycle-ending paths here go through setCycleStatus(CYCLE_FINISHED), which releases the wake
 * lock. Progress goes out as integer status codes on a local broadcast, and results go to a
 * caller's ResultReceiver. The fused location client supplies the last location that is stored for
 * syncs.
 */
package com.beltetec.ioliving;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.ResultReceiver;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.beltetec.ioliving.catcherComms.CatcherCommsController;
import com.beltetec.ioliving.common.GatewayDatabase;
import com.beltetec.ioliving.common.Log2;
import com.beltetec.ioliving.net.DataSyncTask;
import com.beltetec.ioliving.net.LoginTask;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

import java.net.MalformedURLException;
import java.net.URL;

public class BtGwService extends Service implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    /**
     * Schedules and cancels the wake-up alarm. It is started after a successful login or at
     * creation when already logged in, and cancelled on logout or when a cycle finds no
     * credentials.
     */
    private final TimerHandler timerHandler = new TimerHandler();
    private GatewayDatabase appState;
    /**
     * Starts as CYCLE_RUNNING, but onCreate sets it to CYCLE_FINISHED at once so the first
     * startCycle is accepted.
     */
    private CycleStatus cycleStatus = CycleStatus.CYCLE_RUNNING;
    /**
     * Set by the manual start, login and logout intents, so a newer request replaces an older
     * receiver. It is cleared after its single send in loginCompleted or in the not-logged-in
     * branch.
     */
    private ResultReceiver resultReceiver;
    /**
     * A new lock is created by each accepted startCycle. It is acquired only when the device is
     * locked and BT reboot handling is on, so the release paths check isHeld first.
     */
    private PowerManager.WakeLock wakeLock;
    private NotificationManagerCompat notificationManager;
    private Location lastLocation;
    private GoogleApiClient apiClient;
    /** The login or sync task last started, which the watchdog cancels. */
    private AsyncTask<URL, Void, Void> apiTask;
    /**
     * Returned from onBind. LocalBinder declares no members, so binding gives the client no handle
     * on this service.
     */
    private final IBinder binder = new LocalBinder();

    /**
     * Null when the device lacks Bluetooth LE, and again after onDestroy.
     */
    private CatcherCommsController catcherComms;

    @Override
    public void onCreate() {
        Log2.verbose("BtGw-s", "onCreate()");
        super.onCreate();
        // Also broadcasts status 8 at creation, because setCycleStatus does that on every
        // FINISHED.
        setCycleStatus(CycleStatus.CYCLE_FINISHED);

        // Load settings from database
        appState = GatewayDatabase.getInstance(this);

        // Without Bluetooth LE, catcherComms stays null. Every later use checks for null, so
        // cycles then end without the catcher work.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            catcherComms = null;
        } else {
            // Initialise Catcher bluetooth communication
            synchronized (GatewayDatabase.class) {
                catcherComms = new CatcherCommsController(appState, this);
            }
        }

        synchronized (GatewayDatabase.class) {
            // Preset the wake-up alarm if we've logged in
            if (appState.getAuthToken() != null) {
                // The alarm is preset only when a token exists and both stored credentials are
                // non-empty.
                if (appState.getUserAccount().length() > 0 && appState.getUserPassword().length() > 0) {
                    timerHandler.startAlarm(this);
                }
            }
        }

        if (apiClient == null) {
            apiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
        }
        // Connecting is asynchronous. The location is read later in onConnected, or in syncApiCall
        // once the client is connected.
        apiClient.connect();

        notificationManager = NotificationManagerCompat.from(this);

        /* Raise the BTGW service to a Foreground service while BT reboot handling is enabled */
        if (appState.getBtRebootState() == 1) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
            Notification notification;

            builder.setAutoCancel(false);
            builder.setTicker(getText(R.string.notification_service_running_ticker));
            builder.setContentTitle(getText(R.string.notification_service_running_title));
            builder.setContentText(getText(R.string.notification_service_running_message));
            builder.setSmallIcon(R.drawable.ic_show_chart_white_24dp);

            notification = builder.build();
            notificationManager.notify(1, notification);

            startForeground(1, notification);
        } else {
            notificationManager.cancelAll();
        }
        Log2.verbose("BtGw-s", "onCreate() exit");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            Log2.info("BtGw-s", "onStartCommand(" + intent.getAction() + ")");

            String username;
            String password;
            Bundle bundle;

            // Actions not listed here fall through without work and still return START_STICKY.
            switch (intent.getAction()) {
                case "ioliving.intent.action.TIMER_START_CYCLE":
                    Log2.debug("BtGw-s", "Service.OnStartCommand in with ACTION_TIMER_START_CYCLE (Automatic cycle start)");
                    // Every cycle request broadcasts status 0. Timed starts also send 9 before the
                    // notification is refreshed.
                    broadcastStatus(0);
                    broadcastStatus(9);

                    /* Show the service running notification while BT reboot handling is enabled */
                    if (appState.getBtRebootState() == 1) {
                        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
                        Notification notification;

                        builder.setAutoCancel(false);
                        builder.setTicker(getText(R.string.notification_service_running_ticker));
                        builder.setContentTitle(getText(R.string.notification_service_running_title));
                        builder.setContentText(getText(R.string.notification_service_running_message));
                        builder.setSmallIcon(R.drawable.ic_show_chart_white_24dp);

                        notification = builder.build();
                        notificationManager.notify(1, notification);
                    } else {
                        notificationManager.cancelAll();
                    }

                    // If a previous cycle is still running, startCycle only logs. The watchdog
                    // below can then clear that cycle once it is over 600 s old, so the next alarm
                    // can start a new one. A successful start refreshes the comms timestamp, so
                    // the watchdog called right after it finds 0 s elapsed and does nothing.
                    startCycle(false);

                    synchronized (GatewayDatabase.class) {
                        if (appState.getAuthToken() != null) {
                            watchDog();
                        }
                    }
                    break;
                case "ioliving.intent.action.MANUAL_START_CYCLE":
                    // User triggered sync (this call has the resultReceiver)
                    Log2.debug("BtGw-s", "Service.OnStartCommand in with ACTION_MANUAL_START_CYCLE (Manual cycle start)");
                    broadcastStatus(0);

                    resultReceiver = intent.getParcelableExtra("receiver");
                    synchronized (GatewayDatabase.class) {
                        // A manual start goes ahead with either a token or two non-empty
                        // credentials. Otherwise the caller gets result code 2 with an empty
                        // bundle.
                        if ((appState.getAuthToken() != null) ||
                                (appState.getUserAccount().length() != 0 && appState.getUserPassword().length() != 0)) {
                            startCycle(false);
                            if (appState.getAuthToken() != null) {
                                watchDog();
                            }
                        } else {
                            // User not logged in (We are asked to start cycle but we are not logged in)
                            bundle = new Bundle();
                            if (resultReceiver != null) {
                                resultReceiver.send(2, bundle);
                            }
                            resultReceiver = null;
                        }
                    }
                    break;
                case "ioliving.intent.action.MANUAL_START_CYCLE_NO_SCAN":
                    // User triggered sync (this call has the resultReceiver)
                    Log2.debug("BtGw-s", "Service.OnStartCommand in with ACTION_MANUAL_START_CYCLE_NO_SCAN (Manual cycle start)");
                    broadcastStatus(0);

                    resultReceiver = intent.getParcelableExtra("receiver");
                    synchronized (GatewayDatabase.class) {
                        if ((appState.getAuthToken() != null) ||
                                (appState.getUserAccount().length() != 0 && appState.getUserPassword().length() != 0)) {
                            // Same as the manual start above, except that true is passed through
                            // to runConnectionTask.
                            startCycle(true);
                            if (appState.getAuthToken() != null) {
                                watchDog();
                            }
                        } else {
                            // User not logged in (We are asked to start cycle but we are not logged in)
                            bundle = new Bundle();
                            if (resultReceiver != null) {
                                resultReceiver.send(2, bundle);
                            }
                            resultReceiver = null;
                        }
                    }
                    break;
                case "ioliving.intent.action.LOGIN":
                    // User logs in
                    Log2.debug("BtGw-s", "Service.OnStartCommand in with ACTION_LOGIN (User logs in)");

                    resultReceiver = intent.getParcelableExtra("receiver");
                    username = intent.getStringExtra("username");
                    password = intent.getStringExtra("password");

                    // The credentials are saved before the login starts. Resetting the scan
                    // timestamp to 0 makes catcherCommsTask use its 1800000 ms default, which does
                    // not exceed the limit, so the next cycle does not reset Bluetooth.
                    appState.updateLoginCredentials(username, password); // Saving the credentials.
                    appState.updateScanTimestamp(0L); // Reset Scan Timestamp

                    // Clears the token and starts the login task. The outcome reaches the stored
                    // receiver in loginCompleted.
                    loginApiCall();
                    break;
                case "ioliving.intent.action.LOGOUT":
                    // Logout
                    Log2.debug("BtGw-s", "Service.OnStartCommand in with ACTION_LOGOUT (User logs out)");

                    // The receiver is stored here, but this branch sends nothing through it.
                    resultReceiver = intent.getParcelableExtra("receiver");

                    /* Cancel the wake-up alarm */
                    timerHandler.cancelAlarm(this);

                    /* Clear settings from the database */
                    appState.storeAuthToken(null);
                    // Empty credentials plus a null token make later cycle requests report code 2,
                    // or end the cycle and stop the service.
                    appState.updateLoginCredentials("", ""); // Reset username and password

                    stopSelf();
                    break;
            }
        } else {
            Log2.debug("BtGw-s", "onStartCommand(Intent == null)");
        }
        // START_STICKY lets the system recreate the service with a null intent, which only logs in
        // the else branch above.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        Log2.debug("BtGw-s", "onDestroy()");
        // After closing, the field is nulled so catcherCommsTask and watchDog skip the controller.
        if (catcherComms != null) {
            catcherComms.close();
        }
        catcherComms = null;

        // Removes both the running notification (id 1) and the sync error notification (id 2).
        notificationManager.cancelAll();
        apiClient.disconnect();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log2.info("BtGw-s", "onConnectionFailed()");
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Log2.info("BtGw-s", "onConnectionSuspended(" + cause + ")");
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        Log2.info("BtGw-s", "onConnected()");

        // getLastLocation can return null. In that case the database keeps its previous location.
        lastLocation = LocationServices.FusedLocationApi.getLastLocation(apiClient);

        if (lastLocation != null) {
            double lat = lastLocation.getLatitude();
            double lon = lastLocation.getLongitude();

            Log2.info("BtGw-s", "lat: " + lat);
            Log2.info("BtGw-s", "lon: " + lon);
            appState.setLastLocation(lastLocation);
        }
    }

    /**
     * Either hands the cycle to the controller's connection task or ends it here. When the
     * controller is busy the method returns with the cycle still running, so that cycle lasts
     * until something else finishes it, such as the watchdog after 600 s.
     */
    private void catcherCommsTask(boolean noScan) {
        Log2.debug("BtGw-s", "catcherCommsTask()");
        if (catcherComms != null) {
            // A value above -1 means a connection is in progress, and no new work starts. Only
            // one stuck for over 180000 ms (3 minutes) is force closed.
            if (catcherComms.lastConnectTime > -1) {
                Log2.verbose("BtGw-s", "Not starting new work because comms controller is busy");

                // if 180 seconds have elapsed since last connection, try to force close it
                if (catcherComms.lastConnectTime + 180000 < System.currentTimeMillis()) {
                    Log2.debug("BtGw-s", "Catcher has been in connection for a long time -> forcing close");
                    catcherComms.forceClose();
                }
                return;
            }
            synchronized (GatewayDatabase.class) {
                // With no recorded scan (timestamp 0) the default 1800000 is used. That fails the
                // strict greater-than test below, so an unknown scan time never triggers a reset.
                // Example: a last scan 31 minutes ago gives 1,860,000 ms, which exceeds 1,800,000.
                long timeSinceLastScan = (appState.getScanTimestamp() > 0) ?
                        (System.currentTimeMillis() - appState.getScanTimestamp()) :
                        1800000;//Default to a long delay
                BluetoothAdapter myBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

                // The reset needs both a stale scan and BT reboot handling set to 1. Otherwise the
                // connection task runs normally.
                if (timeSinceLastScan > 1800000 && appState.getBtRebootState() == 1) {
                    Log2.error("BtGw-s", "No scan has happened in long enough time. BT needs to be reinitialised.");
                    appState.updateScanTimestamp(0L); // Reset Scan Timestamp
                    // Only turns the adapter off and ends the cycle. Zeroing the scan timestamp
                    // first means the next cycle gets the default value and does not repeat the
                    // reset.
                    myBluetoothAdapter.disable();
                    setCycleStatus(CycleStatus.CYCLE_FINISHED);
                } else {
                    catcherComms.runConnectionTask(noScan);
                }
            }
        } else {
            setCycleStatus(CycleStatus.CYCLE_FINISHED);
        }
    }

    /**
     * Tears down a cycle whose start is over 600 s old. It force closes an open catcher connection
     * and cancels the last login or sync task. The cycle then ends, and the comms timestamp is set
     * to now so the timeout cannot fire again for another 600 s.
     */
    private void watchDog() {
        Log2.debug("BtGw-s", "watchDog()");
        synchronized (GatewayDatabase.class) {
            boolean cycleTimedOut = cycleTimeout();

            if (cycleTimedOut) {
                // Stop the jammed cycle
                if (catcherComms != null && catcherComms.serviceConnection != null) {
                    catcherComms.forceClose();
                }

                if (apiTask != null) {
                    apiTask.cancel(true);
                }

                // Ending the cycle also releases the wake lock and broadcasts 8, so the next start
                // is accepted.
                setCycleStatus(CycleStatus.CYCLE_FINISHED);
                long currentTime = System.currentTimeMillis();
                appState.updateGwCommsTimestamp(currentTime);

                Log2.info("BtGw-s", "Previous cycle jammed. Cycle stopped.");
            } else {
                Log2.debug("BtGw-s", "WatchDog Sleeping.");
            }
        }
    }

    /**
     * Accepts a start only from CYCLE_FINISHED, and sets RUNNING under the lock so two requests
     * cannot both begin a cycle. With a token it does catcher work. With credentials only it logs
     * in, and loginCompleted ends that cycle without catcher work, which then waits for a later
     * cycle. With neither it ends the cycle, cancels the alarm and stops the service.
     */
    private void startCycle(boolean noScan) {
        Log2.debug("BtGw-s", "startCycle()");
        synchronized (GatewayDatabase.class) {
            if (cycleStatus == CycleStatus.CYCLE_FINISHED) {
                setCycleStatus(CycleStatus.CYCLE_RUNNING);

                long currentTime = System.currentTimeMillis();
                // This timestamp is what cycleTimeout measures, so it must be written whenever a
                // cycle starts.
                appState.updateGwCommsTimestamp(currentTime);

                PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
                // The reference is replaced on each cycle. ACQUIRE_CAUSES_WAKEUP makes acquiring
                // the lock turn the screen on, dimmed.
                wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK |
                        PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "My Tag");

                KeyguardManager myKM = (KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE);
                if (myKM.isKeyguardLocked() && appState.getBtRebootState() == 1) {
                    Log2.info("BtGw-s", "Device locked -> acquiring wakelock");
                    wakeLock.acquire();
                }

                if (appState.getAuthToken() != null) {
                    catcherCommsTask(noScan);
                } else {
                    // Unlike the checks in onStartCommand, these guard against null credentials
                    // before reading their lengths.
                    if (appState.getUserAccount() != null
                            && appState.getUserPassword() != null
                            && appState.getUserAccount().length() > 0
                            && appState.getUserPassword().length() > 0)
                        loginApiCall();
                    else {
                        setCycleStatus(CycleStatus.CYCLE_FINISHED);
                        timerHandler.cancelAlarm(this);
                        stopSelf();
                    }
                }
            } else {
                Log2.debug("BtGw-s", "Previous cycle already running.");
            }
        }
    }

    /**
     * Called from other classes as well, since it is public. The status field is written after the
     * broadcast and release.
     */
    public void setCycleStatus(CycleStatus status) {
        Log2.debug("BtGw-s", "setCycleStatus(" + status + ")");

        // Status 8 is broadcast on every FINISHED, even when the status was already FINISHED.
        // Every FINISHED also releases the cycle's wake lock.
        if (status == CycleStatus.CYCLE_FINISHED) {
            broadcastStatus(8);
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }
        }
        this.cycleStatus = status;
    }

    /**
     * Returns true when more than 600 whole seconds have passed since the last cycle start. A
     * stored timestamp of 0 means no start was recorded and never counts. Example: a start 700,000
     * ms ago gives 700 s, so the result is true. A start 600,999 ms ago truncates to 600 s, so the
     * result is false.
     */
    private boolean cycleTimeout() {
        Log2.debug("BtGw-s", "cycleTimeout()");
        synchronized (GatewayDatabase.class) {
            long lastCycleStart = appState.getGwCommsTimestamp();
            long currentTime = System.currentTimeMillis();
            long duration;

            duration = (currentTime - lastCycleStart) / 1000;

            Log2.verbose("BtGw-s", "Seconds since last cycle start " + String.valueOf(duration) + "s");
            return (duration > 600L && lastCycleStart != 0);
        }
    }

    private void loginApiCall() {
        Log2.debug("BtGw-s", "loginApiCall()");

        // Clearing the token first means timed and manual starts skip the watchdog until a new
        // token is stored.
        appState.storeAuthToken(null);
        synchronized (GatewayDatabase.class) {
            try {
                // The URL constructor declares a checked exception. If it is thrown, no task
                // starts and the cycle is not ended here.
                URL url = new URL("https://www.service.example/api/consumer/login.php");

                LoginTask syncTask = new LoginTask(appState, this);
                // Kept so watchDog can cancel a login that runs too long.
                apiTask = syncTask;
                syncTask.execute(url);

            } catch (MalformedURLException e) {
                e.printStackTrace();
                Log2.error("BtGw-s", e.toString());
            }
        }
    }

    /**
     * Hands the result to the waiting receiver and ends the cycle. Result 1 starts the recurring
     * alarm and result 2 erases the stored credentials. Both happen only while a receiver is held,
     * so a login started by a timed cycle without one just ends the cycle.
     */
    public void loginCompleted(int result) {
        Log2.debug("BtGw-s", "loginCompleted(" + result + ")");
        Bundle bundle;

        // Login completed -> proceed from there
        if (resultReceiver != null) {
            if (result == 1) {
                // Start the recurring sync alarm
                timerHandler.startAlarm(this);
            } else if (result == 2) {
                appState.updateLoginCredentials("", ""); // Reset username and password on FAILED
            }

            // Report result to the Activity if it's still around
            bundle = new Bundle();
            resultReceiver.send(result, bundle);
            resultReceiver = null;
        }

        if (wakeLock != null) {
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
        }

        // Runs whether or not a receiver was present, so a login attempt always leaves the service
        // ready for the next start.
        setCycleStatus(CycleStatus.CYCLE_FINISHED);
    }

    /**
     * Broadcasts status 5, refreshes the stored location and starts the data sync task. The sync
     * outcome arrives through syncCompleted.
     */
    public void syncApiCall() {
        Log2.debug("BtGw-s", "syncApiCall()");
        broadcastStatus(5);

        // This may be null and is stored as is. Without a connected client the location from
        // onConnected or the previous sync is kept.
        if (apiClient.isConnected()) {
            // This may be null and is stored as is. Without a connected client the location from
            // onConnected or the previous sync is kept.
            lastLocation = LocationServices.FusedLocationApi.getLastLocation(apiClient);
        }
        appState.setLastLocation(lastLocation);

        synchronized (GatewayDatabase.class) {
            try {
                URL url = new URL("https://www.service.example/api/consumer/sync_v2.php");

                DataSyncTask syncTask = new DataSyncTask(appState, this);
                // Stored so watchDog can cancel a sync that runs too long.
                apiTask = syncTask;
                syncTask.execute(url);
            } catch (MalformedURLException e) {
                e.printStackTrace();
                Log2.error("BtGw-s", e.toString());
            }
        }
    }

    /**
     * Broadcasts 6 for every result, plus 11 for result 3 and 10 for result 5. With BT reboot
     * handling on, any result other than 1 posts a high-priority error notification under id 2,
     * which is separate from the running notification. The cycle then ends, and a restart runs if
     * one was requested.
     */
    public void syncCompleted(int result, String errorMessage) {
        Log2.info("BtGw-s", "syncCompleted(" + result + ")");

        broadcastStatus(6);
        if (result == 3) {
            broadcastStatus(11);
        }

        if (result == 5) {
            broadcastStatus(10);
        }

        // Report the error in the notification area.
        if (result != 1 && appState.getBtRebootState() == 1) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this);

            builder.setPriority(NotificationCompat.PRIORITY_HIGH);
            builder.setDefaults(Notification.DEFAULT_SOUND);
            builder.setAutoCancel(false);
            builder.setTicker(getText(R.string.notification_error_ticker));
            builder.setContentTitle(getText(R.string.notification_service_running_title));
            // Each result code picks its own message. Code 0 and any unlisted code share the
            // unknown-error text.
            switch (result) {
                case 2:
                    builder.setContentText(getText(R.string.notification_error_message_authentication));
                    break;
                case 3:
                    builder.setContentText(getText(R.string.notification_error_message_server));
                    break;
                case 4:
                    builder.setContentText(getText(R.string.notification_error_message_network));
                    break;
                case 5:
                    builder.setContentText(getText(R.string.notification_error_message_no_network));
                    break;
                case 6:
                    builder.setContentText(getText(R.string.notification_error_message_no_need));
                    break;
                case 0:
                default:
                    builder.setContentText(getText(R.string.notification_error_message_unknown));
                    break;
            }

            // A non-empty server message is shown as the notification's subtext below the chosen
            // text.
            if (errorMessage != null && errorMessage.length() > 0) {
                builder.setSubText(errorMessage);
            }
            builder.setSmallIcon(R.drawable.ic_show_chart_white_24dp);

            notificationManager.notify(2, builder.build());
        }

        // The cycle must be FINISHED before the restart below, or startCycle would refuse it as
        // still running.
        setCycleStatus(CycleStatus.CYCLE_FINISHED);

        //Make sure we get rid of the blocking wakelock.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }

        if (appState.isRestartCycle()) {
            broadcastStatus(0);
            // The flag is cleared before the restart, so each request gives only one extra cycle.
            appState.setRestartCycle(false);
            startCycle(false);
        }
    }

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this app's process get
     * the status code.
     */
    public void broadcastStatus(int statusCode) {

        // Defines an Intent for broadcasting status to the Activity
        Intent broadcastIntent = new Intent("com.beltetec.ioliving.BROADCAST")
                .putExtra("com.beltetec.ioliving.STATUS", statusCode);

        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    private class LocalBinder extends Binder { }

    /**
     * RUNNING blocks new starts until a completion callback, the watchdog or a no-credentials
     * start sets FINISHED.
     */
    public enum CycleStatus {
        CYCLE_FINISHED,
        CYCLE_RUNNING
    }
}
