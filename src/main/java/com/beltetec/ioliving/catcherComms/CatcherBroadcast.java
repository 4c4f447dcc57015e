package com.beltetec.ioliving.catcherComms;

import java.util.Arrays;

public class CatcherBroadcast {
    private int companyId;
    private byte[] payload;

    /**
     * Keeps the given array itself; no copy is made.
     */
    public CatcherBroadcast(int companyId, byte[] payload) {
        this.companyId = companyId;
        this.payload = payload;
    }

    /**
     * Shorter inputs leave companyId at 0 and payload null, so isPayloadEmpty reports true. The
     * payload is a copy of bytes 2 onward.
     */
    public CatcherBroadcast(byte[] manufacturerData) {
        if (manufacturerData.length >= 5) {
            // First two bytes hold the company ID (little-endian), the rest is the payload.
            companyId = (manufacturerData[1] & 0xFF) << 8 | (manufacturerData[0] & 0xFF);
            payload = Arrays.copyOfRange(manufacturerData, 2, manufacturerData.length);
        }
    }

    public int getCompanyId() {
        return companyId;
    }

    /**
     * Only company ID 414 carries a typed payload. Type bytes 0 to 5 map to their value plus one.
     * Negative bytes, bytes above 5, other company IDs and empty payloads all give -1.
     */
    public int getPayloadType() {
        int payloadType = -1;

        if (companyId == 414) {
            if (payload != null && payload.length != 0) {
                // Map the broadcast type byte to a payload type code; -1 when unknown.
                switch (payload[0]) {
                    case 0:
                        payloadType = 1;
                        break;

                    case 1:
                        payloadType = 2;
                        break;

                    case 2:
                        payloadType = 3;
                        break;

                    case 3:
                        payloadType = 4;
                        break;

                    case 4:
                        payloadType = 5;
                        break;

                    case 5:
                        payloadType = 6;
                        break;
                }
            }
        }
        return payloadType;
    }

    public byte[] getPayload() {
        return payload;
    }

    public boolean isPayloadEmpty() {
        return payload == null || payload.length == 0;
    }
}
