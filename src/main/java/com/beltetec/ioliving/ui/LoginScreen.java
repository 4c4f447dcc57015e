/*
 * Collects a username and password, hands them to BtGwService as a LOGIN intent, and waits for the
 * service's answer through a ResultReceiver. A result code of 1 opens AfterLoginScreen and closes
 * this screen; other codes show an error dialog on the main thread. Opened with the wait extra set
 * to 1, the screen hides the login button for 30 seconds; otherwise it asks the user to turn
 * Bluetooth on if it is off. onDestroy cancels the pending button timer.
 */
package com.beltetec.ioliving.ui;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.beltetec.ioliving.BtGwService;
import com.beltetec.ioliving.R;
import com.beltetec.ioliving.common.Log2;

import java.util.Objects;

public class LoginScreen extends Activity {
    /**
     * Written by the receiver before it posts the dialog and read by that posted Runnable; it is
     * not cleared between results.
     */
    private String errorMessage;
    private Button loginButton;
    private TextView errorText;

    private final Handler handler = new Handler();
    /**
     * Runs 30 seconds after a wait start, showing the button again and clearing the wait text.
     */
    private final Runnable showLoginButtonTask = new Runnable() {
        @Override
        public void run() {
            loginButton = findViewById(R.id.loginButton);
            errorText = findViewById(R.id.errorMessageText);
            loginButton.setVisibility(View.VISIBLE);
            errorText.setText("");
        }
    };
    private void closeScreen() {
        finish();
    }

    // This happens when user presses "Login" button
    private final View.OnClickListener loginClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log2.verbose("BtGw-ls", "Button login");
            EditText loginNameEdit = findViewById(R.id.loginNameEdit);
            EditText loginPasswordEdit = findViewById(R.id.loginPasswordEdit);

            String userString = loginNameEdit.getText().toString();
            String passwordString = loginPasswordEdit.getText().toString();

            // Username is checked before password, so at most one field gets an error and focus
            // per press.
            if (TextUtils.isEmpty(userString)) {
                loginNameEdit.setError(getString(R.string.username_check));
                loginNameEdit.requestFocus();
            } else if (TextUtils.isEmpty(passwordString)) {
                loginPasswordEdit.requestFocus();
                loginPasswordEdit.setError((getString(R.string.password_check)));
            } else if (loginNameEdit.length() > 0 && loginPasswordEdit.length() > 0) {
                // The receiver travels in the intent so the service can report back; the answer
                // arrives in LoginResultReceiver.onReceiveResult.
                Intent intent = new Intent(LoginScreen.this, BtGwService.class);
                intent.setAction("ioliving.intent.action.LOGIN");
                intent.putExtra("receiver", resultReceiver);

                if (Objects.equals("standard", "rental")) {
                    intent.putExtra("username", loginNameEdit.getText().toString() + "-rentalsmart");
                } else {
                    intent.putExtra("username", loginNameEdit.getText().toString());
                }
                intent.putExtra("password", loginPasswordEdit.getText().toString());
                startService(intent);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_screen);
        // Created before any click can happen, because the click listener puts this receiver into
        // the login intent.
        resultReceiver = new LoginResultReceiver();
        errorText = findViewById(R.id.errorMessageText);
        loginButton = findViewById(R.id.loginButton);
        loginButton.setOnClickListener(loginClickListener);

        if (getIntent() != null) {
            Intent intent = getIntent();
            // Only the exact string 1 starts the wait state; a missing or different value takes
            // the Bluetooth branch.
            if ((intent.getStringExtra("wait") != null)
                    && intent.getStringExtra("wait").equals("1")) {
                loginButton.setVisibility(View.GONE);
                errorText.setText(getString(R.string.wait_login));
                // Removing any earlier post first leaves at most one pending show task.
                handler.removeCallbacks(showLoginButtonTask);
                // Show the login button again after 30 seconds
                handler.postDelayed(showLoginButtonTask, 30000);
            } else {
                //Check if bluetooth is turned on or not and trigger bluetooth authorizations screen
                final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                // A missing manager or a device with no adapter skips the prompt without any
                // message; 100 is the request code for the enable prompt's result.
                if (bluetoothManager != null) {
                    BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
                    if (bluetoothAdapter != null) {
                        if (!bluetoothAdapter.isEnabled()) {
                            Intent enableBluetoothIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                            startActivityForResult(enableBluetoothIntent, 100);
                        }
                    }
                }
            }
        }
    }

    /**
     * With a null Handler, ResultReceiver runs onReceiveResult on whatever thread calls send,
     * which is why the dialog below is posted to the main looper.
     */
    class LoginResultReceiver extends ResultReceiver {
        public LoginResultReceiver() {
            super(null);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            Log2.verbose("BtGw-ls", "onReceiveResult()");
            super.onReceiveResult(resultCode, resultData);

            // Codes 0 and 3 both use error_web, 2 uses error_login and 4 error_wifi; any other
            // code except 1 still shows the dialog with the message left from before.
            switch (resultCode) {
                case 0: {
                    errorMessage = getString(R.string.error_web);
                    break;
                }

                case 2: {
                    errorMessage = getString(R.string.error_login);
                    break;
                }

                case 3: {
                    errorMessage = getString(R.string.error_web);
                    break;
                }

                case 4: {
                    errorMessage = getString(R.string.error_wifi);
                    break;
                }

                // Returns early, so no error dialog is posted for a successful login.
                case 1: {
                    Intent intent = new Intent(getBaseContext(), AfterLoginScreen.class);
                    startActivity(intent);
                    closeScreen();
                    return;
                }

                default: {
                    break;
                }
            }
            // Login error dialog
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // A screen destroyed meanwhile (left, or rotated) shows no dialog.
                        if (isDestroyed()) {
                            return;
                        }
                        // The dialog is tied to this activity, which is why the destroyed check
                        // must come before it.
                        final Dialog dialog = new Dialog(LoginScreen.this);
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.setContentView(R.layout.custom_error_dialog);
                        TextView loginFailureMessage = dialog.findViewById(R.id.error_title);

                        loginFailureMessage.setText(errorMessage);
                        // The button only dismisses the dialog; the form keeps its entries for
                        // another try.
                        Button acknowledgeButton = dialog.findViewById(R.id.dialogButtonCancel);
                        acknowledgeButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog.dismiss();
                            }
                        });
                        dialog.show();
                    }
                });
        }
    }

    private LoginResultReceiver resultReceiver;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels a pending 30-second show task so it does not run after the screen is gone.
        handler.removeCallbacks(showLoginButtonTask);
    }
}
