package com.beltetec.ioliving.catcherComms;

import java.util.Arrays;
import java.util.HashMap;

/**
 * Splits a raw BLE advertisement into its data fields, keyed by field type.
 */
class ScanRecord {



     /**
      * Field data without the length and type bytes; a repeated type keeps the last one read.
      */
     private final HashMap<Integer, byte[]> dataByType = new HashMap<>();

    public ScanRecord(byte[] scanRecord) {

        int currentPos =0;

        int length;
        int fieldName;

        while (currentPos < scanRecord.length) {


            // Length counts the type byte plus the data; masked so lengths 128..255 stay positive.
            length = scanRecord[currentPos++] & 0xFF;

            if (length == 0)
                break;

            if (length > scanRecord.length - currentPos)
                break;


            // Signed, so type 0xFF is stored under key -1.
            fieldName = scanRecord[currentPos];

            if (fieldName == 0)
                break;

            dataByType.put(fieldName, Arrays.copyOfRange(scanRecord, currentPos + 1, currentPos + length));

            currentPos += length;


        }
    }


    private byte[] getData(int type) {

        // Absent types give an empty array, never null.
        byte[] data = new byte[0];

        if (dataByType.containsKey(type))
            data = dataByType.get(type);

        return data;

    }




    // The type byte 0xFF is stored as a signed value
    public byte[] getManufacturerData()  {

        return getData(-1);
    }


}
