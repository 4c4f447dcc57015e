/*
 * Trades a username and password for a token from an HTTPS endpoint. doInBackground POSTs both as
 * JSON with no auth header. On a 2xx reply it parses the body, and if it has a "token" field it
 * calls listener.onResult(0, token) from the worker thread. On any other outcome the listener is
 * not called. onPostExecute passes a Boolean to onTokenResult, which is an empty hook for
 * subclasses.
 */
package com.beltetec.ioliving.net;

import android.os.AsyncTask;
import android.util.Log;

import com.beltetec.ioliving.storage.IntStringCallback;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Scanner;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class DisposableTokenTask  extends AsyncTask <Void, Void, Boolean> {
	
	private IntStringCallback listener;
	private String username;
	private String password;

	public DisposableTokenTask(IntStringCallback l, String user, String pass) {
		listener = l;
		username = user;
		password = pass;
	}
	
	/**
	 * Responses without "token" are dropped silently, and a JSONException is ignored.
	 */
	private void handleResponse(JSONObject response) {
		Log.d("SLTC", "Json response received");
		
		try {
			if(response.has("token")) {
				final String token = response.getString("token");
				listener.onResult(0, token);
			}
		} catch (final JSONException e) {
		}
	}
	
	@Override
	protected Boolean doInBackground(Void... params) {
		// If putting a field fails, the exception is swallowed and the request goes out without
		// that field.
		JSONObject requestObj = new JSONObject();
		try {
			requestObj.put("username", username);
			requestObj.put("password", password);
		} catch (Exception e) { }
		
		final String baseUrl = "https://www.vendor.example/api/consumer/disposable_token.php";
		try {
			final URL url = new URL(baseUrl);

			final HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();

			int response = 0;

			conn.setReadTimeout(10000);
			conn.setConnectTimeout(10000);
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/json");
			conn.setUseCaches(false);

			conn.setRequestProperty("Accept", "application/json");
			conn.setRequestProperty("Connection", "close");
			conn.setChunkedStreamingMode(0);

			final OutputStream out = new BufferedOutputStream(conn.getOutputStream());
			final byte[] byData = requestObj.toString().getBytes();
			out.write(byData);
			out.flush();
			out.close();

			conn.connect();

			response = conn.getResponseCode();
			// Non-2xx replies are ignored, and the body is never read for them.
			if (response >= 200 && response < 300) {
				InputStream resInStream;
				resInStream = new BufferedInputStream(conn.getInputStream());
				try {
					// "\A" makes Scanner read the entire stream as one token.
					final JSONObject responseJson = new JSONObject(new Scanner(resInStream).useDelimiter("\\A").next());
					Log.v("SLTC", "200 OK response received");
					handleResponse(responseJson);

				} catch (final JSONException e) {
					Log.e("SLTC", "JSONException: " + e.toString());
					e.printStackTrace();

				}
			}

			// This is skipped if an exception is thrown earlier, since it is not in a finally
			// block.
			conn.disconnect();

		} catch (final FileNotFoundException e) {
			Log.w("SLTC", "FileNotFoundException:" + e.toString());
		} catch (final Exception e) {
			Log.w("SLTC", "Something went wrong:" + e.toString());
		}
		
		// Returns true on every path, so the result does not show whether a token was received.
		return true;
	}
	
	 @Override
	 protected void onPreExecute() {
		 super.onPreExecute();
	 }
	 
	 @Override
	 protected void onPostExecute(final Boolean result) {
		 onTokenResult(result);
	 }
	 
	 /**
	  * Runs on the UI thread after the request; subclasses can override it.
	  */
	 protected void onTokenResult(final Boolean result) {
		 
	 }
	 
	 @Override
	 protected void onCancelled() {
	 }


}
