/*
 * Scans for a nearby device and shows its id once found. The user can then give it a nickname and
 * activate it over the network, or search again. onCreate starts both the CatcherScanner and the
 * signal animation. onDeviceFound stores the address, stops the scan and posts a UI update that
 * reveals the activate and search-again buttons. The activation dialog starts an
 * ActivateDeviceTask that reports a result code to onResult. A "0" code saves the address and
 * nickname to GatewayDatabase and closes the screen; any other code shows an error message.
 */
package com.beltetec.ioliving.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.beltetec.ioliving.R;
import com.beltetec.ioliving.common.GatewayDatabase;
import com.beltetec.ioliving.common.Log2;
import com.beltetec.ioliving.net.ActivateDeviceTask;
import com.beltetec.ioliving.catcherComms.CatcherScanner;
import com.beltetec.ioliving.storage.StringCallback;

public class SearchScreen extends Activity implements
        StringCallback {
    private Button searchButton;
    private Button activateButton;
    private AnimationDrawable signalAnimation;
    private ImageView signalImage;
    private TextView statusText;
    private TextView helpText;
    private CatcherScanner catcherSearch;
    /**
     * Stays null until onDeviceFound runs, so formatDeviceId and the activation task both depend
     * on a device having been found first.
     */
    private String deviceAddress = null;
    private ProgressBar progressBar;
    /**
     * Set when OK is pressed and read again in onResult, where it is stored alongside the address.
     */
    private String nickname;

    /**
     * Created with the activity, so it posts to the thread that built it, normally the main
     * thread.
     */
    private final Handler handler = new Handler();

    private void showActivationDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_confirm_device_add);
        TextView title = dialog.findViewById(R.id.dialog_title_text);
        title.setText(R.string.activation_nickname);
        Button okButton = dialog.findViewById(R.id.addButtonOK);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without any connected network no task is started, and the generic error is shown
                // instead.
                if (isNetworkConnected()) {
                    EditText nicknameEdit = dialog.findViewById(R.id.dialog_nickname_edit);
                    nickname = nicknameEdit.getText().toString();
                    progressBar.setVisibility(View.VISIBLE);
                    ActivateDeviceTask activateTask = new ActivateDeviceTask(SearchScreen.this, nickname);
                    // Registering this activity as listener is what routes the task's result code
                    // into onResult.
                    activateTask.listener = SearchScreen.this;
                    activateTask.execute(deviceAddress);
                } else {
                    helpText.setVisibility(View.VISIBLE);
                    helpText.setText(R.string.activation_error_generic);
                }
                // The dialog is dismissed in both branches, whether or not activation started.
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

    private boolean isNetworkConnected() {
        Log2.debug("TAG", "isNetwork()");
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        // Any network in CONNECTED state counts, and the loop stops at the first one found.
        NetworkInfo[] netInfo = cm.getAllNetworkInfo();
        boolean result = false;
        if (netInfo == null) {
            return false;
        }
        for (NetworkInfo ni : netInfo) {
            if (ni.getState() == NetworkInfo.State.CONNECTED) {
                result = true;
                break;
            }
        }
        return result;
    }

    // Strips the colons and groups the first twelve characters into blocks of four.
    private String formatDeviceId(String address) {
        // For example, "00:11:22:33:44:55" becomes "001122334455" and then "0011 2233 4455". An
        // address shorter than twelve characters after stripping throws
        // StringIndexOutOfBoundsException.
        String idText = address.replace(":", "");
        return idText.substring(0, 4) + " " + idText.substring(4, 8) + " " + idText.substring(8, 12);
    }

    @Override
    public void onResult(String output) {
        Log2.verbose("SearchScreen", "processFinish: " + output);
        // Switching on a String throws NullPointerException if output is null.
        switch (output) {
            case "0":
                GatewayDatabase db = GatewayDatabase.getInstance(this);
                db.addNewCatcher(deviceAddress, nickname);
                // Only a "0" result closes the screen; every other code keeps it open with an
                // error shown.
                finish();
                break;
            case "-1":
                // After a failed activation, the activate button is hidden while the search-again
                // button stays visible.
                activateButton.setVisibility(View.GONE);
                helpText.setVisibility(View.VISIBLE);
                helpText.setText(R.string.activation_error_generic);
                break;
            case "1":
                activateButton.setVisibility(View.GONE);
                helpText.setVisibility(View.VISIBLE);
                helpText.setText(R.string.activation_error_already_user);
                break;
            case "2":
                activateButton.setVisibility(View.GONE);
                helpText.setVisibility(View.VISIBLE);
                helpText.setText(R.string.activation_error_already_other);
                break;
            case "3":
                activateButton.setVisibility(View.GONE);
                helpText.setVisibility(View.VISIBLE);
                helpText.setText(R.string.activation_error_not_registered);
                break;
            case "4":
                activateButton.setVisibility(View.GONE);
                helpText.setVisibility(View.VISIBLE);
                helpText.setText(R.string.activation_error_no_permission);
                break;
            // These listed HTTP status codes fall through to default, so they show the same
            // generic message as any unrecognised code.
            case "403": // Forbidden
            case "404": // Not found
            case "500": // Server error
            case "400": // Bad request
            case "301": // Moved permanently
            case "303": // See other
            case "307": // Temporary redirect
            case "302": // Found
            default:
                activateButton.setVisibility(View.GONE);
                helpText.setVisibility(View.VISIBLE);
                helpText.setText(R.string.activation_error_generic);
                break;
        }
        // Runs for every code, including "0" after finish() has been requested.
        progressBar.setVisibility(View.GONE);
    }

    public void onDeviceFound(String address) {
        Log2.verbose("SearchScreen", "onDeviceFound()");
        deviceAddress = address;
        // Views are changed through the posted Runnable rather than directly in this method.
        handler.post(deviceFoundUpdater);
        // The scan stops after a result, and onSearchAgainButtonClick is what starts it again.
        catcherSearch.stopScan();
    }

    public void onActivateButtonClick(View v) {
        showActivationDialog();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log2.verbose("SearchScreen", "onCreate()");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_screen);
        GatewayDatabase db = GatewayDatabase.getInstance(this);
        // The scanner gets the database and this activity, and starts scanning before any views
        // are looked up.
        catcherSearch = new CatcherScanner(db, this);
        catcherSearch.startScan();
        progressBar = findViewById(R.id.progressBar2);
        progressBar.setVisibility(View.GONE);
        signalImage = findViewById(R.id.signal);
        signalImage.setBackgroundResource(R.drawable.signal_animation);
        // The cast needs the signal_animation drawable to be an AnimationDrawable.
        signalAnimation = (AnimationDrawable) signalImage.getBackground();
        // Not one-shot, so the frames loop until onDeviceFound's update stops them.
        signalAnimation.setOneShot(false);
        signalAnimation.start();
        statusText = findViewById(R.id.tv_search_status);
        helpText = findViewById(R.id.tv_helping_message);
        activateButton = findViewById(R.id.button_activate);
        searchButton = findViewById(R.id.button_search);
        // Both buttons stay hidden until a device is found.
        activateButton.setVisibility(View.GONE);
        searchButton.setVisibility(View.GONE);
    }

    @Override
    protected void onDestroy() {
        Log2.verbose("SearchScreen", "onDestroy()");
        // Stopping here keeps the scanner from running after the screen is gone.
        catcherSearch.stopScan();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * deviceAddress is read when the Runnable runs, so it shows the address most recently stored.
     */
    private final Runnable deviceFoundUpdater = new Runnable() {
        @Override
        public void run() {
            // runOnUiThread runs the block at once when already on the UI thread; otherwise it
            // queues the block there.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The found-device string takes the grouped id as its format argument.
                    statusText.setText(getString(R.string.activation_device_found, formatDeviceId(deviceAddress)));
                    signalAnimation.stop();
                    signalImage.setVisibility(View.GONE);
                    helpText.setVisibility(View.GONE);
                    searchButton.setVisibility(View.VISIBLE);
                    activateButton.setVisibility(View.VISIBLE);
                }
            });
        }
    };

    /**
     * Restores the searching state and restarts the scan. deviceAddress keeps the old value until
     * the next onDeviceFound.
     */
    public void onSearchAgainButtonClick(View v) {
        Log2.verbose("SearchScreen", "onSearchAgainButtonClick()");
        statusText.setText(R.string.activation_title);
        signalImage.setVisibility(View.VISIBLE);
        signalAnimation.start();
        catcherSearch.startScan();
        searchButton.setVisibility(View.GONE);
        activateButton.setVisibility(View.GONE);
        helpText.setVisibility(View.VISIBLE);
        helpText.setText(R.string.activation_guidance);
    }

}
