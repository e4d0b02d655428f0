/*
 * Stand-in (stubs/) for the Fortumo payment service: no payment is ever sent from here, so every
 * product's status is "not sent" unless a test's own call marks it billed.
 */
package com.fortumo.android;

import android.content.Context;

import java.util.HashSet;
import java.util.Set;

public class Fortumo {

	public static final int MESSAGE_STATUS_NOT_SENT = 0;
	public static final int MESSAGE_STATUS_BILLED = 2;

	private static final Set<String> sBilled = new HashSet<String>();

	/** For tests only: the service has this product billed, or no longer. */
	public static void setBilled(String productName, boolean billed) {
		if (billed) {
			sBilled.add(productName);
		} else {
			sBilled.remove(productName);
		}
	}

	public static int getNonConsumablePaymentStatus(Context context, String productName) {
		// Reads only the set that setBilled fills, not Fortumo's own payment records.
		return sBilled.contains(productName) ? MESSAGE_STATUS_BILLED : MESSAGE_STATUS_NOT_SENT;
	}
}
