/* Stand-in (stubs/) for Fortumo's payment request. */
package com.fortumo.android;

public class PaymentRequest {

	private final String mProductName;
	private final String mDisplayString;
	private final boolean mConsumable;

	PaymentRequest(String productName, String displayString, boolean consumable) {
		mProductName = productName;
		mDisplayString = displayString;
		mConsumable = consumable;
	}

	public String getProductName() {
		return mProductName;
	}
}
