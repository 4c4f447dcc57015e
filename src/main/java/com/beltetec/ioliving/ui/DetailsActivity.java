/*
 * Displays one catcher's stored data from GatewayDatabase and lets the user open its web dashboard
 * or ask the gateway service to read it next. onCreate reads the address extra and draws once
 * through refreshDetails. It then starts a self-reposting Runnable on the main-thread Handler that
 * redraws every 5 seconds until onDestroy removes it. Each refresh reads the timestamps and the
 * last broadcast packet fresh from the database, keeping only recentlySeen between passes.
 * onPrioritizeCatcherClick reads that flag to pick the service action and rewrites the priority
 * timestamp that the next refresh uses to keep the button disabled.
 */
package com.beltetec.ioliving.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.beltetec.ioliving.BtGwService;
import com.beltetec.ioliving.R;
import com.beltetec.ioliving.common.GatewayDatabase;
import com.beltetec.ioliving.net.DisposableTokenTask;
import com.beltetec.ioliving.storage.IntStringCallback;
import com.beltetec.ioliving.catcherComms.CatcherBroadcast;
import com.beltetec.ioliving.catcherComms.CatcherFrameV1;
import com.beltetec.ioliving.catcherComms.CatcherFrameV2;
import com.beltetec.ioliving.catcherComms.MinMaxTemperatureReading;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

/**
 * Shows the stored state of one catcher, identified by the address in the
 * "com.beltetec.ioliving.address" extra, and refreshes it every 5 seconds.
 */
public class DetailsActivity extends Activity {
    /**
     * Set in onCreate from GatewayDatabase.getInstance; every refresh and click handler reads
     * through it, so it must exist before refreshDetails first runs.
     */
    private GatewayDatabase settings;
    /**
     * Read from the intent extra; refreshDetails uses it directly, while the two click handlers do
     * nothing when it is null.
     */
    private String catcherAddress;
    /**
     * True when the last refresh found a broadcast within the past 240000 ms (4 minutes);
     * onPrioritizeCatcherClick uses it to start the service cycle with or without a scan.
     */
    private boolean recentlySeen;

