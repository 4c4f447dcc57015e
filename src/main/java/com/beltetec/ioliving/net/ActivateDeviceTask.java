/*
 * Sends one device activation request for a BLE MAC address and passes the outcome to a
 * StringCallback. The constructor takes the auth token source and the device name. doInBackground
 * turns the address into a numeric id and POSTs it with the name as JSON over HTTPS. It returns
 * the HTTP code, or the body's "status" value on success, or -1 if the request failed before a
 * response code arrived. onPostExecute hands that string to listener on the UI thread, so listener
 * must be set before execute().
 */
package com.beltetec.ioliving.net;

import android.os.AsyncTask;
import android.util.Log;

import com.beltetec.ioliving.storage.StringCallback;
import com.beltetec.ioliving.common.GatewayDatabase;
import com.beltetec.ioliving.ui.SearchScreen;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivateDeviceTask  extends AsyncTask <String, Void, String> {

	private final GatewayDatabase dataStore;
	public StringCallback listener = null;
	private final String deviceName;

	public ActivateDeviceTask(SearchScreen ctx, String name) {
		super();
		dataStore = GatewayDatabase.getInstance(ctx);
		deviceName = name;
	}
	
	/**
	 * Joins the lines without their line breaks, which is fine for JSON. An IOException stops
	 * reading and returns whatever was read so far. The stream is closed in every case.
	 */
	private String readStream(InputStream in) {
		BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		StringBuilder sb = new StringBuilder(); 
		String line = null;
		try { 
		while ((line = reader.readLine()) != null) {
		    sb.append(line); 
		} 
		} catch (IOException e) {
			e.printStackTrace();
		} finally { 
			try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			} 
		} 
		return sb.toString();		
	}
	
	/**
	 * Removes the colons and reads the rest as hex, e.g. "00:00:00:00:01:0A" gives "00000000010A",
	 * which is 266. A non-hex address throws NumberFormatException out of doInBackground, because
	 * this call sits outside its try.
	 */
	private JSONObject buildDeviceJson(String macAddress) {
		String macStr = "";
		for(String part : macAddress.split(":")) {
			macStr += part;
		}
		Long macLong = Long.parseLong(macStr, 16);
		
		JSONObject device = new JSONObject();
		try {
			device.put("id", macLong);
			device.put("name", deviceName);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return device;
	}


	@Override
	protected String doInBackground(String... bleMacAddresses) {
		Log.d("BtGw-das", "doInBackground()");
		// Stays -1 only if an exception happens before getResponseCode returns.
		int resultCode = -1;
		
		JSONObject device = buildDeviceJson(bleMacAddresses[0]);
		
		
		HttpsURLConnection conn = null;
		
		try {
			conn = (HttpsURLConnection) (new URL("https://www.vendor.example/api/consumer/activate.php")).openConnection();
			conn.setReadTimeout(10000);
			conn.setConnectTimeout(15000);
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/json");
			conn.setUseCaches(false);
			conn.setRequestProperty("Accept", "application/json");
			// The server checks this token from GatewayDatabase to link the device to the account.
			conn.setRequestProperty("X-AUTH-TOKEN", dataStore.getAuthToken());
			conn.setRequestProperty("Connection", "close");
			conn.setChunkedStreamingMode(0);
			
			OutputStream out = new BufferedOutputStream(conn.getOutputStream());
			out.write(device.toString().getBytes());
			out.flush();
			out.close();
			
			int response;
			//connect
			response = conn.getResponseCode();
			// The HTTP code is recorded first, so a body that fails to parse later still reports
			// it.
			resultCode = response;
			Log.v("BtGw-das", String.valueOf(response) + conn.getResponseMessage());
			
			if(response >= 200 && response < 300) {
				InputStream resInStream = null;
 
				resInStream = new BufferedInputStream(conn.getInputStream());
				
				String res = readStream(resInStream);
				JSONObject resObj;
				resObj = new JSONObject(res);
				Log.v("BtGw-das", resObj.toString());
				// On a 2xx reply, the server's own "status" field replaces the HTTP code when
				// present.
				if(resObj.has("status")) {
					resultCode = resObj.getInt("status");
				}				
			}
			
		} catch(Exception e) {
			Log.e("BtGw-das", "HTTP traffic exception   " + e.toString());
		} finally {
			if(conn != null) {
				conn.disconnect();
			}
		}
		
		return String.valueOf(resultCode);
	}
	
	@Override
	protected void onPostExecute(final String result) {
		deliverResult(result);

	}
	
	/**
	 * Runs on the UI thread through onPostExecute, and listener is public so the caller sets it.
	 */
	protected void deliverResult(String result) {
		listener.onResult(result);
	}

}
