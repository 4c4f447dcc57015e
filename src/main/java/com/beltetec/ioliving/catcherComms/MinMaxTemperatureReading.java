/*
 * Decodes a 27-byte temperature payload into signed tenth-degree temperatures, three counters, a
 * flag byte and an unsigned battery level; only the temperatures and battery level have getters.
 */
package com.beltetec.ioliving.catcherComms;

public class MinMaxTemperatureReading {
    private double temperature;
    private double maxTemperature;
    private double minTemperature;

    private long firstCounter;
    private long secondCounter;
    private long thirdCounter;

    private byte flags;
    private double batteryLevel;

    public MinMaxTemperatureReading(byte[] payload) {
        // A payload of any other length leaves every field at zero.
        if (payload.length == 27) {
            // The high byte is not masked, so it sign-extends into a signed 16-bit value; bytes
            // 0xF6, 0xFF give -10, read as -1.0, and 0x2C, 0x01 give 300, read as 30.0.
            temperature = (payload[2] << 8 | (payload[1] & 0xFF)) / 10.0;
            maxTemperature = (payload[4] << 8 | (payload[3] & 0xFF)) / 10.0;
            minTemperature = (payload[6] << 8 | (payload[5] & 0xFF)) / 10.0;

            firstCounter = (payload[11] & 0xFF) << 24 | (payload[10] & 0xFF) << 16 | (payload[9] & 0xFF) << 8 | (payload[8] & 0xFF);
            secondCounter = (payload[15] & 0xFF) << 24 | (payload[14] & 0xFF) << 16 | (payload[13] & 0xFF) << 8 | (payload[12] & 0xFF);
            thirdCounter = (payload[19] & 0xFF) << 24 | (payload[18] & 0xFF) << 16 | (payload[17] & 0xFF) << 8 | (payload[16] & 0xFF);

            flags = payload[21];

            batteryLevel = (payload[23] & 0xFF);
        }


    }

    public double getTemperature() {
        return temperature;
    }

    public double getMaxTemperature() {
        return maxTemperature;
    }

    public double getMinTemperature() {
        return minTemperature;
    }

    public double getBatteryLevel() {
        return batteryLevel;
    }
}
