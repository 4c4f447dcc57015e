package com.beltetec.ioliving.catcherComms;

public class CatcherFrameV2 {
    private double pulses;
    private double phase;
    private double batteryLevel;
    private double externalTemperature;
    private double temperature;
    private double externalHumidity;
    private double humidity;
    private double co2;
    private double level;
    private byte code;

    public double getTemperature() {
        return temperature;
    }
    public double getHumidity() {
        return humidity;
    }
    public double getExternalHumidity() {
        return externalHumidity;
    }
    public double getExternalTemperature() {
        return externalTemperature;
    }
    public double getCo2() {
        return co2;
    }
    public double getBatteryLevel() {
        return batteryLevel;
    }
    public CatcherFrameV2(byte[] frame) {
        // Any length but 27 bytes leaves all fields at 0.
        if (frame.length != 27) return;
        temperature = (frame[2] << 8 | (frame[1] & 0xFF))/10.0;
        // Signed little-endian 16-bit. The external humidity and temperature use the same layout in
        // tenths, and CO2 is unscaled.
        pulses = (frame[4] << 8 | (frame[3] & 0xFF));
        // Signed bytes, so 0xFF reads as -1. Level and battery level are masked to 0..255.
        phase = frame[5];
        humidity = frame[6];
        externalHumidity = (frame[8] << 8 | (frame[7] & 0xFF))/10.0;
        externalTemperature = (frame[18] << 8 | (frame[17] & 0xFF))/10.0;
        co2 =  (frame[20] << 8 | (frame[19] & 0xFF));
        this.code = frame[21];
        this.level = (frame[22] & 0xFF);
        this.batteryLevel = (frame[23] & 0xFF);
    }

}
