/*
 * padRight("12", 5, '0') gives "12000"; a width of 0 or less returns s unchanged.
 */
package com.mirivo.samples.pinpaddemo.utils;

public class StringUtils {

	/**
	 * Pads s on the right with pad up to width characters; a longer string is returned as it is.
	 */
	public static String padRight(String s, int width, char pad) {
		StringBuilder sb = new StringBuilder(s);
		while (sb.length() < width) {
			sb.append(pad);
		}
		return sb.toString();
	}
}
