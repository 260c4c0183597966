/*
 * Maps the known pinpad EMV status codes to readable names.
 */
package com.ps.mpos.lib.core.control;

public class ReaderUtils {

	/**
	 * Name of a pinpad EMV status code, for logs and error messages.
	 */
	public static String emvStatusToString(int emvStatus) {
		switch (emvStatus) {
			case 0: return "OK";
			case 1: return "EMV_LIST_AVAILABLE";
			case 2: return "EMV_APPLICATION_AVAILABLE";
			case 3: return "EMV_NO_COMMON_APPLICATION";
			case 7: return "EMV_AUTH_COMPLETED";
			case 9: return "EMV_OFFLINE_PIN_PLAIN";
			case 10: return "EMV_ONLINE_PIN";
			case 11: return "EMV_OFFLINE_PIN_CIPHERED";
			case 12: return "EMV_BLOCKED_APPLICATION";
			case 13: return "EMV_TRANSACTION_ONLINE";
			case 14: return "EMV_TRANSACTION_APPROVED";
			case 15: return "EMV_TRANSACTION_DENIED";
			case 56: return "EMV_APPLICATION_NOT_FOUND";
			case 57: return "EMV_INVALID_APPLICATION";
			// An unlisted code such as 4 comes out as "EMV_STATUS_4", so the raw number is never
			// lost.
			default: return "EMV_STATUS_" + emvStatus;
		}
	}
}
