/*
 * Decodes a 27-byte catcher measurement frame into temperature, humidity, external temperature and
 * battery level, the only values with getters. Any other frame length returns early and leaves
 * every field at 0.
 */
package com.beltetec.ioliving.catcherComms;

public class CatcherFrameV1 {

    private long counter;
    private int sensorFlags;
    private double temperature;
    private int humidity;
    private double externalTemperature;
    public double getExternalTemperature() {
        return externalTemperature;
    }
    public double getTemperature() {
        return temperature;
    }
    public int getHumidity() {
        return humidity;
    }

    public CatcherFrameV1(byte[] frame) {
        if(frame.length != 27) return;
        // Signed little-endian 16-bit in tenths: the high byte is not masked, so 0xF6 0xFF gives
        // -10, i.e. -1.0. The external temperature is read the same way.
        temperature = (frame[2] << 8 |(frame[1] & 0xFF))/10.0;
        // Unsigned little-endian 24-bit counter from bytes 3 to 5. For example, the bytes 01 02 03
        // give 0x030201 = 197121.
        counter = (frame[5]&0xFF) << 16
                | (frame[4]&0xFF) << 8
                | (frame[3]&0xFF);
        // Humidity and battery level are single unsigned bytes in the range 0 to 255.
        humidity = (frame[6] &0xFF);
        int mode = (frame[7]&0xFF);
        int channel = (frame[12]&0xFF);
        sensorFlags = (frame[10]&0xFF);
        int sensorType = (frame[11]&0xFF);
        int interval = (frame[9]&0xFF)<<8 | (frame[8]&0xFF);
        externalTemperature = (frame[18] << 8 |(frame[17] & 0xFF))/10.0;
        byte code = frame[21];
        double level = (frame[22]&0xFF);
        this.batteryLevel = (frame[23]&0xFF);

    }
    private int batteryLevel;
    public int getBatteryLevel() {
        return batteryLevel;
    }
}
