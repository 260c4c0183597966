package com.mirivo.samples.pinpaddemo;

/**
 * Base class of the transaction exceptions.
 */
public class TransactionException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Checked exception; catching it covers the aborted, canceled and denied cases.
	 */
	public TransactionException(String message) {
		super(message);
	}
	
}
