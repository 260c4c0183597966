/*
 * Stand-in for the audio-reader EMV SDK's hex helper, which can't be had here: upper-case hex
 * without separators; reading skips white space.
 */
package com.mirivo.audioreaderemv.util;

public class HexUtil {

	public static String byteArrayToHexString(byte[] data) {
		StringBuilder sb = new StringBuilder(data.length * 2);
		for (byte b : data) {
			sb.append(String.format("%02X", b & 0xFF));
		}
		return sb.toString();
	}

	public static byte[] hexStringToByteArray(String s) {
		String digits = s.replaceAll("\\s", "");
		byte[] data = new byte[digits.length() / 2];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
		}
		return data;
	}
}
