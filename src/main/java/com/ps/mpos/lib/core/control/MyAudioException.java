/*
 * Carries an int error type drawn from the ERROR_ constants and no message. One built without a
 * type reports 0, the same value as ERROR_NOT_CONNECT_DEVICE.
 */
package com.ps.mpos.lib.core.control;

public class MyAudioException extends Exception {
	private static final long serialVersionUID = -7835502585833699082L;
	public static final int ERROR_NOT_CONNECT_DEVICE = 0;
	public static final int ERROR_BATTERY_DEVICE = 1;
	public static final int ERROR_WAIT_CARD = 2;
	public static final int ERROR_CARD_INFO = 3;
	public static final int ERROR_CARD_DATA = 4;
	public static final int ERROR_EMV_PROCESS = 5;
	public static final int ERROR_POWER_OF_DEVICE = 6;
	public static final int ERROR_NOT_SUPPORT_CARD_RFID = 7;
	int type;

	public MyAudioException() {
		super();

	}

	public MyAudioException(int type) {

		this.type = type;
	}

	public int getType() {
		return type;
	}
}
