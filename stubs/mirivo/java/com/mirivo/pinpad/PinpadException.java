/*
 * Stand-in for the pinpad SDK's error, which can't be had here: a pinpad error code (8 no card,
 * key or data; 41 no PIN entered; any code a PIN entry ends with). An IOException, as the SDK's.
 */
package com.mirivo.pinpad;

import java.io.IOException;

public class PinpadException extends IOException {

	private final int errorCode;

	public PinpadException(int errorCode) {
		super("Pinpad error " + errorCode);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
