/*
 * Stand-in for the audio-reader EMSR SDK's hex helper, which can't be had here: upper-case hex
 * without separators; reading skips the separator given and white space.
 */
package com.mirivo.audioreaderemsr.util;

public class HexUtil {

	public static String byteArrayToHexString(byte[] data) {
		StringBuilder sb = new StringBuilder(data.length * 2);
		for (byte b : data) {
			sb.append(String.format("%02X", b & 0xFF));
		}
		return sb.toString();
	}

	public static byte[] hexStringToByteArray(String s, char separator) {
		StringBuilder digits = new StringBuilder(s.length());
		for (char c : s.toCharArray()) {
			if (c != separator && !Character.isWhitespace(c)) {
				digits.append(c);
			}
		}
		byte[] data = new byte[digits.length() / 2];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
		}
		return data;
	}
}
