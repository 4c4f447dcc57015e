/*
 * Converts a hex string of pending catcher settings into byte packets that are written one after
 * another. readCatcherSettings cuts the string into pieces of at most 36 hex characters (18
 * bytes). It puts a two-byte header in front of each piece, holding the piece's index and the
 * total piece count, and turns each result into bytes with hexStringToByteArray. An empty string
 * yields an empty list.
 */
package com.beltetec.ioliving.catcherComms;

import com.beltetec.ioliving.common.Log2;

import java.util.ArrayList;


class CatcherCommandStream {


    public CatcherCommandStream() {

    }


    /**
     * Each output byte comes from one pair of hex digits, high nibble first, so "0a1b" gives
     * {0x0A, 0x1B}. Callers must pass an even number of digits, because the loop reads two
     * characters per step.
     */
    private static byte[] hexStringToByteArray(String s) {
        Log2.verbose("CATCHER", "hexStringToByteArray in  " + s);
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }


    public ArrayList<byte[]> readCatcherSettings(String commands) {

        Log2.verbose("Catcher", "CatcherCommandStream readCatcherSettings in,"
                + "commands=" + commands);

        int chunkPos;

        int nrCommands = commands.length();
        int commandSplit = 18 * 2; // convert from byte to hex chars
        // Ceiling division. For 80 hex characters, 80 / 36 gives 2, and the remainder of 8 below
        // raises the count to 3 chunks.
        int nrChunks = nrCommands / commandSplit; // aka 36 chars

        if (nrCommands % commandSplit > 0) {
            nrChunks++;
        }

        ArrayList<byte[]> byteCommands = new ArrayList<>(1);

        int hdrLast = -1;

        for (int i = 0; i < nrChunks; i++) {

            hdrLast++;

            // Hex digits: chunk 10 of 11 gives header bytes 0x0A 0x0B.
            String hdrStr = String.format("%02x", hdrLast); // index
            // Both values are two hex digits each. With 3 chunks, the second packet starts with
            // "0103", which becomes the bytes 0x01 0x03, followed by its 18 data bytes.
            String hdrCount = String.format("%02x", nrChunks); // # of commands to write

            String hdr = hdrStr + hdrCount;

            chunkPos = i * commandSplit;

            int chunkNext = i * commandSplit + commandSplit;

            // The last chunk ends at the end of the string, so it holds only the remainder: 8
            // characters in the 80-character example, not a full 36.
            if (i == nrChunks - 1)
                chunkNext = nrCommands;

            String chunk = commands.substring(chunkPos, chunkNext);

            byteCommands.add(hexStringToByteArray(hdr + chunk));
        }

        return byteCommands;
    }


}
