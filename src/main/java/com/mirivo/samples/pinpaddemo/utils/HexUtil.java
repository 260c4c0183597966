/*
 * Converts between bytes and upper-case hex text in both directions.
 */
package com.mirivo.samples.pinpaddemo.utils;

public class HexUtil {

	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	public static String byteArrayToHexString(byte[] data) {
		StringBuilder sb = new StringBuilder(data.length * 2);
		for (byte b : data) {
			// The mask undoes sign extension: (byte) 0xA5 is -91, yet it gives the digits A and 5.
			sb.append(HEX[(b >> 4) & 0x0F]).append(HEX[b & 0x0F]);
		}
		return sb.toString();
	}

	public static byte[] hexStringToByteArray(String s) {
		// A space is the default separator.
		return hexStringToByteArray(s, ' ');
	}

	/**
	 * Reads hex digits in either case; the separator (and white space) may appear anywhere or not
	 * at all.
	 */
	public static byte[] hexStringToByteArray(String s, char separator) {
		StringBuilder digits = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c != separator && !Character.isWhitespace(c)) {
				digits.append(c);
			}
		}
		// An odd digit count drops the last digit, and a non-hex character throws
		// NumberFormatException; "0a 1b" gives {0x0A, 0x1B}.
		byte[] data = new byte[digits.length() / 2];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
		}
		return data;
	}
}
