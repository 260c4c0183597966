/*
 * Stand-in for the audio-reader EMV SDK's encoding helpers, which can't be had here: TLV
 * construction, EMV value encodings (BCD dates and counters, binary amount) and decodings, and the
 * texts of EMVProcessor's result and state codes.
 */
package com.mirivo.audioreaderemv.backend;

import com.mirivo.audioreaderemv.tlv.BerTlv;
import com.mirivo.audioreaderemv.util.HexUtil;

import java.util.Calendar;

public class EMVProcessorHelper {

	public static BerTlv createTlv(int tag, String hexValue) {
		return new BerTlv(tag, HexUtil.hexStringToByteArray(hexValue));
	}

	public static BerTlv createTlv(int tag, byte[] value) {
		return new BerTlv(tag, value);
	}

	/** 9F41: the sequence counter, 4 bytes BCD. */
	public static byte[] encodeTransactionSequence(int sequence) {
		return HexUtil.hexStringToByteArray(String.format("%08d", sequence));
	}

	/** 81: the amount in minor units, 4 bytes binary. */
	public static byte[] encodeAmount(String amount) {
		long a = Long.parseLong(amount);
		return new byte[] { (byte) (a >> 24), (byte) (a >> 16), (byte) (a >> 8), (byte) a };
	}

	/** 9A: YYMMDD in BCD. */
	public static byte[] encodeTransactionDate(Calendar c) {
		return HexUtil.hexStringToByteArray(String.format("%02d%02d%02d", c.get(Calendar.YEAR) % 100,
				c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH)));
	}

	/** 9F21: HHMMSS in BCD. */
	public static byte[] encodeTransactionTime(Calendar c) {
		return HexUtil.hexStringToByteArray(String.format("%02d%02d%02d", c.get(Calendar.HOUR_OF_DAY),
				c.get(Calendar.MINUTE), c.get(Calendar.SECOND)));
	}

	/** Big-endian unsigned. */
	public static int decodeInt(byte[] data) {
		int v = 0;
		for (byte b : data) {
			v = (v << 8) | (b & 0xFF);
		}
		return v;
	}

	public static String decodeAscii(byte[] data) {
		return new String(data, java.nio.charset.StandardCharsets.US_ASCII);
	}

	public static String decodeHex(byte[] data) {
		return HexUtil.byteArrayToHexString(data);
	}

	public static String getMessageResultDescription(int result) {
		switch (result) {
		case EMVProcessor.RESULT_OK:
			return "OK";
		case EMVProcessor.RESULT_INVALID_PARAMETER:
			return "Invalid parameter";
		case EMVProcessor.RESULT_INVALID_DATA:
			return "Invalid TLV data";
		case EMVProcessor.RESULT_DECLINED:
			return "Transaction declined";
		default:
			return "Unknown result " + result;
		}
	}

	public static String getReaderStateDescription(int state) {
		switch (state) {
		case EMVProcessor.STATE_NOT_CONFIGURED:
			return "Not configured";
		case EMVProcessor.STATE_CONFIGURED:
			return "Configured";
		default:
			return "Unknown state " + state;
		}
	}
}
