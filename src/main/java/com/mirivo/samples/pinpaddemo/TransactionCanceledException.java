package com.mirivo.samples.pinpaddemo;

/**
 * <code>TransactionCanceledException</code> is thrown when the transaction is canceled.
 */
public class TransactionCanceledException extends TransactionException {

	private static final long serialVersionUID = 1L;

	/**
	 * Thrown for PIN result codes 18 and 9, and for key 67 while waiting for a card.
	 */
	public TransactionCanceledException(String message) {
		super(message);
	}
	
}
