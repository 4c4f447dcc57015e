/*
 * Lists the catchers stored in GatewayDatabase with signal bars and out-of-range notes, rebuilding
 * the rows every 5 seconds through refreshTask while the screen is resumed. refreshCatcherList
 * also sets statusLevel, which blinkTask turns into a green, grey or red dot and which the dot's
 * click dialog uses to pick its message. A local broadcast receiver shows the cycle and error
 * states it is sent, and the menu starts logout through BtGwService, a settings dialog for the
 * Bluetooth reboot flag, the add-device flow and help. onCreate must assign catcherStore,
 * statusImage and catcherAdapter before either task runs, because both tasks use them without null
 * checks.
 */
package com.beltetec.ioliving.ui;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.beltetec.ioliving.BtGwService;
import com.beltetec.ioliving.R;
import com.beltetec.ioliving.common.GatewayDatabase;
import com.beltetec.ioliving.common.Log2;
import com.beltetec.ioliving.net.DisposableTokenTask;
import com.beltetec.ioliving.storage.IntStringCallback;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

public class AfterLoginScreen extends Activity {
    private GatewayDatabase catcherStore;
    private ImageView statusImage;

    private StatusReceiver statusReceiver;

    /**
     * 1 means the next blink tick shows green, 0 means it shows grey.
     */
    private int blinkState = 1;
    /**
     * 0 is online with a recent scan, 1 is online with the last scan over 30 minutes old, and 2 is
     * offline; only refreshCatcherList sets it.
     */
    private int statusLevel = 0;

    /**
     * The adapter is given this same list object, so refreshCatcherList clears and refills it in
     * place and notifyDataSetChanged redraws it; every row maps catcherAddress, catcherName,
     * rssiImage, catcherNeverSeen and catcherSyncStatus to String values.
     */
    private final ArrayList<HashMap> catcherRows = new ArrayList<HashMap>();
    private CatcherListAdapter catcherAdapter;

    private final Handler refreshHandler = new Handler();
    /**
     * With a token it rebuilds the rows and reschedules itself; without one it goes back to login
     * only when the stored account or password is empty, and otherwise keeps polling every 5
     * seconds until a token appears.
     */
    private final Runnable refreshTask = new Runnable() {
        @Override
        public void run() {

            if (catcherStore.getAuthToken() != null) {
                refreshCatcherList();
                refreshHandler.postDelayed(this, 5000);
                catcherAdapter.notifyDataSetChanged();
            } else {

                if (catcherStore.getUserAccount().length() == 0 || catcherStore.getUserPassword().length() == 0) {
                    returnToLogin();
                }
                refreshHandler.postDelayed(this, 5000);
            }
        }
    };

