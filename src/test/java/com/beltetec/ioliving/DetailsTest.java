/*
 * Opens DetailsActivity for an address passed as an intent extra and checks how it decodes and
 * shows stored broadcast payloads by their type byte. It also checks that the prioritize button
 * moves the priority timestamp back, and that it starts a no-scan or a full cycle depending on how
 * long ago the catcher was seen. The screen refreshes every 5 seconds until it is destroyed.
 * Payloads are written straight into the database through payload(), so no scan is involved.
 */
package com.beltetec.ioliving;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.beltetec.ioliving.ui.DetailsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

public class DetailsTest extends AppTest {
    private static final String KITCHEN = "A1:B2:C3:D4:E5:F6";
    private static final String GARAGE = "A1:B2:C3:D4:E5:F7";

    /**
     * Returns the controller after full setup, so a test can still pause, stop and destroy the
     * screen.
     */
    private static ActivityController<DetailsActivity> screen(String address) {
        return Robolectric.buildActivity(DetailsActivity.class,
                new Intent().putExtra("com.beltetec.ioliving.address", address)).setup();
    }

    private static DetailsActivity open(String address) {
        return screen(address).get();
    }

    private static boolean shown(Activity screen, int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** A broadcast payload: the type byte, then 26 data bytes with little-endian values at offsets. */
    private static byte[] payload(int type, int... offsetsAndValues) {
        // Index 0 holds the type and indexes 1 to 26 the data, so an offset may be at most 25.
        byte[] payload = new byte[27];
        payload[0] = (byte) type;
        for (int i = 0; i < offsetsAndValues.length; i += 2) {
            // The low byte goes to the offset and the high byte to the next index. For example,
            // 215 gives 215 and 0, and -180 (0xFF4C as 16 bits) gives 0x4C and 0xFF.
            payload[offsetsAndValues[i]] = (byte) offsetsAndValues[i + 1];
            payload[offsetsAndValues[i] + 1] = (byte) (offsetsAndValues[i + 1] >> 8);
        }
        return payload;
    }

    @Test
    public void broadcastValuesAreDecodedByTypeAndShownByCapability() {
        loggedIn();
        // Kitchen is registered to the demo account but has no broadcast yet, so both times read
        // never seen and the battery is hidden.
        DetailsActivity unseen = open(KITCHEN);
        assertEquals("A1B2 C3D4 E5F6", text(unseen, R.id.detailsCatcherAddress));
        assertEquals("Kitchen", text(unseen, R.id.detailsCatcherName));
        assertEquals(app.getString(R.string.device_never_seen), text(unseen, R.id.detailsCatcherSeen));
        assertEquals(app.getString(R.string.device_never_seen), text(unseen, R.id.detailsCatcherDataSent));
        assertFalse(shown(unseen, R.id.detailsCatcherBattery));

        // Type 5 (CatcherFrameV1): temperature, humidity, battery
        db.updateBroadcastData(KITCHEN, System.currentTimeMillis(), payload(4, 1, 215, 6, 55, 17, 300, 23, 87));
        DetailsActivity kitchen = open(KITCHEN);
        assertEquals("21.5 °C", text(kitchen, R.id.detailsCatcherInternalTemperature));
        assertEquals(app.getString(R.string.temp_generic), text(kitchen, R.id.detailsCatcherInternalTemperatureTitle));
        assertEquals("55.0 %", text(kitchen, R.id.detailsCatcherInternalHumidity));
        assertEquals("87 %", text(kitchen, R.id.detailsCatcherBattery));
        assertFalse(shown(kitchen, R.id.detailsCatcherExternalTemperature));
        assertFalse(app.getString(R.string.device_never_seen).equals(text(kitchen, R.id.detailsCatcherSeen)));

        // Type 1 (CatcherFrameV2): both temperatures, CO2, no battery beside CO2
        db.updateBroadcastData(GARAGE, System.currentTimeMillis(), payload(0, 1, 215, 17, 300, 19, 800, 23, 87));
        DetailsActivity garage = open(GARAGE);
        assertEquals(app.getString(R.string.temp_2), text(garage, R.id.detailsCatcherInternalTemperatureTitle));
        assertEquals("21.5 °C", text(garage, R.id.detailsCatcherInternalTemperature));
        assertEquals(app.getString(R.string.temp_1), text(garage, R.id.detailsCatcherExternalTemperatureTitle));
        assertEquals("30.0 °C", text(garage, R.id.detailsCatcherExternalTemperature));
        assertEquals("800.0 ppm", text(garage, R.id.detailsCatcherCO2));
        assertFalse(shown(garage, R.id.detailsCatcherBattery));
        assertFalse(shown(garage, R.id.detailsCatcherInternalHumidity));

        // Type 3 (MinMaxTemperatureReading): current, minimum (third) and maximum (second) value
        db.updateBroadcastData(KITCHEN, System.currentTimeMillis(), payload(2, 1, 215, 3, 250, 5, -180, 23, 87));
        DetailsActivity minMax = open(KITCHEN);
        assertEquals(app.getString(R.string.temp_generic), text(minMax, R.id.detailsCatcherInternalTemperatureTitle));
        assertEquals("21.5 °C", text(minMax, R.id.detailsCatcherInternalTemperature));
        assertEquals("-18.0 °C", text(minMax, R.id.detailsCatcherMinTemperature));
        assertEquals("25.0 °C", text(minMax, R.id.detailsCatcherMaxTemperature));
        assertEquals("87 %", text(minMax, R.id.detailsCatcherBattery));
        assertFalse(shown(minMax, R.id.detailsCatcherInternalHumidity));
    }

    @Test
    public void prioritizeMovesThePriorityBackAndStartsACycle() {
        loggedIn();
        // A broadcast stored just now counts as seen within the last four minutes.
        db.updateBroadcastData(KITCHEN, System.currentTimeMillis(), payload(4));
        db.updatePriorityTimestamp(KITCHEN, System.currentTimeMillis());
        ActivityController<DetailsActivity> screen = screen(KITCHEN);
        DetailsActivity details = screen.get();
        assertTrue(details.findViewById(R.id.buttonPrioritizeCatcher).isEnabled());

        long before = System.currentTimeMillis();
        details.findViewById(R.id.buttonPrioritizeCatcher).performClick();
        // 14,400,000 ms is four hours. The new priority lies four hours before the moment of the
        // click.
        assertTrue(db.getPriorityTimestamp(KITCHEN) <= System.currentTimeMillis() - 14400000);
        assertTrue(db.getPriorityTimestamp(KITCHEN) >= before - 14400000);
        // Seen within 4 minutes: no new scan is needed
        assertEquals("ioliving.intent.action.MANUAL_START_CYCLE_NO_SCAN", shadowOf(app).getNextStartedService().getAction());
        assertFalse(details.findViewById(R.id.buttonPrioritizeCatcher).isEnabled());
        assertEquals(app.getString(R.string.catcher_prioritized), text(details, R.id.detailsCatcherDataRead));

        // Not seen for 5 minutes at the last 5-second refresh: the cycle scans again
        db.updateBroadcastData(KITCHEN, System.currentTimeMillis() - 300000, payload(4));
        db.updatePriorityTimestamp(KITCHEN, System.currentTimeMillis());
        later(Duration.ofSeconds(5));
        details.findViewById(R.id.buttonPrioritizeCatcher).performClick();
        assertEquals("ioliving.intent.action.MANUAL_START_CYCLE", shadowOf(app).getNextStartedService().getAction());

        // A closed screen is refreshed no more
        screen.pause().stop().destroy();
        ((TextView) details.findViewById(R.id.detailsCatcherName)).setText("");
        later(Duration.ofSeconds(5));
        assertEquals("", text(details, R.id.detailsCatcherName));
    }
}
