/*
 * Stand-in (stubs/) for Fortumo's payment activity: a payment succeeds only for a product that a
 * test has marked billed (Fortumo.setBilled); any other is answered as cancelled.
 */
package com.fortumo.android;

import android.app.Activity;

public class PaymentActivity extends Activity {

	public void makePayment(PaymentRequest request) {
		PaymentResponse response = new PaymentResponse(request.getProductName());
		// Answers at once without a payment screen, unlike Fortumo's activity, which shows one.
		if (Fortumo.getNonConsumablePaymentStatus(this, request.getProductName()) == Fortumo.MESSAGE_STATUS_BILLED) {
			onPaymentSuccess(response);
		} else {
			onPaymentCanceled(response);
		}
	}

	protected void onPaymentCanceled(PaymentResponse response) {
	}

	protected void onPaymentFailed(PaymentResponse response) {
	}

	protected void onPaymentPending(PaymentResponse response) {
	}

	protected void onPaymentSuccess(PaymentResponse response) {
	}
}
