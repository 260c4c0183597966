/*
 * Turns bytes into hex text. Each byte is masked to 0–255 first, so (byte) -1 gives "FF", and an
 * empty array gives an empty string.
 */
package com.dspread;

/**
 * Hex helpers for the QPOS reader.
 */
public class QPOSUtil {

    /**
     * Upper-case hex digits, two per byte, with no separators.
     */
    public static String byteArray2Hex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }
}
