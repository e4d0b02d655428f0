/* Stand-in (stubs/) for Fortumo's payment request builder. */
package com.fortumo.android;

public class PaymentRequestBuilder {

	private String mProductName;
	private String mDisplayString;
	private boolean mConsumable;

	public void setConsumable(boolean consumable) {
		mConsumable = consumable;
	}

	public void setProductName(String productName) {
		mProductName = productName;
	}

	public void setDisplayString(String displayString) {
		mDisplayString = displayString;
	}

	public PaymentRequest build() {
		return new PaymentRequest(mProductName, mDisplayString, mConsumable);
	}
}
