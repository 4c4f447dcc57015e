/*
 * Logs the gateway in off the main thread. It derives a numeric user id from ANDROID_ID and checks
 * connectivity, then POSTs the registration JSON built by GatewayDatabase to the first URL
 * argument. The outcome is recorded in the store, and the task ends by passing a status to
 * BtGwService.loginCompleted. The codes are 1 for success, 2 for HTTP 403, 3 for other failures or
 * a missing token, and 4 for no network. Status 0 is reported for a null URL, or for an exception
 * that occurs before any status was set.
 */
package com.beltetec.ioliving.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.provider.Settings;

import com.beltetec.ioliving.BtGwService;
import com.beltetec.ioliving.common.GatewayDatabase;
import com.beltetec.ioliving.common.Log2;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.URL;
import java.util.Scanner;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginTask extends AsyncTask<URL, Void, Void> {
    private final Context context;
    private final GatewayDatabase store;

    /**
     * The context must be the BtGwService itself, because onServerResponse casts it back to call
     * loginCompleted.
     */
    public LoginTask(GatewayDatabase store, BtGwService context){
        this.store = store;
        this.context = context;
    }

    /**
     * This is called from doInBackground, so loginCompleted runs on the task's worker thread
     * rather than the UI thread.
     */
    private void onServerResponse(int status){
        Log2.debug("BtGw-as", "serverResponseHandler()");
        ((BtGwService)this.context).loginCompleted(status);
    }

    /**
     * Returns true as soon as any network reports CONNECTED. A null manager or a null network list
     * counts as offline.
     */
    private boolean isNetworkAvailable() {
        Log2.debug("BtGw-as", "checkNetwork()");
        ConnectivityManager connectivityManager
                = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo[] networks = connectivityManager.getAllNetworkInfo();
            if (networks != null) {
                for (NetworkInfo ni : networks) {
                    if (ni.getState() == NetworkInfo.State.CONNECTED)
                        return true;
                }
            }
        }
        return false;
    }

    @Override
    protected Void doInBackground(URL... data)
    {
        Log2.debug("BtGw-as", "doInBackground()");
        int status = 0;

        // ANDROID_ID is read as hexadecimal. longValue keeps only the low 64 bits, so a value with
        // its top bit set wraps negative: "FFFFFFFFFFFFFFFF" becomes -1.
        String android_id = Settings.Secure.getString(this.context.getContentResolver(),
                Settings.Secure.ANDROID_ID).toUpperCase();
        Long userId = new BigInteger(android_id, 16).longValue();

        boolean network = this.isNetworkAvailable();
        Log2.debug("BtGw-as", "hasInternet = " + String.valueOf(network));

        if(!network)
        {
            status = 4;
            Log2.debug("BtGw-as", "network = false");
        }
        else
        {
            try
            {
                JSONObject requestJson;
                // Building the request and applying the response datasets both hold the
                // GatewayDatabase class lock.
                synchronized (GatewayDatabase.class){
                    requestJson = this.store.buildRegistrationJson(userId);
                }
                Log2.debug("BtGw-as", "Data to send to server: " + requestJson.toString());

                // A null URL skips the request and reports status 0.
                if (data[0] == null) {
                    status = 0;
                    Log2.debug("BtGw-as", "data was null");
                }
                else
                {
                    // open the HTTP POST connection
                    HttpsURLConnection urlConnection = (HttpsURLConnection) data[0].openConnection();
                    try
                    {
                        // Read timeout is 10 s and connect timeout is 15 s. If either expires, the
                        // exception lands in the catch below.
                        urlConnection.setReadTimeout(10000 );
                        urlConnection.setConnectTimeout(15000);
                        urlConnection.setDoOutput(true);
                        urlConnection.setRequestProperty("Content-Type", "application/json");
                        urlConnection.setUseCaches(false);
                        urlConnection.setRequestProperty("Accept", "application/json");
                        urlConnection.setRequestProperty("Connection", "close");
                        // With a chunk length of 0 the body is streamed in chunks of the default
                        // size, with no Content-Length header.
                        urlConnection.setChunkedStreamingMode(0);

                        // send the request to the server
                        OutputStream outputStream = new BufferedOutputStream(urlConnection.getOutputStream());
                        outputStream.write(requestJson.toString().getBytes());
                        outputStream.flush();
                        outputStream.close();

                        // getOutputStream has already opened the connection, so this call has no
                        // further effect.
                        urlConnection.connect();

                        // parse the response
                        int resp = urlConnection.getResponseCode();
                        Log2.verbose("BtGw-as", "Login API call response: " + resp);
                        // Any 2xx response counts as success only when the X-AUTH-TOKEN header is
                        // present.
                        if(resp >= 200 && resp < 300) {
                            BufferedInputStream inputStream = new BufferedInputStream(urlConnection.getInputStream());
                            if(urlConnection.getHeaderField("X-AUTH-TOKEN") != null){
                                this.store.storeAuthToken(urlConnection.getHeaderField("X-AUTH-TOKEN"));
                                // login succeeded even if the response body cannot be handled
                                status = 1;
                                try {
                                    synchronized (GatewayDatabase.class) {
                                        // The "\\A" delimiter makes the whole body a single token.
                                        // An empty body throws NoSuchElementException, which the
                                        // JSONException catch does not handle. It falls to the
                                        // outer catch with status already 1.
                                        String jsonString = new Scanner(inputStream).useDelimiter("\\A").next();
                                        JSONObject responseJson = new JSONObject(jsonString);
                                        this.store.handleDeviceDatasets(responseJson);
                                    }
                                } catch (JSONException e) {
                                    Log2.error("BtGw-as", "Error handling json with exception: " + e.toString());
                                    e.printStackTrace();
                                }
                            }
                            else{
                                // A 2xx response without a token is treated like a server error.
                                // The token is cleared and read permission is revoked.
                                status = 3;
                                this.store.storeAuthToken(null);
                                this.store.clearOkToRead();
                            }
                        }
                        else if(resp == 403){
                            // On 403 the stored credentials are also blanked, besides clearing the
                            // token and read permission.
                            status = 2;
                            this.store.storeAuthToken(null);
                            this.store.updateLoginCredentials("", "");
                            this.store.clearOkToRead();
                        }
                        else{
                            status = 3;
                            this.store.storeAuthToken(null);
                            this.store.clearOkToRead();
                        }

                    } catch (Exception e) {
                        Log2.error("BtGw-as", "HTTP traffic exception");
                    } finally {
                        urlConnection.disconnect();
                    }
                }
            } catch (IOException e) {
                Log2.error("BtGw-as", "IOException: " + e.toString());
                e.printStackTrace();
            } catch (Exception e) {
                Log2.error("BtGw-as", "Exception: " + e.toString());
                e.printStackTrace();
            }
        }
        // Every outcome of the network branch reaches this call, because all exceptions are caught
        // above.
        onServerResponse(status);

        return null;
    }
}