    /**
     * The no-argument Handler binds to the looper of the thread building the activity, the main
     * thread, so refreshTask may touch views directly.
     */
    private final Handler handler = new Handler();
    private final Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            refreshDetails();
            // Reposts itself, so after the first post in onCreate the refresh keeps repeating
            // every 5000 ms until onDestroy removes it.
            handler.postDelayed(this, 5000);
        }
    };

    /**
     * Picks one of four forms for a millisecond time: empty for 0, short time for today, weekday
     * plus short time for recent days of the same year, short date and time otherwise. Example:
     * today is day 100 and the stamp is day 95 of the same year, 100 - 95 = 5 < 7, so it shows the
     * weekday and time; a stamp from day 360 of last year fails the year check and gets the full
     * date.
     */
    private String formatTimestamp(Long timestamp) {
        Date broadcastTimeStamp = new Date(timestamp);
        Calendar now = Calendar.getInstance();
        int dayToday = now.get(Calendar.DAY_OF_YEAR);
        int yearToday = now.get(Calendar.YEAR);
        Calendar cal = Calendar.getInstance();
        cal.setTime(broadcastTimeStamp);
        int dayTimeStamp = cal.get(Calendar.DAY_OF_YEAR);
        int yearTimeStamp = cal.get(Calendar.YEAR);
        // The short time and date formats use the system configuration's locale; the weekday
        // pattern below uses SimpleDateFormat's default locale.
        Locale locale = Resources.getSystem().getConfiguration().locale;

        // A stored 0 stands for never and yields an empty string.
        if (timestamp == 0) {
            return "";
        }
        else if (DateUtils.isToday(timestamp)) {
            // Same local day as now, so the date part is left out.
            return SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT, locale)
                    .format(broadcastTimeStamp);
        }
        else if(dayToday-dayTimeStamp < 7 && yearToday == yearTimeStamp){
            // Also reached by a future stamp in the same year, since its day difference is
            // negative and so below 7.
            String day = new SimpleDateFormat("E").format(broadcastTimeStamp);
            return day + " " +
                    SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT, locale)
                            .format(broadcastTimeStamp);
        }
        else {
            // Older stamps and stamps from another year get both date and time in short style.
            return SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.SHORT, SimpleDateFormat.SHORT, locale)
                    .format(broadcastTimeStamp);
        }
    }

    /**
     * Redraws every field from the database in a fixed order: address, name, last broadcast,
     * prioritize button, read status, server sync, measurement sync, then the values from the
     * stored broadcast packet. It also sets recentlySeen as a side effect.
     */
    @SuppressLint("SetTextI18n")
    private void refreshDetails() {
        // Divide the catcher mac to three parts separated by spaces
        String catcherAddressNoColons = catcherAddress.replace(":", "");
        // Needs at least 12 characters once colons are removed, else substring throws;
        // AA:BB:CC:DD:EE:FF gives AABB, CCDD and EEFF, shown as AABB CCDD EEFF.
        String catcherAddressPart1 = catcherAddressNoColons.substring(0, 4);
        String catcherAddressPart2 = catcherAddressNoColons.substring(4, 8);
        String catcherAddressPart3 = catcherAddressNoColons.substring(8, 12);
        catcherAddressNoColons = catcherAddressPart1 + " " + catcherAddressPart2 + " " +
                catcherAddressPart3;

        ((TextView)findViewById(R.id.detailsCatcherAddress)).setText(catcherAddressNoColons);
        ((TextView)findViewById(R.id.detailsCatcherName)).setText(
                settings.getCatcherName(catcherAddress));

        // A stored 0 means the catcher has never broadcast.
        long broadcastTimestamp = settings.getBroadcastTimestamp(catcherAddress);
        TextView catcherSeenView = findViewById(R.id.detailsCatcherSeen);
        if (broadcastTimestamp == 0) {
            catcherSeenView.setText(getString(R.string.device_never_seen));
        } else {
            catcherSeenView.setText(formatTimestamp(broadcastTimestamp));
        }

        // The check below compares with now minus 240000 ms, so a never-seen catcher with 0 lands
        // in the not-seen branch; the outcome is kept in recentlySeen for the next button press.
        Button prioritizeButton = findViewById(R.id.buttonPrioritizeCatcher);
        if (broadcastTimestamp < (System.currentTimeMillis()-240000)) {
            // Catcher has not been seen during the last 4 minutes
            prioritizeButton.setText(R.string.button_synchronize_catcher_1);
            recentlySeen = false;
        } else {
            prioritizeButton.setText(R.string.button_synchronize_catcher_2);
            recentlySeen = true;
        }

        // This is the marker onPrioritizeCatcherClick rewrites. Example: a click at time T stores
        // T - 14400000; at the next refresh 5000 ms later that value is below (T + 5000) -
        // 14400000, so this branch disables the button again and shows the reading or prioritized
        // text instead of a time.
        long priorityTimestamp = settings.getPriorityTimestamp(catcherAddress);
        TextView catcherReadView = findViewById(R.id.detailsCatcherDataRead);
        if(priorityTimestamp < (System.currentTimeMillis()-14400000)) { // older than 4 hours: button disabled
            // In that state a broadcast within the last 4 minutes shows the reading text,
            // otherwise the prioritized text.
            if (broadcastTimestamp >= (System.currentTimeMillis() - 240000)) {
                catcherReadView.setText(R.string.catcher_reading);
            } else {
                catcherReadView.setText(R.string.catcher_prioritized);
            }
            prioritizeButton.setEnabled(false);
        }
        else{
            // A priority timestamp within the last 4 hours is shown as a time and leaves the
            // button usable.
            catcherReadView.setText(formatTimestamp(priorityTimestamp));
            prioritizeButton.setEnabled(true);
        }

        // Last broadcast sync with the server; 0 shows the never-seen text.
        long serverConnectionTimestamp = settings.getBroadcastSyncTimestamp(catcherAddress);
        TextView catcherConnectionView = findViewById(R.id.detailsCatcherServerConnection);
        if (serverConnectionTimestamp == 0) {
            catcherConnectionView.setText(getString(R.string.device_never_seen));
        } else {
            catcherConnectionView.setText(formatTimestamp(serverConnectionTimestamp));
        }

        // Last measurement sync, with the same 0 rule.
        long measurementTimestamp = settings.getMeasurementSyncTimestamp(catcherAddress);
        TextView catcherDataView = findViewById(R.id.detailsCatcherDataSent);
        if( measurementTimestamp == 0) {
            catcherDataView.setText(getString(R.string.device_never_seen));
        }else {
            catcherDataView.setText(formatTimestamp(measurementTimestamp));
        }

        // Titles of the measurement values, hidden by default
        TextView catcherInternalTemperatureTitle = findViewById(R.id.detailsCatcherInternalTemperatureTitle);
        TextView catcherExternalTemperatureTitle = findViewById(R.id.detailsCatcherExternalTemperatureTitle);
        TextView catcherInternalHumidityTitle = findViewById(R.id.detailsCatcherInternalHumidityTitle);
        TextView catcherExternalHumidityTitle = findViewById(R.id.detailsCatcherExternalHumidityTitle);
        TextView catcherCO2Title = findViewById(R.id.detailsCatcherCO2Title);
        TextView catcherBatteryTitle = findViewById(R.id.detailsCatcherBatteryTitle);
        TextView catcherMinTemperatureTitle = findViewById(R.id.detailsCatcherMinTemperatureTitle);
        TextView catcherMaxTemperatureTitle = findViewById(R.id.detailsCatcherMaxTemperatureTitle);
        // The values of those texts
        TextView catcherInternalTemperature = findViewById(R.id.detailsCatcherInternalTemperature);
        TextView catcherExternalTemperature = findViewById(R.id.detailsCatcherExternalTemperature);
        TextView catcherInternalHumidity = findViewById(R.id.detailsCatcherInternalHumidity);
        TextView catcherExternalHumidity = findViewById(R.id.detailsCatcherExternalHumidity);
        TextView catcherCO2 = findViewById(R.id.detailsCatcherCO2);
        TextView catcherBattery = findViewById(R.id.detailsCatcherBattery);
        TextView catcherMinTemperature = findViewById(R.id.detailsCatcherMinTemperature);
        TextView catcherMaxTemperature = findViewById(R.id.detailsCatcherMaxTemperature);

        // Every field is hidden again on each pass, so values drawn for an earlier payload type
        // vanish when the stored packet changes type; the switch below only turns fields back on.
        catcherInternalTemperatureTitle.setVisibility(View.GONE);
        catcherExternalTemperatureTitle.setVisibility(View.GONE);
        catcherInternalHumidityTitle.setVisibility(View.GONE);
        catcherExternalHumidityTitle.setVisibility(View.GONE);
        catcherCO2Title.setVisibility(View.GONE);
        catcherBatteryTitle.setVisibility(View.GONE);
        catcherMinTemperatureTitle.setVisibility(View.GONE);
        catcherMaxTemperatureTitle.setVisibility(View.GONE);

        catcherInternalTemperature.setVisibility(View.GONE);
        catcherExternalTemperature.setVisibility(View.GONE);
        catcherInternalHumidity.setVisibility(View.GONE);
        catcherExternalHumidity.setVisibility(View.GONE);
        catcherCO2.setVisibility(View.GONE);
        catcherBattery.setVisibility(View.GONE);
        catcherMinTemperature.setVisibility(View.GONE);
        catcherMaxTemperature.setVisibility(View.GONE);

        // An empty payload, or a type other than 5, 1 or 3, leaves all measurement fields hidden.
        CatcherBroadcast broadcastPacket = settings.getBroadcastPacket(catcherAddress);
        if (!broadcastPacket.isPayloadEmpty()) {
            switch (broadcastPacket.getPayloadType()) {

                // Type 5 can show internal and external temperature, one humidity and battery,
                // never external humidity, CO2 or minimum and maximum temperature.
                case 5: {
                    // Type 5 is decoded as CatcherFrameV1.
                    CatcherFrameV1 catcherFrameV1 = new CatcherFrameV1(broadcastPacket.getPayload());

                    //TODO: Is it necessary to make this in a method
                    double externalTemperature = catcherFrameV1.getExternalTemperature();
                    double temperature = catcherFrameV1.getTemperature();
                    double humidity = catcherFrameV1.getHumidity();
                    double batteryLevel = catcherFrameV1.getBatteryLevel();

                    //Setting the right terminology to tempereature and humidity
                    if (settings.hasInternalTemperature(catcherAddress)
                            && settings.hasExternalTemperature(catcherAddress)){
                        // Paired labels only when both temperatures exist; with just one, it gets
                        // the generic label.
                        catcherInternalTemperatureTitle.setText(getString(R.string.temp_2));
                        catcherExternalTemperatureTitle.setText(getString(R.string.temp_1));
                    }else {
                        catcherInternalTemperatureTitle.setText(getString(R.string.temp_generic));
                        catcherExternalTemperatureTitle.setText(getString(R.string.temp_generic));
                    }

                    //Checking which values should be visible
                    if (settings.hasInternalTemperature(catcherAddress)) {
                        catcherInternalTemperatureTitle.setVisibility(View.VISIBLE);
                        catcherInternalTemperature.setVisibility(View.VISIBLE);
                        // The double is appended as is, so 21.5 shows as 21.5 °C.
                        catcherInternalTemperature.setText(temperature + " °C");
                    }
                    if (settings.hasExternalTemperature(catcherAddress)) {
                        catcherExternalTemperatureTitle.setVisibility(View.VISIBLE);
                        catcherExternalTemperature.setVisibility(View.VISIBLE);
                        catcherExternalTemperature.setText(externalTemperature + " °C");
                    }
                    // Always the generic humidity title here, as type 5 has only one humidity
                    // value.
                    catcherInternalHumidityTitle.setText(getString(R.string.humidity_generic));
                    if(settings.hasHumidity(catcherAddress)) {
                        catcherInternalHumidityTitle.setVisibility(View.VISIBLE);
                        catcherInternalHumidity.setVisibility(View.VISIBLE);
                        catcherInternalHumidity.setText(humidity + " %");
                    }
                    // Battery is shown for every type 5 frame whatever the capability flags say;
                    // the cast drops the fraction, so 87.9 shows as 87 %.
                    catcherBatteryTitle.setVisibility(View.VISIBLE);
                    catcherBattery.setVisibility(View.VISIBLE);
                    catcherBattery.setText((int)batteryLevel + " %");

                    break;
                }

                // Type 1 adds external humidity and CO2, and labels temperature and humidity by
                // the same both-present rule.
                case 1: {

                    // Type 1 is decoded as CatcherFrameV2.
                    CatcherFrameV2 catcherFrameV2 = new CatcherFrameV2(broadcastPacket.getPayload());

                    //TODO: Is it necessary to make this in a method
                    double internalTemperature = catcherFrameV2.getTemperature();
                    double externalTemperature = catcherFrameV2.getExternalTemperature();
                    double humidity = catcherFrameV2.getHumidity();
                    double externalHumidity = catcherFrameV2.getExternalHumidity();
                    double co2 = catcherFrameV2.getCo2();
                    double batteryLevel = catcherFrameV2.getBatteryLevel();

                    //Setting the right terminology to tempereature and humidity
                    if (settings.hasInternalTemperature(catcherAddress)
                            && settings.hasExternalTemperature(catcherAddress)){
                        catcherInternalTemperatureTitle.setText(getString(R.string.temp_2));
                        catcherExternalTemperatureTitle.setText(getString(R.string.temp_1));
                    }else {
                        catcherInternalTemperatureTitle.setText(getString(R.string.temp_generic));
                        catcherExternalTemperatureTitle.setText(getString(R.string.temp_generic));
                    }

                    //checking which values should be visible
                    if (settings.hasInternalTemperature(catcherAddress)) {
                        catcherInternalTemperatureTitle.setVisibility(View.VISIBLE);
                        catcherInternalTemperature.setVisibility(View.VISIBLE);
                        catcherInternalTemperature.setText(internalTemperature + " °C");
                    }
                    if(settings.hasExternalTemperature(catcherAddress)) {
                        catcherExternalTemperatureTitle.setVisibility(View.VISIBLE);
                        catcherExternalTemperature.setVisibility(View.VISIBLE);
                        catcherExternalTemperature.setText(externalTemperature + " °C");
                    }
                    if(settings.hasHumidity(catcherAddress)
                            && settings.hasExternalHumidity(catcherAddress)) {
                        catcherInternalHumidityTitle.setText(getString(R.string.humidity_2));
                        catcherExternalHumidityTitle.setText(getString(R.string.humidity_1));
                    }else{
                        catcherInternalHumidityTitle.setText(getString(R.string.humidity_generic));
                        catcherExternalHumidityTitle.setText(getString(R.string.humidity_generic));
                    }
                    if(settings.hasHumidity(catcherAddress)) {
                        catcherInternalHumidityTitle.setVisibility(View.VISIBLE);
                        catcherInternalHumidity.setVisibility(View.VISIBLE);
                        catcherInternalHumidity.setText(humidity + " %");
                    }
                    if(settings.hasExternalHumidity(catcherAddress)) {
                        catcherExternalHumidityTitle.setVisibility(View.VISIBLE);
                        catcherExternalHumidity.setVisibility(View.VISIBLE);
                        catcherExternalHumidity.setText(externalHumidity + " %");
                    }
                    // CO2 and battery exclude each other here: a catcher with CO2 shows ppm and no
                    // battery, one without CO2 shows battery.
                    if (settings.hasCo2(catcherAddress)) {
                        catcherCO2Title.setVisibility(View.VISIBLE);
                        catcherCO2.setVisibility(View.VISIBLE);
                        catcherCO2.setText(co2 + " ppm");
                    }
                    if (!settings.hasCo2(catcherAddress)) {
                        catcherBatteryTitle.setVisibility(View.VISIBLE);
                        catcherBattery.setVisibility(View.VISIBLE);
                        catcherBattery.setText((int) batteryLevel + " %");
                    }


                    break;
                }

                // Type 3 ignores the capability flags and shows current, minimum and maximum
                // temperature plus battery; its titles keep the text they already have.
                case 3:
                {
                    catcherInternalTemperatureTitle.setVisibility(View.VISIBLE);
                    catcherBatteryTitle.setVisibility(View.VISIBLE);
                    catcherMinTemperatureTitle.setVisibility(View.VISIBLE);
                    catcherMaxTemperatureTitle.setVisibility(View.VISIBLE);

                    catcherInternalTemperature.setVisibility(View.VISIBLE);
                    catcherBattery.setVisibility(View.VISIBLE);
                    catcherMinTemperature.setVisibility(View.VISIBLE);
                    catcherMaxTemperature.setVisibility(View.VISIBLE);

                    MinMaxTemperatureReading minMaxTemperatureReading =
                            new MinMaxTemperatureReading(broadcastPacket.getPayload());

                    //TODO: Is it necessary to make this in a method
                    double internalTemperature = minMaxTemperatureReading.getTemperature();
                    double minTemperature = minMaxTemperatureReading.getMinTemperature();
                    double maxTemperature = minMaxTemperatureReading.getMaxTemperature();
                    double batteryLevel = minMaxTemperatureReading.getBatteryLevel();

                    catcherInternalTemperature.setText(internalTemperature + " °C");
                    catcherMinTemperature.setText(minTemperature + " °C");
                    catcherMaxTemperature.setText(maxTemperature + " °C");
                    // Battery is truncated to a whole percent as in the other types.
                    catcherBattery.setText((int) batteryLevel + " %");

                    break;
                }
            }
        }
    }

    /**
     * Order matters: settings and catcherAddress must be set before the first refreshDetails,
     * which uses both, and the repeating refresh is posted only after that first draw returns.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_details);

        // getActionBar returns null when the window has no action bar, so the up arrow is enabled
        // only when one exists.
        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }

        settings = GatewayDatabase.getInstance(this);
        Intent intent = getIntent();
        // refreshDetails needs this extra; getStringExtra gives null when it is absent.
        catcherAddress = intent.getStringExtra("com.beltetec.ioliving.address");

        // Reset before the first refresh, which sets it from the catcher's broadcast time.
        recentlySeen = false;
        refreshDetails();
        // DetailsActivity will be refreshed periodically, until onDestroy
        handler.postDelayed(refreshTask, 5000);

        // Hide the web button for the rental flavor
        if(Objects.equals("standard", "rental")) {
            View webButton = findViewById(R.id.buttonOpenCatcherWeb);
            webButton.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the pending run ends the self-reposting loop; otherwise it would keep
        // rescheduling and updating this destroyed screen's views.
        handler.removeCallbacks(refreshTask);
    }

    // Called when the open catcher web button is pressed
    public void onOpenCatcherWebClick(View v) {
        // Requests a login token with the stored account and password, then opens the portal in a
        // browser carrying that token.
        if (catcherAddress != null) {
            // The URL is built only once the token arrives; any status other than 0 opens nothing.
            IntStringCallback tokenThenUrlCallback = new IntStringCallback() {
                @Override
                public void onResult(int status, String token) {
                    if (status == 0) {
                        try {
                            // The address without colons is read as hexadecimal, e.g.
                            // 00:00:00:00:01:0A becomes 10A, which is 266, giving
                            // dashboard.php?id=266.
                            String destUrl = "dashboard.php?id=" +
                                    Long.parseLong(catcherAddress.replace(":", ""), 16);
                            // Both values are URL-encoded so the ?, = and & inside them stay
                            // within their own parameter, e.g. dashboard.php?id=266 becomes
                            // dashboard.php%3Fid%3D266.
                            String forwardUrl = "?token=" + URLEncoder.encode(token, "utf-8") +
                                    "&url=" + URLEncoder.encode(destUrl, "utf-8");
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://www.portal.example/account/do_login_token.php" +
                                            forwardUrl));
                            startActivity(browserIntent);

                        } catch (UnsupportedEncodingException e) {
                            // Should never happen
                        }
                    }
                }
            };

            // A new task is built per click with the credentials read at click time; this method
            // returns at once and the callback does the rest.
            DisposableTokenTask tokenTask = new DisposableTokenTask(tokenThenUrlCallback,
                    settings.getUserAccount(), settings.getUserPassword());
            //noinspection unchecked
            tokenTask.execute((Void) null);
        }
    }

    // Called when the prioritize catcher button is pressed
    public void onPrioritizeCatcherClick(View v) {
        // Marks the catcher, starts a service cycle and disables the button at once, without
        // waiting for the next refresh.
        if (catcherAddress != null) {
            // Move a priority timestamp newer than 4 hours back to 4 hours ago
            if ((settings.getPriorityTimestamp(catcherAddress)) >
                    (System.currentTimeMillis() - 14400000)) {
                // Storing exactly now - 14400000 makes the next refreshDetails see the stamp as
                // older than 4 hours and keep the button disabled; an already older stamp is left
                // as it is.
                long mostRecentGoodMeasurement = System.currentTimeMillis()-14400000;
                settings.updatePriorityTimestamp(catcherAddress,
                        mostRecentGoodMeasurement);
            }

            // recentlySeen comes from the last refresh, at most about 5 seconds old; a catcher
            // seen within 4 minutes gets the no-scan action, otherwise the full cycle.
            Intent intent = new Intent(this, BtGwService.class);
            if (recentlySeen) {
                intent.setAction("ioliving.intent.action.MANUAL_START_CYCLE_NO_SCAN");
            } else {
                intent.setAction("ioliving.intent.action.MANUAL_START_CYCLE");
            }
            startService(intent);

            // Matches what the next refresh shows for a catcher not seen recently; a recently seen
            // one switches to the reading text on that refresh.
            TextView catcherReadView = findViewById(R.id.detailsCatcherDataRead);
            catcherReadView.setText(R.string.catcher_prioritized);
            Button prioritizeButton = findViewById(R.id.buttonPrioritizeCatcher);
            prioritizeButton.setEnabled(false);
        }
    }
}
