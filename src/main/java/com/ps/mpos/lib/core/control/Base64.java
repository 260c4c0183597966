/*
 * A thin wrapper over android.util.Base64: encoding never adds newlines, and DEFAULT decoding also
 * accepts input that contains them.
 */
package com.ps.mpos.lib.core.control;

/**
 * Standard Base64 (no line breaks) for the requests sent to the server.
 */
public class Base64 {

	public static String encodeBytes(byte[] source) {
		return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
	}

	public static byte[] decode(String s) {
		return android.util.Base64.decode(s, android.util.Base64.DEFAULT);
	}
}