    private final Handler blinkHandler = new Handler();
    private final Runnable blinkTask = new Runnable() {
        @Override
        public void run() {
            // Levels 0 and 1 alternate green and grey on each 3-second tick; any other level shows
            // solid red and resets blinkState, so blinking restarts on green once the level drops
            // again.
            if (statusLevel == 0 || statusLevel == 1) {
                if (blinkState == 1) {
                    statusImage.setImageResource(R.drawable.green_circle);
                    blinkState = 0;
                } else {
                    statusImage.setImageResource(R.drawable.grey_circle);
                    blinkState = 1;
                }
            } else {
                statusImage.setImageResource(R.drawable.red_circle);
                blinkState = 1;
            }

            // Reposted on refreshHandler, not blinkHandler. onPause removes only refreshTask, so
            // blinking continues while paused; onDestroy removes it from both handlers.
            refreshHandler.postDelayed(this, 3000);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_after_login);

        // Assigned first, because refreshCatcherList and both tasks read it.
        catcherStore = GatewayDatabase.getInstance(this);

        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // A device without Bluetooth has a null adapter and skips this step; an adapter that is
        // present but off is switched on.
        if(mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()) {
            mBluetoothAdapter.enable();
        }

        Button webButton = findViewById(R.id.web_button);
        // The two literals differ, so only the else branch runs: the web button gets its listener
        // and the distributor logo keeps its layout visibility.
        if (Objects.equals("mainbrand", "partnerbrand")) {
            webButton.setVisibility(View.GONE);

            ImageView distributorLogo = findViewById(R.id.distributor_logo);
            distributorLogo.setVisibility(View.VISIBLE);
        } else {
            webButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {

                    // A result of 0 opens the portal in a browser with the URL-encoded token as a
                    // query parameter; any other result, or an encoding failure, opens nothing.
                    IntStringCallback tokenCallback = new IntStringCallback() {
                        @Override
                        public void onResult(int result, String authToken) {

                            if (result == 0) {
                                try {
                                    String extra = "?token=" + URLEncoder.encode(authToken, "utf-8");
                                    Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                                            Uri.parse("https://www.portal.example/account/do_login_token.php" + extra));
                                    startActivity(browserIntent);
                                } catch (UnsupportedEncodingException e) {
                                    // Do nothing.
                                }
                            }
                        }
                    };

                    // The stored credentials are sent with each click, so a fresh token is fetched
                    // every time the button is pressed.
                    DisposableTokenTask tokenTask = new DisposableTokenTask(tokenCallback,
                            catcherStore.getUserAccount(),
                            catcherStore.getUserPassword());

                    tokenTask.execute((Void) null);
                }
            });
        }

        ListView catcherList = findViewById(R.id.list2);
        catcherList.setClickable(true);

        // The rows are filled before the adapter is built, so the first layout already shows them,
        // and statusLevel is set before blinkTask first runs.
        refreshCatcherList();

        catcherAdapter = new CatcherListAdapter(this, catcherRows);
        catcherList.setAdapter(catcherAdapter);

        catcherList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The click position indexes catcherRows directly, which holds because the adapter
                // displays that same list.
                String catcherAddress = (String) catcherRows.get(position).get("catcherAddress");

                openDetailsActivity(catcherAddress);
            }
        });

        statusImage = findViewById(R.id.status_image);
        statusImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                showErrorDialog(statusLevel);
            }
        });


        // The first blink tick comes after 3 seconds; after that blinkTask reposts itself on
        // refreshHandler.
        blinkHandler.postDelayed(blinkTask, 3000);
        refreshHandler.postDelayed(refreshTask, 3000);

        // The receiver goes through LocalBroadcastManager, so only broadcasts sent inside this
        // process reach it; it is unregistered only in onDestroy, so status text keeps updating
        // while the screen is paused.
        IntentFilter statusFilter = new IntentFilter("com.beltetec.ioliving.BROADCAST");
        statusFilter.addCategory(Intent.CATEGORY_DEFAULT);
        statusReceiver = new StatusReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(statusReceiver, statusFilter);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        blinkHandler.removeCallbacks(blinkTask);
        refreshHandler.removeCallbacks(blinkTask);

        // The null check and the reset to null make the unregister run at most once.
        if (statusReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(statusReceiver);
            statusReceiver = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Every branch, and any unmatched item ID, ends in return true, so each menu selection is
        // reported as handled.
        switch (item.getItemId()) {
            case R.id.logout:
                final Dialog logoutDialog = new Dialog(this);
                logoutDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                logoutDialog.setContentView(R.layout.dialog_logout);
                TextView textView = logoutDialog.findViewById(R.id.dialog_title);
                textView.setText(getResources().getString(R.string.dialog_text));

                Button logoutButton = logoutDialog.findViewById(R.id.dialogButtonLogout);

                logoutButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // Logout order: tell BtGwService to log out, switch Bluetooth off if it is
                        // on, open the login screen and finish this one, then close the dialog.
                        Intent workerIntent = new Intent(AfterLoginScreen.this, BtGwService.class);
                        workerIntent.setAction("ioliving.intent.action.LOGOUT");
                        AfterLoginScreen.this.startService(workerIntent);

                        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                        if((mBluetoothAdapter != null) && mBluetoothAdapter.isEnabled()){
                            mBluetoothAdapter.disable();
                        }

                        returnToLogin();

                        logoutDialog.dismiss();
                    }
                });

                Button cancelLogoutButton = logoutDialog.findViewById(R.id.dialogButtonCancel);
                cancelLogoutButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        logoutDialog.dismiss();
                    }
                });
                logoutDialog.show();
                break;

            case R.id.settings:
                final Dialog settingsDialog = new Dialog(this);
                settingsDialog.setContentView(R.layout.menu_custom_settings);

                Button cancelSettingsButton = settingsDialog.findViewById(R.id.dialogButtonCancel);
                Button saveSettingsButton = settingsDialog.findViewById(R.id.dialogButtonLogout);
                final CheckBox toggleOfBtReboot = settingsDialog.findViewById(R.id.toggleButton1);

                // The stored reboot state counts as on only when it is 1; Save writes 1 or 0 from
                // the checkbox, and Cancel closes the dialog without writing.
                if (catcherStore.getBtRebootState() == 1) {
                    toggleOfBtReboot.setChecked(true);
                } else {
                    toggleOfBtReboot.setChecked(false);
                }

                cancelSettingsButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        settingsDialog.dismiss();
                    }
                });

                saveSettingsButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {


                        int btRebootState = 0;
                        if (toggleOfBtReboot.isChecked()) {
                            btRebootState = 1;
                        }
                        catcherStore.updateBtRebootState(btRebootState);

                        settingsDialog.dismiss();
                    }
                });
                settingsDialog.setTitle(getResources().getString(R.string.application_settings));
                settingsDialog.show();
                break;

            case R.id.menu_add_device:
                showAddDeviceDialog();
                break;

            case R.id.search:
                // The search item opens HelpScreen.
                Intent helpIntent = new Intent(this, HelpScreen.class);
                startActivity(helpIntent);

                break;
        }

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Only refreshTask is stopped here; the blink loop and the status receiver keep running
        // while paused.
        refreshHandler.removeCallbacks(refreshTask);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Every resume asks BtGwService to start a cycle at once and schedules the first row
        // refresh one second later.
        Intent workerIntent = new Intent(this, BtGwService.class);
        workerIntent.setAction("ioliving.intent.action.MANUAL_START_CYCLE");
        startService(workerIntent);

        refreshHandler.postDelayed(refreshTask, 1000);
    }

    /**
     * The wall-clock difference is truncated to whole seconds, so 299,999 ms ago gives 299; a
     * timestamp of 0 gives the seconds since the epoch, so callers test for 0 on their own.
     */
    private static long elapsedSecondsSince(long timestamp) {

        Date currentDate = new Date();

        return TimeUnit.MILLISECONDS.toSeconds(currentDate.getTime() - timestamp);
    }

    /**
     * A 0 timestamp gives an empty string, today gives a short time, an earlier day in the same
     * calendar year with a day-of-year gap under 7 gives weekday plus time, and anything else
     * gives a short date and time. For example, with today as day 100, a timestamp on day 95 shows
     * as weekday and time. Because the year must match, a late-December time seen in early January
     * falls through to the full date and time.
     */
    private String formatTimestamp(Long timestamp) {
        Date date = new Date(timestamp);

        Calendar current = Calendar.getInstance();

        int currentDay = current.get(Calendar.DAY_OF_YEAR);
        int currentYear = current.get(Calendar.YEAR);

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        int dateDay = calendar.get(Calendar.DAY_OF_YEAR);
        int dateYear = calendar.get(Calendar.YEAR);

        Locale systemLocale = Resources.getSystem().getConfiguration().locale;

        if (timestamp == 0) {

            return "";

        } else if (DateUtils.isToday(timestamp)) {

            DateFormat systemTime = SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT, systemLocale);

            return systemTime.format(date);

        } else if ((currentDay - dateDay) < 7 && currentYear == dateYear) {

            // The weekday pattern uses the default locale, while the time formats use the system
            // configuration locale.
            SimpleDateFormat weekDay = new SimpleDateFormat("E");
            DateFormat systemTime = SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT, systemLocale);

            return (weekDay.format(date) + " " + systemTime.format(date));

        } else {

            DateFormat systemDateTime = SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.SHORT, SimpleDateFormat.SHORT, systemLocale);

            return systemDateTime.format(date);
        }
    }

    private void showAddDeviceDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_add_new_device);

        TextView textView = dialog.findViewById(R.id.dialog_title);
        textView.setText(R.string.activation_dialog);

        Button okButton = dialog.findViewById(R.id.addButtonOK);
        okButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // SearchScreen is started while holding the lock on the GatewayDatabase class, so
                // this waits for any other code synchronized on that class.
                synchronized (GatewayDatabase.class) {
                    Intent intent = new Intent(AfterLoginScreen.this, SearchScreen.class);
                    startActivity(intent);
                }

                dialog.dismiss();
            }
        });

        Button cancelButton = dialog.findViewById(R.id.addButtonCancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * The index is statusLevel; values 0 to 4 pick error_1 to error_5, and any other value leaves
     * the title as the layout sets it.
     */
    private void showErrorDialog(int index) {

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_error);

        TextView textView = dialog.findViewById(R.id.error_title);

        if (index == 0) {
            textView.setText(getResources().getString(R.string.error_1));
        } else if (index == 1) {
            textView.setText(getResources().getString(R.string.error_2));
        } else if (index == 2) {
            textView.setText(getResources().getString(R.string.error_3));
        } else if (index == 3) {
            textView.setText(getResources().getString(R.string.error_4));
        } else if (index == 4) {
            textView.setText(getResources().getString(R.string.error_5));
        }

        Button closeButton = dialog.findViewById(R.id.errorButtonClose);
        closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                dialog.dismiss();
            }
        });

        dialog.show();
    }

    private void openDetailsActivity(String address) {

        Intent detail_intent = new Intent(AfterLoginScreen.this, DetailsActivity.class);
        detail_intent.putExtra("com.beltetec.ioliving.address", address);
        startActivity(detail_intent);
    }

    private void refreshCatcherList() {
        // The singleton is fetched again on each refresh.
        catcherStore = GatewayDatabase.getInstance(this);

        boolean isNetworkConnected = isNetworkConnected();
        // With no stored scan timestamp the duration stays at exactly 30 minutes, which does not
        // pass the strict greater-than test, so an online device that has never scanned gets level
        // 0. A scan 31 minutes ago gives 1,860,000 ms, which is over 1,800,000, so the level is 1.
        long cycleDurationMs = 30 * 60 * 1000;

        if (catcherStore.getScanTimestamp() > 0L) {
            cycleDurationMs = System.currentTimeMillis() - catcherStore.getScanTimestamp();
        }

        if (!isNetworkConnected) {
            statusLevel = 2;

        } else if (cycleDurationMs > 30 * 60 * 1000) {
            statusLevel = 1;

        } else {
            statusLevel = 0;
        }

        ArrayList<HashMap<String, Object>> catchers = catcherStore.getCatchers();

        // The rows are cleared first, so an empty catcher list leaves the list empty.
        catcherRows.clear();
        if (catchers.size() > 0) {

            String catcherAddresses[] = new String[catchers.size()];
            String catcherNames[] = new String[catchers.size()];
            Integer rssiStrengths[] = new Integer[catchers.size()];
            Long syncTimestamps[] = new Long[catchers.size()];

            for (int i = 0; i < catchers.size(); i++) {

                catcherAddresses[i] = (String) catchers.get(i).get("catcher_id");
                catcherNames[i] = (String) catchers.get(i).get("catcher_name");
                rssiStrengths[i] = (Integer) catchers.get(i).get("rssi");
                // A timestamp of 0 means no broadcast has been stored for that catcher.
                syncTimestamps[i] = catcherStore.getBroadcastTimestamp(catcherAddresses[i]);

                long timestampToSeconds = elapsedSecondsSince(syncTimestamps[i]);

                HashMap<String, String> row = new HashMap<String, String>();

                // Names of 32 characters or more are cut to their first 31; shorter names are kept
                // whole.
                if (catcherNames[i].length() >= 32) {
                    catcherNames[i] = catcherNames[i].substring(0, Math.min(catcherNames[i].length(), 31));
                }

                row.put("catcherAddress", catcherAddresses[i]);
                row.put("catcherName", catcherNames[i]);
                int drawable = 0;
                // A never-seen catcher, or one silent for 300 seconds or more, gets 0 bars; a
                // recent one is graded by RSSI: below -95 one bar, -95 to -71 two, -70 to -41
                // three, -40 and above four. For example, RSSI -80 seen 60 seconds ago gives 2
                // bars.
                if (syncTimestamps[i] == 0) {

                    drawable = R.drawable.rssi_0bar;

                } else if (timestampToSeconds < 300) {

                    if (rssiStrengths[i] < -95) {
                        // sub -95dB is terrible.
                        drawable = R.drawable.rssi_1bar;

                    } else if (rssiStrengths[i] >= -95 && rssiStrengths[i] < -70) {
                        // sub -70dB is ok, but not good.
                        drawable = R.drawable.rssi_2bar;

                    } else if (rssiStrengths[i] >= -70 && rssiStrengths[i] < -40) {
                        // -70dB to -40dB is good.
                        drawable = R.drawable.rssi_3bar;

                    } else if (rssiStrengths[i] >= -40) {
                        // above -40dB is excellent.
                        drawable = R.drawable.rssi_4bar;
                    }
                } else {

                    drawable = R.drawable.rssi_0bar;
                }
                // The drawable resource ID is kept as a decimal string, since every row value is a
                // String.
                row.put("rssiImage", "" + drawable);

                Long catcherTimestamp = catcherStore.getBroadcastTimestamp(catcherAddresses[i]);

                row.put("catcherNeverSeen", "false");
                // 480000 ms is 8 minutes: only a catcher silent longer than that gets the
                // out-of-range text with its last time. One seen 6 minutes ago shows 0 bars, since
                // 360 s is at least 300, but no status text, since 360,000 is under 480,000.
                if (catcherTimestamp == 0) {
                    row.put("catcherSyncStatus", "");
                    row.put("catcherNeverSeen", "true");

                } else if ((catcherTimestamp + 480000) < System.currentTimeMillis()) {
                    row.put("catcherSyncStatus", getResources().getString(R.string.status_out_of_range, formatTimestamp(catcherTimestamp)));

                } else {
                    row.put("catcherSyncStatus", "");
                }

                catcherRows.add(row);
            }
        }
    }

    /**
     * finish() takes this screen off the back stack, so Back from the login screen does not return
     * here.
     */
    private void returnToLogin() {
        Intent intent = new Intent(this, LoginScreen.class);
        intent.putExtra("wait", "1");
        startActivity(intent);
        finish();
    }

    /**
     * True as soon as any network reports CONNECTED; a missing connectivity service or a null
     * network array gives false.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getBaseContext().getSystemService(
            Context.CONNECTIVITY_SERVICE);

        if (connectivityManager != null) {
            NetworkInfo[] info = connectivityManager.getAllNetworkInfo();
            if (info != null) {
                for (NetworkInfo networkInfo : info) {
                    if (networkInfo.getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * A missing status extra counts as 8, the stopped cycle. States from 0 to 8 set the cycle
     * line, and 9 to 14 set the error line, where only 9 clears it. An unknown value clears the
     * cycle line only, so any error text stays until a 9 arrives.
     */
    private class StatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            TextView tvCycleStatus = findViewById(R.id.tv_cycle_status);
            TextView tvErrorStatus = findViewById(R.id.tv_error_status);

            final int status = intent.getIntExtra("com.beltetec.ioliving.STATUS", 8);

            switch (status) {
                case 0:
                    Log2.info("AfterLoginScreen", "STATE_ACTION_CYCLE_STARTED");
                    tvCycleStatus.setText("");
                    break;
                case 8:
                    Log2.info("AfterLoginScreen", "STATE_ACTION_CYCLE_STOPPED");
                    tvCycleStatus.setText(R.string.cycle_status_idle);
                    break;
                case 1:
                    Log2.info("AfterLoginScreen", "STATE_ACTION_SCAN_STARTED");
                    tvCycleStatus.setText(R.string.cycle_status_scan);
                    break;
                case 2:
                    Log2.info("AfterLoginScreen", "STATE_ACTION_SCAN_STOPPED");
                    tvCycleStatus.setText("");
                    break;
                case 3:
                    Log2.info("AfterLoginScreen", "STATE_ACTION_MEASUREMENTS_STARTED");
                    tvCycleStatus.setText(R.string.cycle_status_reading);
                    break;
                case 4:
                    Log2.info("AfterLoginScreen", "STATE_ACTION_MEASUREMENTS_STOPPED");
                    tvCycleStatus.setText("");
                    break;
                case 5:
                    Log2.info("AfterLoginScreen", "STATE_ACTION_SYNC_STARTED");
                    tvCycleStatus.setText(R.string.cycle_status_transfer);
                    break;
                case 6:
                    Log2.info("AfterLoginScreen", "STATE_ACTION_SYNC_STOPPED");
                    tvCycleStatus.setText("");
                    break;
                case 10:
                    Log2.info("AfterLoginScreen", "STATE_ERROR_NO_NETWORK");
                    tvErrorStatus.setText(R.string.error_wifi);
                    break;
                case 14:
                    Log2.info("AfterLoginScreen", "STATE_ERROR_NO_BLUETOOTH");
                    tvErrorStatus.setText(R.string.error_bluetooth_off);
                    break;
                case 12:
                    Log2.info("AfterLoginScreen", "STATE_ERROR_NO_DEVICES");
                    tvErrorStatus.setText(R.string.error_search);
                    break;
                case 11:
                    Log2.info("AfterLoginScreen", "STATE_ERROR_API_ERROR");
                    tvErrorStatus.setText(R.string.error_web);
                    break;
                case 13:
                    Log2.info("AfterLoginScreen", "STATE_ERROR_DATA_READ");
                    tvErrorStatus.setText(R.string.error_data_read);
                    break;
                case 9:
                    Log2.info("AfterLoginScreen", "STATE_ERROR_CLEAR");
                    tvErrorStatus.setText("");
                    break;
                default:
                    Log2.info("AfterLoginScreen", "STATE_ACTION_UNKNOWN");
                    tvCycleStatus.setText("");
                    break;
            }
        }
    }
}
