package com.beltetec.ioliving.catcherComms;

public class CatcherFrameV2 {
    private double pulses;
    private double phase;
    private double quality;
    private double weight;
    private double temperature;
    private double pressure;
    private double mode;
    private double duration;
    private double level;
    private byte code;

    public double getTemperature() {
        return temperature;
    }
    public double getMode() {
        return mode;
    }
    public double getPressure() {
        return pressure;
    }
    public double getWeight() {
        return weight;
    }
    public double getDuration() {
        return duration;
    }
    public double getQuality() {
        return quality;
    }
    public CatcherFrameV2(byte[] frame) {
        // Any length but 27 bytes leaves all fields at 0.
        if (frame.length != 27) return;
        temperature = (frame[2] << 8 | (frame[1] & 0xFF))/10.0;
        // Signed little-endian 16-bit. Pressure and weight use the same layout in tenths, and
        // duration is unscaled.
        pulses = (frame[4] << 8 | (frame[3] & 0xFF));
        // Signed bytes, so 0xFF reads as -1. Level and quality are masked to 0..255.
        phase = frame[5];
        mode = frame[6];
        pressure = (frame[8] << 8 | (frame[7] & 0xFF))/10.0;
        weight = (frame[18] << 8 | (frame[17] & 0xFF))/10.0;
        duration =  (frame[20] << 8 | (frame[19] & 0xFF));
        this.code = frame[21];
        this.level = (frame[22] & 0xFF);
        this.quality = (frame[23] & 0xFF);
    }

}
