package com.mirivo.samples.pinpaddemo;

/**
 * <code>TransactionDeniedException</code> is thrown when the transaction is denied.
 */
public class TransactionDeniedException extends TransactionException {

	private static final long serialVersionUID = 1L;

	/**
	 * Carries only a message, with no pinpad error code.
	 */
	public TransactionDeniedException(String message) {
		super(message);
	}

}
