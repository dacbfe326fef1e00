/*
 * Stand-in for the PayPal SDK's payment (billing, not rebuilt): no payment is ever made, every one
 * answers "not paid" (as when the user cancels the payment sheet). Only a test's own call may give
 * the answer of the next payment.
 */
package com.paypal;

public final class PayPal {

	private static String sNextConfirmation;

	private PayPal() {
	}

	/** For tests only: the next payment is confirmed with this confirmation. */
	public static synchronized void setNextConfirmation(String confirmation) {
		sNextConfirmation = confirmation;
	}

	/**
	 * @return the payment's confirmation, or null when it was not paid
	 */
	public static synchronized String pay(String amount, String currency, String description) {
		String confirmation = sNextConfirmation;
		sNextConfirmation = null;
		return confirmation;
	}
}
