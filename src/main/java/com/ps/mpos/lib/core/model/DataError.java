/*
 * Pairs an error code with its message; only the code has a getter here.
 */
package com.ps.mpos.lib.core.model;

public class DataError {
	int errorCode;
	String message;

	public DataError(int errorCode, String message) {
		this.errorCode = errorCode;
		this.message = message;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
