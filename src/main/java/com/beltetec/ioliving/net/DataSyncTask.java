/*
 * Uploads gathered gateway data to a server as one gzip-compressed JSON POST and reports an int
 * result code back to BtGwService. doInBackground first checks for a connected network, then
 * limits syncs to more than 20 s apart using a timestamp in GatewayDatabase. It holds a wake lock
 * while the keyguard is locked and a Wi-Fi lock on Wi-Fi, and releases both at the end. On success
 * it updates per-device sync timestamps and gives the reply to the store. Store access is guarded
 * by the GatewayDatabase class lock, which it shares with other code.
 */
package com.beltetec.ioliving.net;

import android.app.KeyguardManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.provider.Settings;

import com.beltetec.ioliving.BtGwService;
import com.beltetec.ioliving.common.GatewayDatabase;
import com.beltetec.ioliving.common.Log2;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Locale;
import java.util.Scanner;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataSyncTask extends AsyncTask <URL, Void, Void> {

	private final GatewayDatabase store;
	private final Context context;

	/**
	 * Runs on the worker thread, because it is called straight from doInBackground. The cast means
	 * context must be the BtGwService given to the constructor. Codes: 0 error or nothing sent, 1
	 * success, 2 rejected with 403, 3 other HTTP error or a dataset parse error, 4 network
	 * failure, 5 no network, 6 too soon.
	 */
	private void reportResult(int result, String exceptionMessage) {
		Log2.debug("BtGw-ms", "serverResponseHandler()");
		((BtGwService) context).syncCompleted(result, exceptionMessage);
	}

    private boolean checkNetwork() {
		Log2.debug("BtGw-ms", "checkNetwork()");
    	boolean network = true;

    	ConnectivityManager conMan = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

    	// A null value means there is no active network at all.
    	NetworkInfo netInfo = conMan.getActiveNetworkInfo();
		if(netInfo!=null) {
			Log2.verbose("BtGw-ms", "DetailedState: " + netInfo.getDetailedState().toString());
		}
		if(netInfo == null || !netInfo.isConnected()) {
    		Log2.error("BtGw-ms", "checkNetwork() no network");
    		network = false;
    	}

    	return network;
    }

	/**
	 * Called only after checkNetwork has found a connected active network.
	 */
	private int getNetworkType() {
		ConnectivityManager conMan = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = conMan.getActiveNetworkInfo();
		return netInfo.getType();
	}

	private boolean enoughTimeSinceLastSync() {
		Log2.debug("BtGw-ms", "enoughTimeSinceLastSync()");
		synchronized (GatewayDatabase.class) {
			final long lastSyncTimestamp = store.getServerCommsTimestamp();
			final long currentTimestamp = System.currentTimeMillis();

			final long diff = currentTimestamp - lastSyncTimestamp;
			// Integer division drops partial seconds, so 20999 ms gives 20 (too soon) and 21000 ms
			// gives 21 (allowed).
			final long diffInSec = diff / 1000;

			Log2.verbose("BtGw-ms", "Time since last sync API call: " + String.valueOf(diffInSec) + " s");

			if (diffInSec > 20) {
				return true;
			}

			return false;
		}
	}

	/**
	 * service is stored as the Context and later cast back in reportResult.
	 */
	public DataSyncTask(final GatewayDatabase dataStore, BtGwService service) {
		super();
		this.store = dataStore;
		context = service;
	}

	@Override
	protected Void doInBackground(URL... urls) {
		Log2.debug("BtGw-ms", "doInBackground()");
		int result = 0;
		String exceptionMsg = "";
		final KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
		PowerManager.WakeLock wakeLock;
		WifiManager.WifiLock wifiLock = null;
		String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID).toUpperCase();
		// The ANDROID_ID is read as hex, and longValue keeps its low 64 bits; this id is passed to
		// buildServerSyncEntity.
		Long devUid = new BigInteger(androidId, 16).longValue();

		final boolean network = checkNetwork();
		Log2.debug("BtGw-ms", "hasInternet = " + String.valueOf(network));
		if (!network) {
			result = 5;
			Log2.debug("BtGw-ms", "network = false");
		} else {
			// The lock state is read before the rate check, so the wake lock is only taken for a
			// sync that goes ahead.
			final boolean isPhoneLocked = km.isKeyguardLocked();
			PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "My Tag");

			final boolean enoughTimeSinceLastSync = enoughTimeSinceLastSync();
			if (!enoughTimeSinceLastSync) {
				Log2.debug("BtGw-ms", "enough time since last mSync = false");
				result = 6;
			}
			else {

				JSONObject data = null;

				try {

					if (isPhoneLocked) {
						Log2.info("BtGw-ms", "Device locked -> acquiring wakelock");
						wakeLock.acquire();
					}
					// getNetworkType is safe here because checkNetwork already found an active
					// network.
					if (getNetworkType() == ConnectivityManager.TYPE_WIFI) {
						WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
						wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "WifiLock");
						if (!wifiLock.isHeld()) {
							wifiLock.acquire();
						}
					}

					synchronized (GatewayDatabase.class) {
						data = store.buildServerSyncEntity(devUid);
						Log2.debug("BtGw-ms", data.toString());
						// An empty entity leaves data null, so no request is sent and the result
						// stays 0.
						if (data.length() == 0) {
							data = null;
						}
					}
					if (data != null && urls[0] != null) {
						final HttpsURLConnection conn = (HttpsURLConnection) urls[0].openConnection();

						try {
							int response = 0;
							conn.setReadTimeout(20000);
							conn.setConnectTimeout(15000);
							conn.setDoOutput(true);
							conn.setRequestProperty("Content-Type", "application/json");
							conn.setUseCaches(false);

							conn.setRequestProperty("Accept", "application/json");
							conn.setRequestProperty("X-AUTH-TOKEN", store.getAuthToken());
							conn.setRequestProperty("Connection", "close");
							conn.setRequestProperty("Accept-Encoding", "gzip");
							conn.setRequestProperty("Content-Encoding", "gzip");
							conn.setChunkedStreamingMode(0);

							final OutputStream outStream = new BufferedOutputStream(conn.getOutputStream());
							final byte[] byData = data.toString().getBytes();
							// The whole body is compressed in memory, which matches the
							// Content-Encoding: gzip header above.
							final byte[] zippedData = gzip(byData);
							outStream.write(zippedData);
							outStream.flush();
							outStream.close();

							conn.connect();
							response = conn.getResponseCode();
							Log2.verbose("BtGw-ms", "doInBackground() http response received");
							// The wake lock is released once the reply arrives; the check after
							// the sync covers the paths that return early.
							if (wakeLock.isHeld()) {
								wakeLock.release();
							}

							if (response >= 200 && response < 300) {
								result = 1;
								InputStream resInStream;
								// The reply is unzipped only if the server marked it gzip, even
								// though gzip was requested.
								final String encoding = conn.getContentEncoding();
								if ("gzip".equals(encoding)) {
									resInStream = new GZIPInputStream(conn.getInputStream());
									resInStream = new BufferedInputStream(resInStream);
								} else {
									resInStream = new BufferedInputStream(conn.getInputStream());
								}

								// Taken before the timestamp updates and saved below as the last
								// server comms time.
								final long timestamp = System.currentTimeMillis();

								try {
									// Uses the payload that was sent, not the reply, to decide
									// which device streams were synced.
									final JSONArray sentDevDataSets = data.getJSONArray("deviceDatasets");
									// update syncTime for every sent dataset
									for (int i = 0; i < sentDevDataSets.length(); i++) {
										final JSONObject json = sentDevDataSets.getJSONObject(i);
										// deviceUid is the MAC stored as a number and is turned
										// back into a MAC string below.
										final Long id = json.getLong("deviceUid");
										// if in the synced dataset there was bt data
										if (!json.getJSONArray("measurementStreams").toString().equals("[]")) {
											// convert UID to MAC string and update BT streams sync timestamp
											String deviceMac = String.format("%012x", id);
											// Always 12 hex digits, leading zeros kept. Example:
											// 0xA1B2C3D4E5F6 gives "a1:b2:c3:d4:e5:f6:", which is
											// cut to 17 chars and upper-cased to
											// "A1:B2:C3:D4:E5:F6".
											if (deviceMac.length() == 12) {
												deviceMac = deviceMac.replaceAll("(.{2})", "$1" + ':');
												deviceMac = deviceMac.substring(0, 17).toUpperCase(Locale.getDefault());
												store.updateMeasurementSyncTime(deviceMac, System.currentTimeMillis());
											}
										}
										// update also broadcast sync timestamps
										if (!json.isNull("broadcastStream")) {
											// This is the same number-to-MAC conversion as above,
											// applied when a broadcast stream was sent.
											String deviceMac = String.format("%012x", id);
											if (deviceMac.length() == 12) {
												deviceMac = deviceMac.replaceAll("(.{2})", "$1" + ':');
												deviceMac = deviceMac.substring(0, 17).toUpperCase(Locale.getDefault());
												store.updateBroadcastSyncTimestamp(deviceMac, System.currentTimeMillis());
											}
										}
									}
								} catch (final JSONException e) {
									Log2.error("BtGw-ms", "JSONException: " + e.toString());
									e.printStackTrace();
									// A parse error marks the sync as failed, yet the comms
									// timestamp is still saved and the reply is still handled.
									result = 3;
								}

								// Saving this starts the next 20 s rate-limit window.
								store.updateServerCommsTimestamp(timestamp);

								try {
									// The "\A" delimiter makes Scanner return the whole stream as
									// one token.
									final JSONObject unpackedResponseJson = new JSONObject(new Scanner(resInStream).useDelimiter("\\A").next());

									synchronized (GatewayDatabase.class) {
										store.handleSyncResponse(unpackedResponseJson);
									}
								} catch (final JSONException e) {
									Log2.error("BtGw-ms", "JSONException: " + e.toString());
									e.printStackTrace();
								}
							} else if (response == 403) {
								// A 403 clears the stored token so that a new login is needed.
								result = 2;
								store.storeAuthToken(null);
							} else {
								result = 3;
							}
						} catch (final FileNotFoundException e) {
							// This leaves result at its current value, which is 0 unless a 2xx
							// branch already set it.
							Log2.warning("BtGw-ms", e.toString());
						} catch (final SocketTimeoutException | ConnectException | UnknownHostException | SSLException e) {
							Log2.warning("BtGw-ms", e.toString());
							// Connection-level failures get their own code so the service can tell
							// them apart from server errors.
							result = 4;
							exceptionMsg = e.toString();
						} catch (final Exception e) {
							result = 0;
							Log2.warning("BtGw-ms", "Something went wrong:" + e.toString());
							exceptionMsg = e.toString();
						} finally {
							conn.disconnect();
						}
					} else {
						// Result stays 0, with an empty message.
						Log2.debug("BtGw-ms", "data was null");
					}

				} catch (final IOException e) {
					Log2.error("BtGw-ms", "IOException: " + e.toString());
					e.printStackTrace();
					result = 0;
					exceptionMsg = e.toString();
				} catch (final Exception e) {
					Log2.error("BtGw-ms", "Exception: " + e.toString());
					e.printStackTrace();
					result = 0;
					exceptionMsg = e.toString();
				}
			}
			// Releases any lock still held, whatever path was taken above.
			if (wakeLock.isHeld()) {
				Log2.info("BtGw-ms", "Release wakelock");
				wakeLock.release();
			}
			if(wifiLock != null) {
				if (wifiLock.isHeld()) {
					wifiLock.release();
				}
			}
		}
		// This is reached on every path, including no network and too soon.
		reportResult(result, exceptionMsg);
		return null;
	}

	/**
	 * Compresses a byte array in memory into gzip format.
	 */
	static byte[] gzip(byte[] uncompressData) throws IOException {
		ByteArrayOutputStream byteArrayOutputStream = null;
		GZIPOutputStream gzipOS = null;

		try {
			byteArrayOutputStream = new ByteArrayOutputStream();
			gzipOS = new GZIPOutputStream(byteArrayOutputStream);

			gzipOS.write(uncompressData);
			gzipOS.flush();
			// close writes the gzip trailer, so it must run before toByteArray or the data would
			// be cut short.
			gzipOS.close();

			return byteArrayOutputStream.toByteArray();
		} finally {
			if (gzipOS != null) {
				try {
					gzipOS.close();
				} catch (Exception ignore) {
				}
			}
		}
	}
}
