/*
 * Stand-in for the audio-reader EMSR SDK's hex helper, which can't be had here: upper-case hex
 * without separators; reading skips the separator given and white space. It hands on to the
 * EMV SDK's stand-in helper.
 */
package com.mirivo.audioreaderemsr.util;

public class HexUtil {

	public static String byteArrayToHexString(byte[] data) {
		return com.mirivo.audioreaderemv.util.HexUtil.byteArrayToHexString(data);
	}

	public static byte[] hexStringToByteArray(String s, char separator) {
		return com.mirivo.audioreaderemv.util.HexUtil.hexStringToByteArray(s.replace(String.valueOf(separator), ""));
	}
}
