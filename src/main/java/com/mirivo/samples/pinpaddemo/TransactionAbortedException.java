package com.mirivo.samples.pinpaddemo;

/**
 * <code>TransactionAbortedException</code> is thrown when the transaction is aborted.
 */
public class TransactionAbortedException extends TransactionException {

	private static final long serialVersionUID = 1L;

	/**
	 * Thrown by select when key 67 cancels the menu selection.
	 */
	public TransactionAbortedException(String message) {
		super(message);
	}
	
}
