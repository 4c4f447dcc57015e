/*
 * Saves one batch of received frames for a device. writeBuffer concatenates the frames into one
 * byte array and, while holding the database lock, sets the device's measurement and priority
 * timestamps and stores the measurement. setTimestamp must be called first, because the timestamp
 * field otherwise stays 0 and all three store calls use it.
 */
package com.beltetec.ioliving.catcherComms;

import com.beltetec.ioliving.common.GatewayDatabase;

import java.nio.ByteBuffer;
import java.util.ArrayList;

class CatcherDataWriter {

    private final String address;
    private long timestamp;
    private final GatewayDatabase store;

    public CatcherDataWriter(String address, GatewayDatabase store) {
        this.address = address;
        this.store = store;
    }

    // Returns true if the buffer is saved
    public Boolean writeBuffer(ArrayList<byte[]> frames) {

        final int FRAME_SIZE = 20;
        int framesSize = frames.size();
        // The buffer holds 20 bytes per frame, so 5 frames give 100 bytes. Each frame must be at
        // most 20 bytes or put throws BufferOverflowException. Shorter frames leave zeros at the
        // end, since bb.array() returns the whole backing array.
        ByteBuffer bb = ByteBuffer.allocate(framesSize * FRAME_SIZE);
        int framesCounter = 0;

        for (framesCounter = 0; framesCounter < framesSize; framesCounter++) {
            bb.put(frames.get(framesCounter));
        }

        boolean isSaved;

        synchronized (GatewayDatabase.class) {
            store.updateMeasurementTimestamp(address, timestamp);
            // Updating the priority timestamp affects connection choice: with a recent timestamp,
            // the device ranks behind devices whose timestamps are older.
            store.updatePriorityTimestamp(address, timestamp);
            isSaved = store.saveMeasurement(address, timestamp, bb.array());
        }

        return isSaved;
    }


    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

}
